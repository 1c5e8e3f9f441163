/*
 * Drives the main screen end to end under Robolectric. Each test installs packages through Host,
 * starts MainActivity, then selects a tab and forces a layout so the RecyclerView holds real rows
 * to read and click. Assertions read both the views and the static adapters MainActivity exposes
 * (myAppsAdapter, apkAdapter). The tests wait on isLoading or on an item count, because filtering,
 * sorting and extraction finish in the background. Every test installs its packages before
 * start(), so the lists built at startup include them. The last test calls AppLister directly,
 * under a package manager shadow that rejects flagged queries.
 */
package com.obriria.evtalor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ares89.appextractoroi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.evtalor.AppLister;
import app.prefs.AppSettings;
import host.Host;
import object.AppInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsTest {

    /**
     * A fresh temporary directory for every test, holding the APK files that the installed
     * packages point at.
     */
    private File apps;
    /**
     * Set by start(); the AppLister test never calls start(), so it stays null there.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        apps = Files.createTempDirectory("apps").toFile();
    }

    private void start() throws Exception {
        // Host.startMain returns an activity controller. It has to run after the Host.install
        // calls so that the lists include those packages.
        activity = Host.startMain().get();
    }

    /**
     * Selecting a tab does not create rows by itself: a RecyclerView binds children only once it
     * is measured and laid out. It is therefore forced to a 480 by 2000 pixel box, tall enough for
     * every row these tests make. Callers run this again after a list change so the children match
     * the new adapter contents.
     */
    private RecyclerView showTab(int tab, int list) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
        RecyclerView recyclerView = activity.findViewById(list);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 2000);
        return recyclerView;
    }

    /**
     * Row order depends on the sort setting, so rows are found by their package text rather than
     * by position. No match fails the test instead of returning null.
     */
    private View row(RecyclerView list, String packageName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (packageName.equals(((TextView) row.findViewById(R.id.tvPackage)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + packageName);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The selection ActionMode sits in a private adapter field named actionMode, read by
     * reflection. It is null while no selection mode is open, which the uninstall check relies on.
     */
    private static ActionMode actionMode(Object adapter) throws Exception {
        Field field = adapter.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(adapter);
    }

    /**
     * Package names in laid-out row order, used to check sorting.
     */
    private List<String> packages(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tvPackage));
        return names;
    }

    @Test
    public void listsShowDetailsFilterAndSort() throws Exception {
        Host.install("com.example.one", "One", "1.2", 0, Host.copyApk("one.apk", apps));
        Host.install("com.example.two", "Two", "2.0", 0, Host.copyApk("two.apk", apps));
        // The system flag puts this package on the system tab only; its APK copy goes into a
        // subfolder so it does not clash with one.apk.
        Host.install("com.example.sys", "Sys", "9.0", ApplicationInfo.FLAG_SYSTEM, Host.copyApk("one.apk", new File(apps, "sys")));
        start();

        // Tab 2 is the system list. Names are shown upper-cased, so the label "Sys" reads "SYS".
        RecyclerView system = showTab(2, R.id.rvSystemApps);
        assertEquals(1, system.getChildCount());
        assertEquals("SYS", text(system.getChildAt(0), R.id.tvName));

        RecyclerView mine = showTab(1, R.id.rvMyApps);
        // The user tab counts three although only two user packages were installed, so the adapter
        // holds one more entry. The same extra entry makes the "1/2" title in the selection test.
        assertEquals(3, MainActivity.myAppsAdapter.getItemCount());
        View one = row(mine, "com.example.one");
        assertEquals("ONE", text(one, R.id.tvName));
        // The version line joins the formatted size of one.apk with "Version" and the version
        // name.
        assertEquals("541 B Version 1.2", text(one, R.id.tvVersion));
        assertEquals("Extension APK", text(one, R.id.tvExtension));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // "TWO" matches the label "Two", so the filter ignores case. It finishes in the
        // background, hence the wait on the item count.
        search.setQuery("TWO", false);
        Host.waitFor(() -> MainActivity.myAppsAdapter.getItemCount() == 1);
        // Laid out again so the one remaining row is bound before it is read.
        assertEquals("com.example.two", text(showTab(1, R.id.rvMyApps).getChildAt(0), R.id.tvPackage));
        search.setQuery("", false);
        Host.waitFor(() -> MainActivity.myAppsAdapter.getItemCount() == 3);
        assertEquals(3, MainActivity.myAppsAdapter.getItemCount());

        // Sort by version: compared as text, descending.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sort));
        // The sort dialog offers four orders. Clicking position 3 stores order 3 in AppSettings
        // and reloads the list.
        ListView orders = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(4, orders.getCount());
        orders.performItemClick(null, 3, 3);
        Host.waitFor(() -> !MainActivity.myAppsAdapter.isLoading());
        assertEquals(3, new AppSettings(activity).getOrder());
        assertEquals(3, MainActivity.myAppsAdapter.getItemCount());
        // In descending text order, version "2.0" sorts before "1.2", so two comes first.
        List<String> sorted = packages(showTab(1, R.id.rvMyApps));
        assertEquals("com.example.two", sorted.get(0));
        assertEquals("com.example.one", sorted.get(1));
    }

    @Test
    public void rowActionsSelectionAndUninstall() throws Exception {
        Host.install("com.example.one", "One", "1.2", 0, Host.copyApk("one.apk", apps));
        start();
        // With no system package installed, the system tab shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmptySystemApps).getVisibility());
        RecyclerView mine = showTab(1, R.id.rvMyApps);
        View one = row(mine, "com.example.one");

        // Tapping the icon launches the package's own activity. That intent is kept as open so its
        // resolved activity can be reused below.
        one.findViewById(R.id.ivIcon).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.one", open.getComponent().getPackageName());

        one.findViewById(R.id.llAppInfo).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.one"), details.getData());

        // The first store click opens a market-scheme URI for the package.
        one.findViewById(R.id.llPlayStore).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.one"), shadowOf(activity).getNextStartedActivity().getData());
        // No store app: the web page opens instead.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.one");
        // Registers a handler for the web URI and turns on activity checking, so only intents with
        // a registered handler can start. The market URI has none, so the click falls back to the
        // web page. Checking is turned off again afterwards so later starts are not refused.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = open.resolveActivityInfo(activity.getPackageManager(), 0);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        one.findViewById(R.id.llPlayStore).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A plain row click opens selection mode, titled selected/total. Delete is visible only
        // while something is selected. Select toggles between all and none: the first press gives
        // 2/2, the second 0/2, the third all again.
        one.performClick();
        ActionMode mode = actionMode(MainActivity.myAppsAdapter);
        assertEquals("1/2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.action_delete).isVisible());
        one.performClick();
        assertEquals("0/2", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.action_delete).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.action_select).isVisible());

        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertEquals("2/2", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertEquals("0/2", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.action_delete).isVisible());
        mode.getMenu().performIdentifierAction(R.id.action_select, 0);
        assertTrue(mode.getMenu().findItem(R.id.action_delete).isVisible());
        // Two clicks on the same row deselect it and then reselect it, leaving everything
        // selected.
        one.performClick();
        one.performClick();
        assertEquals("2/2", mode.getTitle().toString());
        assertTrue(mode.getMenu().findItem(R.id.action_delete).isVisible());

        // Uninstall asks the system for each selected app except this one, then closes the mode.
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:com.example.one"), delete.getData());
        // Two items were selected but only one ACTION_DELETE intent starts. Afterwards the mode is
        // closed and myAppsChanged is set.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(actionMode(MainActivity.myAppsAdapter));
        assertTrue(MainActivity.myAppsChanged);
    }

    @Test
    public void extractAsksPermissionCopiesNotifiesSkipsAndShares() throws Exception {
        File source = Host.copyApk("one.apk", apps);
        Host.install("com.example.one", "My App!", "1.2", 0, source);
        // This package points at a file that is never created, so extracting it must fail.
        Host.install("com.example.gone", "Gone", "1.0", 0, new File(apps, "gone.apk"));
        start();
        File folder = new File(new AppSettings(activity).getApkPathFolder());
        // Expected output name: the label is lower-cased and its space and "!" each become "_",
        // giving "my_app_". Then come "_v", the version, "_", the package and the ".apk" extension
        // from settings.
        File extracted = new File(folder, "my_app__v1.2_com.example.one.apk");

        // With storage permission denied, extract asks for the permission instead of copying. The
        // started activities are cleared so the later share check reads the chooser first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(showTab(1, R.id.rvMyApps), "com.example.one").performClick();
        actionMode(MainActivity.myAppsAdapter).getMenu().performIdentifierAction(R.id.action_extract, 0);
        Host.idle();
        // 100 is the request code the activity uses for this permission.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(extracted.exists());
        shadowOf(activity).clearNextStartedActivities();

        Host.grantStorage();
        // Each action closes the selection mode, so the row is clicked again to open a new one.
        row(showTab(1, R.id.rvMyApps), "com.example.one").performClick();
        actionMode(MainActivity.myAppsAdapter).getMenu().performIdentifierAction(R.id.action_extract, 0);
        // Extraction runs in the background and reloads apkAdapter, whose one item is the new
        // file.
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(extracted.toPath()));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A successful copy posts notification id 1 on the "notify_copy" channel.
        assertEquals("notify_copy", shadowOf(notifications).getNotification(1).getChannelId());
        assertEquals(1, MainActivity.apkAdapter.getItemCount());

        row(showTab(1, R.id.rvMyApps), "com.example.one").performClick();
        actionMode(MainActivity.myAppsAdapter).getMenu().performIdentifierAction(R.id.action_share, 0);
        Host.idle();
        // Share wraps an ACTION_SEND_MULTIPLE in a chooser. The intent carries APK content URIs
        // from the app's provider and grants read access so the receiver can open them. Each URI
        // path ends with the extracted file's name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("application/vnd.android.package-archive", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.ares89.appextractoroi.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith(extracted.getName()));

        // A copy that fails posts no notification and says so.
        notifications.cancelAll();
        // The row's own extract button copies without going through the selection mode.
        row(showTab(1, R.id.rvMyApps), "com.example.gone").findViewById(R.id.llExtract).performClick();
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(activity.getString(R.string.extract_failed), ShadowToast.getTextOfLatestToast());

        // A file already there is not copied again.
        Files.write(extracted.toPath(), "old".getBytes());
        row(showTab(1, R.id.rvMyApps), "com.example.one").findViewById(R.id.llExtract).performClick();
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
        assertEquals("old", new String(Files.readAllBytes(extracted.toPath())));
    }

    /**
     * A package manager whose reply with the extra flags is too large to deliver.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class BusyPackageManager extends ShadowApplicationPackageManager {
        /**
         * Any non-zero flags fail as an oversized reply would. A zero-flag query falls through to
         * Robolectric's normal list of installed packages.
         */
        @Implementation
        @Override
        protected List<ApplicationInfo> getInstalledApplications(int flags) {
            if (flags != 0) throw new RuntimeException("reply too large");
            return super.getInstalledApplications(flags);
        }
    }

    @Test
    @Config(shadows = BusyPackageManager.class)
    public void appListerSplitsUserAndSystemApps() throws Exception {
        Host.install("com.example.one", "One", "1.2", 0, Host.copyApk("one.apk", apps));
        Host.install("com.example.sys", "Sys", "9.0", ApplicationInfo.FLAG_SYSTEM, Host.copyApk("two.apk", apps));
        // FLAG_UPDATED_SYSTEM_APP without FLAG_SYSTEM still places the package on the system list.
        Host.install("com.example.updated", "Upd", "3.0", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, Host.copyApk("two.apk", apps));
        Context context = RuntimeEnvironment.getApplication();
        List<String> user = new ArrayList<>();
        // A first argument of 0 yields user packages, 1 yields system ones and 2 an empty list.
        // Any flagged query throws here, so these results hold only if AppLister's lookup copes
        // with that failure.
        for (AppInfo info : new AppLister(context).getApps(0, true)) user.add(info.getPackageName());
        List<String> system = new ArrayList<>();
        for (AppInfo info : new AppLister(context).getApps(1, false)) system.add(info.getPackageName());
        assertTrue(user.contains("com.example.one"));
        assertFalse(user.contains("com.example.sys"));
        assertFalse(user.contains("com.example.updated"));
        assertTrue(system.contains("com.example.sys"));
        assertTrue(system.contains("com.example.updated"));
        assertTrue(new AppLister(context).getApps(2, true).isEmpty());
    }
}
