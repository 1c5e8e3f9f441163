/*
 * Holds one installed app's row data, keyed by its fixed package name. Every other field is filled
 * in later through setters, and selected records whether the row is picked. Unlike ApkObject it is
 * not Serializable.
 */
package object;

import android.graphics.drawable.Drawable;

/**
 * One installed app row. Only the package name is known at first; the text fields start empty so
 * rows and filters work before AppListAdapter's icon task fills in the details.
 */
public class AppInfo {

    private String packageName;
    private String name = "";
    private String version = "";
    private String apkPath = "";
    private String apkSize = "";
    /**
     * The numeric counterpart of apkSize, which holds display text only.
     */
    private long appLongSize;
    /**
     * Null until set, so a row must cope with a missing icon.
     */
    private Drawable icon;
    /**
     * Set by the list's selection handling and false for every new row.
     */
    private boolean selected;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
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

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
