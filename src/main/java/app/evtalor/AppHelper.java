/*
 * Backs the settings screen's entries with intents started from the given context, except
 * getAppVersion, which only reads this app's own package info.
 */
package app.evtalor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.PolicySettingsActivity;

/**
 * The settings screen's links: store pages, sharing, the policy and the version.
 */
public class AppHelper {

    public static void moreApps(Context context, String developerName, String developerId) {
        try {
            // The store app is addressed by developerId, the web fallback by developerName, so
            // callers must pass both.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + developerId)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developerName)));
        }
    }

    public static void rateApp(Context context) {
        // Rating is the store page of this app's own package.
        AppActions.goToMarket(context, context.getPackageName());
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_app)));
    }

    public static void showPolicy(Context context) {
        context.startActivity(new Intent(context, PolicySettingsActivity.class));
    }

    public static String getAppVersion(Context context) {
        try {
            // Any failure, including a missing package, yields an empty string; versionName itself
            // can also be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }
}
