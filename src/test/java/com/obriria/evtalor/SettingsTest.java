/*
 * Exercises PreferencesActivity row by row: each click opens a dialog or flips a switch, the
 * choice goes to AppSettings, and the test checks the stored value and the screen's own
 * recoloring. The first test then pauses and resumes a MainActivity started beforehand. That shows
 * it rereads colors, dark mode, folder and extension on resume, and that extraction honors the new
 * folder and the disabled notifications. The second test covers AppExtractor.checkValidPath,
 * extension rejection, marking the current swatch and the internal-storage fallback.
 */
package com.obriria.evtalor;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ares89.appextractoroi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.evtalor.AppExtractor;
import app.evtalor.ResourceCompat;
import app.prefs.AppSettings;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Every view checked here has a ColorDrawable background, so the cast holds.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Clicks a settings row, runs queued work so the dialog shows, and returns the latest dialog.
     */
    private static Dialog open(PreferencesActivity activity, int row) {
        activity.findViewById(row).performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsRowsAndTheirEffectInMain() throws Exception {
        // MainActivity is started first and left in the background so the end of the test can
        // resume it after the changes.
        ActivityController<MainActivity> main = Host.startMain();
        File apps = java.nio.file.Files.createTempDirectory("apps").toFile();
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        AppSettings settings = new AppSettings(activity);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());

        ((SwitchCompat) activity.findViewById(R.id.swNotify)).performClick();
        assertFalse(settings.isNotifyEnabled());
        ((SwitchCompat) activity.findViewById(R.id.swDarkMode)).performClick();
        assertTrue(settings.isDarkModeEnabled());
        assertEquals(ResourceCompat.getColor(activity, R.color.black), color(activity.findViewById(R.id.llMain)));

        Dialog colors = open(activity, R.id.llSelectAppColor);
        // Only the selected swatch has a marker background, and blue is the default.
        assertNotNull(colors.findViewById(R.id.colorBlueSelect).getBackground());
        assertNull(colors.findViewById(R.id.colorRedSelect).getBackground());
        // Picking red closes the dialog and stores three separate resources: status bar, tab text
        // and toolbar. The toolbar recolors straight away.
        colors.findViewById(R.id.colorRed).performClick();
        Host.idle();
        assertFalse(colors.isShowing());
        assertEquals(R.color.red_status_bar, settings.getStatusBarColor());
        assertEquals(R.color.red_text_tab, settings.getTabTextColor());
        assertEquals(R.color.red, settings.getToolBarColor());
        assertEquals(ResourceCompat.getColor(activity, R.color.red), color(activity.findViewById(R.id.toolbar)));

        Dialog path = open(activity, R.id.llApkFolderPathClick);
        // The SD card choice is hidden when no removable storage is present.
        assertEquals(View.GONE, path.findViewById(R.id.rbSdCard).getVisibility());
        String before = settings.getApkPathFolder();
        ((EditText) path.findViewById(R.id.etPath)).setText("/proc/none/apks");
        path.findViewById(R.id.btnOk).performClick();
        assertTrue(path.isShowing());
        assertEquals(before, settings.getApkPathFolder());
        File mine = new File(Environment.getExternalStorageDirectory(), "Backups/Apks");
        ((EditText) path.findViewById(R.id.etPath)).setText(" " + mine.getAbsolutePath() + " ");
        path.findViewById(R.id.btnOk).performClick();
        assertFalse(path.isShowing());
        assertTrue(mine.isDirectory());
        assertEquals(mine.getAbsolutePath(), settings.getApkPathFolder());
        assertEquals(mine.getAbsolutePath(), ((TextView) activity.findViewById(R.id.tvApkFolderPathName)).getText().toString());
        Host.copyApk("two.apk", mine);

        Dialog extension = open(activity, R.id.llApkExtensionClick);
        ((EditText) extension.findViewById(R.id.etExtension)).setText("xapk");
        extension.findViewById(R.id.btnOk).performClick();
        assertEquals(".apk", settings.getApkExtension());
        extension = open(activity, R.id.llApkExtensionClick);
        ((EditText) extension.findViewById(R.id.etExtension)).setText(" .xapk ");
        extension.findViewById(R.id.btnOk).performClick();
        assertEquals(".xapk", settings.getApkExtension());
        assertEquals(".xapk", ((TextView) activity.findViewById(R.id.tvApkExtensionName)).getText().toString());
        extension = open(activity, R.id.llApkExtensionClick);
        // The reset icon only refills the field with ".apk". OK saves it, so the final extraction
        // writes an .apk file.
        extension.findViewById(R.id.ivDefaultExtension).performClick();
        assertEquals(".apk", ((EditText) extension.findViewById(R.id.etExtension)).getText().toString());
        extension.findViewById(R.id.btnOk).performClick();

        activity.findViewById(R.id.llMoreApps).performClick();
        // The store links use the market scheme: a developer page by id, then the app's own
        // details. The share chooser's text carries the app's package id.
        assertEquals(Uri.parse("market://dev?id=DEVELOPER_ID"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.llRateApp).performClick();
        assertEquals(Uri.parse("market://details?id=com.ares89.appextractoroi"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.llShareApp).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ares89.appextractoroi"));
        activity.findViewById(R.id.llPolicy).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        // The policy row opens PolicySettingsActivity, which finishes both on its OK button and on
        // the home button.
        assertEquals(PolicySettingsActivity.class.getName(), policy.getComponent().getClassName());
        PolicySettingsActivity policyActivity = Robolectric.buildActivity(PolicySettingsActivity.class, policy).setup().get();
        policyActivity.findViewById(R.id.btnOk).performClick();
        assertTrue(policyActivity.isFinishing());
        policyActivity = Robolectric.buildActivity(PolicySettingsActivity.class, policy).setup().get();
        policyActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(policyActivity.isFinishing());

        // Back in MainActivity the changes are applied.
        MainActivity mainActivity = main.pause().resume().get();
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading() && !MainActivity.myAppsAdapter.isLoading());
        assertEquals(ResourceCompat.getColor(activity, R.color.red), color(mainActivity.findViewById(R.id.toolbar)));
        assertEquals(ResourceCompat.getColor(activity, R.color.red_status_bar), mainActivity.getWindow().getStatusBarColor());
        TabLayout tabs = mainActivity.findViewById(R.id.tabs);
        assertEquals(ResourceCompat.getColor(activity, R.color.red_text_tab), tabs.getTabTextColors().getDefaultColor());
        // In dark mode the page container and each card take black_status_bar.
        assertEquals(ResourceCompat.getColor(activity, R.color.black_status_bar), color(mainActivity.findViewById(R.id.flPages)));
        // The one file in the new folder is the two.apk copied earlier.
        assertEquals(1, MainActivity.apkAdapter.getItemCount());
        tabs.getTabAt(1).select();
        RecyclerView list = mainActivity.findViewById(R.id.rvMyApps);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(ResourceCompat.getColor(activity, R.color.black_status_bar), color(list.getChildAt(0).findViewById(R.id.llCard)));
        // Extracting the first user row into the new folder leaves two files there. Notifications
        // are off, so none is posted.
        list.getChildAt(0).findViewById(R.id.llExtract).performClick();
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
        assertEquals(2, new File(settings.getApkPathFolder()).list().length);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void pathExtensionAndSwatchRules() throws Exception {
        // checkValidPath refuses an empty path and one that cannot be created. It accepts a
        // missing folder under external storage without creating it; the settings dialog creates
        // it on OK.
        assertFalse(AppExtractor.checkValidPath(""));
        assertFalse(AppExtractor.checkValidPath("/proc/none/apks"));
        File fresh = new File(Environment.getExternalStorageDirectory(), "a/b");
        assertTrue(AppExtractor.checkValidPath(fresh.getAbsolutePath()));
        assertFalse(fresh.exists());

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        AppSettings settings = new AppSettings(activity);
        Dialog extension = open(activity, R.id.llApkExtensionClick);
        ((EditText) extension.findViewById(R.id.etExtension)).setText(".");
        // "." alone shows the info warning and is refused on OK.
        assertEquals(View.VISIBLE, extension.findViewById(R.id.tvInfo).getVisibility());
        extension.findViewById(R.id.btnOk).performClick();
        assertEquals(".apk", settings.getApkExtension());

        // The marked swatch follows the stored status bar color, so setting the steel color
        // directly marks steel.
        settings.setStatusBarColor(R.color.steel_status_bar);
        Dialog colors = open(activity, R.id.llSelectAppColor);
        assertNotNull(colors.findViewById(R.id.colorSteelSelect).getBackground());
        assertNull(colors.findViewById(R.id.lightGreySelect).getBackground());
        // Light grey pairs a white toolbar with mid-grey tab text, as a newly started MainActivity
        // shows.
        colors.findViewById(R.id.colorLightGrey).performClick();
        Host.idle();
        assertEquals(R.color.white, settings.getToolBarColor());
        assertEquals(ResourceCompat.getColor(activity, R.color.white), color(activity.findViewById(R.id.toolbar)));
        colors = open(activity, R.id.llSelectAppColor);
        assertNotNull(colors.findViewById(R.id.lightGreySelect).getBackground());
        TabLayout tabs = Host.startMain().get().findViewById(R.id.tabs);
        assertEquals(ResourceCompat.getColor(activity, R.color.mid_grey), tabs.getTabTextColors().getDefaultColor());

        // A cleared storage choice falls back to internal storage and its default folder.
        settings.setApkPathFolder("/elsewhere");
        Dialog path = open(activity, R.id.llApkFolderPathClick);
        ((RadioGroup) path.findViewById(R.id.rgStorage)).clearCheck();
        assertEquals(R.id.rbStorage, settings.getStorage());
        assertEquals(AppExtractor.getApkPathFolder(), settings.getApkPathFolder());
    }
}
