/*
 * Builds a settings screen from the values stored in AppSettings and writes each change back as
 * the user makes it. onCreate reads the stored values into two switches and several rows. It wires
 * each row to a dialog or an AppHelper action, then paints the light or dark palette. The three
 * static nested dialogs edit the toolbar and status bar color, the APK file extension and the APK
 * folder path. They reach back into the activity through the static view fields, which onCreate
 * and setupToolbar must assign before any dialog is shown. Changes are also signalled through
 * static flags on MainActivity: pendingRefresh, darkModeChanged, themeChanged and myApkChanged.
 */
package com.obriria.evtalor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ares89.appextractoroi.R;
import com.gappshot.ads.AdsManager;

import app.prefs.AppSettings;

import dialogs.AlertDialogPremium;

import app.evtalor.ResourceCompat;
import app.evtalor.AppExtractor;
import app.evtalor.AppHelper;

import java.util.ArrayList;

/**
 * Shows and edits the stored preferences. The theme for the whole screen is chosen at the end of
 * onCreate, after every view field it touches has been assigned.
 */
public class PreferencesActivity extends AppCompatActivity {

    /**
     * Static so the static nested dialog classes can repaint the toolbar after a color change. It
     * holds the views of the most recently created instance of this activity and stays null if the
     * layout has no toolbar.
     */
    @SuppressLint("StaticFieldLeak")
    private static Toolbar toolbar;
    /**
     * Section header tinted with the stored status bar color. The color dialog's onDismiss
     * recolors it.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView settingsText;
    /**
     * Second section header, tinted and recolored together with settingsText.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView supportText;
    /**
     * Displays the stored APK extension. The extension dialog's OK button refreshes it, and both
     * theme methods recolor it.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView extensionNameText;
    /**
     * Displays the stored APK folder path. The path dialog's OK button rewrites it, and both theme
     * methods recolor it.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView folderPathText;

    //==============================================================================================
    // onCreate
    //==============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after this point runs inside one catch-all, so if any step throws, the
        // remaining wiring and theming are skipped with no error shown.
        try {
            super.onCreate(savedInstanceState);

            // setting layout
            setContentView(R.layout.activity_preferences);

            // init vars
            final AppSettings settings = new AppSettings(PreferencesActivity.this);

            // check google ads
            if (!settings.isProductPurchase()) {
                // The interstitial is shown only when the product is not purchased and the flag is
                // still false. The flag is set first, so later openings of this screen skip the ad
                // while it stays true.
                if (!MainActivity.pendingRefresh) {
                    MainActivity.pendingRefresh = true;
                    AdsManager.showAdMobInterstitialAd();
                }
            }

            // change status bar color
            applyStatusBarColor();

            // setup toolbar
            setupToolbar();

            // checkbox notify
            final SwitchCompat swNotify = (SwitchCompat) findViewById(R.id.swNotify);
            // The stored state is applied before the listener is attached, so restoring it does
            // not write the value back.
            swNotify.setChecked(settings.isNotifyEnabled());
            // Each toggle persists at once; there is no save step for this screen.
            swNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the new switch position directly, so the setting is stored true or
                    // false to match the switch.
                    if (isChecked) {
                        settings.setNotifyEnabled(true);
                    } else {
                        settings.setNotifyEnabled(false);
                    }
                }
            });

            // checkbox dark mode
            final SwitchCompat swDarkMode = (SwitchCompat) findViewById(R.id.swDarkMode);
            // As with the notify switch, the stored value is applied before the listener exists,
            // so no repaint or flag happens during setup.
            swDarkMode.setChecked(settings.isDarkModeEnabled());
            // A toggle persists the choice and then repaints this screen in place. The activity is
            // not recreated.
            swDarkMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is written before repainting, so the palette and the stored
                    // value stay in step.
                    if (isChecked) {
                        settings.setDarkModeEnabled(true);
                        applyDarkTheme();
                    } else {
                        settings.setDarkModeEnabled(false);
                        applyLightTheme();
                    }
                    // Raised on every toggle, including one that turns dark mode off.
                    MainActivity.darkModeChanged = true;
                }
            });

            // text for change color
            settingsText = (TextView) findViewById(R.id.tvSettings);
            // getStatusBarColor returns a color resource id, not a color value, so it is resolved
            // through ResourceCompat here and everywhere else it is used.
            settingsText.setTextColor(ResourceCompat.getColor(this, settings.getStatusBarColor()));

            // text for support
            supportText = (TextView) findViewById(R.id.tvSupport);
            // Kept in the same color as settingsText; onDismiss in the color dialog updates both
            // together.
            supportText.setTextColor(ResourceCompat.getColor(this, settings.getStatusBarColor()));

            // layout change color
            final LinearLayout llChangeColor = (LinearLayout) findViewById(R.id.llSelectAppColor);
            // Each dialog row is shown through the framework fragment manager, matching the
            // android.app.DialogFragment base of the nested classes. Any exception from creating
            // or showing the dialog is dropped, and the tap then does nothing.
            llChangeColor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // AlertDialogBarColor relies on the static toolbar, settingsText and
                        // supportText fields already being set.
                        AlertDialogBarColor alert = new AlertDialogBarColor();
                        alert.show(getFragmentManager(), "");
                    } catch (Throwable ignored) {
                    }
                }
            });

            // layout apk folder path
            final LinearLayout llApkFolderPath = (LinearLayout) findViewById(R.id.llApkFolderPathClick);
            // Opens the folder path editor. Its OK button writes the result into folderPathText.
            llApkFolderPath.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // AlertDialogPath uses the static folderPathText, which is assigned just
                        // below and before any tap can arrive.
                        AlertDialogPath alert = new AlertDialogPath();
                        alert.show(getFragmentManager(), "");
                    } catch (Throwable ignored) {
                    }
                }
            });

            // apk folder path text
            folderPathText = (TextView) findViewById(R.id.tvApkFolderPathName);
            // Shows the stored path as saved, not as AppExtractor reports it.
            folderPathText.setText(settings.getApkPathFolder());

            // layout apk extension
            final LinearLayout llApkExtension = (LinearLayout) findViewById(R.id.llApkExtensionClick);
            // Opens the extension editor. Its OK button writes the result into extensionNameText.
            llApkExtension.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AlertDialogExtension alert = new AlertDialogExtension();
                        alert.show(getFragmentManager(), "");
                    } catch (Throwable ignored) {
                    }
                }
            });

            // apk extension name
            extensionNameText = (TextView) findViewById(R.id.tvApkExtensionName);
            // Shows the stored extension, for example ".apk".
            extensionNameText.setText(settings.getApkExtension());

            // layout more apps
            LinearLayout llMoreApps = (LinearLayout) findViewById(R.id.llMoreApps);
            llMoreApps.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the two fixed string arguments straight through to
                    // AppHelper.moreApps.
                    AppHelper.moreApps(PreferencesActivity.this, "ExampleDeveloper", "DEVELOPER_ID");
                }
            });

            // layout rate app
            LinearLayout llRateApp = (LinearLayout) findViewById(R.id.llRateApp);
            llRateApp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rating, sharing and policy delegate to AppHelper with this activity as the
                    // context.
                    AppHelper.rateApp(PreferencesActivity.this);
                }
            });

            // layout share app
            LinearLayout llShareApp = (LinearLayout) findViewById(R.id.llShareApp);
            llShareApp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.shareApp(PreferencesActivity.this);
                }
            });

            // layout remove ads
            LinearLayout llRemoveAds = (LinearLayout) findViewById(R.id.llRemoveAds);
            // When the product is purchased, the row is hidden but keeps its listener, so it
            // cannot be tapped while hidden.
            if (settings.isProductPurchase()) llRemoveAds.setVisibility(View.GONE);
            llRemoveAds.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Showing the premium dialog follows the same pattern as the other dialogs,
                    // with failures dropped.
                    try {
                        AlertDialogPremium alert = new AlertDialogPremium();
                        alert.show(getFragmentManager(), "");
                    } catch (Throwable throwable) {
                    }
                }
            });

            // layout privacy policy
            LinearLayout llPolicy = (LinearLayout) findViewById(R.id.llPolicy);
            llPolicy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After this row, the version text is filled from AppHelper.getAppVersion.
                    // Then the stored dark mode flag picks applyDarkTheme or applyLightTheme,
                    // which must come last because they recolor folderPathText and
                    // extensionNameText.
                    AppHelper.showPolicy(PreferencesActivity.this);
                }
            });

            // text app version
            TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
            // app version
            tvAppVersion.setText(AppHelper.getAppVersion(this));

            // change theme
            if (settings.isDarkModeEnabled()) applyDarkTheme();
            else applyLightTheme();
        } catch (Throwable ignored) {
        }
    }

    //==============================================================================================
    // applyStatusBarColor
    //==============================================================================================
    private void applyStatusBarColor() {
        // setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
        // keep the default bar colors.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A fresh AppSettings is read here, so this reflects whatever is stored at call time.
            AppSettings settings = new AppSettings(PreferencesActivity.this);
            getWindow().setStatusBarColor(ResourceCompat.getColor(this, settings.getStatusBarColor()));
            // The navigation bar takes the status bar color, not the toolbar color.
            getWindow().setNavigationBarColor(ResourceCompat.getColor(this, settings.getStatusBarColor()));
        }
    }

    //==============================================================================================
    // setupToolbar
    //==============================================================================================
    private void setupToolbar() {
        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the toolbar is missing, none of the toolbar setup runs and the static field stays
        // null.
        if (toolbar != null) {
            // The toolbar background comes from the separate toolbar color setting. For the light
            // grey choice that setting is white, while the status bar is light grey.
            AppSettings settings = new AppSettings(PreferencesActivity.this);
            toolbar.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            toolbar.setTitle(getString(R.string.preferences));
            // The toolbar must be installed as the action bar before getSupportActionBar can
            // return it. The home-as-up arrow it enables is handled in onOptionsItemSelected.
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Light grey is the one choice paired with a white toolbar, so it gets a black title
            // and a black back icon; every other stored color gets white ones. onDismiss in the
            // color dialog repeats this test after a new pick.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.black));
                toolbar.setNavigationIcon(R.mipmap.ic_back_black);
            } else {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.white));
                toolbar.setNavigationIcon(R.mipmap.ic_back_white);
            }
        }
    }

    //==============================================================================================
    // applyLightTheme
    //==============================================================================================
    private void applyLightTheme() {
        // Paints the light palette: a white page, white press selectors on the clickable rows,
        // dark icons and black labels. The two value texts, path and extension, use steel so they
        // read as secondary to their labels.
        int white = ResourceCompat.getColor(PreferencesActivity.this, R.color.white);
        int black = ResourceCompat.getColor(PreferencesActivity.this, R.color.black);
        int steel = ResourceCompat.getColor(PreferencesActivity.this, R.color.steel);
        // Every view is looked up again on each call, so a toggle repaints the current layout.
        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        LinearLayout llApkExtensionClick = (LinearLayout) findViewById(R.id.llApkExtensionClick);
        LinearLayout llSelectAppColor = (LinearLayout) findViewById(R.id.llSelectAppColor);
        LinearLayout llApkFolderPathClick = (LinearLayout) findViewById(R.id.llApkFolderPathClick);
        LinearLayout llMoreApps = (LinearLayout) findViewById(R.id.llMoreApps);
        LinearLayout llRateApp = (LinearLayout) findViewById(R.id.llRateApp);
        LinearLayout llShareApp = (LinearLayout) findViewById(R.id.llShareApp);
        LinearLayout llRemoveAds = (LinearLayout) findViewById(R.id.llRemoveAds);
        LinearLayout llPolicy = (LinearLayout) findViewById(R.id.llPolicy);
        ImageView ivNotify = (ImageView) findViewById(R.id.ivNotify);
        ImageView ivDarkMode = (ImageView) findViewById(R.id.ivDarkMode);
        ImageView ivChangeColor = (ImageView) findViewById(R.id.ivChangeColor);
        ImageView ivApkFolder = (ImageView) findViewById(R.id.ivApkFolder);
        ImageView ivExtension = (ImageView) findViewById(R.id.ivExtension);
        ImageView ivMoreApps = (ImageView) findViewById(R.id.ivMoreApps);
        ImageView ivRate = (ImageView) findViewById(R.id.ivRate);
        ImageView ivShare = (ImageView) findViewById(R.id.ivShare);
        ImageView ivRemoveAds = (ImageView) findViewById(R.id.ivRemoveAds);
        ImageView ivPolicy = (ImageView) findViewById(R.id.ivPolicy);
        ImageView ivVersion = (ImageView) findViewById(R.id.ivVersion);
        TextView tvNotify = (TextView) findViewById(R.id.tvNotify);
        TextView tvDarkMode = (TextView) findViewById(R.id.tvDarkMode);
        TextView tvAppColor = (TextView) findViewById(R.id.tvAppColor);
        TextView tvApkFolder = (TextView) findViewById(R.id.tvApkFolder);
        TextView tvExtension = (TextView) findViewById(R.id.tvExtension);
        TextView tvMoreApps = (TextView) findViewById(R.id.tvMoreApps);
        TextView tvRate = (TextView) findViewById(R.id.tvRate);
        TextView tvShare = (TextView) findViewById(R.id.tvShare);
        TextView tvRemoveAds = (TextView) findViewById(R.id.tvRemoveAds);
        TextView tvPolicy = (TextView) findViewById(R.id.tvPolicy);
        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        llMain.setBackgroundColor(white);
        // A new drawable is fetched for each row, so no two rows share one drawable instance.
        llApkExtensionClick.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llSelectAppColor.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llApkFolderPathClick.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llMoreApps.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llRateApp.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llShareApp.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llRemoveAds.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        llPolicy.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_white));
        ivNotify.setImageResource(R.mipmap.ic_notify_dark);
        ivDarkMode.setImageResource(R.mipmap.ic_dark_mode_black);
        ivChangeColor.setImageResource(R.mipmap.ic_app_color_black);
        ivApkFolder.setImageResource(R.mipmap.ic_folder_black);
        ivExtension.setImageResource(R.mipmap.ic_extension_dark);
        ivMoreApps.setImageResource(R.mipmap.ic_more_apps_black);
        ivRate.setImageResource(R.mipmap.ic_rate_app_black);
        ivShare.setImageResource(R.mipmap.ic_share_app_black);
        ivRemoveAds.setImageResource(R.mipmap.ic_delete_ads_black);
        ivPolicy.setImageResource(R.mipmap.ic_policy_black);
        ivVersion.setImageResource(R.mipmap.ic_app_version_black);
        tvNotify.setTextColor(black);
        tvDarkMode.setTextColor(black);
        tvAppColor.setTextColor(black);
        tvApkFolder.setTextColor(black);
        // This and the extension text use the static fields, so this method needs onCreate to have
        // assigned them first.
        folderPathText.setTextColor(steel);
        tvExtension.setTextColor(black);
        extensionNameText.setTextColor(steel);
        tvMoreApps.setTextColor(black);
        tvRate.setTextColor(black);
        tvShare.setTextColor(black);
        tvRemoveAds.setTextColor(black);
        tvPolicy.setTextColor(black);
        tvAppVersion.setTextColor(black);
    }

    //==============================================================================================
    // applyDarkTheme
    //==============================================================================================
    private void applyDarkTheme() {
        // Mirror of applyLightTheme with a black page, black selectors, white icons and white text
        // throughout. Unlike the light palette, the two value texts are white like their labels.
        // Neither method touches the toolbar or the two section headers, which keep the stored
        // status bar color in both modes.
        int white = ResourceCompat.getColor(PreferencesActivity.this, R.color.white);
        int black = ResourceCompat.getColor(PreferencesActivity.this, R.color.black);
        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        LinearLayout llApkExtensionClick = (LinearLayout) findViewById(R.id.llApkExtensionClick);
        LinearLayout llSelectAppColor = (LinearLayout) findViewById(R.id.llSelectAppColor);
        LinearLayout llApkFolderPathClick = (LinearLayout) findViewById(R.id.llApkFolderPathClick);
        LinearLayout llMoreApps = (LinearLayout) findViewById(R.id.llMoreApps);
        LinearLayout llRateApp = (LinearLayout) findViewById(R.id.llRateApp);
        LinearLayout llShareApp = (LinearLayout) findViewById(R.id.llShareApp);
        LinearLayout llRemoveAds = (LinearLayout) findViewById(R.id.llRemoveAds);
        LinearLayout llPolicy = (LinearLayout) findViewById(R.id.llPolicy);
        ImageView ivNotify = (ImageView) findViewById(R.id.ivNotify);
        ImageView ivDarkMode = (ImageView) findViewById(R.id.ivDarkMode);
        ImageView ivChangeColor = (ImageView) findViewById(R.id.ivChangeColor);
        ImageView ivApkFolder = (ImageView) findViewById(R.id.ivApkFolder);
        ImageView ivExtension = (ImageView) findViewById(R.id.ivExtension);
        ImageView ivMoreApps = (ImageView) findViewById(R.id.ivMoreApps);
        ImageView ivRate = (ImageView) findViewById(R.id.ivRate);
        ImageView ivShare = (ImageView) findViewById(R.id.ivShare);
        ImageView ivRemoveAds = (ImageView) findViewById(R.id.ivRemoveAds);
        ImageView ivPolicy = (ImageView) findViewById(R.id.ivPolicy);
        ImageView ivVersion = (ImageView) findViewById(R.id.ivVersion);
        TextView tvNotify = (TextView) findViewById(R.id.tvNotify);
        TextView tvDarkMode = (TextView) findViewById(R.id.tvDarkMode);
        TextView tvAppColor = (TextView) findViewById(R.id.tvAppColor);
        TextView tvApkFolder = (TextView) findViewById(R.id.tvApkFolder);
        TextView tvExtension = (TextView) findViewById(R.id.tvExtension);
        TextView tvMoreApps = (TextView) findViewById(R.id.tvMoreApps);
        TextView tvRate = (TextView) findViewById(R.id.tvRate);
        TextView tvShare = (TextView) findViewById(R.id.tvShare);
        TextView tvRemoveAds = (TextView) findViewById(R.id.tvRemoveAds);
        TextView tvPolicy = (TextView) findViewById(R.id.tvPolicy);
        TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
        // Only the main container and the listed rows get a background. Any view not listed here
        // keeps what the layout gave it.
        llMain.setBackgroundColor(black);
        llApkExtensionClick.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llSelectAppColor.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llApkFolderPathClick.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llMoreApps.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llRateApp.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llShareApp.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llRemoveAds.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        llPolicy.setBackground(ResourceCompat.getDrawable(PreferencesActivity.this, R.drawable.selector_black));
        ivNotify.setImageResource(R.mipmap.ic_notify_white);
        ivDarkMode.setImageResource(R.mipmap.ic_dark_mode_white);
        ivChangeColor.setImageResource(R.mipmap.ic_app_color_white);
        ivApkFolder.setImageResource(R.mipmap.ic_folder_white);
        ivExtension.setImageResource(R.mipmap.ic_extension_white);
        ivMoreApps.setImageResource(R.mipmap.ic_more_apps_white);
        ivRate.setImageResource(R.mipmap.ic_rate_app_white);
        ivShare.setImageResource(R.mipmap.ic_share_app_white);
        ivRemoveAds.setImageResource(R.mipmap.ic_delete_ads_white);
        ivPolicy.setImageResource(R.mipmap.ic_policy_white);
        ivVersion.setImageResource(R.mipmap.ic_app_version_white);
        tvNotify.setTextColor(white);
        tvDarkMode.setTextColor(white);
        tvAppColor.setTextColor(white);
        tvApkFolder.setTextColor(white);
        // Here the path value is white, the same as its label, where the light palette uses steel.
        folderPathText.setTextColor(white);
        tvExtension.setTextColor(white);
        extensionNameText.setTextColor(white);
        tvMoreApps.setTextColor(white);
        tvRate.setTextColor(white);
        tvShare.setTextColor(white);
        tvRemoveAds.setTextColor(white);
        tvPolicy.setTextColor(white);
        tvAppVersion.setTextColor(white);
    }

    //==============================================================================================
    // onOptionsItemSelected
    //==============================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() != android.R.id.home) {
            // Any item other than the toolbar's home arrow goes to the default handling.
            return super.onOptionsItemSelected(item);
        }
        // The home arrow closes this screen rather than navigating to a declared parent, so it
        // behaves the same as the back key.
        finish();
        return true;
    }
    //==============================================================================================
    // onBackPressed
    //==============================================================================================
    @Override
    public void onBackPressed() {
        // Back closes the activity directly, without calling through to the superclass.
        finish();
    }

    //==============================================================================================
    // AlertDialogBarColor
    //==============================================================================================
    public static class AlertDialogBarColor extends DialogFragment {
        /**
         * Builds a grid of sixteen color swatches. Each swatch has a separate mark view beside it,
         * and the mark of the stored choice is set when the dialog opens. A tap stores a set of
         * related color resources, raises MainActivity.themeChanged and dismisses; onDismiss then
         * repaints this activity from the stored values.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity's content view is passed as the parent only so the inflated layout
            // params resolve. With attachToRoot false, the dialog view is not added to the
            // activity.
            ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_bar_color, viewGroup, false);
            // Final so the swatch listeners can write through the same AppSettings instance.
            final AppSettings settings = new AppSettings(getActivity());
            // A cancelable dialog can also close by back or by an outside tap. onDismiss still
            // runs then and repaints with the unchanged stored colors.
            setCancelable(true);
            // imageviews shape
            ImageView colorLightGrey = (ImageView) dialogView.findViewById(R.id.colorLightGrey);
            ImageView lightGreySelect = (ImageView) dialogView.findViewById(R.id.lightGreySelect);
            ImageView colorBlack = (ImageView) dialogView.findViewById(R.id.colorBlack);
            ImageView colorBlackSelect = (ImageView) dialogView.findViewById(R.id.colorBlackSelect);
            ImageView colorRed = (ImageView) dialogView.findViewById(R.id.colorRed);
            ImageView colorRedSelect = (ImageView) dialogView.findViewById(R.id.colorRedSelect);
            ImageView colorPink = (ImageView) dialogView.findViewById(R.id.colorPink);
            ImageView colorPinkSelect = (ImageView) dialogView.findViewById(R.id.colorPinkSelect);
            ImageView colorPurple = (ImageView) dialogView.findViewById(R.id.colorPurple);
            ImageView colorPurpleSelect = (ImageView) dialogView.findViewById(R.id.colorPurpleSelect);
            ImageView colorIndigo = (ImageView) dialogView.findViewById(R.id.colorIndigo);
            ImageView colorIndigoSelect = (ImageView) dialogView.findViewById(R.id.colorIndigoSelect);
            ImageView colorBlue = (ImageView) dialogView.findViewById(R.id.colorBlue);
            ImageView colorBlueSelect = (ImageView) dialogView.findViewById(R.id.colorBlueSelect);
            ImageView colorCyan = (ImageView) dialogView.findViewById(R.id.colorCyan);
            ImageView colorCyanSelect = (ImageView) dialogView.findViewById(R.id.colorCyanSelect);
            ImageView colorTeal = (ImageView) dialogView.findViewById(R.id.colorTeal);
            ImageView colorTealSelect = (ImageView) dialogView.findViewById(R.id.colorTealSelect);
            ImageView colorGreen = (ImageView) dialogView.findViewById(R.id.colorGreen);
            ImageView colorGreenSelect = (ImageView) dialogView.findViewById(R.id.colorGreenSelect);
            ImageView colorLime = (ImageView) dialogView.findViewById(R.id.colorLime);
            ImageView colorLimeSelect = (ImageView) dialogView.findViewById(R.id.colorLimeSelect);
            ImageView colorYellow = (ImageView) dialogView.findViewById(R.id.colorYellow);
            ImageView colorYellowSelect = (ImageView) dialogView.findViewById(R.id.colorYellowSelect);
            ImageView colorOrange = (ImageView) dialogView.findViewById(R.id.colorOrange);
            ImageView colorOrangeSelect = (ImageView) dialogView.findViewById(R.id.colorOrangeSelect);
            ImageView colorBrown = (ImageView) dialogView.findViewById(R.id.colorBrown);
            ImageView colorBrownSelect = (ImageView) dialogView.findViewById(R.id.colorBrownSelect);
            ImageView colorGrey = (ImageView) dialogView.findViewById(R.id.colorGrey);
            ImageView colorGreySelect = (ImageView) dialogView.findViewById(R.id.colorGreySelect);
            ImageView colorSteel = (ImageView) dialogView.findViewById(R.id.colorSteel);
            ImageView colorSteelSelect = (ImageView) dialogView.findViewById(R.id.colorSteelSelect);

            // validate setting color to set select icon
            if (settings.getToolBarColor() == R.color.light_grey_status_bar) {
                lightGreySelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.black_status_bar) {
                colorBlackSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.red_status_bar) {
                colorRedSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.pink_status_bar) {
                colorPinkSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.purple_status_bar) {
                colorPurpleSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.indigo_status_bar) {
                colorIndigoSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.blue_status_bar) {
                colorBlueSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.cyan_status_bar) {
                colorCyanSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.teal_status_bar) {
                colorTealSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.green_status_bar) {
                colorGreenSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.lime_status_bar) {
                colorLimeSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.yellow_status_bar) {
                colorYellowSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.orange_status_bar) {
                colorOrangeSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.brown_status_bar) {
                colorBrownSelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.grey_status_bar) {
                colorGreySelect.setBackgroundResource(R.mipmap.ic_select);
            } else if (settings.getStatusBarColor() == R.color.steel_status_bar) {
                colorSteelSelect.setBackgroundResource(R.mipmap.ic_select);
            } else {
                // If no branch matches, the light grey mark is shown. Each branch sets one mark,
                // so exactly one mark is visible when the dialog opens.
                lightGreySelect.setBackgroundResource(R.mipmap.ic_select);
            }

            // holding select icons
            final ArrayList<ImageView> selectIcons = new ArrayList<>();
            selectIcons.add(lightGreySelect);
            selectIcons.add(colorBlackSelect);
            selectIcons.add(colorRedSelect);
            selectIcons.add(colorPinkSelect);
            selectIcons.add(colorPurpleSelect);
            selectIcons.add(colorIndigoSelect);
            selectIcons.add(colorBlueSelect);
            selectIcons.add(colorCyanSelect);
            selectIcons.add(colorTealSelect);
            selectIcons.add(colorGreenSelect);
            selectIcons.add(colorLimeSelect);
            selectIcons.add(colorYellowSelect);
            selectIcons.add(colorOrangeSelect);
            selectIcons.add(colorBrownSelect);
            selectIcons.add(colorGreySelect);
            selectIcons.add(colorSteelSelect);
            // set click listener for each shape color
            colorLightGrey.setOnClickListener(new OnClickListener() {
                // A background resource of 0 clears the mark image.
                @Override
                public void onClick(View view) {
                    // reset all select icons
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    // set select for this option
                    lightGreySelect.setBackgroundResource(R.mipmap.ic_select);
                    // change color
                    settings.setRoundShapeColor(R.drawable.shape_circle_light_grey);
                    // This choice stores no tab text color, so the previously stored tab text
                    // color stays as it was.
                    settings.setStatusBarColor(R.color.light_grey_status_bar);
                    // The white toolbar paired with a light grey status bar is what makes
                    // setupToolbar and onDismiss switch to a black title and icon.
                    settings.setToolBarColor(R.color.white);
                    // flag the theme color change for main activity
                    MainActivity.themeChanged = true;
                    // Dismissing triggers onDismiss, which repaints the bars, toolbar and headers
                    // from the values just stored.
                    getDialog().dismiss();
                }
            });
            // Each remaining swatch stores four values: a round shape drawable, a status bar
            // color, a tab text color and a toolbar color, all from the same color family. Then it
            // raises the flag and dismisses. For example, red stores shape_circle_red,
            // red_status_bar, red_text_tab and red.
            colorBlack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorBlackSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_black);
                    settings.setStatusBarColor(R.color.black_status_bar);
                    settings.setTabTextColor(R.color.black_text_tab);
                    settings.setToolBarColor(R.color.black);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            // Same steps as the other swatches. Only the resource ids differ, and the mark moved
            // to the red entry.
            colorRed.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorRedSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_red);
                    settings.setStatusBarColor(R.color.red_status_bar);
                    settings.setTabTextColor(R.color.red_text_tab);
                    settings.setToolBarColor(R.color.red);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorPink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorPinkSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_pink);
                    settings.setStatusBarColor(R.color.pink_status_bar);
                    settings.setTabTextColor(R.color.pink_text_tab);
                    settings.setToolBarColor(R.color.pink);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorPurple.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorPurpleSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_purple);
                    settings.setStatusBarColor(R.color.purple_status_bar);
                    settings.setTabTextColor(R.color.purple_text_tab);
                    settings.setToolBarColor(R.color.purple);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorIndigo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorIndigoSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_indigo);
                    settings.setStatusBarColor(R.color.indigo_status_bar);
                    settings.setTabTextColor(R.color.indigo_text_tab);
                    settings.setToolBarColor(R.color.indigo);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            // Selecting blue: all marks are cleared, the blue mark is set, four blue resources are
            // stored, and the dialog closes.
            colorBlue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorBlueSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_blue);
                    settings.setStatusBarColor(R.color.blue_status_bar);
                    settings.setTabTextColor(R.color.blue_text_tab);
                    settings.setToolBarColor(R.color.blue);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorCyan.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorCyanSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_cyan);
                    settings.setStatusBarColor(R.color.cyan_status_bar);
                    settings.setTabTextColor(R.color.cyan_text_tab);
                    settings.setToolBarColor(R.color.cyan);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorTeal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorTealSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_teal);
                    settings.setStatusBarColor(R.color.teal_status_bar);
                    settings.setTabTextColor(R.color.teal_text_tab);
                    settings.setToolBarColor(R.color.teal);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorGreen.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorGreenSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_green);
                    settings.setStatusBarColor(R.color.green_status_bar);
                    settings.setTabTextColor(R.color.green_text_tab);
                    settings.setToolBarColor(R.color.green);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorLime.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorLimeSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_lime);
                    settings.setStatusBarColor(R.color.lime_status_bar);
                    settings.setTabTextColor(R.color.lime_text_tab);
                    settings.setToolBarColor(R.color.lime);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            // A yellow or lime status bar still takes the white title and back icon, because only
            // light grey switches to black.
            colorYellow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorYellowSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_yellow);
                    settings.setStatusBarColor(R.color.yellow_status_bar);
                    settings.setTabTextColor(R.color.yellow_text_tab);
                    settings.setToolBarColor(R.color.yellow);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorOrange.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorOrangeSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_orange);
                    settings.setStatusBarColor(R.color.orange_status_bar);
                    settings.setTabTextColor(R.color.orange_text_tab);
                    settings.setToolBarColor(R.color.orange);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorBrown.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorBrownSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_brown);
                    settings.setStatusBarColor(R.color.brown_status_bar);
                    settings.setTabTextColor(R.color.brown_text_tab);
                    settings.setToolBarColor(R.color.brown);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            colorGrey.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorGreySelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_grey);
                    settings.setStatusBarColor(R.color.grey_status_bar);
                    settings.setTabTextColor(R.color.grey_text_tab);
                    settings.setToolBarColor(R.color.grey);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            // The last swatch in the list; the steel mark is the final entry of selectIcons.
            colorSteel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ImageView select : selectIcons) select.setBackgroundResource(0);
                    colorSteelSelect.setBackgroundResource(R.mipmap.ic_select);
                    settings.setRoundShapeColor(R.drawable.shape_circle_steel);
                    settings.setStatusBarColor(R.color.steel_status_bar);
                    settings.setTabTextColor(R.color.steel_text_tab);
                    settings.setToolBarColor(R.color.steel);
                    MainActivity.themeChanged = true;
                    getDialog().dismiss();
                }
            });
            // Cancel stores nothing. The dismiss still runs onDismiss, which reapplies the colors
            // already stored.
            Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });

            // show() both creates and displays the dialog and returns it. If that throws, a
            // created but not yet shown dialog is returned instead.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            try {
                return builder.show();
            } catch (Throwable throwable) {
            }
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs after every dismissal, whatever caused it. It reads the settings again so that
            // it paints the values just stored by a swatch tap.
            super.onDismiss(dialog);
            // change status bar and tool bar color
            AppSettings settings = new AppSettings(getActivity());
            // The same API 21 guard as applyStatusBarColor, with the same color used for both
            // system bars.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ResourceCompat.getColor(getActivity(), settings.getStatusBarColor()));
                getActivity().getWindow().setNavigationBarColor(ResourceCompat.getColor(getActivity(), settings.getStatusBarColor()));
            }
            // Writes to the static toolbar that setupToolbar assigned in the activity.
            toolbar.setBackgroundColor(ResourceCompat.getColor(getActivity(), settings.getToolBarColor()));
            // The same light grey test as setupToolbar, so the title and back icon colors follow a
            // new pick without recreating the screen.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                toolbar.setTitleTextColor(ResourceCompat.getColor(getActivity(), R.color.black));
                toolbar.setNavigationIcon(R.mipmap.ic_back_black);
            } else {
                toolbar.setTitleTextColor(ResourceCompat.getColor(getActivity(), R.color.white));
                toolbar.setNavigationIcon(R.mipmap.ic_back_white);
            }
            // Both section headers follow the status bar color, as set in onCreate.
            settingsText.setTextColor(ResourceCompat.getColor(getActivity(), settings.getStatusBarColor()));
            supportText.setTextColor(ResourceCompat.getColor(getActivity(), settings.getStatusBarColor()));
        }
    }

    //==============================================================================================
    // AlertDialogExtension
    //==============================================================================================
    public static class AlertDialogExtension extends DialogFragment {
        /**
         * Stored as fields so the text watcher and button listeners created in onCreateDialog can
         * reach the views.
         */
        private TextView tvInfo;
        private EditText etExtension;

