/*
 * Shows a list of installed apps or APKs in a RecyclerView, with row selection, a contextual
 * action bar for bulk uninstall, extract and share, and text search. The constructor calls
 * refreshData, which reads theme and sort settings and starts AppListLoader. That loader fills the
 * list with bare entries, then starts one AppInfoLoader per package to fill in name, icon,
 * version, path and size in the background. Once a loader reports true, the list is sorted and
 * redrawn. The filter narrows apps from allApps. Selection lives on the shared AppInfo objects, so
 * it carries across filtering.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.MainActivity;

import app.evtalor.AppActions;
import app.evtalor.AppExtractor;
import app.evtalor.AppLister;
import app.evtalor.PermissionHelper;
import app.evtalor.ResourceCompat;
import app.prefs.AppSettings;
import object.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppListAdapter2 extends RecyclerView.Adapter<AppListAdapter2.AppViewHolder> implements Filterable {

    /**
     * Used for resources, settings, the AppLister/AppExtractor helpers and starting the action
     * mode; every click handler checks it for null before use.
     */
    private AppCompatActivity activity;
    /**
     * Rows currently shown; getItemCount, binding, selection and sorting all read this list, and
     * the filter replaces it.
     */
    private ArrayList<AppInfo> apps;
    /**
     * Full unfiltered list searched by the filter and updated by AppInfoLoader; after a load it is
     * the same list object as apps until a filter result replaces apps.
     */
    private ArrayList<AppInfo> allApps;
    /**
     * True from AppListLoader.onPreExecute until the list turns out empty or an AppInfoLoader
     * reports true; refreshData starts no new load while it is set.
     */
    private boolean loading;
    /**
     * Set only by selectAll and deselectAll, so row clicks never change it; if every row is
     * selected by hand it stays false and the next toggle selects all again.
     */
    private boolean allSelected;
    /**
     * Null when no contextual bar is open; created lazily on the first row click and cleared
     * everywhere the bar is finished.
     */
    private ActionMode actionMode;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    /**
     * Passed to AppLister.getApps to choose which apps this adapter lists.
     */
    private int appType;
    /**
     * Comparator mode for orderBy, re-read from settings on each refreshData.
     */
    private int sortOrder;
    private boolean darkMode;
    private int statusBarColor;
    private int toolBarColor;

    /**
     * progressBar must be non-null here, because refreshData calls it directly before starting the
     * first load.
     */
    public AppListAdapter2(AppCompatActivity activity, ProgressBar progressBar, LinearLayout emptyView, int type) {
        this.activity = activity;
        this.loading = false;
        this.allSelected = false;
        this.apps = new ArrayList<>();
        this.allApps = new ArrayList<>();
        this.emptyView = emptyView;
        this.progressBar = progressBar;
        this.appType = type;
        refreshData();
    }

    /**
     * Read by the other MainActivity adapters to decide when the shared progress bar may stop
     * spinning.
     */
    public boolean isLoading(){
        return this.loading;
    }
    /**
     * Finishing the mode triggers onDestroyActionMode, which also deselects every row.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the row layout that AppViewHolder reads its views from.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_recycler_view_app, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, int position) {
        if(apps != null) {
            final AppInfo app = apps.get(position);
            if(activity != null && app != null) {
                // Unselected rows take the page background; selected rows take light grey when
                // that is the status bar color, otherwise the toolbar color, in both themes.
                if (!app.isSelected()) {
                    if (darkMode) {
                        holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                    }else{
                        holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                    }
                } else {
                    if(darkMode){
                        if(statusBarColor == R.color.light_grey_status_bar) {
                            holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        }else{
                            holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                        }
                    }else {
                        if (statusBarColor == R.color.light_grey_status_bar) {
                            holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        } else {
                            holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                        }
                    }
                }
                if (app.getIcon() != null) {
                    holder.iconView.setImageDrawable(app.getIcon());
                    holder.iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(activity != null) {
                                AppActions.openApp(activity, app.getPackageName());
                            }
                        }
                    });
                } else {
                    holder.iconView.setImageResource(R.mipmap.ic_default_icon);
                    holder.iconView.setOnClickListener(null);
                }
                // Names stay empty until AppInfoLoader fills them in, so the name line is hidden
                // during loading.
                if (!app.getName().isEmpty()) {
                    holder.nameView.setText(app.getName());
                    holder.nameView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setVisibility(View.GONE);
                }
                holder.packageView.setText(app.getPackageName());
                //Extension
                String extension = AppExtractor.getFileExtension(app.getApkPath()).toUpperCase();
                if (!extension.isEmpty()) {
                    holder.extensionView.setText(activity.getString(R.string.extension) + " " + extension);
                    holder.extensionView.setVisibility(View.VISIBLE);
                } else {
                    holder.extensionView.setVisibility(View.GONE);
                }
                // Size text comes first when available, e.g. "12 MB Version 3.1"; otherwise just
                // the version, otherwise the line is hidden.
                if (app.getApkSize() != null && !app.getApkSize().isEmpty()) {
                    holder.versionView.setText(app.getApkSize() + " " + activity.getString(R.string.version) + " " + app.getVersion());
                    holder.versionView.setVisibility(View.VISIBLE);
                } else if (app.getVersion() != null && !app.getVersion().isEmpty()) {
                    holder.versionView.setText(activity.getString(R.string.version) + " " + app.getVersion());
                    holder.versionView.setVisibility(View.VISIBLE);
                } else {
                    holder.versionView.setVisibility(View.GONE);
                }
                holder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(activity != null) {
                            AppActions.goToAppDetails(activity, app.getPackageName());
                        }
                    }
                });
                holder.playStoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(activity != null) {
                            AppActions.goToMarket(activity, app.getPackageName());
                        }
                    }
                });
                // Extracts only this row's app, by passing a one-element list to the same method
                // the bulk extract uses.
                holder.extractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(activity != null) {
                            ArrayList<AppInfo> appSelected = new ArrayList<>();
                            AppExtractor appExtractor = new AppExtractor(activity);
                            appSelected.add(app);
                            appExtractor.extractAppsToFolder(appSelected, false, progressBar);
                        }
                    }
                });
                // Toggles the row and repaints only its background, with no notify, then updates
                // the action bar title as selected/total, e.g. "3/40".
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(activity != null) {
                            if (!app.isSelected()) {
                                app.setSelected(true);
                                if (statusBarColor == R.color.light_grey_status_bar) {
                                    holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                                } else {
                                    holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                                }
                            } else {
                                app.setSelected(false);
                                if (darkMode) {
                                    holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                                } else {
                                    holder.selectedLayout.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                                }
                            }
                            if (actionMode == null)
                                actionMode = activity.startSupportActionMode(new ActionModeCallback());
                            actionMode.setTitle(getSelectedCount() + "/" + getItemCount());
                            // With nothing selected the first three menu items are hidden; the bar
                            // itself stays open.
                            if (countSelected() == 0) {
                                actionMode.getMenu().getItem(0).setVisible(false);
                                actionMode.getMenu().getItem(1).setVisible(false);
                                actionMode.getMenu().getItem(2).setVisible(false);
                            } else {
                                actionMode.getMenu().getItem(0).setVisible(true);
                                actionMode.getMenu().getItem(1).setVisible(true);
                                actionMode.getMenu().getItem(2).setVisible(true);
                            }
                        }
                    }
                });
                // Theme colors and icons are applied on each bind, so rows follow a darkMode
                // change after refreshData and a redraw.
                if (darkMode) {
                    int white = ResourceCompat.getColor(activity, R.color.dark_white);
                    int blackStatusBar = ResourceCompat.getColor(activity, R.color.black_status_bar);
                    holder.cardLayout.setBackgroundColor(blackStatusBar);
                    holder.nameView.setTextColor(white);
                    holder.packageView.setTextColor(white);
                    holder.versionView.setTextColor(white);
                    holder.extensionView.setTextColor(white);
                    holder.playStoreText.setTextColor(white);
                    holder.infoText.setTextColor(white);
                    holder.infoIcon.setImageResource(R.mipmap.ic_info_white);
                    holder.playStoreIcon.setImageResource(R.mipmap.ic_market_white);
                    holder.extractIcon.setImageResource(R.mipmap.ic_extract_white);
                    holder.extractText.setTextColor(white);
                } else {
                    int white = ResourceCompat.getColor(activity, R.color.white);
                    int blackStatusBar = ResourceCompat.getColor(activity, R.color.black_status_bar);
                    int grey = ResourceCompat.getColor(activity, R.color.mid_grey);
                    holder.cardLayout.setBackgroundColor(white);
                    holder.nameView.setTextColor(blackStatusBar);
                    holder.packageView.setTextColor(grey);
                    holder.versionView.setTextColor(grey);
                    holder.extensionView.setTextColor(grey);
                    holder.playStoreText.setTextColor(grey);
                    holder.infoText.setTextColor(grey);
                    holder.infoIcon.setImageResource(R.mipmap.ic_info_grey);
                    holder.playStoreIcon.setImageResource(R.mipmap.ic_market_grey);
                    holder.extractIcon.setImageResource(R.mipmap.ic_extract_black);
                    holder.extractText.setTextColor(grey);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 while apps is null, so the loops that go up to getItemCount never touch a null
        // list.
        return apps == null ? 0 : apps.size();
    }

    /**
     * Drives the contextual bar opened by row clicks; all its actions work on the rows flagged
     * selected in apps.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; item visibility is set
            // directly by the click handlers instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int i = item.getItemId();
            // Action items other than select-all run only while some row is selected; otherwise
            // the bar is closed.
            if (hasSelection() || i == R.id.action_select) {
                if (i == R.id.action_delete) {
                    // Marks the system list as changed in MainActivity before the uninstall
                    // requests start.
                    MainActivity.systemAppsChanged = true;
                    uninstallSelected(activity);
                } else if (i == R.id.action_extract) {
                    extractSelected();
                } else if (i == R.id.action_share) {
                    shareSelected();
                } else if (i == R.id.action_select) {
                    toggleSelectAll();
                    mode.setTitle(getSelectedCount() + "/" + getItemCount());
                }else{
                    deselectAll();
                    mode.finish();
                    actionMode = null;
                    return false;
                }
                return true;
            }else{
                mode.finish();
                actionMode = null;
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            deselectAll();
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * Caches the row's child views, looked up once by id, so binding needs no repeated
     * findViewById calls.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView packageView;
        TextView versionView;
        TextView extensionView;
        LinearLayout infoButton;
        LinearLayout playStoreButton;
        LinearLayout selectedLayout;
        LinearLayout cardLayout;
        TextView playStoreText;
        TextView infoText;
        ImageView playStoreIcon;
        ImageView infoIcon;
        LinearLayout extractButton;
        TextView extractText;
        ImageView extractIcon;

        AppViewHolder(View convertView) {
            super(convertView);
            this.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            this.nameView = (TextView) convertView.findViewById(R.id.tvName);
            this.packageView = (TextView) convertView.findViewById(R.id.tvPackage);
            this.versionView = (TextView) convertView.findViewById(R.id.tvVersion);
            this.extensionView = (TextView) convertView.findViewById(R.id.tvExtension);
            this.infoButton = (LinearLayout) convertView.findViewById(R.id.llAppInfo);
            this.playStoreButton = (LinearLayout) convertView.findViewById(R.id.llPlayStore);
            this.selectedLayout = (LinearLayout) convertView.findViewById(R.id.llItemSelected);
            this.cardLayout = (LinearLayout) convertView.findViewById(R.id.llCard);
            this.playStoreText = (TextView) convertView.findViewById(R.id.tvPlayStore);
            this.infoText = (TextView) convertView.findViewById(R.id.tvInfo);
            this.playStoreIcon = (ImageView) convertView.findViewById(R.id.ivPlayStore);
            this.infoIcon = (ImageView) convertView.findViewById(R.id.ivInfo);
            this.extractButton = (LinearLayout) convertView.findViewById(R.id.llExtract);
            this.extractText = (TextView) convertView.findViewById(R.id.tvExtract);
            this.extractIcon = (ImageView) convertView.findViewById(R.id.ivExtract);
        }
    }

    /**
     * Counts selected rows among those currently shown; filtered-out selected apps are not
     * counted.
     */
    private int countSelected(){
        int count = 0;
        for(int i=0;i<getItemCount();i++){
            if(apps.get(i).isSelected()){
                count++;
            }
        }
        return count;
    }

    /**
     * Settings are re-read even while a load runs, but a new load starts only when none is in
     * progress.
     */
    public void refreshData(){
        AppSettings settings = new AppSettings(activity);
        this.darkMode = settings.isDarkModeEnabled();
        this.statusBarColor = settings.getStatusBarColor();
        this.toolBarColor = settings.getToolBarColor();
        this.sortOrder = settings.getOrder();
        if(!loading){
            progressBar.setIndeterminate(true);
            new AppListLoader().execute();
        }
    }

    /**
     * Loads the bare app list off the UI thread and, when the list is non-empty, hands over to
     * loadAppInfos for the per-app details.
     */
    private class AppListLoader extends AsyncTask<Void, Void, ArrayList<AppInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Lists are emptied and the adapter notified before loading starts, so no stale rows
            // show during the background work.
            loading = true;
            if(apps != null) apps.clear();
            if(allApps != null) allApps.clear();
            notifyDataSetChanged();
            if(emptyView != null) emptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            return (new AppLister(activity).getApps(appType, true));
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> result) {
            super.onPostExecute(result);
            // Both fields point at the same result list, so later sorts of apps also reorder
            // allApps until a filter result replaces apps.
            apps = result;
            allApps = result;
            notifyDataSetChanged();
            if (getItemCount() > 0) {
                loadAppInfos();
            } else {
                if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                // loading is cleared here only for an empty result; otherwise it stays set until
                // an AppInfoLoader reports true.
                loading = false;
            }
        }
    }

    /**
     * Starts one AppInfoLoader per package, and stops starting new ones as soon as MainActivity
     * reports it was destroyed.
     */
    private void loadAppInfos(){
        String packageName;
        boolean finally_ = false;
        for(int i=0;i<allApps.size() && !finally_;i++) {
            if(!MainActivity.destroyed) {
                packageName = allApps.get(i).getPackageName();
                new AppInfoLoader(packageName).execute();
            }else{
                finally_ = true;
            }
        }
    }

    /**
     * Fills in the details of one package in the background and, when it returns true, triggers
     * sorting, redraw and the end of loading.
     */
    @SuppressLint("StaticFieldLeak")
    public class AppInfoLoader extends AsyncTask<Void, Void, Boolean> {
        private String packageName;

        AppInfoLoader(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar != null) progressBar.setIndeterminate(true);
        }

        /**
         * Gathers each field through AppLister, finds the matching entry in allApps by package
         * name with a linear search, and writes the fields onto that shared AppInfo.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AppLister appLister = new AppLister(activity);
                String appName = appLister.getAppName(packageName);
                Drawable appIcon = appLister.getIcon(packageName);
                String appVersion = appLister.getVersion(packageName);
                String apkPath = appLister.getApkPath(packageName);
                String apkSize = appLister.getAppSize(packageName);
                long appLongSize = appLister.getFileSize(packageName);
                // Set once the match is found, so m stays at the matching index; with no match m
                // ends equal to allApps.size().
                boolean finally_ = false;
                int m = 0;
                while (m < allApps.size() && !finally_) {
                    if (allApps.get(m).getPackageName().equals(packageName)) {
                        finally_ = true;
                    } else {
                        m++;
                    }
                }
                if (finally_) {
                    allApps.get(m).setName(appName);
                    allApps.get(m).setIcon(appIcon);
                    allApps.get(m).setVersion(appVersion);
                    allApps.get(m).setApkPath(apkPath);
                    allApps.get(m).setApkSize(apkSize);
                    allApps.get(m).setAppLongSize(appLongSize);
                }
                // true when the match is the last entry or no match was found
                return m >= allApps.size() - 1;
            }catch(Throwable throwable){
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if(success){
                orderBy(sortOrder);
                notifyDataSetChanged();
                loading = false;
                // The shared progress bar stops spinning only when all three MainActivity adapters
                // exist and none of them is still loading.
                if(progressBar != null && MainActivity.apkAdapter != null && MainActivity.myAppsAdapter != null && MainActivity.systemAppsAdapter != null) {
                    if (!MainActivity.apkAdapter.isLoading() && !MainActivity.myAppsAdapter.isLoading() && !MainActivity.systemAppsAdapter.isLoading()) {
                        progressBar.setIndeterminate(false);
                    }
                }
                if(getItemCount()>0){
                    if(emptyView != null) emptyView.setVisibility(View.INVISIBLE);
                }else{
                    if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Sorts apps in place; lists of 0 or 1 rows are left as they are, and any exception from the
     * comparator is swallowed.
     */
    public void orderBy(final int order){
        try {
            if (getItemCount() > 1) {
                Collections.sort(apps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo lhs, AppInfo rhs) {
                        if (order == 0) { //Sort By Name
                            return lhs.getName().compareTo(rhs.getName());
                        } else if (order == 1) { //Sort By Size
                            //Biggest first
                            return lhs.getAppLongSize() > rhs.getAppLongSize() ? -1 : (lhs.getAppLongSize() < rhs.getAppLongSize() ) ? 1 : 0;
                        } else if (order == 2) { //Sort By Package
                            return lhs.getPackageName().compareTo(rhs.getPackageName());
                        } else if (order == 3) { //Sort By Version
                            // Operands are swapped, so versions run in reverse string order: "9"
                            // comes before "10" because "9" > "10" as text.
                            return rhs.getVersion().compareTo(lhs.getVersion());
                        } else {
                            return lhs.getName().compareTo(rhs.getName());
                        }
                    }
                });
            }
        }catch(Throwable ignored){

        }
    }

    /**
     * Same collection as extractSelected but passes true to extractAppsToFolder and skips the
     * storage permission check; the bar is closed afterwards.
     */
    private void shareSelected(){
        AppExtractor appExtractor = new AppExtractor(activity);
        ArrayList<AppInfo> appSelected = new ArrayList<>();
        for(int i=0;i<getItemCount();i++) {
            if(apps.get(i).isSelected()){
                appSelected.add(apps.get(i));
            }
        }
        appExtractor.extractAppsToFolder(appSelected, true, progressBar);
        closeActionMode();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            // Matches the query as a substring of name, package, version or size text; an empty
            // query copies all of allApps.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<AppInfo> filterList = new ArrayList<>();
                String query = charSequence.toString().toLowerCase();
                if (!query.isEmpty()) {
                    for (int i = 0; i < allApps.size(); i++) {
                        String name = allApps.get(i).getName().toLowerCase();
                        String pckg = allApps.get(i).getPackageName().toLowerCase();
                        String version = allApps.get(i).getVersion().toLowerCase();
                        String size = allApps.get(i).getApkSize().toLowerCase();
                        // The fields and the query are lowercased, so matching ignores case.
                        if ((name.contains(query)) || (pckg.contains(query)) || (version.contains(query)) || (size.contains(query))) {
                            filterList.add(allApps.get(i));
                        }
                    }
                } else {
                    filterList.addAll(allApps);
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filterList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces apps with a new list, leaving allApps whole, then re-applies the saved
                // sort so filtered rows keep the chosen order.
                apps = (ArrayList<AppInfo>) filterResults.values;
                orderBy(sortOrder);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Same count as countSelected; used for the action bar title.
     */
    private int getSelectedCount(){
        int count = 0;
        for(int i=0;i<getItemCount();i++){
            if(apps.get(i).isSelected()){
                count++;
            }
        }
        return count;
    }

    private void extractSelected(){
        // Extraction runs only if the storage permission check passes (request code 100); the bar
        // closes either way, which clears the selection.
        if (PermissionHelper.checkStoragePermission(activity, 100)) {
            AppExtractor appExtractor = new AppExtractor(activity);
            ArrayList<AppInfo> appSelected = new ArrayList<>();
            for(int i=0;i<getItemCount();i++) {
                if(apps.get(i).isSelected()){
                    appSelected.add(apps.get(i));
                }
            }
            appExtractor.extractAppsToFolder(appSelected, false, progressBar);
        }
        closeActionMode();
    }

    /**
     * Requests removal for each selected app except this app's own package, then closes the bar.
     */
    private void uninstallSelected(Context context){
        for(int i=0;i<getItemCount();i++){
            if(apps.get(i).isSelected() && !context.getPackageName().equals(apps.get(i).getPackageName())) {
                AppActions.deleteApp(activity, apps.get(i).getPackageName());
            }
        }
        closeActionMode();
    }

    /**
     * Stops at the first selected row, so it returns early on large lists.
     */
    private boolean hasSelection(){
        boolean has = false;
        for(int i=0;i<getItemCount() && !has; i++){
            if(apps.get(i).isSelected()){
                has = true;
            }
        }
        return has;
    }

    /**
     * Flips between selecting and clearing all shown rows, then shows or hides the first three
     * menu items; any exception is swallowed.
     */
    private void toggleSelectAll(){
        try {
            if (!allSelected) {
                selectAll();
            } else {
                deselectAll();
            }

            // Items 0 to 2 are toggled here, as on a row click.
            if (countSelected() == 0) {
                if(actionMode != null) {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(false);
                    actionMode.getMenu().getItem(2).setVisible(false);
                }
            } else {
                if(actionMode != null) {
                    actionMode.getMenu().getItem(0).setVisible(true);
                    actionMode.getMenu().getItem(1).setVisible(true);
                    actionMode.getMenu().getItem(2).setVisible(true);
                }
            }
        }catch(Throwable ignored){

        }
    }

    /**
     * Marks every shown row selected and redraws; rows hidden by the filter keep their flags.
     */
    private void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            apps.get(i).setSelected(true);
        }
        allSelected = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the flags of shown rows only; apps hidden by the current filter stay selected.
     */
    private void deselectAll() {
        for(int i=0;i<getItemCount();i++){
            apps.get(i).setSelected(false);
        }
        allSelected = false;
        notifyDataSetChanged();
    }
}
