/*
 * Shows the installed apps of one kind (appType) in a RecyclerView, with search, sorting,
 * multi-selection and a contextual action bar that uninstalls, extracts or shares the selected
 * APKs. Loading runs in two stages: AppListLoadTask fetches the bare list, then startLoadingIcons
 * queues one IconLoadTask per package. Each of those tasks fills in the name, icon, version, path
 * and size, and the task that reports the final index sorts and refreshes the list. allApps holds
 * the full list and displayedApps the filtered, sorted view; right after a load both fields refer
 * to the same list object, until a filter result replaces displayedApps. The loading flag links
 * these stages and stops refreshData from starting a second load while one runs.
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
import android.view.MenuInflater;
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

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> implements Filterable {
    /**
     * True from AppListLoadTask.onPreExecute until the icon stage ends, or until the list comes
     * back empty; MainActivity reads it through isLoading to decide when the shared progress bar
     * can stop.
     */
    private boolean loading = false;
    /**
     * Shared progress bar, set spinning by each IconLoadTask and handed to AppExtractor; null is
     * allowed, and every direct use in this class checks it first.
     */
    private ProgressBar progressBar;
    /**
     * Shown only when a finished load leaves no rows; hidden again at the start of each load.
     */
    private LinearLayout emptyView;
    /**
     * Contextual bar opened by the first row click; null means none is open, and each path here
     * that finishes it also clears this field so the next click opens a new one.
     */
    private ActionMode actionMode;
    private AppCompatActivity activity;
    /**
     * Rows currently on screen: the search result in the chosen sort order. getItemCount, binding
     * and all selection helpers work on this list only.
     */
    private ArrayList<AppInfo> displayedApps;
    /**
     * Full list from the last load; the filter searches it and IconLoadTask writes the loaded
     * details into it.
     */
    private ArrayList<AppInfo> allApps;
    /**
     * Set by selectAll and cleared by deselectAll; toggleSelectAll uses it to choose between them.
     * Single row clicks do not change it.
     */
    private boolean allSelected;
    /**
     * Kind of apps passed to AppLister.getApps on every load; fixed for the adapter's lifetime.
     */
    private int appType;
    /**
     * orderBy code read from settings, applied after a load finishes and after each filter result.
     */
    private int sortOrder;
    /**
     * Color resource ids, not color values: binding resolves them through ResourceCompat.getColor
     * and compares statusBarColor with R.color.light_grey_status_bar.
     */
    private int statusBarColor;
    private int toolbarColor;
    /**
     * Selects dark or light row colors and the unselected overlay color in onBindViewHolder.
     */
    private boolean darkMode;

    public AppListAdapter(AppCompatActivity activity, ProgressBar progressBar, LinearLayout emptyView, int appType) {
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        this.activity = activity;
        allSelected = false;
        this.appType = appType;
        displayedApps = new ArrayList<>();
        allApps = new ArrayList<>();
        // refreshData reads the settings before starting the load, so the theme fields are set
        // before any row can bind; the list stays empty until the background task returns.
        refreshData();
    }

    public boolean isLoading() {
        return loading;
    }

    public void closeActionMode() {
        // Finishing the mode runs ActionModeCallback.onDestroyActionMode, which deselects every
        // displayed row, so extract, share and delete all end with nothing selected.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Caches the views of one custom_recycler_view_app row so binding does not search for them
     * again. Holders are reused for other apps, so onBindViewHolder must reset every text, color,
     * icon and listener it sets.
     */
    static class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        ImageView playStoreIcon, infoIcon, extractIcon;
        TextView name, packageName, version, extension, playStoreLabel, infoLabel, extractLabel;
        LinearLayout detailsButton, playStoreButton, extractButton, selectedOverlay, card;

        /**
         * Constructor.
         *
         * @param view The view to get views reference from.
         */
        AppViewHolder(View view) {
            super(view);
            this.icon = view.findViewById(R.id.ivIcon);
            this.name = view.findViewById(R.id.tvName);
            this.packageName = view.findViewById(R.id.tvPackage);
            this.version = view.findViewById(R.id.tvVersion);
            this.extension = view.findViewById(R.id.tvExtension);
            this.detailsButton = view.findViewById(R.id.llAppInfo);
            this.playStoreButton = view.findViewById(R.id.llPlayStore);
            this.selectedOverlay = view.findViewById(R.id.llItemSelected);
            this.card = view.findViewById(R.id.llCard);
            this.playStoreLabel = view.findViewById(R.id.tvPlayStore);
            this.infoLabel = view.findViewById(R.id.tvInfo);
            this.playStoreIcon = view.findViewById(R.id.ivPlayStore);
            this.infoIcon = view.findViewById(R.id.ivInfo);
            this.extractButton = view.findViewById(R.id.llExtract);
            this.extractLabel = view.findViewById(R.id.tvExtract);
            this.extractIcon = view.findViewById(R.id.ivExtract);

        }
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the row itself, while parent still supplies
        // the layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_recycler_view_app, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        if (displayedApps != null) {
            final AppInfo appInfo = displayedApps.get(position);
            final AppViewHolder appViewHolder = holder;
            if (activity != null && appInfo != null) {
                //change selected item color
                if (!appInfo.isSelected()) {
                    // Unselected rows take the card background, black in dark mode and white
                    // otherwise, so the overlay blends in.
                    if (darkMode) {
                        appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                    } else {
                        appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                    }
                } else {
                    if (darkMode) {
                        // Selected rows use the light grey color when that is the configured
                        // status bar color, else the toolbar color; both theme branches make the
                        // same choice.
                        if (statusBarColor == R.color.light_grey_status_bar) {
                            appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        } else {
                            appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, toolbarColor));
                        }
                    } else {
                        if (statusBarColor == R.color.light_grey_status_bar) {
                            appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        } else {
                            appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, toolbarColor));
                        }
                    }
                }
                //load icon (or if still not loaded, put a default one)
                if (appInfo.getIcon() != null) {
                    appViewHolder.icon.setImageDrawable(appInfo.getIcon());
                    appViewHolder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                AppActions.openApp(activity, appInfo.getPackageName());
                            }
                        }
                    });
                } else {
                    appViewHolder.icon.setImageResource(R.mipmap.ic_default_icon);
                    // The listener is cleared because the reused holder may still carry the
                    // open-app listener of an app bound to it earlier.
                    appViewHolder.icon.setOnClickListener(null);
                }
                //set app name if exists. If not, display nothing
                if (!appInfo.getName().isEmpty()) {
                    appViewHolder.name.setText(appInfo.getName());
                    appViewHolder.name.setVisibility(View.VISIBLE);
                } else {
                    appViewHolder.name.setVisibility(View.GONE);
                }
                //app package. Always exist. No need for if.
                appViewHolder.packageName.setText(appInfo.getPackageName());
                //set file type if exists. If not, display nothing
                String extension = AppExtractor.getFileExtension(appInfo.getApkPath());
                extension = extension.toUpperCase();
                // An empty extension hides the label instead of showing the prefix alone.
                if (!extension.isEmpty()) {
                    appViewHolder.extension.setText(activity.getString(R.string.extension) + " " + extension);
                    appViewHolder.extension.setVisibility(View.VISIBLE);
                } else {
                    appViewHolder.extension.setVisibility(View.GONE);
                }
                //display app size and version if exist. If not, display nothing
                if (appInfo.getApkSize() != null && !appInfo.getApkSize().isEmpty()) {
                    appViewHolder.version.setText(appInfo.getApkSize() + " " + activity.getString(R.string.version)
                            + " " + appInfo.getVersion());
                    appViewHolder.version.setVisibility(View.VISIBLE);
                } else if (appInfo.getVersion() != null && !appInfo.getVersion().isEmpty()) {
                    appViewHolder.version.setText(activity.getString(R.string.version) + " " + appInfo.getVersion());
                    appViewHolder.version.setVisibility(View.VISIBLE);
                } else {
                    appViewHolder.version.setVisibility(View.GONE);
                }
                //view app details
                appViewHolder.detailsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            AppActions.goToAppDetails(activity, appInfo.getPackageName());
                        }
                    }
                });
                //go to app in play store
                appViewHolder.playStoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            AppActions.goToMarket(activity, appInfo.getPackageName());
                        }
                    }
                });
                // Extracts only this row's app, whatever is selected, passing false as
                // extractWithPermission does; the share action passes true.
                appViewHolder.extractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            ArrayList<AppInfo> selectedApps = new ArrayList<>();
                            AppExtractor extractor = new AppExtractor(activity);
                            selectedApps.add(appInfo);
                            extractor.extractAppsToFolder(selectedApps, false, progressBar);
                        }
                    }
                });
                //handle click, select/deselect apps
                appViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            //set app background color (when selected or not, or theme changed)
                            if (!appInfo.isSelected()) {
                                appInfo.setSelected(true);
                                if (statusBarColor == R.color.light_grey_status_bar) {
                                    appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                                } else {
                                    appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, toolbarColor));
                                }
                            } else {
                                appInfo.setSelected(false);
                                if (darkMode) {
                                    appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                                } else {
                                    appViewHolder.selectedOverlay.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                                }
                            }
                            // The first click on any row opens the contextual bar; it stays open
                            // after the last row is deselected, with its actions hidden.
                            if (actionMode == null) {
                                //start contextual menu when an app is selected
                                actionMode = activity.startSupportActionMode(new ActionModeCallback());
                            }
                            //set how many apps are selected
                            actionMode.setTitle(getSelectedCount() + "/" + getItemCount());
                            //if no apps are selected, hide options from contextual menu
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
                //set app theme color
                if (darkMode) {
                    int whiteText = ResourceCompat.getColor(activity, R.color.dark_white);
                    int backgroundColor = ResourceCompat.getColor(activity, R.color.black_status_bar);
                    appViewHolder.card.setBackgroundColor(backgroundColor);
                    appViewHolder.name.setTextColor(whiteText);
                    appViewHolder.packageName.setTextColor(whiteText);
                    appViewHolder.version.setTextColor(whiteText);
                    appViewHolder.extension.setTextColor(whiteText);
                    appViewHolder.playStoreLabel.setTextColor(whiteText);
                    appViewHolder.infoLabel.setTextColor(whiteText);
                    appViewHolder.infoIcon.setImageResource(R.mipmap.ic_info_white);
                    appViewHolder.playStoreIcon.setImageResource(R.mipmap.ic_market_white);
                    appViewHolder.extractIcon.setImageResource(R.mipmap.ic_extract_white);
                    appViewHolder.extractLabel.setTextColor(whiteText);
                } else {
                    int backgroundColor = ResourceCompat.getColor(activity, R.color.white);
                    int textBlack = ResourceCompat.getColor(activity, R.color.black_status_bar);
                    int textGrey = ResourceCompat.getColor(activity, R.color.mid_grey);
                    appViewHolder.card.setBackgroundColor(backgroundColor);
                    appViewHolder.name.setTextColor(textBlack);
                    appViewHolder.packageName.setTextColor(textGrey);
                    appViewHolder.version.setTextColor(textGrey);
                    appViewHolder.extension.setTextColor(textGrey);
                    appViewHolder.playStoreLabel.setTextColor(textGrey);
                    appViewHolder.infoLabel.setTextColor(textGrey);
                    appViewHolder.infoIcon.setImageResource(R.mipmap.ic_info_grey);
                    appViewHolder.playStoreIcon.setImageResource(R.mipmap.ic_market_grey);
                    appViewHolder.extractIcon.setImageResource(R.mipmap.ic_extract_black);
                    appViewHolder.extractLabel.setTextColor(textGrey);
                }
            }
        }
    }

    /**
     * Counts selected rows among displayedApps only, so apps hidden by a search are not counted;
     * getSelectedCount gives the same number.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (displayedApps.get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemCount() {
        // The null check lets the selection helpers loop up to getItemCount without testing the
        // list themselves.
        if (displayedApps != null) {
            return displayedApps.size();
        } else {
            return 0;
        }
    }

    /**
     * Re-reads theme, colors and sort order on every call, even while a load runs, but starts a
     * new load only when none is in progress; the new colors show at the next bind.
     */
    public void refreshData() {
        AppSettings settings = new AppSettings(activity);
        darkMode = settings.isDarkModeEnabled();
        statusBarColor = settings.getStatusBarColor();
        toolbarColor = settings.getToolBarColor();
        sortOrder = settings.getOrder();
        if (!loading) {
            new AppListLoadTask().execute();
        }
    }

    /**
     * Load the app list asynchronously in background.
     */
    @SuppressLint("StaticFieldLeak")
    private class AppListLoadTask extends AsyncTask<Void, Void, ArrayList<AppInfo>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the lists are cleared, so refreshData calls made during the load do not
            // start another task.
            loading = true;
            if (displayedApps != null)
                displayedApps.clear();
            if (allApps != null)
                allApps.clear();
            // Emptying and notifying first removes the old rows from the screen, so they cannot be
            // clicked while the new list loads.
            notifyDataSetChanged();
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            return new AppLister(activity).getApps(appType, true);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> appList) {
            super.onPostExecute(appList);
            // Both fields get the same list object, so IconLoadTask's writes to allApps and
            // orderBy's sorting of displayedApps act on one list until a filter result replaces
            // displayedApps.
            displayedApps = appList;
            allApps = appList;
            notifyDataSetChanged();
            // With rows, loading stays true and the icon stage clears it later; with no rows the
            // load ends here.
            if (getItemCount() > 0) {
                startLoadingIcons();
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                loading = false;
            }
        }
    }

    /**
     * Starts one IconLoadTask per package, keyed by name rather than index, because sorting may
     * move rows before a task runs. Once MainActivity.destroyed is set, no further tasks are
     * started.
     */
    private void startLoadingIcons() {
        boolean stopped = false;
        for (int i = 0; i < allApps.size() && !stopped; i++) {
            if (MainActivity.destroyed) {
                stopped = true;
            } else {
                String packageName = allApps.get(i).getPackageName();
                new IconLoadTask(packageName).execute();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class IconLoadTask extends AsyncTask<Void, Void, Boolean> {
        private String packageName;

        IconLoadTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task sets the shared bar spinning; only a last task's onPostExecute can stop it
            // again.
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                int position = 0;
                boolean found = false;
                boolean isLast = false;
                AppLister appLister = new AppLister(activity);
                String name = appLister.getAppName(packageName);
                Drawable icon = appLister.getIcon(packageName);
                String version = appLister.getVersion(packageName);
                String apkPath = appLister.getApkPath(packageName);
                String apkSize = appLister.getAppSize(packageName);
                long apkLongSize = appLister.getFileSize(packageName);
                // Linear search by package name; position stops on the match, or on the final
                // index when no entry matches.
                for (int i = 0; i < allApps.size() && !found; i++) {
                    position = i;
                    if (allApps.get(i).getPackageName().equals(packageName)) {
                        found = true;
                    }
                }
                if (found) {
                    allApps.get(position).setName(name);
                    allApps.get(position).setIcon(icon);
                    allApps.get(position).setVersion(version);
                    allApps.get(position).setApkPath(apkPath);
                    allApps.get(position).setApkSize(apkSize);
                    allApps.get(position).setAppLongSize(apkLongSize);
                }
                // Example: with 5 apps, a match at index 4 gives 4 >= 4, so isLast is true; a
                // match at index 1 gives false. A package that is not found also ends at index 4
                // and counts as last.
                if (position >= allApps.size() - 1) {
                    isLast = true;
                }
                return isLast;
            } catch (Throwable e) {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean isLast) {
            super.onPostExecute(isLast);
            if (isLast) {
                orderBy(sortOrder);
                notifyDataSetChanged();
                loading = false;
                // The bar is shared by the three MainActivity lists, so it stops only when all
                // three adapters exist and none is still loading.
                if (progressBar != null && MainActivity.apkAdapter != null && MainActivity.myAppsAdapter
                        != null && MainActivity.systemAppsAdapter != null) {
                    if (!MainActivity.apkAdapter.isLoading() && !MainActivity.myAppsAdapter.isLoading()
                            && !MainActivity.systemAppsAdapter.isLoading()) {
                        progressBar.setIndeterminate(false);
                    }
                }
                // The empty view is shown again only if loading produced no rows; otherwise it
                // stays hidden.
                if (getItemCount() > 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Each call returns a new Filter over allApps; the framework runs performFiltering on a worker
     * thread and publishResults on the main thread.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<AppInfo> filteredList = new ArrayList<>();
                // Case-insensitive substring test on name, package, version and size text: the
                // query "Cam" matches an app named "Camera". All four getters must be non-null. An
                // empty query copies every app, so clearing the search restores the full list.
                if (!constraint.toString().isEmpty()) {
                    String query = constraint.toString().toLowerCase();
                    for (int i = 0; i < allApps.size(); i++) {
                        String name = allApps.get(i).getName().toLowerCase();
                        String packageName = allApps.get(i).getPackageName().toLowerCase();
                        String version = allApps.get(i).getVersion().toLowerCase();
                        String size = allApps.get(i).getApkSize().toLowerCase();
                        if (name.contains(query) || packageName.contains(query) || version.contains(query) || size.contains(query)) {
                            filteredList.add(allApps.get(i));
                        }
                    }
                } else {
                    filteredList.addAll(allApps);
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // displayedApps now refers to the new result list, no longer the same object as
                // allApps; the AppInfo objects are still shared, so selection flags carry over.
                displayedApps = (ArrayList<AppInfo>) results.values;
                orderBy(sortOrder);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Order list by name (0), size (1), package (2) or version (3).
     */
    public void orderBy(final int order) {
        // Sorts displayedApps in place; with 0 or 1 rows nothing happens, and an exception thrown
        // while comparing is ignored, which can leave the list unsorted or partly sorted.
        try {
            if (getItemCount() > 1) {
                Collections.sort(displayedApps, new Comparator<AppInfo>() {
                    @Override
                    public int compare(AppInfo o1, AppInfo o2) {
                        if (order == 0) {
                            // String order is case-sensitive, so "Zoo" comes before "apple"
                            // because uppercase letters sort first.
                            return o1.getName().compareTo(o2.getName());
                        } else if (order == 1) {
                            // Size order is descending: apps of 9 and 5 bytes compare as -1, so
                            // the 9-byte app comes first.
                            if (o1.getAppLongSize() > o2.getAppLongSize())
                                return -1;
                            else if (o1.getAppLongSize() < o2.getAppLongSize())
                                return 1;
                            else
                                return 0;
                        } else if (order == 2) {
                            return o1.getPackageName().compareTo(o2.getPackageName());
                        } else if (order == 3) {
                            // The arguments are swapped, so versions sort in reverse text order,
                            // e.g. "2.0" before "1.5".
                            return o2.getVersion().compareTo(o1.getVersion());
                        } else {
                            // Any other code falls back to name order.
                            return o1.getName().compareTo(o2.getName());
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Callback class to handle contextual menu
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // This menu is what the row click and toggleSelectAll address by index 0 to 2.
            inflater.inflate(R.menu.menu_app_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; visibility is set
            // directly through actionMode.getMenu() instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            // With nothing selected, every action except select-all only closes the bar.
            if (!hasSelection() && id != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }
            switch (id) {
                case R.id.action_delete:
                    // Marks the user-app list as changed in MainActivity before the uninstall
                    // requests are made.
                    MainActivity.myAppsChanged = true;
                    deleteSelectedApps(activity);
                    return true;
                case R.id.action_extract:
                    extractWithPermission();
                    return true;
                case R.id.action_share:
                    extractSelected();
                    return true;
                case R.id.action_select:
                    toggleSelectAll();
                    // Recomputed because select-all changes the count, e.g. "40/40" after
                    // selecting and "0/40" after deselecting.
                    mode.setTitle(getSelectedCount() + "/" + getItemCount());
                    return true;
                default:
                    // Unknown items clear the selection and close the bar.
                    deselectAll();
                    mode.finish();
                    actionMode = null;
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes, including the back button and closeActionMode, so
            // leaving the mode always clears the displayed selection and rebinds the rows.
            deselectAll();
            mode.finish();
            actionMode = null;
        }
    }

    /**
     * Share apk files with other apps.
     */
    private void extractSelected() {
        // Share path: collects the selected displayed apps and passes true to extractAppsToFolder,
        // unlike the extract action, which passes false; closing the bar afterwards clears the
        // selection.
        AppExtractor extractor = new AppExtractor(activity);
        ArrayList<AppInfo> listOfAppsMarkedAsChecked = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (displayedApps.get(i).isSelected()) {
                listOfAppsMarkedAsChecked.add(displayedApps.get(i));
            }
        }
        extractor.extractAppsToFolder(listOfAppsMarkedAsChecked, true, progressBar);
        closeActionMode();
    }

    private int getSelectedCount() {
        // Same result as countSelected; used for the action bar title.
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            if (displayedApps.get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Extract selected apks, request permission if needed.
     */
    private void extractWithPermission() {
        // When the storage check returns false nothing is extracted, but the bar is still closed
        // and the selection dropped.
        if (PermissionHelper.checkStoragePermission(activity, 100)) {
            AppExtractor extractor = new AppExtractor(activity);
            ArrayList<AppInfo> listOfAppsMarkedAsChecked = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                if (displayedApps.get(i).isSelected()) {
                    listOfAppsMarkedAsChecked.add(displayedApps.get(i));
                }
            }
            extractor.extractAppsToFolder(listOfAppsMarkedAsChecked, false, progressBar);
        }
        closeActionMode();
    }

    /**
     * Uninstall selected apps.
     */
    private void deleteSelectedApps(Context context) {
        for (int i = 0; i < getItemCount(); i++) {
            //can't delete app itself
            if (displayedApps.get(i).isSelected() && !context.getPackageName().equals(displayedApps.get(i).getPackageName())) {
                AppActions.deleteApp(activity, displayedApps.get(i).getPackageName());
            }
        }

        closeActionMode();
    }

    /**
     * Returns true if any app is selected. False otherwise.
     */
    private boolean hasSelection() {
        boolean isAnyoneSelected = false;

        // Stops scanning at the first selected row.
        for (int i = 0; i < getItemCount() && !isAnyoneSelected; i++) {
            if (displayedApps.get(i).isSelected()) {
                isAnyoneSelected = true;
            }
        }

        return isAnyoneSelected;
    }

    /**
     * When contextual menu item is clicked, select or deselect all apps.
     */
    private void toggleSelectAll() {
        // Any exception, such as a menu with fewer than three items, is swallowed after the
        // selection has already changed.
        try {
            // The choice follows allSelected from the last select-all or deselect-all, not the
            // number of rows selected right now.
            if (!allSelected) {
                selectAll();
            } else {
                deselectAll();
            }

            // Menu items 0 to 2 are shown or hidden here, as on a row click.
            if (countSelected() == 0) {
                if (actionMode != null) {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(false);
                    actionMode.getMenu().getItem(2).setVisible(false);

                }
            } else {
                if (actionMode != null) {
                    actionMode.getMenu().getItem(0).setVisible(true);
                    actionMode.getMenu().getItem(1).setVisible(true);
                    actionMode.getMenu().getItem(2).setVisible(true);
                }

            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Set as selected all apps.
     */
    private void selectAll() {
        // Only displayed rows are marked, so during a search the apps hidden by it keep their
        // previous state.
        for (int i = 0; i < getItemCount(); i++) {
            displayedApps.get(i).setSelected(true);
        }

        allSelected = true;
        // One full rebind recolors every overlay, since this method does not touch the holders
        // directly.
        notifyDataSetChanged();
    }

    /**
     * Deselect all apps.
     */
    private void deselectAll() {
        // Clears displayed rows only; apps hidden by an active search stay selected.
        for (int i = 0; i < getItemCount(); i++) {
            displayedApps.get(i).setSelected(false);
        }

        allSelected = false;
        notifyDataSetChanged();
    }
}
