/*
 * Queries the PackageManager for facts about installed apps: lists of user or system package
 * names, version, APK path, upper-cased label, an install check, APK size as raw bytes or a
 * readable string, and a down-sampled icon. Each method swallows lookup failures and returns an
 * empty value ("", 0, false, null or an empty list) instead of throwing. getIcon decodes through
 * decodeSampledBitmap, which uses calculateInSampleSize to pick a power-of-two reduction before
 * the full decode.
 */
package app.evtalor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import object.AppInfo;

public class AppLister {

    private Context context;

    public AppLister(Context context) {
        this.context = context;
    }

    /**
     * Any type other than 0 or 1 matches no package, so the list stays empty. Entries carry only
     * the package name; withMetaData only adds query flags.
     */
    public ArrayList<AppInfo> getApps(int type, boolean withMetaData)
    {
        ArrayList<AppInfo> list = new ArrayList<>();
        try
        {
            int flags = 0;
            if (withMetaData) {
                flags = PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA;
            }

            List<ApplicationInfo> packages = context.getPackageManager()
                    .getInstalledApplications(flags);
            if (packages == null) {
                return list;
            }
            if (packages.size() <= 0) {
                return list;
            }
            try
            {
                // Type 0 lists user apps, type 1 system apps and updated system apps
                int systemFlags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
                for (ApplicationInfo packageInfo : packages)
                {
                    // An app counts as a user app only when neither the system bit nor the
                    // updated-system bit is set, so an updated preinstalled app lands in type 1.
                    if ((type == 0) && ((packageInfo.flags & systemFlags) <= 0))
                    {
                        list.add(new AppInfo(packageInfo.packageName));
                    } else if ((type == 1) && ((packageInfo.flags & systemFlags) > 0))
                    {
                        list.add(new AppInfo(packageInfo.packageName));
                    }
                }
            }
            catch (RuntimeException e)
            {
                // An error while walking the list restarts the whole query without the extra
                // flags, discarding entries gathered so far.
                return getApps(type,false);
            }
        }
        catch (Throwable e)
        {
            // A failed query with the extra flags is retried without them.
            if (withMetaData) {
                return getApps(type, false);
            }
        }
        return list;
    }

    /**
     * Returns "" when the package is not installed.
     */
    public String getVersion(String packageName)
    {
        try
        {
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(packageName, 0);

            return pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public String getApkPath(String packageName)
    {
        try
        {
            PackageInfo pinfo = this.context.getPackageManager().getPackageInfo(packageName, 0);

            return pinfo.applicationInfo.publicSourceDir;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public String getAppName(String packageName)
    {
        try
        {
            PackageManager packageManager = this.context.getPackageManager();
            PackageInfo pinfo = packageManager.getPackageInfo(packageName, 0);
            // The label is upper-cased; any failure, including an unknown package, yields "".
            return pinfo.applicationInfo.loadLabel(packageManager).toString().toUpperCase();
        }
        catch (Throwable e) {
        }
        return "";
    }

    /**
     * Compares ignoring case against every installed application and stops at the first hit; any
     * error leaves the result false.
     */
    public boolean appInstalled(String packageName)
    {
        boolean installed = false;
        try
        {
            List<ApplicationInfo> packages = this.context.getPackageManager().getInstalledApplications(PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_META_DATA);
            if (packages == null) {
                return installed;
            }
            if (packages.size() <= 0) {
                return installed;
            }
            try
            {
                int pos = 0;
                while ((pos < packages.size()) && (!installed))
                {
                    ApplicationInfo packageInfo = packages.get(pos);
                    if (packageInfo.packageName.toLowerCase().equals(packageName.toLowerCase())) {
                        installed = true;
                    } else {
                        pos++;
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
        catch (Throwable e)
        {
        }
        return installed;
    }

    /**
     * Size in bytes of the APK at publicSourceDir, or 0 when the package is unknown.
     */
    public long getFileSize(String packageName)
    {
        long size = 0;
        PackageManager pm = this.context.getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            File f = new File(ai.publicSourceDir);
            size = f.length();
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return size;
    }

    public String getAppSize(String packageName)
    {
        String finalResult = "";
        PackageManager pm = this.context.getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            File f = new File(ai.publicSourceDir);
            long size = f.length();
            // An empty or missing file gives "0" without a unit, since log10 of 0 would not yield
            // a usable index.
            if (size <= 0)
            {
                finalResult = "0";
            }
            else
            {
                String[] sizeFiles = {"B", "Kb", "Mb", "Gb", "Tb" };
                // The unit is floor(log1024(size)): 1,572,864 bytes gives 2.06, so index 2,
                // printed as "1.5 Mb"; 500 bytes gives index 0, "500 B".
                int unitIndex = (int)(Math.log10(size) / Math.log10(1024));
                // At most one decimal digit, with grouping separators for large whole parts.
                DecimalFormat df = new DecimalFormat("#,##0.#");
                finalResult = df.format(size / Math.pow(1024, unitIndex)) + " " + sizeFiles[unitIndex];
            }
        }
        catch (NullPointerException e) {
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return finalResult;
    }

    public Drawable getIcon(String packageName)
    {
        Drawable d = null;
        try
        {
            PackageManager pm = this.context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            // Decodes the icon resource scaled toward 100x100; when that yields null, the
            // PackageManager's own icon is used instead.
            Bitmap oldIcon = decodeSampledBitmap(pm.getResourcesForApplication(ai), ai.icon, 100, 100);

            if (oldIcon == null)
            {
                d = ai.loadIcon(pm);
            }
            else
            {
                d = new BitmapDrawable(this.context.getResources(), oldIcon);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return d;
    }

    private Bitmap decodeSampledBitmap(Resources res, int resId,
                                      int reqWidth, int reqHeight) {
        Bitmap bitmap;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only reads dimensions into options, so no pixels are allocated before
            // the sample size is known.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeResource(res, resId, options);
        } catch (Throwable e) {
            // Any decode failure, including running out of memory, returns null so getIcon falls
            // back.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Doubles the sample size while the halved image still stays at or above the requested size on
     * both axes. For a 400x400 icon with 100x100 requested, the halves are 200: 200/1 and 200/2
     * pass, 200/4 fails, so 4 is returned and the decode is 100x100. An image already within
     * bounds keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                     int reqWidth, int reqHeight) {
        final int actualHeight = options.outHeight;
        final int actualWidth = options.outWidth;
        int sampleSize = 1;
        if (actualHeight > reqHeight || actualWidth > reqWidth) {
            final int halfHeight = actualHeight / 2;
            final int halfWidth = actualWidth / 2;

            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth)
            {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

}
