/*
 * Background service that waits for a given package to appear on the device and then hands it to
 * AppInstaller. Start or bind intents supply the package name, country code and ad type, which are
 * kept in static fields and persisted through AdPreferences so a restarted service can reload
 * them. installCheckTask polls every 5 seconds and timeoutTask ends everything after 5 minutes;
 * both end in stopSelf, and onDestroy clears any pending post.
 */
package events;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import app.evtalor.PackageChecker;
import app.prefs.AdPreferences;

public class InstallAppService extends Service {

    /**
     * Static, so the values outlive the service instance and are shared within the process; an
     * empty value means reload from AdPreferences.
     */
    private static String packageName = "";
    private static String countryCode = "";
    private static String adType = "";
    private Handler mainHandler;
    private Handler timeoutHandler;
    /**
     * Set by either task; once true, the check loop stops rescheduling itself.
     */
    private boolean finished;

    @Override
    public IBinder onBind(Intent intent) {
        // A bind with extras overrides the target just like a start command and restarts the
        // five-minute window from now; it never returns a binder.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            packageName = extras.getString("package_name");
            countryCode = extras.getString("country_code");
            adType = extras.getString("ad_type");
            new SaveSettingsTask(getApplicationContext(), packageName, countryCode, adType).execute();
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
            }
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutTask,300 * 1000); // 5 minutes
        }
        return null;
    }

    @Override
    public void onCreate() {
        try {
            // Both timers start here, before any extras arrive; the first check runs 5 seconds
            // later.
            finished = false;
            mainHandler = new Handler();
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutTask,300 * 1000); // 5 minutes
            mainHandler.postDelayed(installCheckTask,5 * 1000);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroy() {
        // A stopped service polls no more; a restart schedules its own checks in onCreate.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(installCheckTask);
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                packageName = extras.getString("package_name");
                countryCode = extras.getString("country_code");
                adType = extras.getString("ad_type");
                // Persisting the values lets a sticky restart, which may deliver a null intent,
                // recover them in installCheckTask.
                new SaveSettingsTask(getApplicationContext(), packageName, countryCode, adType).execute();
            }
        } catch (Throwable e) {
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Marks the run over and drops the pending check, so no further polls occur after
                // stopping.
                finished = true;
                if (mainHandler != null && installCheckTask != null) {
                    mainHandler.removeCallbacks(installCheckTask);
                }
                stopSelf();
            } catch (Throwable e) {
            }
        }
    };

    private Runnable installCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Null or empty fields, as after a process restart, are refilled from the values
                // saved by SaveSettingsTask.
                if (packageName == null || packageName.isEmpty()) {
                    packageName = new AdPreferences(InstallAppService.this).getPackageNameService();
                }
                if (countryCode == null || countryCode.isEmpty()) {
                    countryCode = new AdPreferences(InstallAppService.this).getCountryCodeService();
                }
                if (adType == null || adType.isEmpty()) {
                    adType = new AdPreferences(InstallAppService.this).getAdTypeService();
                }
                // Once the package is present, AppInstaller.install runs with the three values and
                // polling ends.
                if (PackageChecker.appIsInstalled(getApplicationContext(),packageName)) {
                    AppInstaller installer = new AppInstaller(InstallAppService.this);
                    installer.install(packageName,countryCode,adType);
                    finished = true;
                }
                if (!finished) {
                    if (mainHandler != null) {
                        mainHandler.postDelayed(installCheckTask, 5 * 1000); // check again in 5 seconds
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(installCheckTask);
                    }
                    stopSelf();
                }
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Writes the three values to AdPreferences off the main thread, where installCheckTask reads
     * them back when its static fields are empty.
     */
    private static class SaveSettingsTask extends AsyncTask<Void, Void, Void> {

        private String packageName;
        private String countryCode;
        private String adType;
        @SuppressLint("StaticFieldLeak")
        private Context context;

        SaveSettingsTask(Context context, String packageName, String countryCode, String adType) {
            this.context = context;
            this.packageName = packageName;
            this.countryCode = countryCode;
            this.adType = adType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AdPreferences prefs = new AdPreferences(context);
            prefs.setPackageNameService(packageName);
            prefs.setCountryCodeService(countryCode);
            prefs.setAdTypeService(adType);
            return null;
        }
    }

}
