/*
 * Derives an upper-case country code, preferring the SIM's country and falling back to the default
 * locale's country when the SIM gives nothing.
 */
package app.evtalor;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryCodes {

    /**
     * Both sources go through the same rule: a comma-separated value yields its first entry of at
     * least two characters, so "a,us" becomes "US"; if no entry is that long, the whole string is
     * kept. Returns "" when neither source has a value.
     */
    public static String getCountryCode(Context context) {
        String finalCountryIso = "";
        String countryIso = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the SIM is skipped and the locale decides.
        if (tm != null) {
            countryIso = tm.getSimCountryIso();
        }
        if (countryIso != null && !countryIso.isEmpty()) {
            if (countryIso.contains(",")) {
                String[] countryIsos = countryIso.split(",");
                boolean found = false;
                int pos = 0;
                while (pos < countryIsos.length && !found) {
                    String _countryIso = countryIsos[pos];
                    if (_countryIso.length() < 2) {
                        pos++;
                    } else {
                        found = true;
                    }
                }
                if (found) {
                   // pos still points at the matching entry because the loop stops advancing once
                   // found is set.
                   finalCountryIso = countryIsos[pos];
                } else {
                   finalCountryIso = countryIso;
                }
            } else {
                finalCountryIso = countryIso;
            }
        } else {
            String locale = Locale.getDefault().getCountry();
            if (locale != null && !locale.isEmpty()) {
                if (locale.contains(",")) {
                    String[] locales = locale.split(",");
                    boolean found = false;
                    int pos = 0;
                    while (pos < locales.length && !found) {
                        String _locale = locales[pos];
                        if (_locale.length() < 2) {
                            pos++;
                        } else {
                            found = true;
                        }
                    }
                    if (found) {
                        finalCountryIso = locales[pos];
                    } else {
                        finalCountryIso = locale;
                    }
                } else {
                    finalCountryIso = locale;
                }
            }
        }
        return finalCountryIso.toUpperCase();
    }
}
