/*
 * Builds and starts the system intents for the actions offered on an installed app or a saved APK:
 * launch, install, store page, app settings, uninstall and share. Each method starts an activity
 * right away from the given context. Only openApp and goToMarket handle a missing target; the
 * others let the platform's failure propagate.
 */
package app.evtalor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.ares89.appextractoroi.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The system screens the lists open for an app or an APK file.
 */
public class AppActions {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static void openApp(Context context, String packageName) {
        // Null when the package has no launchable activity, and then nothing happens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void installApp(Context context, String apkPath) {
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N, passing a file URI to another app throws, so the file is wrapped in a
        // content URI whose authority, the package name plus ".provider", has to match the
        // FileProvider the app declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkFile);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            // The installer can read the content URI only through this temporary grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the store page, or the web page when no store app answers.
     */
    public static void goToMarket(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void goToAppDetails(Context context, String packageName) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    public static void deleteApp(Context context, String packageName) {
        // Opens the system uninstall prompt; the user confirms or cancels there.
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static void shareApkVia(Context context, ArrayList<Uri> uris) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(APK_MIME_TYPE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the chosen app read content URIs in the list; file URIs are unaffected by the flag.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_app)));
    }
}
