/*
 * Holds one row of the APK file list. Path, package, extension and the exist flag are fixed when
 * the object is constructed. Display details are filled in later through setters, and selected
 * records whether the row is picked. The whole object except its icon survives serialisation.
 */
package object;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One file row of the APK list: an APK or an archive. ApkAdapter sends a list of them to
 * ZipFileActivity as a Serializable extra, so the icon is kept out of the serialised state.
 */
public class ApkObject implements Serializable {

    private String apkPath;
    private String apkPackage;
    private String extension;
    /**
     * Fixed at construction; nothing here rechecks whether the file is still there.
     */
    private boolean exist;
    /**
     * The text fields start empty rather than null so rows and filters can read them before they
     * are filled in.
     */
    private String apkName = "";
    private String appName = "";
    private String apkVersion = "";
    private String apkSize = "";
    /**
     * apkSize holds display text, while this holds a number that can be compared.
     */
    private long appLongSize;
    /**
     * After deserialisation the icon is null, so the receiving screen must load its own icon or
     * cope without one.
     */
    private transient Drawable apkIcon;
    /**
     * Serialised along with the rest, so a list sent to another screen keeps its selection marks.
     */
    private boolean selected;

    public ApkObject(String apkPath, String apkPackage, String extension, boolean exist) {
        this.apkPath = apkPath;
        this.apkPackage = apkPackage;
        this.extension = extension;
        this.exist = exist;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getApkPackage() {
        return apkPackage;
    }

    public String getExtension() {
        return extension;
    }

    public boolean isExist() {
        return exist;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public String getApkSize() {
        return apkSize;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public long getAppLongSize() {
        return appLongSize;
    }

    public void setAppLongSize(long appLongSize) {
        this.appLongSize = appLongSize;
    }

    public Drawable getApkIcon() {
        return apkIcon;
    }

    public void setApkIcon(Drawable apkIcon) {
        this.apkIcon = apkIcon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
