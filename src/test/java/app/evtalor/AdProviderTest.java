/*
 * Checks how AdProvider walks the shared AdStore list and how it picks an icon address from the
 * active network. Every ad request goes through next(), which asks for an ad and then idles the
 * host before the next request. The rotation test expects installed apps to be skipped, the stored
 * position to advance past the ad returned, the scan to wrap to the start, and no ad once every
 * entry is installed.
 */
package app.evtalor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;

import app.prefs.AdPreferences;
import host.Host;
import objects.AdObject;
import store.AdStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.runTasksInPlace();
    }

    @After
    public void tearDown() {
        // AdStore.ads is static and outlives a single test in the same process, so it is emptied
        // after each one.
        AdStore.ads.clear();
    }

    /**
     * Returns the next ad's package name, or null when getAd gives none, idling the host before
     * returning.
     */
    private String next() {
        AdObject ad = AdProvider.getAd(context);
        Host.idle();
        return ad == null ? null : ad.getPackageName();
    }

    @Test
    public void rotatesSkippingInstalledAndWraps() throws Exception {
        // An empty store yields no ad at all.
        assertNull(next());
        AdStore.ads.add(new AdObject("com.example.a"));
        AdStore.ads.add(new AdObject("com.example.b"));
        AdStore.ads.add(new AdObject("com.example.c"));
        // With b installed, the first request returns a and stores position 1; the next starts at
        // b, skips it and returns c; the one after starts at 3, past the end, and wraps round to
        // a.
        Host.install("com.example.b", "B", "1.0", 0, new File("b.apk"));
        assertEquals("com.example.a", next());
        assertEquals(1, new AdPreferences(context).getLastAdPosition());
        assertEquals("com.example.c", next());
        assertEquals("com.example.a", next());
        // The last one installed: the scan runs off the end and starts again at the first, also
        // while the background save has not run.
        Host.install("com.example.c", "C", "1.0", 0, new File("c.apk"));
        // Starts the scan at index 2, the now-installed last entry, so only the wrap can reach a.
        new AdPreferences(context).saveAdPosition(2);
        // Queued tasks go into a list that is never run, so whatever getAd saves in the background
        // is dropped.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        assertEquals("com.example.a", next());
        Host.runTasksInPlace();
        // With all three installed no ad is returned, and the stored position reads 0 afterwards.
        Host.install("com.example.a", "A", "1.0", 0, new File("a.apk"));
        assertNull(next());
        assertEquals(0, new AdPreferences(context).getLastAdPosition());
    }

    @Test
    public void iconQualityFollowsTheConnection() {
        // Wi-Fi and LTE are expected to get the full-quality icon path, while EDGE and having no
        // active network at all fall back to the low-quality path.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("https://cdn.example/assets/images/apps/icon/", AdProvider.getUrlAdQuality(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertEquals("https://cdn.example/assets/images/apps/icon-low/", AdProvider.getUrlAdQuality(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("https://cdn.example/assets/images/apps/icon/", AdProvider.getUrlAdQuality(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("https://cdn.example/assets/images/apps/icon-low/", AdProvider.getUrlAdQuality(context));
    }
}
