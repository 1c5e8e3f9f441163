/*
 * Shows the apk and archive files returned by AppExtractor in a RecyclerView and lets the user
 * pick rows through a contextual action bar, then share, install, delete, zip or unzip them, with
 * a text filter over the list. The constructor stores the activity and indicator views in static
 * fields and calls refreshData. refreshData reads the settings and starts LoadApkListTask. That
 * task's result becomes both apkList and allApkList, and loadApkDetails then launches one
 * LoadApkInfoTask per entry to fill in names, icons, sizes and versions. Selection lives on each
 * ApkObject, and the menu items are shown or hidden again after every selection change. The static
 * nested dialogs and tasks reach the adapter only through the static instance field.
 */
package adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.MainActivity;
import com.obriria.evtalor.ZipFileActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import app.evtalor.AppExtractor;
import app.evtalor.AppActions;
import app.evtalor.AppLister;
import app.evtalor.PermissionHelper;
import app.evtalor.ResourceCompat;
import app.prefs.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import object.ApkObject;

/**
 * Binds rows from apkList, which is the possibly filtered view. allApkList keeps the full set that
 * filtering and detail loading work from.
 */
public class ApkAdapter extends RecyclerView.Adapter<ApkAdapter.ApkViewHolder> implements Filterable {

    /**
     * Set by each constructor call, so it points at the most recently created adapter.
     * DeleteApkTask and UnzipTask call removeSelected and refreshData on it.
     */
    @SuppressLint("StaticFieldLeak")
    private static ApkAdapter instance;
    /**
     * Static so that the static dialog and task classes can build settings, toasts and
     * notifications from it. Every new adapter overwrites it.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppCompatActivity activity;
    @SuppressLint("StaticFieldLeak")
    private static ProgressBar progressBar;
    @SuppressLint("StaticFieldLeak")
    private static LinearLayout emptyView;

    /**
     * Loading state. The indicator is shown while the list itself is fetched.
     */
    private LinearLayout loadingView;
    /**
     * Turned on in LoadApkListTask.onPreExecute. It is turned off when the fetched list is empty,
     * or when the detail task that reports it is finished completes. While it is on, refreshData
     * starts no new load.
     */
    private boolean loading = false;

    /**
     * Sort code taken from the settings. The values 0 to 6 select a key in orderBy, and any other
     * value sorts by file name, descending.
     */
    private int sortOrder;
    private boolean darkMode;
    /**
     * Set only by selectAll and deselectAll. Single-row clicks leave it unchanged, so
     * toggleSelectAll goes by the last bulk action, not by the current count.
     */
    private boolean allSelected = false;
    /**
     * Compared against the resource id R.color.light_grey_status_bar, so it holds a color resource
     * id, not a resolved color.
     */
    private int statusBarColor;
    /**
     * Also a color resource id, resolved through ResourceCompat.getColor wherever a selected
     * background is painted.
     */
    private int toolBarColor;

    /**
     * After a load, apkList is the same list object as allApkList. After filtering, it is a new
     * list holding the same ApkObject references, so a selection flag set through one list is seen
     * through the other.
     */
    private ArrayList<ApkObject> apkList;
    private ArrayList<ApkObject> allApkList;

    private AppExtractor fileHelper;

    /**
     * Null while no contextual bar is shown. The first row click creates it, and closeActionMode
     * or the callback reset it.
     */
    private ActionMode actionMode;


    // ----------------->> CONSTRUCTOR <<----------------
    public ApkAdapter(AppCompatActivity activity, LinearLayout loadingView, ProgressBar progressBar, LinearLayout emptyView) {
        this.loadingView = loadingView;
        this.apkList = new ArrayList<>();
        this.allApkList = new ArrayList<>();
        this.fileHelper = new AppExtractor(activity);
        ApkAdapter.activity = activity;
        ApkAdapter.instance = this;
        ApkAdapter.emptyView = emptyView;
        ApkAdapter.progressBar = progressBar;
        refreshData();
    }
    // <<----------------- END ----------------->>


    // ----------------->> CLASS METHODS <<----------------
    public boolean isLoading() {
        return loading;
    }


