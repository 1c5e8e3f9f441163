/*
 * Tells whether a package is installed by scanning the full installed-package list for an exact,
 * case-sensitive name match.
 */
package app.evtalor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageChecker {

    /**
     * Null arguments, a null or empty list, or any exception all give false, and the scan stops at
     * the first match. Unlike AppLister.appInstalled, "Com.Foo" does not match "com.foo".
     */
    public static boolean appIsInstalled(Context context, String packageName) {
        try {
            if (context != null && packageName != null) {
                boolean installed = false;
                PackageManager manager = context.getPackageManager();
                // Flags of 0 request only basic package info, which is all the name comparison
                // needs.
                List<PackageInfo> pkgInfoList = manager.getInstalledPackages(0);
                if (pkgInfoList == null) {
                    return false;
                }
                if (pkgInfoList.size() <= 0) {
                    return false;
                }
                try {
                    int pos = 0;
                    while (pos < pkgInfoList.size() && !installed) {
                        PackageInfo pinfo = pkgInfoList.get(pos);
                        if (packageName.equals(pinfo.packageName)) {
                            installed = true;
                        } else {
                            pos++;
                        }
                    }
                } catch (Throwable e) {
                }
                return installed;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }
}
