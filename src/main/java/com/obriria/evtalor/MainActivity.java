/*
 * Main screen of the app. onCreate builds the three adapters, puts each into its list and wires
 * the tabs so that selecting one shows its page. The toolbar search filters whichever list is
 * shown, and the sort dialog stores the chosen order and reloads the affected lists. Colours come
 * from AppSettings as resource ids. The public static fields let other screens reach the adapters
 * and raise change flags, which onResume acts on and then clears.
 */
package com.obriria.evtalor;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ares89.appextractoroi.R;

import adapter.ApkAdapter;
import adapter.AppListAdapter;
import app.evtalor.ResourceCompat;
import app.prefs.AppSettings;

/**
 * Main screen: three tabs, "APK files", "My apps" and "System apps", each a list with its empty
 * view. The other screens reach the adapters and the change flags through the statics below;
 * onResume reloads what they flagged.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Replaced on every onCreate, so these always refer to the newest activity's views; the lint
     * suppression is needed because adapters that hold a Context are kept in static fields.
     */
    @SuppressLint("StaticFieldLeak")
    public static ApkAdapter apkAdapter;
    @SuppressLint("StaticFieldLeak")
    public static AppListAdapter myAppsAdapter;
    @SuppressLint("StaticFieldLeak")
    public static AppListAdapter systemAppsAdapter;
    /**
     * False from onCreate until onDestroy, then true until the next onCreate.
     */
    public static boolean destroyed;
    public static boolean myApkChanged;
    public static boolean myAppsChanged;
    public static boolean systemAppsChanged;
    /**
     * Either this flag or themeChanged makes onResume reapply the colours and reload all three
     * lists.
     */
    public static boolean darkModeChanged;
    public static boolean themeChanged;
    public static boolean pendingRefresh;

    private TabLayout tabLayout;
    /**
     * The order must match the tabs: index 0 APK files, 1 My apps, 2 System apps. showPage and
     * shownAdapter both rely on it.
     */
    private View[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Reset here because the static flag outlives a destroyed instance.
        destroyed = false;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // One progress bar is shared by all three adapters.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLine);
        apkAdapter = new ApkAdapter(this, (LinearLayout) findViewById(R.id.llLoadingApk), progressBar,
                (LinearLayout) findViewById(R.id.llEmptyApk));
        // The last argument tells AppListAdapter which list it fills: 0 for the My apps tab, 1 for
        // System apps.
        myAppsAdapter = new AppListAdapter(this, progressBar, (LinearLayout) findViewById(R.id.llEmptyMyApps), 0);
        systemAppsAdapter = new AppListAdapter(this, progressBar, (LinearLayout) findViewById(R.id.llEmptySystemApps), 1);
        setupList(R.id.rvApk, apkAdapter);
        setupList(R.id.rvMyApps, myAppsAdapter);
        setupList(R.id.rvSystemApps, systemAppsAdapter);
        pages = new View[]{findViewById(R.id.flApk), findViewById(R.id.flMyApps), findViewById(R.id.flSystemApps)};

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tabs are added in the same order as pages, so a tab's position indexes its page.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_apk_files));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_my_apps));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_system_apps));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab became selected before the listener existed, so the listener never saw it;
        // this call sets the initial visibility.
        showPage(0);
        // Must come after tabLayout is assigned, since applyColors colours it.
        applyColors();
    }

    private void setupList(int id, RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = (RecyclerView) findViewById(id);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows one tab's list and closes the action modes of the others.
     */
    private void showPage(int position) {
        // Example: position 1 makes flMyApps visible, hides the other two pages, and closes the
        // action modes of the APK and System apps adapters.
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
        if (position != 0) apkAdapter.closeActionMode();
        if (position != 1) myAppsAdapter.closeActionMode();
        if (position != 2) systemAppsAdapter.closeActionMode();
    }

    private Filterable shownAdapter() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 1:
                return myAppsAdapter;
            case 2:
                return systemAppsAdapter;
            // Also covers tab 0 and a position of -1 when no tab is selected.
            default:
                return apkAdapter;
        }
    }

    private void applyColors() {
        AppSettings settings = new AppSettings(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The stored values are resource ids, so each one is resolved to a colour before use.
        int toolBarColor = ResourceCompat.getColor(this, settings.getToolBarColor());
        // A light grey status bar calls for dark text: black title and indicator, mid grey
        // unselected tabs. Any other status bar colour gives a white title and the stored tab text
        // colour.
        boolean lightGrey = settings.getStatusBarColor() == R.color.light_grey_status_bar;
        int titleColor = ResourceCompat.getColor(this, lightGrey ? R.color.black : R.color.white);
        toolbar.setBackgroundColor(toolBarColor);
        toolbar.setTitleTextColor(titleColor);
        tabLayout.setBackgroundColor(toolBarColor);
        tabLayout.setTabTextColors(ResourceCompat.getColor(this, lightGrey ? R.color.mid_grey : settings.getTabTextColor()), titleColor);
        tabLayout.setSelectedTabIndicatorColor(titleColor);
        // Dark mode paints the page area with the black status bar colour; otherwise it is white.
        findViewById(R.id.flPages).setBackgroundColor(ResourceCompat.getColor(this,
                settings.isDarkModeEnabled() ? R.color.black_status_bar : R.color.white));
        // Window.setStatusBarColor exists only from Lollipop on; older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ResourceCompat.getColor(this, settings.getStatusBarColor()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (darkModeChanged || themeChanged) {
            applyColors();
            // A colour change reloads every list, so rows rebuilt earlier with the old theme are
            // redrawn.
            myApkChanged = myAppsChanged = systemAppsChanged = true;
        }
        if (myApkChanged) apkAdapter.refreshData();
        if (myAppsChanged) myAppsAdapter.refreshData();
        if (systemAppsChanged) systemAppsAdapter.refreshData();
        // All flags are cleared once handled, so the next resume does not reload again.
        myApkChanged = myAppsChanged = systemAppsChanged = darkModeChanged = themeChanged = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The checkable item starts from the stored setting.
        menu.findItem(R.id.action_search_all).setChecked(new AppSettings(this).isSearchAllApkEnable());
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters only the list on screen when the text changes; switching tabs afterwards
                // does not re-run the filter.
                shownAdapter().getFilter().filter(newText.toLowerCase());
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppSettings settings = new AppSettings(this);
        switch (item.getItemId()) {
            case R.id.action_sort:
                showSortDialog(settings);
                return true;
            case R.id.action_search_all:
                // The menu does not toggle a checkable item itself, so it is flipped here and the
                // new state is stored.
                item.setChecked(!item.isChecked());
                settings.setSearchAllApkEnable(item.isChecked());
                // Reloads the APK list so it reflects the new search scope.
                apkAdapter.refreshData();
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
        }
        // Any other item, such as the home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Files have seven orders (ApkAdapter.orderBy) and apps four (AppListAdapter.orderBy). The
     * adapters read the stored order when they reload.
     */
    private void showSortDialog(final AppSettings settings) {
        // The shown tab decides which order list and which stored setting the dialog uses.
        final boolean files = shownAdapter() == apkAdapter;
        new AlertDialog.Builder(this)
                .setTitle(R.string.sort)
                .setSingleChoiceItems(files ? R.array.file_orders : R.array.app_orders,
                        files ? settings.getFileOrder() : settings.getOrder(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (files) {
                                    settings.setFileOrder(which);
                                    apkAdapter.refreshData();
                                } else {
                                    // Both app lists share one order, so both are reloaded.
                                    settings.setOrder(which);
                                    myAppsAdapter.refreshData();
                                    systemAppsAdapter.refreshData();
                                }
                                // A tap both applies the order and closes the dialog; there is no
                                // confirm button.
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request was interrupted. Only the first entry is checked,
        // which is the write permission in PermissionHelper's request. A denial, or any other
        // request code, changes nothing here.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            apkAdapter.refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super so the flag is already true while the activity is being torn down.
        destroyed = true;
        super.onDestroy();
    }
}
