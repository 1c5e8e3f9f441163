/*
 * Drives the app under Robolectric from its launcher entry through the first screens, printing
 * what it finds and saving a PNG of each screen into the target folder. It resolves the launcher
 * activity from the package manager instead of naming a class. It then clicks OK to reach
 * MainActivity, answers the storage permission request and selects each of the three tabs in turn.
 * Background tasks are forced to run inline, so every screen is fully loaded before it is drawn.
 */
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. Run with mvn -q test -Dtest=LaunchExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        // Runs every AsyncTask synchronously on the calling thread, so the lists are filled before
        // the counts are read and the screens are captured.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher match, so an empty result throws here; the class name is then
        // set on the intent so the built activity receives an explicit intent naming itself.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        Activity policy = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("Launcher: " + policy.getClass().getName());
        png(policy, "policy");

        policy.findViewById(R.id.btnOk).performClick();
        // Robolectric records the activity started by the OK click instead of launching it, so the
        // next screen is built by hand from that intent.
        Intent next = shadowOf(policy).getNextStartedActivity();
        System.out.println("Accept started: " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The user answers the storage permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The code 1001 matches the request code MainActivity asks with; the grant above lets the
        // permission check pass, and idling the main looper then delivers the UI work this posts.
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = main.findViewById(R.id.tabs);
        String[] names = {"apk_files", "my_apps", "system_apps"};
        // Counts are read once, before any tab is selected, from the adapters MainActivity holds
        // in static fields.
        int[] counts = {MainActivity.apkAdapter.getItemCount(), MainActivity.myAppsAdapter.getItemCount(),
                MainActivity.systemAppsAdapter.getItemCount()};
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(tabs.getTabAt(i).getText() + ": " + counts[i] + " rows");
            png(main, "main_" + names[i]);
        }
    }

    /**
     * Measures and lays out the whole window at exactly 480 by 800 pixels, draws it into an ARGB
     * bitmap and writes a PNG; drawing real pixels relies on the NATIVE graphics mode set on the
     * class, and the target directory must already exist or FileOutputStream throws.
     */
    private static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
