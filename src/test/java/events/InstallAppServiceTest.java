/*
 * Drives InstallAppService under Robolectric and judges it only by what it leaves behind: the
 * three extras stored in AdPreferences, log lines under the AppInstaller tag, and whether it
 * stopped itself. Simulated time moves only when a test idles the main looper for a span, so each
 * after call lets the service's delayed work that falls due run. Host.install puts the package
 * into the shadow package manager, which is the change the service is expected to detect.
 */
package events;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import app.prefs.AdPreferences;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallAppServiceTest {

    @Before
    public void setUp() {
        // Replaces the AsyncTask executor with Runnable::run, so any task the service starts
        // finishes on the calling thread before the next assertion.
        Host.runTasksInPlace();
    }

    /**
     * The three extras reappear in the expected report line joined by spaces, e.g. "install
     * com.example.one GB banner".
     */
    private static Intent extras() {
        return new Intent(RuntimeEnvironment.getApplication(), InstallAppService.class)
                .putExtra("package_name", "com.example.one").putExtra("country_code", "GB").putExtra("ad_type", "banner");
    }

    /**
     * Runs every main-looper task due within the given number of simulated seconds; no real time
     * passes.
     */
    private static void after(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The AppInstaller stub logs once per report, so this is the number of install reports sent.
     */
    private static int reports() {
        return ShadowLog.getLogsForTag("AppInstaller").size();
    }

    @Test
    public void savesPollsReportsTheInstallAndStops() throws Exception {
        // startCommand(0, 1) delivers the extras through onStartCommand with flags 0 and start id
        // 1.
        ServiceController<InstallAppService> controller = Robolectric.buildService(InstallAppService.class, extras())
                .create().startCommand(0, 1);
        AdPreferences prefs = new AdPreferences(RuntimeEnvironment.getApplication());
        assertEquals("com.example.one", prefs.getPackageNameService());
        assertEquals("GB", prefs.getCountryCodeService());
        assertEquals("banner", prefs.getAdTypeService());

        // Ten seconds pass with the package absent: no report may be sent and the service must
        // keep running.
        after(5);
        after(5);
        assertEquals(0, reports());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Installing only after those ten seconds checks that the service keeps checking rather
        // than looking once.
        Host.install("com.example.one", "One", "1.0", 0, new File("one.apk"));
        after(5);
        assertEquals("install com.example.one GB banner", ShadowLog.getLogsForTag("AppInstaller").get(0).msg);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Five more seconds still give exactly one report, so a stopped service must not report
        // again.
        after(5);
        assertEquals(1, reports());
    }

    @Test
    public void stopsAfterFiveMinutesWithoutTheInstall() {
        // Only create and bind run, with no startCommand, yet the test expects the timeout to stop
        // it.
        InstallAppService service = Robolectric.buildService(InstallAppService.class, extras()).create().bind().get();
        // 299 seconds and then 1 pin the limit to exactly 300: still running one second before,
        // stopped at the mark.
        after(299);
        assertFalse(shadowOf(service).isStoppedBySelf());
        after(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, reports());
    }

    @Test
    public void stickyRestartTakesTheSavedValues() throws Exception {
        AdPreferences prefs = new AdPreferences(RuntimeEnvironment.getApplication());
        prefs.setPackageNameService("com.example.one");
        prefs.setCountryCodeService("US");
        prefs.setAdTypeService("native");
        // A new process: the static fields are empty again.
        for (String name : new String[]{"packageName", "countryCode", "adType"}) {
            // getDeclaredField throws NoSuchFieldException if a field is renamed, failing the
            // test.
            Field field = InstallAppService.class.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver works because the fields are static.
            field.set(null, "");
        }
        Host.install("com.example.one", "One", "1.0", 0, new File("one.apk"));
        // A null intent is what Android passes when it recreates a sticky service, so the values
        // can only come from AdPreferences.
        InstallAppService service = Robolectric.buildService(InstallAppService.class, null).create().startCommand(0, 1).get();
        // A second direct call, start id 2, reads the return value that asks Android to recreate
        // the service after its process dies.
        assertEquals(InstallAppService.START_STICKY, service.onStartCommand(null, 0, 2));
        after(5);
        assertEquals("install com.example.one US native", ShadowLog.getLogsForTag("AppInstaller").get(0).msg);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
