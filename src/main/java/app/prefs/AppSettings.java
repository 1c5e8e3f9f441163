/*
 * Wraps the private "app_settings" file with one getter and setter per setting. Getters return a
 * fixed default until a value is stored, and setters write with apply(). Callers create a new
 * instance whenever they need one, and every instance reads the same file, so a value set through
 * one is seen through any other.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ares89.appextractoroi.R;

import app.evtalor.AppExtractor;

/**
 * The app's settings. Colours are stored as colour resource ids and resolved where they are used.
 */
public class AppSettings {

    private SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public boolean isPolicyAccepted() {
        // False until the user accepts the policy.
        return preferences.getBoolean("policy_accepted", false);
    }

    public void setPolicyAccepted(boolean accepted) {
        preferences.edit().putBoolean("policy_accepted", accepted).apply();
    }

    public boolean isProductPurchase() {
        // False until a purchase is recorded.
        return preferences.getBoolean("product_purchase", false);
    }

    public void setProductPurchase(boolean purchase) {
        preferences.edit().putBoolean("product_purchase", purchase).apply();
    }

    public boolean isNotifyEnabled() {
        // The only boolean that defaults to true: notifications are on until turned off.
        return preferences.getBoolean("notify", true);
    }

    public void setNotifyEnabled(boolean enabled) {
        preferences.edit().putBoolean("notify", enabled).apply();
    }

    public boolean isDarkModeEnabled() {
        return preferences.getBoolean("dark_mode", false);
    }

    public void setDarkModeEnabled(boolean enabled) {
        preferences.edit().putBoolean("dark_mode", enabled).apply();
    }

    public boolean isSearchAllApkEnable() {
        return preferences.getBoolean("search_all_apk", false);
    }

    public void setSearchAllApkEnable(boolean enabled) {
        preferences.edit().putBoolean("search_all_apk", enabled).apply();
    }

    public int getStatusBarColor() {
        // The defaults are colour resource ids, so setters must also receive resource ids;
        // MainActivity passes each stored value through ResourceCompat.getColor before use.
        return preferences.getInt("status_bar_color", R.color.blue_status_bar);
    }

    public void setStatusBarColor(int color) {
        preferences.edit().putInt("status_bar_color", color).apply();
    }

    public int getToolBarColor() {
        return preferences.getInt("tool_bar_color", R.color.blue);
    }

    public void setToolBarColor(int color) {
        preferences.edit().putInt("tool_bar_color", color).apply();
    }

    public int getTabTextColor() {
        return preferences.getInt("tab_text_color", R.color.blue_text_tab);
    }

    public void setTabTextColor(int color) {
        preferences.edit().putInt("tab_text_color", color).apply();
    }

    public void setRoundShapeColor(int drawable) {
        preferences.edit().putInt("round_shape_color", drawable).apply();
    }

    /**
     * Order of the app lists, as AppListAdapter.orderBy reads it.
     */
    public int getOrder() {
        // 0 selects the first entry of the app order list shown in the sort dialog.
        return preferences.getInt("order", 0);
    }

    public void setOrder(int order) {
        preferences.edit().putInt("order", order).apply();
    }

    /**
     * Order of the APK file list, as ApkAdapter.orderBy reads it.
     */
    public int getFileOrder() {
        // Stored apart from getOrder because files and apps offer different sets of orders.
        return preferences.getInt("file_order", 0);
    }

    public void setFileOrder(int order) {
        preferences.edit().putInt("file_order", order).apply();
    }

    public String getApkPathFolder() {
        // When nothing is stored, the default is computed anew from AppExtractor on every read.
        return preferences.getString("apk_path_folder", AppExtractor.getApkPathFolder());
    }

    public void setApkPathFolder(String path) {
        preferences.edit().putString("apk_path_folder", path).apply();
    }

    public String getApkExtension() {
        // The stored extension keeps its leading dot, e.g. ".apk".
        return preferences.getString("apk_extension", ".apk");
    }

    public void setApkExtension(String extension) {
        preferences.edit().putString("apk_extension", extension).apply();
    }

    /**
     * The checked radio button id of the folder dialog: internal storage or SD card.
     */
    public int getStorage() {
        // Defaults to the internal storage radio button's id.
        return preferences.getInt("storage", R.id.rbStorage);
    }

    public void setStorage(int storage) {
        preferences.edit().putInt("storage", storage).apply();
    }
}