    /**
     * Finishing the mode makes the framework call onDestroyActionMode, which deselects every row
     * in the displayed list. Every action that ends with this call therefore also clears the
     * selection.
     */
    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }
    // <<----------------- END ----------------->>

    @Override
    public ApkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent (false) because RecyclerView attaches the row
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_recycler_view_apk, parent, false);

        return new ApkViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ApkViewHolder holder, int position) {

        if (apkList != null) {
            final ApkObject apkObject = apkList.get(position);

            if (activity != null && apkObject != null) {


                /*Mark selected item (background color)*/
                if (!apkObject.isSelected()) {
                    if (darkMode) {
                        holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                    } else {
                        holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                    }
                } else {
                    if (darkMode) {

                        if (statusBarColor == R.color.light_grey_status_bar)
                            holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        else
                            holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                    } else {

                        if (statusBarColor == R.color.light_grey_status_bar)
                            holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                        else
                            holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                    }
                }


                /*Load apk icon*/
                if (apkObject.getApkIcon() != null) {
                    if (apkObject.isExist())
                        holder.icon.setImageDrawable(apkObject.getApkIcon());
                    else
                        holder.icon.setImageDrawable(ResourceCompat.getDrawable(activity, R.mipmap.ic_default_icon_apk));
                } else
                    holder.icon.setImageResource(R.mipmap.ic_default_icon_apk);


                /*Open app*/
                if (!apkObject.getExtension().equals("zip"))
                    holder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (activity != null) {

                                // An installed package is opened. Otherwise the three change flags
                                // in MainActivity are raised before the install intent starts.
                                if (apkObject.isExist())
                                    AppActions.openApp(activity, apkObject.getApkPackage());
                                else {
                                    MainActivity.myApkChanged = true;
                                    MainActivity.myAppsChanged = true;
                                    MainActivity.systemAppsChanged = true;
                                    AppActions.installApp(activity, apkObject.getApkPath());
                                }
                            }
                        }
                    });
                else
                    holder.icon.setOnClickListener(null);


                /*Load apk name*/
                if (!apkObject.getAppName().isEmpty()) {
                    holder.name.setText(apkObject.getAppName());
                    holder.name.setVisibility(View.VISIBLE);
                    holder.pathText.setText(AppExtractor.getPathFromApkRoute(apkObject.getApkPath()));
                    holder.pathText.setVisibility(View.VISIBLE);
                    holder.fileNameText.setText(AppExtractor.cleanApkFileName(apkObject.getApkName()));
                    holder.fileNameText.setVisibility(View.VISIBLE);
                } else {
                    holder.name.setVisibility(View.GONE);
                    holder.fileNameText.setVisibility(View.GONE);
                    holder.pathText.setVisibility(View.GONE);
                }


                /*Style*/
                if (darkMode) {
                    holder.name.setTextColor(ResourceCompat.getColor(activity, R.color.white));
                } else {
                    holder.name.setTextColor(ResourceCompat.getColor(activity, R.color.black));
                }


                /*Set extension*/
                String extension = apkObject.getExtension().toUpperCase();
                if (!extension.isEmpty()) {
                    holder.extensionText.setText(activity.getString(R.string.extension) + " " + extension);
                    holder.extensionText.setVisibility(View.VISIBLE);
                } else
                    holder.extensionText.setVisibility(View.GONE);


                /*Set package*/
                if (!apkObject.getApkPackage().isEmpty()) {
                    holder.packageText.setText(apkObject.getApkPackage());
                    holder.packageText.setVisibility(View.VISIBLE);
                } else
                    holder.packageText.setVisibility(View.GONE);


                /*Set version*/
                if (apkObject.getApkSize() != null && !apkObject.getApkSize().isEmpty()) {
                    holder.versionText.setText(apkObject.getApkSize() + " " + activity.getString(R.string.version) + " " + apkObject.getApkVersion());
                    holder.versionText.setVisibility(View.VISIBLE);
                } else if (apkObject.getApkVersion() != null && !apkObject.getApkVersion().isEmpty()) {
                    holder.versionText.setText(activity.getString(R.string.version) + " " + apkObject.getApkVersion());
                    holder.versionText.setVisibility(View.VISIBLE);
                } else
                    holder.versionText.setVisibility(View.GONE);


                /*Mark apk that don't be installed*/
                if (!apkObject.isExist()) {
                    holder.name.setTextColor(ResourceCompat.getColor(activity, R.color.red));
                    holder.name.setText(activity.getString(R.string.apk_not_installed).toUpperCase());
                    holder.name.setVisibility(View.VISIBLE);
                }


                /*Checks for .zip .rar etc files*/
                if (apkObject.getExtension().equals("zip") ||
                        apkObject.getExtension().equals("rar") ||
                        apkObject.getExtension().equals("7z") ||
                        apkObject.getExtension().equals("ace") ||
                        apkObject.getExtension().equals("tar") ||
                        apkObject.getExtension().equals("tgz")) {

                    // Archive rows reuse the package field to show the containing folder. The name
                    // field shows the file name without its extension.
                    File file = new File(apkObject.getApkPath());

                    if (darkMode) {
                        holder.name.setTextColor(ResourceCompat.getColor(activity, R.color.white));
                    } else {
                        holder.name.setTextColor(ResourceCompat.getColor(activity, R.color.black));
                    }

                    holder.extensionText.setText("");
                    holder.packageText.setText(file.getParent());
                    holder.packageText.setVisibility(View.VISIBLE);
                    holder.name.setText(AppExtractor.removeExtension(file.getName()));
                    holder.name.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(ResourceCompat.getDrawable(activity, R.mipmap.ic_zip_file));

                    // Replaces the version line with the size and the upper-cased extension.
                    // Because infoLayout is hidden, these rows show no store or install section.
                    holder.versionText.setText(apkObject.getApkSize() + " " + activity.getString(R.string.extension) + " " + apkObject.getExtension().toUpperCase());
                    holder.versionText.setVisibility(View.VISIBLE);

                    holder.infoLayout.setVisibility(View.GONE);
                    holder.pathText.setVisibility(View.GONE);
                    holder.fileNameText.setVisibility(View.GONE);

                } else {
                    /*Show apk file name*/
                    if (!apkObject.getApkName().isEmpty()) {
                        holder.fileNameText.setText(AppExtractor.cleanApkFileName(apkObject.getApkName()));
                        holder.fileNameText.setVisibility(View.VISIBLE);
                    }

                    /*Show layout*/
                    holder.infoLayout.setVisibility(View.VISIBLE);
                }


                /*Click listeners*/
                holder.playStoreLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null)
                            AppActions.goToMarket(activity, apkObject.getApkPackage());
                    }
                });

                // Hands the path to ExtractTask, which unpacks the archive into a folder named
                // after it.
                holder.extractLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!apkObject.getApkPath().isEmpty())
                            extractArchive(apkObject.getApkPath());
                    }
                });


                holder.installLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null)
                            AppActions.installApp(activity, apkObject.getApkPath());
                    }
                });

                // Flips the item's selection and repaints only this row's background, without
                // notifying the adapter. It opens the action bar on the first click. The title
                // shows selected over displayed, so 2 picked out of 5 rows gives "2/5".
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (activity != null) {

                            if (!apkObject.isSelected()) {
                                apkObject.setSelected(true);

                                if (statusBarColor == R.color.light_grey_status_bar)
                                    holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.light_grey_status_bar));
                                else
                                    holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, toolBarColor));
                            } else {
                                apkObject.setSelected(false);

                                if (darkMode)
                                    holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.black_status_bar));
                                else
                                    holder.itemBackground.setBackgroundColor(ResourceCompat.getColor(activity, R.color.white));
                            }

                            if (actionMode == null)
                                actionMode = activity.startSupportActionMode(new ActionModeCallback());

                            actionMode.setTitle(countSelectedItems() + "/" + getItemCount());


                            // Menu items are addressed by position in menu_apk_action_bar. None
                            // selected hides all five. All apk shows 0, 1, 2 and 4. All zip shows
                            // 1, 3 and 4. A mix shows 1 and 4. The zero check must come first
                            // because allSelectedAreApk returns true when nothing is selected.
                            if (countSelected() == 0) {
                                actionMode.getMenu().getItem(0).setVisible(false);
                                actionMode.getMenu().getItem(1).setVisible(false);
                                actionMode.getMenu().getItem(2).setVisible(false);
                                actionMode.getMenu().getItem(3).setVisible(false);
                                actionMode.getMenu().getItem(4).setVisible(false);
                            } else if (allSelectedAreApk()) {
                                actionMode.getMenu().getItem(0).setVisible(true);
                                actionMode.getMenu().getItem(1).setVisible(true);
                                actionMode.getMenu().getItem(2).setVisible(true);
                                actionMode.getMenu().getItem(3).setVisible(false);
                                actionMode.getMenu().getItem(4).setVisible(true);
                            } else if (allSelectedAreZip()) {
                                actionMode.getMenu().getItem(0).setVisible(false);
                                actionMode.getMenu().getItem(1).setVisible(true);
                                actionMode.getMenu().getItem(2).setVisible(false);
                                actionMode.getMenu().getItem(3).setVisible(true);
                                actionMode.getMenu().getItem(4).setVisible(true);
                            } else {
                                actionMode.getMenu().getItem(0).setVisible(false);
                                actionMode.getMenu().getItem(1).setVisible(true);
                                actionMode.getMenu().getItem(2).setVisible(false);
                                actionMode.getMenu().getItem(3).setVisible(false);
                                actionMode.getMenu().getItem(4).setVisible(true);
                            }
                        }
                    }
                });


                /*Set colors based in theme*/
                if (darkMode) {
                    int whiteColor = ResourceCompat.getColor(activity, R.color.dark_white);
                    int blackColor = ResourceCompat.getColor(activity, R.color.black_status_bar);

                    holder.cardLayout.setBackgroundColor(blackColor);

                    holder.packageText.setTextColor(whiteColor);
                    holder.versionText.setTextColor(whiteColor);
                    holder.extensionText.setTextColor(whiteColor);
                    holder.playStoreText.setTextColor(whiteColor);
                    holder.installText.setTextColor(whiteColor);
                    holder.fileNameText.setTextColor(whiteColor);
                    holder.pathText.setTextColor(whiteColor);
                    holder.playStoreIcon.setImageResource(R.mipmap.ic_market_white);
                    holder.installIcon.setImageResource(R.mipmap.ic_install_white);

                    holder.extractIcon.setImageResource(R.mipmap.ic_extract_white);
                    holder.extractText.setTextColor(whiteColor);

                } else {
                    int whiteColor = ResourceCompat.getColor(activity, R.color.white);
                    int midGreyColor = ResourceCompat.getColor(activity, R.color.mid_grey);

                    holder.cardLayout.setBackgroundColor(whiteColor);

                    holder.packageText.setTextColor(midGreyColor);
                    holder.versionText.setTextColor(midGreyColor);
                    holder.extensionText.setTextColor(midGreyColor);
                    holder.playStoreText.setTextColor(midGreyColor);
                    holder.installText.setTextColor(midGreyColor);
                    holder.fileNameText.setTextColor(midGreyColor);
                    holder.pathText.setTextColor(midGreyColor);
                    holder.playStoreIcon.setImageResource(R.mipmap.ic_market_grey);
                    holder.installIcon.setImageResource(R.mipmap.ic_install_grey);

                    holder.extractIcon.setImageResource(R.mipmap.ic_extract_black);
                    holder.extractText.setTextColor(midGreyColor);
                }
            }
        }
    }


    /**
     * Counts selected items in the displayed list only. Selected items hidden by the current
     * filter are not counted.
     */
    private int countSelected() {
        int count = 0;

        for (int i = 0; i < getItemCount(); i++) {
            if (apkList.get(i).isSelected())
                count++;
        }

        return count;
    }


    /**
     * Acts only on the first selected row in display order. Other selected rows are ignored.
     */
    private void unzipSelected() {

        int index = -1;
        boolean isSelected = false;

        //Scroll till find selected item
        for (int i = 0; i < getItemCount() && !isSelected; i++) {
            if (apkList.get(i).isSelected()) {
                isSelected = true;
                index = i;
            }
        }

        if (isSelected) {
            try {
                String zipPath = apkList.get(index).getApkPath();


                ZipFile zipFile = new ZipFile(zipPath);

                // For an encrypted archive, the path travels in the dialog's arguments bundle, and
                // the dialog starts UnzipTask once a password is entered. A plain archive is
                // unpacked at once with an empty password.
                if (zipFile.isEncrypted()) {
                    //File is protected by password
                    Bundle bundle = new Bundle();
                    bundle.putString("zip_path", zipPath);

                    AlertDialogPassword alertDialogPassword = new AlertDialogPassword();
                    alertDialogPassword.setArguments(bundle);
                    alertDialogPassword.show(activity.getFragmentManager(), "");
                } else
                    new UnzipTask(zipPath, "").execute();


            } catch (Throwable e) {
                //Fail unzipping
                Toast.makeText(activity, R.string.unzip_failed, Toast.LENGTH_LONG).show();
            }
        }

        // Runs whether or not unzipping started, so the selection is cleared in every case.
        closeActionMode();
    }


    private void extractArchive(String zipPath) {
        new ExtractTask(zipPath).execute();
    }

    @Override
    public int getItemCount() {
        // Returns 0 while apkList is null, which also makes every loop bounded by this method skip
        // its body.
        return (apkList == null) ? 0 : apkList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<ApkObject> results = new ArrayList<ApkObject>();

                // Only the stored fields are lowercased; MainActivity lower-cases the query. An empty
                // query copies every entry into a new list, so apkList and allApkList become
                // separate objects after this.
                if (!charSequence.toString().isEmpty()) {

                    for (int i = 0; i < allApkList.size(); i++) {
                        String appName = allApkList.get(i).getAppName().toLowerCase();
                        String apkName = allApkList.get(i).getApkName().toLowerCase();
                        String packageName = allApkList.get(i).getApkPackage().toLowerCase();
                        String apkVersion = allApkList.get(i).getApkVersion().toLowerCase();
                        String apkSize = allApkList.get(i).getApkSize().toLowerCase();
                        String apkExtension = allApkList.get(i).getExtension().toLowerCase();

                        if (appName.contains(charSequence) ||
                                apkName.contains(charSequence) ||
                                packageName.contains(charSequence) ||
                                apkVersion.contains(charSequence) ||
                                apkSize.contains(charSequence) ||
                                apkExtension.contains(charSequence))
                            results.add(allApkList.get(i));
                    }
                } else
                    // Otherwise, set all data
                    results.addAll(allApkList);

                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Update list
                apkList = (ArrayList<ApkObject>) filterResults.values;
                orderBy(sortOrder);
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Settings are read again on every call, so theme, color and sort changes take effect on the
     * next reload.
     */
    public void refreshData() {

        /*Loads settings*/
        AppSettings preferences = new AppSettings(activity);
        darkMode = preferences.isDarkModeEnabled();
        statusBarColor = preferences.getStatusBarColor();
        toolBarColor = preferences.getToolBarColor();
        sortOrder = preferences.getFileOrder();

        // Nothing is loaded while a load is in progress or while the storage check with request
        // code 1001 fails.
        if (!loading)
            if (PermissionHelper.checkStoragePermission(activity, 1001)) {
                //Create apk folder
                AppExtractor.createApkFolder(preferences.getApkPathFolder());

                new LoadApkListTask().execute();
            }

    }


    /**
     * Launches one detail task per entry in list order. It stops launching once
     * MainActivity.destroyed is set. With AsyncTask.execute's default serial executor, these tasks
     * run one after another in that order.
     */
    private void loadApkDetails() {
        boolean exitLoop = false;

        for (int a = 0; a < allApkList.size() && !exitLoop; a++) {
            if (MainActivity.destroyed)
                exitLoop = true;
            else {
                String apkPath = allApkList.get(a).getApkPath();
                String apkPackage = allApkList.get(a).getApkPackage();

                new LoadApkInfoTask(apkPath, apkPackage).execute();
            }
        }
    }


    /**
     * Sorts apkList in place. Right after a load, apkList is also allApkList, so the full list is
     * reordered too. Lists of zero or one item are left as they are, and any exception thrown
     * while comparing leaves the list partly or wholly unsorted.
     */
    public void orderBy(final int sortOrder) {

        try {

            if (getItemCount() > 1) {

                Collections.sort(apkList, new Comparator<ApkObject>() {

                    @Override
                    public int compare(ApkObject a, ApkObject b) {

                        if (sortOrder == 0) {
                            //By name
                            return (a.getApkName().compareTo(b.getApkName()));
                        } else if (sortOrder == 1) {
                            //By size
                            if (a.getAppLongSize() > b.getAppLongSize()) {
                                return -1;
                            } else if (a.getAppLongSize() < b.getAppLongSize()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else if (sortOrder == 2) {
                            //By package
                            return a.getApkPackage().compareTo(b.getApkPackage());
                        } else if (sortOrder == 3) {
                            //By version
                            return b.getApkVersion().compareTo(a.getApkVersion());
                        } else if (sortOrder == 4) {
                            //Installed
                            if (!a.isExist() && b.isExist()) {
                                return 1;
                            } else if (a.isExist() && !b.isExist()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        } else if (sortOrder == 5) {
                            //Uninstalled
                            if (a.isExist() && !b.isExist()) {
                                return 1;
                            } else if (!a.isExist() && b.isExist()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        } else if (sortOrder == 6) {
                            //By type
                            return b.getExtension().compareTo(a.getExtension());
                        } else {
                            //By name, descending
                            return b.getApkName().compareTo(a.getApkName());
                        }
                    }
                });
            }

        } catch (Throwable ignored) {
            //Fail order list
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadApkListTask extends AsyncTask<Void, Void, ArrayList<ApkObject>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;

            // After a previous load, both fields point at the same list, so clearing one already
            // empties the other. Notifying right away removes the old rows before the fetch
            // starts.
            if (apkList != null) apkList.clear();
            if (allApkList != null) allApkList.clear();
            notifyDataSetChanged();

            if (emptyView != null) emptyView.setVisibility(View.INVISIBLE);
            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<ApkObject> doInBackground(Void... voids) {
            // Runs off the main thread, so the fetch of the file list does not block the UI.
            return fileHelper.getApkList();
        }

        @Override
        protected void onPostExecute(ArrayList<ApkObject> apks) {
            super.onPostExecute(apks);
            if (loadingView != null) loadingView.setVisibility(View.INVISIBLE);

            // Both fields take the same list object, which makes the detail tasks' updates to
            // allApkList visible in the displayed rows.
            apkList = apks;
            allApkList = apks;
            orderBy(sortOrder);
            notifyDataSetChanged();

            // Details are loaded only for a non-empty list. An empty result shows the empty view
            // and ends the loading state immediately.
            if (getItemCount() > 0) {
                loadApkDetails();
            } else {
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                loading = false;
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class LoadApkInfoTask extends AsyncTask<Void, Void, Boolean> {

        private String apkPath;
        private String packageName;

        LoadApkInfoTask(String apkPath, String packageName) {
            this.apkPath = apkPath;
            this.packageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) progressBar.setIndeterminate(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            boolean finish = false;

            // The icon and app name are looked up by package name, while the size and version come
            // from the file itself.
            AppLister appLister = new AppLister(activity);
            File file = new File(apkPath);

            String apkName = file.getName();
            Drawable apkIcon = appLister.getIcon(packageName);
            String appName = appLister.getAppName(packageName);
            // The length is kept both as display text and as a long, because orderBy compares the
            // long for size sorting.
            String appSize = fileHelper.fileSizeToMb(file.length());
            String appVersion = fileHelper.getApkVersion(apkPath);
            long appLongSize = file.length();


            //Update the matching apk object
            int index = 0;
            boolean exitLoop = false;
            // Finds the entry by exact path. The first match wins, so duplicate paths update only
            // the earliest one.
            while (index < allApkList.size() && !exitLoop) {
                if (allApkList.get(index).getApkPath().equals(apkPath))
                    exitLoop = true;
                else
                    index++;
            }

            if (exitLoop) {
                allApkList.get(index).setApkName(apkName);
                allApkList.get(index).setApkIcon(apkIcon);
                allApkList.get(index).setAppName(appName);
                allApkList.get(index).setApkSize(appSize);
                allApkList.get(index).setAppLongSize(appLongSize);
                allApkList.get(index).setApkVersion(appVersion);
            }

            //Finished when the last item (or none) was matched
            if (index >= allApkList.size() - 1) {
                finish = true;
            }

            return finish;
        }

        @Override
        protected void onPostExecute(Boolean finish) {
            super.onPostExecute(finish);

            // Only the finishing task sorts, notifies and clears loading. The other tasks change
            // data in place without redrawing, so their values appear on the next bind.
            if (finish) {

                orderBy(sortOrder);
                notifyDataSetChanged();
                loading = false;
                // The shared progress bar stops spinning only when this adapter and both app
                // adapters in MainActivity exist and none of them is loading.
                if (progressBar != null &&
                        MainActivity.apkAdapter != null &&
                        MainActivity.myAppsAdapter != null &&
                        MainActivity.systemAppsAdapter != null &&
                        !MainActivity.apkAdapter.isLoading() &&
                        !MainActivity.myAppsAdapter.isLoading() &&
                        !MainActivity.systemAppsAdapter.isLoading())
                    progressBar.setIndeterminate(false);


                if (getItemCount() > 0) {
                    if (emptyView != null) emptyView.setVisibility(View.INVISIBLE);
                } else {
                    if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Collects the selected items in display order and opens ZipFileActivity with them. The
     * ArrayList goes through the Serializable overload of putExtra, so the objects in it are
     * serialized into the intent.
     */
    private void startZipActivity() {
        ArrayList<ApkObject> apkFiles = new ArrayList<>();

        for (int i = 0; i < getItemCount(); i++) {
            if (apkList.get(i).isSelected())
                apkFiles.add(apkList.get(i));
        }


        try {

            if (activity != null) {

                Intent intent = new Intent(activity, ZipFileActivity.class);
                intent.putExtra("file_objects", apkFiles);
                // Starts the activity only when it resolves. Any exception is swallowed. The
                // action bar is closed afterwards in every case, which clears the selection.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            }
        } catch (Throwable ignored) {
            //Not start activity
        }

        closeActionMode();

    }


    /**
     * Returns true when no row is selected, since the loop never sets the flag. It stops at the
     * first selected item whose extension is not exactly "apk".
     */
    private boolean allSelectedAreApk() {
        boolean allApk = true;
        for (int i = 0; i < getItemCount() && allApk; i++) {
            if (apkList.get(i).isSelected()) {
                if (!apkList.get(i).getExtension().equals("apk"))
                    allApk = false;
            }
        }

        return allApk;
    }


    /**
     * Same rule as allSelectedAreApk, for the extension "zip". It is also true when nothing is
     * selected.
     */
    private boolean allSelectedAreZip() {
        boolean allZip = true;
        for (int i = 0; i < getItemCount() && allZip; i++) {
            if (apkList.get(i).isSelected()) {
                if (!apkList.get(i).getExtension().equals("zip"))
                    allZip = false;
            }
        }

        return allZip;

    }


    /**
     * Connects the contextual bar to the adapter. Menu clicks start the bulk actions, and closing
     * the bar clears the selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate menu
            mode.getMenuInflater().inflate(R.menu.menu_apk_action_bar, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            // With nothing selected, only the select-all item works. Any other item closes the bar
            // and does nothing else.
            if (!hasSelection() && item.getItemId() != R.id.action_select) {
                mode.finish();
                actionMode = null;
                return false;
            }

            switch (item.getItemId()) {

                case R.id.action_select:
                    // Updates the title after toggling. With 5 displayed rows, it shows "5/5"
                    // after selecting all and "0/5" after clearing.
                    toggleSelectAll();
                    mode.setTitle(countSelectedItems() + "/" + getItemCount());
                    return true;

                case R.id.action_share:
                    shareSelected();
                    return true;

                case R.id.action_install:
                    installSelected();
                    return true;

                case R.id.action_delete:
                    deleteSelected();
                    return true;

                case R.id.action_zip:
                    startZipActivity();
                    return true;

                case R.id.action_unzip:
                    unzipSelected();
                    return true;

                // Unknown item ids clear the selection and close the bar.
                default:
                    deselectAll();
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
     * Gives the same count as countSelected. It is used for the action bar title.
     */
    private int countSelectedItems() {
        int count = 0;

        for (int i = 0; i < getItemCount(); i++) {
            if (apkList.get(i).isSelected())
                count++;
        }

        return count;
    }


    /**
     * Only opens the confirmation dialog, passing the selected paths in its arguments. Deletion
     * starts from the dialog's accept button, and the bar stays open here.
     */
    private void deleteSelected() {

        try {

            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < getItemCount(); i++) {
                if (apkList.get(i).isSelected()) {
                    paths.add(apkList.get(i).getApkPath());
                }
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("apk_paths", paths);

            AlertDialogDelete alertDialogDelete = new AlertDialogDelete();
            alertDialogDelete.setArguments(bundle);
            // Any failure, for example with the fragment manager, is ignored, and no dialog
            // appears.
            alertDialogDelete.show(activity.getFragmentManager(), "");

        } catch (Throwable ignored) {
            //Fail showing delete dialog
        }
    }


    /**
     * Walks from the end so that removing index i does not shift indexes still to be visited. For
     * example, with rows 1 and 3 selected and deleted, row 3 is removed first and row 1 keeps its
     * position. Rows whose file still exists stay in both lists.
     */
    private void removeSelected() {
        if (apkList != null) {
            for (int i = getItemCount() - 1; i >= 0; i--) {
                if (apkList.get(i).isSelected() && !new File(apkList.get(i).getApkPath()).exists()) {
                    // The row also leaves the full list, so it stays gone when a filter is cleared.
                    allApkList.remove(apkList.remove(i));
                    // Notifies each removal separately so that the RecyclerView can animate it,
                    // instead of redrawing the whole list.
                    notifyItemRemoved(i);
                }
            }

            closeActionMode();
        }
    }


    private void shareSelected() {

        try {

            ArrayList<Uri> uriArrayList = new ArrayList<>();

            for (int i = 0; i < getItemCount(); i++) {
                if (apkList.get(i).isSelected()) {
                    File file = new File(apkList.get(i).getApkPath());
                    Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                            FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file) :
                            Uri.fromFile(file);
                    uriArrayList.add(uri);
                }
            }

            if (uriArrayList.size() > 0)
                AppActions.shareApkVia(activity, uriArrayList);

            // Sits inside the try, so an exception while building URIs leaves the bar open with
            // the selection kept.
            closeActionMode();

        } catch (Throwable ignored) {
            //Fail share files
        }
    }


    /**
     * Raises the three change flags in MainActivity, then starts a separate install for each
     * selected file that passes checkFileExtension. Files that fail the check are skipped
     * silently.
     */
    private void installSelected() {

        MainActivity.myApkChanged = true;
        MainActivity.myAppsChanged = true;
        MainActivity.systemAppsChanged = true;

        for (int i = 0; i < getItemCount(); i++) {
            if (apkList.get(i).isSelected()) {
                if (fileHelper.checkFileExtension(apkList.get(i).getApkPath()))
                    AppActions.installApp(activity, apkList.get(i).getApkPath());
            }
        }

        closeActionMode();
    }


    /**
     * Returns as soon as it finds a selected row. It is false for an empty list.
     */
    private boolean hasSelection() {

        boolean itemSelected = false;

        for (int i = 0; i < getItemCount() && !itemSelected; i++) {
            if (apkList.get(i).isSelected()) {
                itemSelected = true;
            }
        }

        return itemSelected;
    }


    /**
     * Chooses the direction from the allSelected flag, not from the current selection. After
     * single-row clicks that select every row, the first toggle still selects all and leaves
     * allSelected true.
     */
    private void toggleSelectAll() {

        if (!allSelected) {
            selectAll();

            // Uses the same visibility rules as the row click handler. Here the count is zero only
            // when the list itself is empty.
            if (actionMode != null) {
                if (countSelected() == 0) {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(false);
                    actionMode.getMenu().getItem(2).setVisible(false);
                    actionMode.getMenu().getItem(3).setVisible(false);
                    actionMode.getMenu().getItem(4).setVisible(false);
                } else if (allSelectedAreApk()) {
                    actionMode.getMenu().getItem(0).setVisible(true);
                    actionMode.getMenu().getItem(1).setVisible(true);
                    actionMode.getMenu().getItem(2).setVisible(true);
                    actionMode.getMenu().getItem(3).setVisible(false);
                    actionMode.getMenu().getItem(4).setVisible(true);
                } else if (allSelectedAreZip()) {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(true);
                    actionMode.getMenu().getItem(2).setVisible(false);
                    actionMode.getMenu().getItem(3).setVisible(true);
                    actionMode.getMenu().getItem(4).setVisible(true);
                } else {
                    actionMode.getMenu().getItem(0).setVisible(false);
                    actionMode.getMenu().getItem(1).setVisible(true);
                    actionMode.getMenu().getItem(2).setVisible(false);
                    actionMode.getMenu().getItem(3).setVisible(false);
                    actionMode.getMenu().getItem(4).setVisible(true);
                }
            }
        } else {
            deselectAll();

            // After clearing, all five items are hidden, leaving only the select-all entry that
            // the click guard still accepts.
            if (actionMode != null) {
                actionMode.getMenu().getItem(0).setVisible(false);
                actionMode.getMenu().getItem(1).setVisible(false);
                actionMode.getMenu().getItem(2).setVisible(false);
                actionMode.getMenu().getItem(3).setVisible(false);
                actionMode.getMenu().getItem(4).setVisible(false);
            }
        }
    }


    /**
     * Marks only the displayed list. Rows hidden by the filter keep their state, and
     * notifyDataSetChanged repaints each background through onBindViewHolder.
     */
    private void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            apkList.get(i).setSelected(true);
        }

        allSelected = true;
        notifyDataSetChanged();
    }


    /**
     * Also used from onDestroyActionMode, so closing the bar repaints every row as unselected.
     */
    private void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            apkList.get(i).setSelected(false);
        }

        allSelected = false;
        notifyDataSetChanged();
    }


    /*Holder class for apk list*/
    static class ApkViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView packageText;
        TextView versionText;
        TextView extensionText;
        LinearLayout playStoreLayout;
        LinearLayout installLayout;
        LinearLayout itemBackground;
        LinearLayout infoLayout;
        LinearLayout cardLayout;
        TextView playStoreText;
        TextView installText;
        ImageView playStoreIcon;
        ImageView installIcon;
        TextView pathText;
        TextView fileNameText;
        LinearLayout extractLayout;
        TextView extractText;
        ImageView extractIcon;

        ApkViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivApkIcon);
            name = (TextView) itemView.findViewById(R.id.tvName);
            packageText = (TextView) itemView.findViewById(R.id.tvPackage);
            versionText = (TextView) itemView.findViewById(R.id.tvVersion);
            extensionText = (TextView) itemView.findViewById(R.id.tvExtension);
            playStoreLayout = (LinearLayout) itemView.findViewById(R.id.llPlayStore);
            installLayout = (LinearLayout) itemView.findViewById(R.id.llInstall);
            itemBackground = (LinearLayout) itemView.findViewById(R.id.llItemSelected);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.llInfo);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.llCard);
            playStoreText = (TextView) itemView.findViewById(R.id.tvPlayStore);
            installText = (TextView) itemView.findViewById(R.id.tvInstall);
            playStoreIcon = (ImageView) itemView.findViewById(R.id.ivPlayStore);
            installIcon = (ImageView) itemView.findViewById(R.id.ivInstall);
            pathText = (TextView) itemView.findViewById(R.id.tvPath);
            fileNameText = (TextView) itemView.findViewById(R.id.tvFileName);
            extractLayout = (LinearLayout) itemView.findViewById(R.id.llExtract);
            extractText = (TextView) itemView.findViewById(R.id.tvExtract);
            extractIcon = (ImageView) itemView.findViewById(R.id.ivExtract);
        }
    }
    // <<----------------- END ----------------->>


    // ----------------->> ALERT DIALOG CLASS <<----------------
    public static class AlertDialogDelete extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_delete, viewGroup, false);

            AppSettings settings = new AppSettings(getActivity());

            setCancelable(true);

            Button acceptButton = (Button) dialogView.findViewById(R.id.btnDelete);
            // The accept button uses the same color rule as a selected row: light grey when the
            // status bar is light grey, otherwise the toolbar color.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar)
                acceptButton.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.light_grey_status_bar));
            else
                acceptButton.setBackgroundColor(ResourceCompat.getColor(getActivity(), settings.getToolBarColor()));

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The paths are read at click time. A missing list starts no deletion, and the
                    // dialog is dismissed either way.
                    ArrayList<String> paths = getArguments().getStringArrayList("apk_paths");


                    if (paths != null) {
                        new DeleteApkTask(paths).execute();
                    }


                    getDialog().dismiss();
                }
            });


            Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);


            // Tries builder.show() first, which both creates and displays the dialog, and falls
            // back to create() if that throws. The resulting dialog is what the fragment manages.
            AlertDialog dialog;
            try {
                dialog = builder.show();
            } catch (Throwable ignored) {
                dialog = builder.create();
            }


            return dialog;
        }
    }


    /**
     * Asks for the archive password. The archive path comes from the "zip_path" argument set in
     * unzipSelected.
     */
    public static class AlertDialogPassword extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_password, viewGroup, false);

            setCancelable(true);


            final String zipPath = getArguments().getString("zip_path");

            final EditText password = (EditText) dialogView.findViewById(R.id.etZipPassword);


            Button okButton = (Button) dialogView.findViewById(R.id.btnOk);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The password is trimmed. An empty or whitespace-only entry keeps the dialog
                    // open and starts nothing.
                    String passwordText = password.getText().toString().trim();
                    if (!passwordText.isEmpty()) {
                        new UnzipTask(zipPath, passwordText).execute();
                        getDialog().dismiss();
                    }
                }
            });


            Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);


            AlertDialog dialog;
            try {
                dialog = builder.show();
            } catch (Throwable ignored) {
                dialog = builder.create();
            }


            return dialog;
        }
    }
    // <<----------------- END ----------------->>


    // ----------------->> ASYNC CLASS <<----------------
    private static class DeleteApkTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<String> apkPaths;

        DeleteApkTask(ArrayList<String> apkPaths) {
            this.apkPaths = apkPaths;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) progressBar.setIndeterminate(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The whole loop sits in one try, so an exception on one path skips every path after
            // it.
            try {

                for (int i = 0; i < apkPaths.size(); i++) {
                    File file = new File(apkPaths.get(i));
                    // A file that could not be removed keeps its row; removeSelected checks.
                    file.delete();
                }

            } catch (Throwable ignored) {
                //Fail deleting files
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressBar != null) progressBar.setIndeterminate(false);

            // Removes the rows that are selected when the task completes and whose file is gone.
            // It relies on the selection being unchanged since the dialog opened.
            instance.removeSelected();


            // Shows the empty view when the removals emptied the displayed list.
            if (instance.getItemCount() <= 0) {
                if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Resolves each entry name against the destination and throws before anything is written if
     * one would land outside it. Example: with destination /s/d, the entry "../x" resolves to
     * /s/x, which does not start with "/s/d/", so the call throws. The trailing separator stops
     * /s/dx/f from counting as inside /s/d.
     */
    private static void checkEntriesInside(ZipFile zipFile, String destPath) throws Exception {
        String base = new File(destPath).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;

        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String target = new File(destPath, name).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(basePrefix))
                throw new IOException("Entry outside of target folder: " + name);
        }
    }


    /**
     * Unpacks an archive into the folder that contains it. A password is applied only to encrypted
     * archives. The failed flag is set on the worker thread and read in onPostExecute on the main
     * thread.
     */
    public static class UnzipTask extends AsyncTask<Void, Void, Void> {

        private String zipPath;
        private String password;
        private boolean failed;

        UnzipTask(String zipPath, String password) {
            this.zipPath = zipPath;
            this.password = password;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                ZipFile zipFile = new ZipFile(zipPath);

                if (zipFile.isEncrypted())
                    zipFile.setPassword(password);

                // The entry check runs before extractAll, so an archive with an entry outside the
                // folder is rejected as a whole and marked failed.
                String destPath = new File(zipPath).getParent();
                checkEntriesInside(zipFile, destPath);

                zipFile.extractAll(destPath);

            } catch (Throwable ignored) {
                //Not unzip
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The reload runs either way; a failure shows a message instead of the notification.
            super.onPostExecute(result);

            AppSettings settings = new AppSettings(activity);

            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }


            // Reloads the list through the adapter most recently stored in instance.
            instance.refreshData();


            if (failed)
                Toast.makeText(activity, R.string.unzip_failed, Toast.LENGTH_LONG).show();
            else if (settings.isNotifyEnabled()) {

                // Built for the "notify_unzip" channel. The folder path from AppExtractor is used
                // as the notification text.
                Notification notification = new NotificationCompat.Builder(activity, "notify_unzip")
                        .setSmallIcon(R.mipmap.ic_stat_noti)
                        .setContentTitle(activity.getString(R.string.unzip_done))
                        .setContentText(AppExtractor.getApkPathFolder())
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setChannelId("notify_unzip")
                        .setAutoCancel(true)
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // The id of the channel.
                    String id = "notify_unzip";
                    // The user-visible name of the channel.
                    CharSequence name = "unzip";


                    int importance;
                    // From Android O, notifications need a channel, so it is created with high
                    // importance before notify. Creating a channel that already exists does not
                    // add a second one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        importance = NotificationManager.IMPORTANCE_HIGH;

                        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

                        notificationManager.createNotificationChannel(mChannel);
                    }


                    // The fixed id 2 makes each new unzip notification replace the previous one.
                    notificationManager.notify(2, notification);
                }

            }
        }
    }

    /**
     * Unpacks an archive into a sibling folder named after it without its last extension. For
     * example, /s/a.zip goes into /s/a. Failures are swallowed, with no message to the user.
     */
    public static class ExtractTask extends AsyncTask<Void, Void, Void> {

        private String zipPath;

        ExtractTask(String zipPath) {
            this.zipPath = zipPath;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                ZipFile zipFile = new ZipFile(zipPath);

                // A path without any dot makes lastIndexOf return -1. substring then throws, the
                // catch below absorbs it, and nothing is extracted.
                String extractPath = zipPath.substring(0, zipPath.lastIndexOf('.'));
                File pathDir = new File(extractPath);
                // mkdir creates a single level, which is enough here because the parent is the
                // archive's own folder.
                if (!pathDir.exists())
                    pathDir.mkdir();

                // The check runs against the absolute path of the new folder, the same path
                // extractAll writes into.
                checkEntriesInside(zipFile, pathDir.getAbsolutePath());

                zipFile.extractAll(pathDir.getAbsolutePath());

            } catch (Throwable ignored) {
                //Not unzip
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }
        }
    }
    // <<----------------- END ----------------->>

}
