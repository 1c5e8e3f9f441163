/*
 * Checks remove-ads behaviour against the PremiumManager stub, whose static paid flag decides
 * every answer. Launching PolicyActivity is expected to record that answer in AppSettings, and
 * PreferencesActivity then shows the llRemoveAds row and one interstitial only while unpaid.
 * Interstitials are counted through the log lines the AdsManager stub writes. The test sits in
 * PremiumManager's package so it can set the package-private flag, and tearDown resets it so later
 * tests start unpaid.
 */
package premium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.MainActivity;
import com.obriria.evtalor.PolicyActivity;
import com.obriria.evtalor.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.prefs.AppSettings;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @Before
    public void setUp() {
        // The static flag outlives activities within the test JVM, so each test starts from false.
        MainActivity.pendingRefresh = false;
    }

    @After
    public void tearDown() {
        PremiumManager.paid = false;
    }

    private static int interstitials() {
        return ShadowLog.getLogsForTag("AdsManager").size();
    }

    @Test
    public void unpaidUserIsOfferedThePurchaseAndSeesOneInterstitial() {
        // A new AppSettings on the same context reads back what launching PolicyActivity stored.
        PolicyActivity launch = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertFalse(new AppSettings(launch).isProductPurchase());

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(1, interstitials());
        // A second PreferencesActivity must not add an interstitial, so one is shown per run, not
        // per opening.
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        assertEquals(1, interstitials());

        View removeAds = settings.findViewById(R.id.llRemoveAds);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        // Idling lets the posted dialog show before getLatestDialog reads it.
        Host.idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // With paid still false, accepting the offer must leave the purchase unrecorded and the
        // row visible in a fresh activity.
        assertFalse(new AppSettings(settings).isProductPurchase());
        settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llRemoveAds).getVisibility());
    }

    @Test
    public void paidUserSeesNoRowAndNoInterstitial() {
        // Set before any activity is built, since the stub reads it when constructed.
        PremiumManager.paid = true;
        PolicyActivity launch = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertTrue(new AppSettings(launch).isProductPurchase());
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.llRemoveAds).getVisibility());
        assertEquals(0, interstitials());
    }
}
