/*
 * Packs a list of APK files, received as the serializable "file_objects" intent extra, into a
 * single zip file. The user enters a name and an optional password and picks compression and
 * encryption positions. The button starts CompressTask, an AsyncTask that builds zip4j
 * ZipParameters and writes "<apk folder>/<name>.zip" in the background. Back on the UI thread the
 * task stops the shared progress bar, refreshes MainActivity's list, and either shows a failure
 * toast or notifies and closes this screen. Colors for bars, buttons and labels all come from
 * AppSettings, with a dark or light scheme chosen in onCreate.
 */
package com.obriria.evtalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import com.ares89.appextractoroi.R;

import app.prefs.AppSettings;

import app.evtalor.ResourceCompat;
import app.evtalor.AppExtractor;

import java.io.File;
import java.util.ArrayList;

import object.ApkObject;

public class ZipFileActivity extends AppCompatActivity {

    /**
     * Static so the static CompressTask can reach it without holding the activity; each new
     * ZipFileActivity overwrites it in onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    private static ProgressBar progressBar;
    /**
     * The list read from the intent; the same list object is passed to every CompressTask started
     * from this screen.
     */
    private ArrayList<ApkObject> apkObjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_zip_file);

            final AppSettings settings = new AppSettings(this);
            applyStatusBarColor();
            setupToolbar();

            if (getIntent() != null && getIntent().getExtras() != null) {
                // The cast is unchecked: the extra must be an ArrayList<ApkObject> under the key
                // "file_objects".
                apkObjects = (ArrayList<ApkObject>) getIntent().getExtras().getSerializable("file_objects");
            } else {
                finish();
            }

            final Spinner compressionSpinner = (Spinner) findViewById(R.id.spCompression);
            ArrayAdapter<CharSequence> compressionSpinnerAdapter;
            compressionSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.compression_types, android.R.layout.simple_spinner_item);
            compressionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            compressionSpinner.setAdapter(compressionSpinnerAdapter);
            // Position 2 is the default. The position is later mapped to a level by
            // AppExtractor.getCompressionLevel, so the order of R.array.compression_types
            // matters.
            compressionSpinner.setSelection(2);

            // No selection is set here, so the encryption position stays 0 unless the user changes
            // it; it is used only when a password is entered.
            final Spinner encryptionSpinner = (Spinner) findViewById(R.id.spEncryption);
            ArrayAdapter<CharSequence> zipLevelSpinnerAdapter;
            zipLevelSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.encryption_types, android.R.layout.simple_spinner_item);
            zipLevelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encryptionSpinner.setAdapter(zipLevelSpinnerAdapter);

            final EditText fileNameEditText = (EditText) findViewById(R.id.etFileName);
            final EditText passwordEditText = (EditText) findViewById(R.id.etZipPassword);

            Button btnZip = (Button) findViewById(R.id.btnCompress);
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                btnZip.setBackgroundColor(ResourceCompat.getColor(this, R.color.light_grey_status_bar));
            } else {
                btnZip.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            }
            btnZip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is used as typed and ".zip" is appended later, so "apps" becomes
                    // "<apk folder>/apps.zip". An empty password turns encryption off.
                    String fileName = fileNameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    // Both values are spinner positions, not zip4j constants; the task maps them
                    // through AppExtractor.
                    int compressionLevel = compressionSpinner.getSelectedItemPosition();
                    int encryptionLevel = encryptionSpinner.getSelectedItemPosition();

                    // Each click starts a separate task with the values read at that moment.
                    new CompressTask(ZipFileActivity.this, fileName,
                            password, compressionLevel, encryptionLevel, apkObjects).execute();
                }
            });

            progressBar = (ProgressBar) findViewById(R.id.pbLine);
            // The progress bar background is white in the light-grey scheme and the toolbar color
            // otherwise.
            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                progressBar.setBackgroundColor(ResourceCompat.getColor(this, R.color.white));
            } else {
                progressBar.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            }

            // Both theme methods recolor the same views; only one runs for each creation of the
            // screen.
            if (settings.isDarkModeEnabled()) {
                applyDarkTheme();
            } else {
                applyLightTheme();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Section headers (tvBasic, tvAdvanced) take the accent color, light grey in the light-grey
     * scheme and the toolbar color otherwise, while labels and inputs are black on a white
     * background.
     */
    private void applyLightTheme() {
        AppSettings settings = new AppSettings(this);
        int whiteColor = ResourceCompat.getColor(this, R.color.white);
        int blackColor = ResourceCompat.getColor(this, R.color.black);
        int toolBarColor = ResourceCompat.getColor(this, settings.getToolBarColor());

        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        TextView tvBasic = (TextView) findViewById(R.id.tvBasic);
        TextView tvFileName = (TextView) findViewById(R.id.tvFileName);
        TextView tvCompression = (TextView) findViewById(R.id.tvCompression);
        TextView tvAdvanced = (TextView) findViewById(R.id.tvAdvanced);
        TextView tvPassword = (TextView) findViewById(R.id.tvPassword);
        TextView tvEncryption = (TextView) findViewById(R.id.tvEncryption);
        EditText etFileName = (EditText) findViewById(R.id.etFileName);
        EditText etPassword = (EditText) findViewById(R.id.etZipPassword);

        if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
            int colorLightGrey = ResourceCompat.getColor(this, R.color.light_grey_status_bar);
            tvBasic.setTextColor(colorLightGrey);
            tvAdvanced.setTextColor(colorLightGrey);
        } else {
            tvBasic.setTextColor(toolBarColor);
            tvAdvanced.setTextColor(toolBarColor);
        }

        llMain.setBackgroundColor(whiteColor);
        tvFileName.setTextColor(blackColor);
        tvCompression.setTextColor(blackColor);
        tvPassword.setTextColor(blackColor);
        tvEncryption.setTextColor(blackColor);
        etFileName.setTextColor(blackColor);
        etPassword.setTextColor(blackColor);
    }

    /**
     * Paints a black background with white labels and inputs. The header colors are set a second
     * time at the end, so both headers finish in the toolbar color.
     */
    private void applyDarkTheme() {
        AppSettings settings = new AppSettings(this);
        int whiteColor = ResourceCompat.getColor(this, R.color.white);
        int blackColor = ResourceCompat.getColor(this, R.color.black);
        int toolBarColor = ResourceCompat.getColor(this, settings.getToolBarColor());

        LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
        TextView tvBasic = (TextView) findViewById(R.id.tvBasic);
        TextView tvFileName = (TextView) findViewById(R.id.tvFileName);
        TextView tvCompression = (TextView) findViewById(R.id.tvCompression);
        TextView tvAdvanced = (TextView) findViewById(R.id.tvAdvanced);
        TextView tvPassword = (TextView) findViewById(R.id.tvPassword);
        TextView tvEncryption = (TextView) findViewById(R.id.tvEncryption);
        EditText etFileName = (EditText) findViewById(R.id.etFileName);
        EditText etPassword = (EditText) findViewById(R.id.etZipPassword);

        if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
            int colorLightGrey = ResourceCompat.getColor(this, R.color.light_grey_status_bar);
            tvBasic.setTextColor(colorLightGrey);
            tvAdvanced.setTextColor(colorLightGrey);
        } else {
            tvBasic.setTextColor(toolBarColor);
            tvAdvanced.setTextColor(toolBarColor);
        }

        llMain.setBackgroundColor(blackColor);
        tvBasic.setTextColor(toolBarColor);
        tvFileName.setTextColor(whiteColor);
        tvCompression.setTextColor(whiteColor);
        tvAdvanced.setTextColor(toolBarColor);
        tvPassword.setTextColor(whiteColor);
        tvEncryption.setTextColor(whiteColor);
        etFileName.setTextColor(whiteColor);
        etPassword.setTextColor(whiteColor);
    }

    /**
     * Bar coloring needs Lollipop (API 21) or later, so earlier devices keep the theme's colors.
     */
    private void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppSettings settings = new AppSettings(this);
            int actionBarColor = ResourceCompat.getColor(this, settings.getStatusBarColor());
            getWindow().setStatusBarColor(actionBarColor);
            getWindow().setNavigationBarColor(actionBarColor);
        }
    }

    /**
     * No home-as-up flag is set here, but once the toolbar is the support action bar a tap on its
     * navigation icon reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            AppSettings settings = new AppSettings(this);
            toolbar.setBackgroundColor(ResourceCompat.getColor(this, settings.getToolBarColor()));
            toolbar.setTitle(R.string.new_zip);
            setSupportActionBar(toolbar);

            if (settings.getStatusBarColor() == R.color.light_grey_status_bar) {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.black));
                toolbar.setNavigationIcon(R.mipmap.ic_back_black);
            } else {
                toolbar.setTitleTextColor(ResourceCompat.getColor(this, R.color.white));
                toolbar.setNavigationIcon(R.mipmap.ic_back_white);
            }
        }
    }

    /**
     * No menu is inflated; the toolbar shows only the title and the back icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Static, so it holds no implicit reference to the activity. The explicit Activity is used for
     * AppSettings, the toast, the notification and finish. The String result is the zip path, or
     * "" on failure.
     */
    private static class CompressTask extends AsyncTask<Void, Void, String> {
        @SuppressLint("StaticFieldLeak")
        private Activity activity;
        private String fileName;
        private String password;

        private int compressionLevel;
        private int encryptionLevel;

        private ArrayList<ApkObject> apkObjects;

        CompressTask(Activity activity, String fileName, String password,
                     int compressionLevel, int encryptionLevel,
                     ArrayList<ApkObject> apkObjects) {
            this.activity = activity;
            this.apkObjects = apkObjects;
            this.fileName = fileName;
            this.password = password;
            this.compressionLevel = compressionLevel;
            this.encryptionLevel = encryptionLevel;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The static bar may still be null if onCreate threw before assigning it, so it is
            // checked before use.
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                ZipParameters zipParameters = new ZipParameters();
                // Every file is stored with DEFLATE at the mapped level.
                zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                // The spinner position, not a level, is passed here; AppExtractor maps it.
                zipParameters.setCompressionLevel(AppExtractor.getCompressionLevel(compressionLevel));

                // The EditText text is never null, so only emptiness is checked; an empty password
                // skips all encryption settings, and the files are added unencrypted.
                if (!password.isEmpty()) {
                    zipParameters.setEncryptFiles(true);
                    zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                    // The key strength comes from the encryption spinner position, mapped by
                    // AppExtractor.
                    zipParameters.setAesKeyStrength(AppExtractor.getEncryptionLevel(encryptionLevel));
                    zipParameters.setPassword(password);
                }

                // The zip is written into the same folder AppSettings gives for extracted APKs,
                // and an existing file with that name is the one zip4j opens.
                String apkFolderPath = new AppSettings(activity).getApkPathFolder();
                String zipFilePath = apkFolderPath + File.separator + fileName + ".zip";
                ZipFile zipFile = new ZipFile(zipFilePath);

                // A null or empty list adds nothing but still returns the path.
                if (apkObjects != null && apkObjects.size() > 0) {
                    for (ApkObject object : apkObjects) {
                        // Null entries are skipped. Every APK is added with the same parameters,
                        // and an exception on any file stops the loop and leads to the "" result.
                        if (object != null) {
                            zipFile.addFile(new File(object.getApkPath()), zipParameters);
                        }
                    }
                }

                return zipFilePath;
            } catch (Exception e) {
                // On any exception the empty string is returned, and onPostExecute reports the
                // failure.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String fileName) {
            // Runs on the UI thread; the parameter is the doInBackground result, which shadows the
            // fileName field.
            super.onPostExecute(fileName);
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
            }

            // MainActivity's static adapter is refreshed on success and failure alike, whenever it
            // exists.
            if (MainActivity.apkAdapter != null) {
                MainActivity.apkAdapter.refreshData();
            }

            // A failed zip shows a message and keeps the screen open.
            if (fileName.isEmpty()) {
                Toast.makeText(activity, R.string.zip_failed, Toast.LENGTH_LONG).show();
                return;
            }

            AppSettings settings = new AppSettings(activity);
            // A notification is posted only when the notify setting is on; the screen closes below
            // either way.
            if (settings.isNotifyEnabled()) {
                // The same channel id is given to the builder and to the channel created on
                // Android O and later, which is where the notification is shown.
                String channelId = "notify_zip";
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(activity, channelId)
                                .setSmallIcon(R.mipmap.ic_stat_noti)
                                .setContentTitle(activity.getString(R.string.zip_done))
                                .setContentText(fileName)
                                .setDefaults(Notification.DEFAULT_VIBRATE)
                                .setChannelId(channelId)
                                .setAutoCancel(true);

                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotifyMgr != null) {
                    // A fixed id means a later zip notification replaces the previous one rather
                    // than adding another.
                    int mNotificationId = 3;
                    // Channels exist only from Android O (API 26); creating one with an existing
                    // id does not add a duplicate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, "zip", NotificationManager.IMPORTANCE_HIGH);
                        mNotifyMgr.createNotificationChannel(channel);
                    }
                    mNotifyMgr.notify(mNotificationId, notification);
                }
            }

            // Runs only after the zip succeeded.
            if (activity != null) {
                activity.finish();
            }
        }

    }

}
