/*
 * Pins down small helpers: the country code taken from the SIM and then from the default locale,
 * the Base64 bitmap round trip, the installed-package check, and the colour and drawable lookups
 * with their fallbacks. The SIM country is set through the TelephonyManager shadow. The default
 * locale is changed in place, so it is captured per instance and restored after every test.
 */
package app.evtalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.ares89.appextractoroi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Locale;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured when JUnit creates the instance for a test, before that test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private void sim(String iso) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    @Test
    public void countryCodeFromSimThenLocale() {
        // A single ISO code is upper-cased; a leading comma is dropped and the first listed code
        // wins; a value without a leading comma is kept whole and only upper-cased; an empty SIM
        // value falls back to the locale's country, and a locale without a country gives an empty
        // string.
        sim("gb");
        assertEquals("GB", CountryCodes.getCountryCode(context));
        sim(",us,gb");
        assertEquals("US", CountryCodes.getCountryCode(context));
        sim("a,b");
        assertEquals("A,B", CountryCodes.getCountryCode(context));
        sim("");
        Locale.setDefault(new Locale("de", "AT"));
        assertEquals("AT", CountryCodes.getCountryCode(context));
        Locale.setDefault(new Locale("de"));
        assertEquals("", CountryCodes.getCountryCode(context));
    }

    @Test
    public void bitmapSurvivesEncodeAndDecode() {
        // A 3 by 2 red image with one blue corner pixel checks that size and exact colours survive
        // the round trip; garbage, null and empty input all decode to null instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(2, 1, Color.BLUE);
        Bitmap back = BitmapCodec.decodeBase64(BitmapCodec.encodeToBase64(bitmap));
        assertEquals(3, back.getWidth());
        assertEquals(Color.RED, back.getPixel(0, 0));
        assertEquals(Color.BLUE, back.getPixel(2, 1));
        assertNull(BitmapCodec.decodeBase64("not an image"));
        assertNull(BitmapCodec.decodeBase64(null));
        assertNull(BitmapCodec.decodeBase64(""));
    }

    @Test
    public void packageCheckAndColourFallbacks() {
        // The package lookup is case-sensitive, and a null package or a null context both give
        // false instead of throwing.
        Host.install("com.example.one", "One", "1.0", 0, new File("one.apk"));
        assertTrue(PackageChecker.appIsInstalled(context, "com.example.one"));
        assertFalse(PackageChecker.appIsInstalled(context, "com.example.ONE"));
        assertFalse(PackageChecker.appIsInstalled(context, null));
        assertFalse(PackageChecker.appIsInstalled(null, "com.example.one"));

        // Resource id 0 makes both colour helpers return black and the drawable helper return
        // null, while real ids resolve normally.
        int black = context.getResources().getColor(android.R.color.black);
        assertEquals(context.getResources().getColor(R.color.red), ColorHelper.getColor(context, R.color.red));
        assertEquals(black, ColorHelper.getColor(context, 0));
        assertEquals(black, ResourceCompat.getColor(context, 0));
        assertNull(ResourceCompat.getDrawable(context, 0));
        assertNotNull(ResourceCompat.getDrawable(context, R.drawable.shape_circle_red));
    }
}