        /**
         * Edits the file extension used for saved APKs. The hint text reflects whether the current
         * input is acceptable, and the OK button saves only an input of the form ".name".
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_extension, viewGroup, false);
            final AppSettings settings = new AppSettings(getActivity());
            setCancelable(true);
            tvInfo = (TextView) dialogView.findViewById(R.id.tvInfo);
            etExtension = (EditText) dialogView.findViewById(R.id.etExtension);
            // The field starts with the stored extension, so opening and pressing OK without edits
            // stores the same value again.
            etExtension.setText(settings.getApkExtension());
            etExtension.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The text is trimmed before checking. An empty result shows the hint. A
                    // leading dot followed by at least one character hides it, and a lone dot
                    // shows it. A non-empty text without a leading dot leaves the hint as it was,
                    // for example "apk" after ".apk" keeps it hidden.
                    String extensionText = s.toString().trim();
                    if (extensionText.length() > 0) {
                        if (extensionText.charAt(0) == '.') {
                            String extensionName = extensionText.substring(1);
                            if (extensionName.length() > 0) tvInfo.setVisibility(View.INVISIBLE);
                            else tvInfo.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tvInfo.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ImageView ivDefault = (ImageView) dialogView.findViewById(R.id.ivDefaultExtension);
            ivDefault.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setText fires onTextChanged, so choosing the default also hides the hint.
                    etExtension.setText(".apk");
                }
            });
            Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
            // For the light grey choice, the button takes the light grey status bar color instead
            // of the white toolbar color; every other choice uses the toolbar color.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                btnOk.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.light_grey_status_bar));
            } else {
                btnOk.setBackgroundColor(ResourceCompat.getColor(getActivity(), settings.getToolBarColor()));
            }
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is saved only when it starts with a dot and has at least
                    // one more character. The stored value is the dot plus the rest, which equals
                    // the trimmed text: "  .xapk " becomes ".xapk". Any other input saves nothing,
                    // yet the dialog still closes and the display shows the stored value
                    // unchanged.
                    String extensionText = etExtension.getText().toString().trim();
                    if (extensionText.length() > 0) {
                        if (extensionText.charAt(0) == '.') {
                            String extensionName = extensionText.substring(1);
                            if (extensionName.length() > 0) {
                                settings.setApkExtension("." + extensionName);
                            }
                        }
                    }
                    // update extension name
                    extensionNameText.setText(settings.getApkExtension());
                    // Unlike the path dialog, OK always closes, whether or not the input was
                    // saved.
                    getDialog().dismiss();
                }
            });
            Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel closes without saving, and the stored extension stays as it was.
                    getDialog().dismiss();
                }
            });

            // Same show-then-create fallback as the color dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            try {
                return builder.show();
            } catch (Throwable throwable) {
            }
            return builder.create();
        }
    }

    //==============================================================================================
    // AlertDialogPath
    //==============================================================================================
    public static class AlertDialogPath extends DialogFragment {
        /**
         * Fields reached from the watcher, radio and button listeners.
         */
        private TextView tvInfo;
        private EditText etPath;

