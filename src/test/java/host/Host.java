/*
 * Test helpers that act on the shadow Application, package manager and paused main looper shared
 * within one test. Tests set up device state first (packages, APK files, permissions, synchronous
 * AsyncTask) and then advance the looper until the app's work is done. startMain combines these
 * steps in the order MainActivity needs before its lists can load. Static state such as
 * FileProvider's cache and the AsyncTask executor override outlives a single activity, which is
 * why it is reset or set here.
 */
package host;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.obriria.evtalor.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the tests: packages in the package manager, the storage permission,
 * AsyncTask work run in place and the main looper run until the app is done.
 */
public class Host {

    /**
     * Runs only tasks already due on the paused main looper, without advancing the clock; delayed
     * tasks stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work such as filtering that runs on its
     * own thread.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of a 10 ms sleep, about 5 seconds, and returns without
        // failing, so the caller's own assertions must catch a condition that never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The final idle runs work posted after the last check, and it runs even when the loop
        // timed out.
        idle();
    }

    public static void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void grantStorage() {
        // Grants both permissions as if the user had accepted the prompt, so permission checks in
        // the app pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Copies a test APK (one.apk: com.example.one 1.2, two.apk: com.example.two 2.0) into the
     * folder.
     */
    public static File copyApk(String name, File folder) throws Exception {
        // The result of mkdirs is ignored: it is false when the folder already exists.
        folder.mkdirs();
        File file = new File(folder, name);
        // If the resource is missing, getResourceAsStream gives null and Files.copy throws
        // NullPointerException.
        try (InputStream in = Host.class.getResourceAsStream("/apks/" + name)) {
            // REPLACE_EXISTING lets a test copy the same APK into one folder twice.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * Installs a package with a launcher activity; its APK is the given file.
     */
    public static void install(String packageName, String label, String version, int flags, File apk) {
        // Flags go straight into ApplicationInfo.flags, so 0 makes an app that code testing
        // FLAG_SYSTEM treats as non-system.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // The path is only recorded here, never read, so a relative File such as "one.apk" is
        // resolved against the working folder and need not exist.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // A MAIN/LAUNCHER activity named after the package, e.g. com.example.one.Main, makes the
        // package appear in launcher-intent queries.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            pm.addIntentFilterForActivity(activity, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts MainActivity with the storage permission granted and lets its lists load.
     */
    public static ActivityController<MainActivity> startMain() throws Exception {
        // FileProvider keeps the first test's storage root in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Clearing the private static map makes FileProvider rebuild its roots from this test's
        // application on next use.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // These must precede setup, which runs onCreate through onResume, where loading may begin.
        runTasksInPlace();
        grantStorage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits on three static adapters; if any is still loading after about 5 seconds, the
        // controller is returned anyway.
        waitFor(() -> !MainActivity.apkAdapter.isLoading() && !MainActivity.myAppsAdapter.isLoading()
                && !MainActivity.systemAppsAdapter.isLoading());
        return controller;
    }
}
