/*
 * Picks the next promoted app the user has not installed, rotating through the shared AdStore.ads
 * list with a position kept in AdPreferences. getAd first confirms through hasUninstalledAd that
 * some listed app is uninstalled, then scans forward from the saved position and stores the index
 * after its pick in the background, so successive calls cycle through the list. getUrlAdQuality
 * separately chooses an icon base URL by connection speed.
 */
package app.evtalor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import objects.AdObject;
import app.prefs.AdPreferences;
import store.AdStore;

public class AdProvider {

    /**
     * Returns null when context is null, the list is empty, every listed app is installed, or
     * anything throws.
     */
    public static AdObject getAd(Context context) {
        try {
            if (context != null) {
                // The hasUninstalledAd check is what lets the recursive call below end: some index
                // from 0 holds an uninstalled app, so the second scan finds it.
                if (AdStore.ads != null && AdStore.ads.size() > 0 && hasUninstalledAd(context)) {
                    AdPreferences prefs = new AdPreferences(context);
                    int pos = prefs.getLastAdPosition();
                    boolean found = false;
                    if (pos >= AdStore.ads.size()) {
                        pos = 0;
                    }
                    // With three ads, saved position 1, ad 1 installed and ad 2 not, the loop
                    // stops at 2, returns ad 2 and saves 3, which the next call wraps back to 0.
                    while (pos < AdStore.ads.size() && !found) {
                        AdObject _object = AdStore.ads.get(pos);
                        if (!PackageChecker.appIsInstalled(context, _object.getPackageName())) {
                            found = true;
                        } else {
                            pos++;
                        }
                    }
                    new SavePositionTask(context, pos + 1).execute();
                    if (found) {
                        return AdStore.ads.get(pos);
                    }
                    // Nothing was uninstalled from pos to the end, so the scan runs again from
                    // index 0, saved here before the call reads it.
                    prefs.saveAdPosition(0);
                    return getAd(context);
                }
                // No usable ad was found, so rotation restarts from the first entry.
                new SavePositionTask(context,0).execute();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    private static boolean hasUninstalledAd(Context context) {
        boolean hasUninstalledAd = false;
        if (context != null) {
            if (AdStore.ads != null && AdStore.ads.size() > 0) {
                int pos = 0;
                while (pos < AdStore.ads.size() && !hasUninstalledAd) {
                    AdObject _object = AdStore.ads.get(pos);
                    if (!PackageChecker.appIsInstalled(context, _object.getPackageName())) {
                        hasUninstalledAd = true;
                    } else {
                        pos++;
                    }
                }
            }
        }
        return hasUninstalledAd;
    }

    /**
     * A fast connection gets the full-size icon folder, otherwise the low-resolution one.
     */
    public static String getUrlAdQuality(Context context) {
        if (NetworkUtils.isConnectionFast(context)) {
            return "https://cdn.example/assets/images/apps/icon/";
        }
        return "https://cdn.example/assets/images/apps/icon-low/";
    }

    /**
     * Writes the rotation index off the main thread, so the write may land after getAd has
     * returned.
     */
    private static class SavePositionTask extends AsyncTask<Void,Void,Void> {

        @SuppressLint("StaticFieldLeak")
        private Context context;
        private int position;

        SavePositionTask(Context context, int position) {
            this.position = position;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AdPreferences prefs = new AdPreferences(context);
            prefs.saveAdPosition(position);
            return null;
        }
    }

}