        /**
         * Edits the folder where APKs are saved. The two radio buttons fill in the internal or SD
         * card path, and OK validates the typed path with AppExtractor.checkValidPath. A valid
         * path has its folder created and is stored. Switching radios stores the storage choice
         * and path at once, even if the dialog is later cancelled.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ViewGroup viewGroup = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_path, viewGroup, false);
            final AppSettings settings = new AppSettings(getActivity());
            setCancelable(true);
            tvInfo = (TextView) dialogView.findViewById(R.id.tvInfo);
            etPath = (EditText) dialogView.findViewById(R.id.etPath);
            // Starts with the stored path, the same value the activity shows in folderPathText.
            etPath.setText(settings.getApkPathFolder());
            // The hint tracks AppExtractor.checkValidPath on the raw text. The OK button checks
            // the trimmed text, so the two can disagree when the text has leading or trailing
            // spaces.
            etPath.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // The hint is hidden while AppExtractor.checkValidPath accepts the raw text, and
                // shown otherwise.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // check path
                    if (AppExtractor.checkValidPath(s.toString())) tvInfo.setVisibility(View.GONE);
                    else tvInfo.setVisibility(View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // radio buttons
            final String sdCardPath = AppExtractor.getSdCardPath();
            // A tap only rewrites the field. Storing happens in the radio group listener below,
            // which runs only when the checked button actually changes.
            RadioButton rbStorage = (RadioButton) dialogView.findViewById(R.id.rbStorage);
            rbStorage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get original path folder
                    String path = AppExtractor.getApkPathFolder();
                    // Setting the text re-runs the watcher, so the hint updates for the filled-in
                    // path.
                    etPath.setText(path);
                }
            });
            RadioButton rbSdCard = (RadioButton) dialogView.findViewById(R.id.rbSdCard);
            // The SD card path is read once when the dialog is built. If it is null, the option is
            // hidden and has no listener.
            if (sdCardPath == null) rbSdCard.setVisibility(View.GONE);
            else {
                rbSdCard.setVisibility(View.VISIBLE);
                rbSdCard.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get sdcard path
                        etPath.setText(sdCardPath);
                    }
                });
            }

            // radio group
            RadioGroup rgStorage = (RadioGroup) dialogView.findViewById(R.id.rgStorage);
            // The stored storage value is a radio button view id. It is checked before the
            // listener is attached, so restoring it writes nothing.
            rgStorage.check(settings.getStorage());
            rgStorage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A new AppSettings instance is created here, separate from the one the OK
                    // button uses.
                    AppSettings settings = new AppSettings(getActivity());
                    if (checkedId == R.id.rbStorage) {
                        // Switching to internal storage stores the choice and the AppExtractor
                        // default path right away. The field is then filled from the stored value.
                        settings.setStorage(checkedId);
                        // set original path folder
                        String path = AppExtractor.getApkPathFolder();
                        settings.setApkPathFolder(path);
                        etPath.setText(settings.getApkPathFolder());
                    } else if (checkedId == R.id.rbSdCard) {
                        // Switching to the SD card stores its path right away, so a later cancel
                        // does not undo this.
                        settings.setStorage(checkedId);
                        // set sdcard path folder
                        settings.setApkPathFolder(sdCardPath);
                        etPath.setText(settings.getApkPathFolder());
                    } else {
                        // set original path folder
                        settings.setStorage(R.id.rbStorage);
                        String path = AppExtractor.getApkPathFolder();
                        settings.setApkPathFolder(path);
                        etPath.setText(settings.getApkPathFolder());
                    }
                }
            });
            // button ok
            Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
            // The button coloring matches the extension dialog: light grey uses its status bar
            // color, and other choices use the toolbar color.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                btnOk.setBackgroundColor(ResourceCompat.getColor(getActivity(), R.color.light_grey_status_bar));
            } else {
                btnOk.setBackgroundColor(ResourceCompat.getColor(getActivity(), settings.getToolBarColor()));
            }
            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get edit text text trimmed
                    String path = etPath.getText().toString().trim();
                    // The trimmed text must pass AppExtractor.checkValidPath. If it fails, nothing
                    // is stored and the dialog stays open so the user can correct it.
                    if (!AppExtractor.checkValidPath(path)) return;

                    // create apk folder path
                    AppExtractor.createApkFolder(path);
                    // change apk folder path
                    settings.setApkPathFolder(path);
                    // update apk folder path name
                    folderPathText.setText(path);
                    // check apk page changes
                    MainActivity.myApkChanged = true;
                    // close alert dialog
                    getDialog().dismiss();
                }
            });
            // button cancel
            Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
            // Cancel closes without saving the typed text, but any storage choice made through the
            // radio buttons has already been stored.
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
            // alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            // Same show-then-create pattern as the other dialogs, with create() returned from
            // inside the catch.
            try {
                // return alert dialog
                return builder.show();
            } catch (Throwable throwable) {
                return builder.create();
            }
        }
    }
}
