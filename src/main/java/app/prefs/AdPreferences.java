/*
 * Wraps the private "ad_preferences" file. Each getter reads one key with a default; each setter
 * writes it with apply(), which updates the in-memory values at once and writes to disk in the
 * background, so a read right after a set already sees the new value.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ad state: the next house-ad position and the values InstallAppService tracks.
 */
public class AdPreferences {

    private SharedPreferences preferences;

    public AdPreferences(Context context) {
        preferences = context.getSharedPreferences("ad_preferences", Context.MODE_PRIVATE);
    }

    public int getLastAdPosition() {
        // Defaults to 0, the first position, before anything is saved.
        return preferences.getInt("last_ad_position", 0);
    }

    public void saveAdPosition(int position) {
        preferences.edit().putInt("last_ad_position", position).apply();
    }

    public String getPackageNameService() {
        // Empty until set; the other two service strings behave the same.
        return preferences.getString("package_name_service", "");
    }

    public void setPackageNameService(String packageName) {
        preferences.edit().putString("package_name_service", packageName).apply();
    }

    public String getCountryCodeService() {
        return preferences.getString("country_code_service", "");
    }

    public void setCountryCodeService(String countryCode) {
        preferences.edit().putString("country_code_service", countryCode).apply();
    }

    public String getAdTypeService() {
        return preferences.getString("ad_type_service", "");
    }

    public void setAdTypeService(String adType) {
        preferences.edit().putString("ad_type_service", adType).apply();
    }
}
