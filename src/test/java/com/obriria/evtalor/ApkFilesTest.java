/*
 * Drives the APK files tab of MainActivity end to end under Robolectric. It covers scanning the
 * export folder, searching and sorting, the per-row buttons, multi-selection actions, unzipping
 * and extracting archives, building a new zip, and the rules that decide which files are listed.
 * Every test starts with one.apk and two.apk copied into the folder read from AppSettings, with
 * only the first installed. Rows are found by laying the RecyclerView out tall enough to bind
 * every item. Selection actions go through the adapter's private ActionMode, and background work
 * is awaited by polling the adapter's loading flag.
 */
package com.obriria.evtalor;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ares89.appextractoroi.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.evtalor.AppExtractor;
import app.prefs.AppSettings;
import host.Host;
import object.ApkObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkFilesTest {

    /**
     * Left unset by setUp; each test builds the activity itself, after preparing whatever extra
     * files it needs.
     */
    private File folder;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The folder comes from the app's settings, so files land exactly where the scan looks;
        // com.example.one is installed from a separate temp copy, leaving two.apk uninstalled.
        folder = new File(new AppSettings(RuntimeEnvironment.getApplication()).getApkPathFolder());
        File apps = Files.createTempDirectory("apps").toFile();
        Host.install("com.example.one", "One", "1.2", 0, Host.copyApk("one.apk", apps));
        Host.copyApk("one.apk", folder);
        Host.copyApk("two.apk", folder);
    }

    /**
     * Selects the first tab and forces a 480 by 3000 layout; RecyclerView only binds views that
     * fit, so the large height gives every item a child view.
     */
    private RecyclerView list() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        RecyclerView recyclerView = activity.findViewById(R.id.rvApk);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 3000);
        return recyclerView;
    }

    /**
     * Compares the file-name view first and falls back to the title only when the file name is
     * hidden; throws AssertionError when no bound row matches, so the failure names the missing
     * row.
     */
    private View row(String fileName) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tvFileName);
            TextView title = row.findViewById(R.id.tvName);
            if (fileName.equals(name.getText().toString()) || (name.getVisibility() != View.VISIBLE
                    && fileName.equals(title.getText().toString()))) return row;
        }
        throw new AssertionError("no row for " + fileName);
    }

    /**
     * Lists names in on-screen order using the same visible-field rule as row(), so sort and
     * search results can be checked by position.
     */
    private List<String> names() {
        RecyclerView list = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvName);
            TextView name = list.getChildAt(i).findViewById(R.id.tvFileName);
            names.add(name.getVisibility() == View.VISIBLE ? name.getText().toString() : title.getText().toString());
        }
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the adapter's actionMode field by reflection; renaming that field makes these tests
     * fail at run time instead of at compile time.
     */
    private ActionMode mode() throws Exception {
        Field field = MainActivity.apkAdapter.getClass().getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(MainActivity.apkAdapter);
    }

    /**
     * Fires a menu item of the current action mode as if tapped, then waits until the adapter
     * stops loading.
     */
    private void action(int id) throws Exception {
        mode().getMenu().performIdentifierAction(id, 0);
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
    }

    private void loaded() throws InterruptedException {
        Host.waitFor(() -> !MainActivity.apkAdapter.isLoading());
    }

    /**
     * Writes each entry name as both file name and content into a fresh temp folder, then adds
     * those files to the archive through zip4j; with a password, encryption is switched on using
     * the parameters set below, otherwise entries are stored unencrypted.
     */
    private static void zip(File file, String password, String... entries) throws Exception {
        ZipParameters parameters = new ZipParameters();
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(99);
            parameters.setAesKeyStrength(3);
            parameters.setPassword(password);
        }
        File content = Files.createTempDirectory("content").toFile();
        ArrayList<File> files = new ArrayList<>();
        for (String entry : entries) {
            File f = new File(content, entry);
            Files.write(f.toPath(), entry.getBytes());
            files.add(f);
        }
        new ZipFile(file).addFiles(files, parameters);
    }

    /**
     * Uses java.util.zip so the entry name is written as given, including a leading ../ that
     * points outside any extraction folder.
     */
    private static void zipWithEntry(File file, String entry) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("x".getBytes());
            out.closeEntry();
        }
    }

    @Test
    public void scanAsksPermissionThenListsFiltersAndSorts() throws Exception {
        // A zip and a text file sit beside the two APKs; only the zip is expected in the list,
        // giving three rows.
        zip(new File(folder, "plain.zip"), null, "a.txt");
        Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes());
        Host.runTasksInPlace();
        // Before storage is granted, the activity asks for it with code 1001 and lists nothing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, MainActivity.apkAdapter.getItemCount());

        // The grant plus the permission callback starts the scan, and loaded() waits for it to
        // finish.
        Host.grantStorage();
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        loaded();
        assertEquals(3, MainActivity.apkAdapter.getItemCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llLoadingApk).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.llEmptyApk).getVisibility());
        // two.apk is not installed, so its title reads NOT INSTALLED and its size and version come
        // from the file; the zip row shows its folder in the package field.
        View two = row("two");
        assertEquals("NOT INSTALLED", text(two, R.id.tvName));
        assertEquals("com.example.two", text(two, R.id.tvPackage));
        assertEquals("544 B Version 2.0", text(two, R.id.tvVersion));
        assertEquals("ONE", text(row("one"), R.id.tvName));
        assertEquals(folder.getAbsolutePath() + "/", text(row("one"), R.id.tvPath));
        assertEquals(folder.getAbsolutePath(), text(row("plain"), R.id.tvPackage));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Two", false);
        // Filtering is awaited through the item count instead of being assumed to finish within
        // the call.
        Host.waitFor(() -> MainActivity.apkAdapter.getItemCount() == 1);
        assertEquals("two", names().get(0));
        search.setQuery("", false);
        Host.waitFor(() -> MainActivity.apkAdapter.getItemCount() == 3);

        // The sort dialog offers seven orders; index 6 is stored as file order 6 and puts the zip
        // first, while index 5 puts one last of the three.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_sort));
        ListView orders = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(7, orders.getCount());
        orders.performItemClick(null, 6, 6);
        loaded();
        assertEquals(6, new AppSettings(activity).getFileOrder());
        assertEquals("plain", names().get(0));
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_sort));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        loaded();
        assertEquals("one", names().get(2));

        // Search all APK files also finds the APKs elsewhere on the storage.
        Host.copyApk("two.apk", new File(Environment.getExternalStorageDirectory(), "Download"));
        // Search-all widens the scan beyond the export folder, so the extra two.apk in Download
        // makes four rows.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_search_all));
        loaded();
        assertTrue(new AppSettings(activity).isSearchAllApkEnable());
        assertEquals(4, MainActivity.apkAdapter.getItemCount());
    }

    @Test
    public void rowButtonsInstallShareAndDelete() throws Exception {
        activity = Host.startMain().get();
        // The store button opens a market details link for the package.
        row("two").findViewById(R.id.llPlayStore).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.two"), shadowOf(activity).getNextStartedActivity().getData());

        // The install button and an uninstalled APK's icon both hand the file to the installer
        // through a content URI with read permission, the space in the folder name
        // percent-encoded.
        row("two").findViewById(R.id.llInstall).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ares89.appextractoroi.provider/ext/APK%20Extractor%20Pro/two.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        row("two").findViewById(R.id.ivApkIcon).performClick();
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // An installed APK's icon launches that installed app instead.
        row("one").findViewById(R.id.ivApkIcon).performClick();
        assertEquals("com.example.one", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        zip(new File(folder, "plain.zip"), null, "a.txt");
        MainActivity.apkAdapter.refreshData();
        loaded();
        // A row recycled from an APK to the zip starts nothing from its icon.
        RecyclerView.ViewHolder recycled = list().getChildViewHolder(row("two"));
        ((RecyclerView.Adapter) MainActivity.apkAdapter).bindViewHolder(recycled, names().indexOf("plain"));
        recycled.itemView.findViewById(R.id.ivApkIcon).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Rebinding every row afterwards keeps later lookups from seeing the hand-bound holder.
        MainActivity.apkAdapter.notifyDataSetChanged();
        // With nothing selected, a row click starts the action mode and the title shows selected
        // over total; install disappears once the zip is selected and comes back when it is
        // deselected, and unzip stays hidden for APKs.
        row("two").performClick();
        assertEquals("1/3", mode().getTitle().toString());
        assertTrue(mode().getMenu().findItem(R.id.action_install).isVisible());
        assertFalse(mode().getMenu().findItem(R.id.action_unzip).isVisible());
        action(R.id.action_select);
        assertEquals("3/3", mode().getTitle().toString());
        assertFalse(mode().getMenu().findItem(R.id.action_install).isVisible());
        row("plain").performClick();
        assertTrue(mode().getMenu().findItem(R.id.action_install).isVisible());
        // Installing the two selected APKs starts exactly one installer intent per file.
        action(R.id.action_install);
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith(".apk"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith(".apk"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        row("one").performClick();
        row("two").performClick();
        // The started intent carries the share intent in EXTRA_INTENT, holding both selected files
        // as streams.
        action(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Rows hidden by a search stay after a delete.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        search.setQuery("two", false);
        Host.waitFor(() -> MainActivity.apkAdapter.getItemCount() == 1);
        row("two").performClick();
        // Delete asks for confirmation in a dialog, and the file is removed after its delete
        // button is pressed.
        action(R.id.action_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnDelete).performClick();
        loaded();
        assertFalse(new File(folder, "two.apk").exists());
        search.setQuery("", false);
        // Clearing the search shows one and plain still present, so the hidden rows were kept.
        Host.waitFor(() -> MainActivity.apkAdapter.getItemCount() == 2);
        assertEquals(2, MainActivity.apkAdapter.getItemCount());
        row("plain").performClick();
        action(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        loaded();
        assertFalse(new File(folder, "plain.zip").exists());
        assertEquals(1, MainActivity.apkAdapter.getItemCount());
        row("one").performClick();
        action(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        loaded();
        assertEquals(0, MainActivity.apkAdapter.getItemCount());
        // Deleting the last item brings up the empty-state view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmptyApk).getVisibility());
    }

    @Test
    public void unzipAndExtractWithPasswordAndEscapingEntries() throws Exception {
        // Four archives: plain, password protected, and two whose single entry tries to climb out
        // of the target folder; with the two APKs that makes six rows.
        zip(new File(folder, "plain.zip"), null, "a.txt");
        zip(new File(folder, "secret.zip"), "pw", "s.txt");
        zipWithEntry(new File(folder, "evil.zip"), "../evil.txt");
        zipWithEntry(new File(folder, "out.zip"), "../outside/o.txt");
        activity = Host.startMain().get();
        assertEquals(6, MainActivity.apkAdapter.getItemCount());

        // Unzip writes the entries next to the archive and posts notification 2 on the unzip
        // channel.
        row("plain").performClick();
        assertTrue(mode().getMenu().findItem(R.id.action_unzip).isVisible());
        action(R.id.action_unzip);
        assertEquals("a.txt", new String(Files.readAllBytes(new File(folder, "a.txt").toPath())));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("notify_unzip", shadowOf(notifications).getNotification(2).getChannelId());

        // A blank password keeps the dialog open; the right one closes it and extracts.
        row("secret").performClick();
        action(R.id.action_unzip);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.etZipPassword)).setText("   ");
        password.findViewById(R.id.btnOk).performClick();
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.etZipPassword)).setText("pw");
        password.findViewById(R.id.btnOk).performClick();
        loaded();
        assertFalse(password.isShowing());
        assertEquals("s.txt", new String(Files.readAllBytes(new File(folder, "s.txt").toPath())));

        // The entry named ../evil.txt must not be written above the export folder.
        row("evil").performClick();
        action(R.id.action_unzip);
        assertFalse(new File(folder.getParentFile(), "evil.txt").exists());

        // Extract writes into a folder named after the archive; for out.zip that folder is still
        // created, but ../outside/o.txt, which would resolve to outside/o.txt beside it, is not
        // written.
        row("plain").findViewById(R.id.llExtract).performClick();
        loaded();
        assertTrue(new File(folder, "plain/a.txt").exists());
        row("out").findViewById(R.id.llExtract).performClick();
        loaded();
        assertTrue(new File(folder, "out").isDirectory());
        assertFalse(new File(folder, "outside/o.txt").exists());
    }

    @Test
    public void newZipFromSelectedApks() throws Exception {
        activity = Host.startMain().get();
        row("one").performClick();
        row("two").performClick();
        action(R.id.action_zip);
        // Round-trips the started intent through a Parcel, so ZipFileActivity is built from extras
        // that have been flattened and restored instead of the original objects.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        assertEquals(ZipFileActivity.class.getName(), intent.getComponent().getClassName());

        ZipFileActivity zipActivity = Robolectric.buildActivity(ZipFileActivity.class, intent).setup().get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A zip that fails, here into a folder that does not exist, says so and keeps the screen
        // open.
        ((EditText) zipActivity.findViewById(R.id.etFileName)).setText("none/bundle");
        zipActivity.findViewById(R.id.btnCompress).performClick();
        loaded();
        assertFalse(zipActivity.isFinishing());
        assertEquals(activity.getString(R.string.zip_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        ((EditText) zipActivity.findViewById(R.id.etFileName)).setText("bundle");
        ((EditText) zipActivity.findViewById(R.id.etZipPassword)).setText("secret");
        // Compression defaults to position 2; position 4 maps to level 9 and encryption position 2
        // to level 3, per the mappings checked in the last test, which is why every header later
        // reports AES strength 3.
        assertEquals(2, ((Spinner) zipActivity.findViewById(R.id.spCompression)).getSelectedItemPosition());
        ((Spinner) zipActivity.findViewById(R.id.spCompression)).setSelection(4);
        ((Spinner) zipActivity.findViewById(R.id.spEncryption)).setSelection(2);
        zipActivity.findViewById(R.id.btnCompress).performClick();
        loaded();
        // Success finishes the screen; the archive holds both APKs, opens with the password, posts
        // notification 3 on the zip channel and joins the list as a third row.
        assertTrue(zipActivity.isFinishing());

        ZipFile zip = new ZipFile(new File(folder, "bundle.zip"));
        assertTrue(zip.isEncrypted());
        List<String> entries = new ArrayList<>();
        for (Object header : zip.getFileHeaders()) {
            entries.add(((FileHeader) header).getFileName());
            assertEquals(3, ((FileHeader) header).getAesExtraDataRecord().getAesStrength());
        }
        assertTrue(entries.contains("one.apk"));
        assertTrue(entries.contains("two.apk"));
        zip.setPassword("secret");
        File out = Files.createTempDirectory("out").toFile();
        zip.extractAll(out.getAbsolutePath());
        assertEquals(new File(folder, "two.apk").length(), new File(out, "two.apk").length());
        assertEquals("notify_zip", shadowOf(notifications).getNotification(3).getChannelId());
        assertEquals(3, MainActivity.apkAdapter.getItemCount());
    }

    @Test
    public void collectRulesAndLevelMappings() throws Exception {
        // Calls AppExtractor directly, with no UI, to check which files a scan collects.
        Context context = RuntimeEnvironment.getApplication();
        Host.grantStorage();
        File elsewhere = new File(Environment.getExternalStorageDirectory(), "Other");
        Host.copyApk("two.apk", elsewhere);
        zip(new File(folder, "in.zip"), null, "a.txt");
        zip(new File(elsewhere, "away.zip"), null, "a.txt");
        Files.write(new File(elsewhere, "r.rar").toPath(), "rar".getBytes());
        Files.copy(new File(folder, "two.apk").toPath(), new File(folder, "x.xapk").toPath());
        Files.write(new File(folder, "readme").toPath(), "x".getBytes());
        // Default scan covers only the export folder with .xapk added as an extension: one, two,
        // x.xapk and in.zip give four, while the extensionless readme and everything under Other
        // are skipped.
        new AppSettings(context).setApkExtension(".xapk");
        List<String> found = new ArrayList<>();
        for (ApkObject apk : new AppExtractor(context).getApkList()) found.add(new File(apk.getApkPath()).getName());
        assertEquals(4, found.size());
        assertTrue(found.contains("x.xapk"));
        assertTrue(found.contains("in.zip"));

        // With search-all on, the APK under Other is added to make five, but the zip and rar files
        // outside the export folder are still left out.
        new AppSettings(context).setSearchAllApkEnable(true);
        found.clear();
        for (ApkObject apk : new AppExtractor(context).getApkList()) found.add(new File(apk.getApkPath()).getName());
        assertFalse(found.contains("r.rar"));
        assertFalse(found.contains("away.zip"));
        assertEquals(5, found.size());

        // Compression positions 0 to 4 map to levels 1, 3, 5, 7 and 9, and each label shows its
        // level in brackets; the out-of-range position 7 gives 5, and encryption positions 0 and 2
        // give 1 and 3, with 5 falling back to 1.
        int[] levels = {1, 3, 5, 7, 9};
        String[] labels = context.getResources().getStringArray(R.array.compression_types);
        assertEquals(levels.length, labels.length);
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], AppExtractor.getCompressionLevel(i));
            assertTrue(labels[i].contains("(" + levels[i] + ")"));
        }
        assertEquals(5, AppExtractor.getCompressionLevel(7));
        assertEquals(1, AppExtractor.getEncryptionLevel(0));
        assertEquals(3, AppExtractor.getEncryptionLevel(2));
        assertEquals(1, AppExtractor.getEncryptionLevel(5));
        assertNotNull(labels);
    }
}
