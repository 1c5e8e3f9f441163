/*
 * Copies installed apps' APK files into a folder chosen in settings on a background task, then
 * refreshes the list, posts a notification or shares the copies. getApkList scans storage for APK
 * files, and for archives in the extraction folder. Extraction uses that list to skip files
 * already present, and sharing uses it to look up each copied file by package name. Static helpers
 * probe external storage by trying candidate paths from StorageConstants and comparing their
 * listings with primary storage. Other static helpers slice file names and map setting indexes to
 * zip4j compression and AES constants.
 */
package app.evtalor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ares89.appextractoroi.R;
import com.obriria.evtalor.MainActivity;

import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.prefs.AppSettings;
import app.prefs.StorageConstants;
import object.ApkObject;
import object.AppInfo;

public class AppExtractor {

    /**
     * Set once by the constructor and used by every instance method and by both inner tasks for
     * settings, the package manager, toasts and notifications.
     */
    private Context context;

    public AppExtractor(Context context){
        this.context=context;
    }

    /**
     * Makes sure the configured folder exists before the copy task starts, because the task skips
     * every app when the destination is not an existing directory. Returns at once; copying,
     * refresh and sharing happen asynchronously.
     */
    public void extractAppsToFolder(ArrayList<AppInfo> appInfos, boolean shareAfterExtract, ProgressBar progressBar){
        AppSettings appSettings = new AppSettings(context);

        //Create APK Path folder
        createApkFolder(appSettings.getApkPathFolder());

        //Extract APK
        new ExtractApkTask(appInfos, shareAfterExtract, progressBar).execute();
    }

    /**
     * Linear, case-insensitive search that returns the path of the first match in list order, or
     * "" when nothing matches. Archive entries carry an empty package name, so a non-empty name
     * never matches them.
     */
    private String findApkPathByPackage(String packageName, ArrayList<ApkObject> apkList){
        int counter=0;
        boolean find=false;

        //Find Package
        while(counter<apkList.size() && !find){
            if(apkList.get(counter).getApkPackage().toLowerCase().equals(packageName.toLowerCase())){
                find=true;
            }else{
                counter++;
            }
        }
        //Return Apk Path
        if(find){
            return apkList.get(counter).getApkPath();
        }else{
            return "";
        }
    }

    /**
     * Builds a fresh list on every call by walking the file system; both inner tasks call it from
     * doInBackground. The configured extension is reduced to its lowercase text after the last
     * dot, e.g. ".APK" becomes "apk", so it can be compared with each file's extension.
     */
    public ArrayList<ApkObject> getApkList(){
        AppSettings appSettings = new AppSettings(context);
        File apkExtractedPath=new File(appSettings.getApkPathFolder());
        ArrayList<ApkObject> apkObjects = new ArrayList<>();
        String apkFormatString = getFileExtension(appSettings.getApkExtension());

        //Search all APK in device
        if(appSettings.isSearchAllApkEnable()){
            ArrayList<String> searchFolders = getSearchFolders();
            for(int i=0;i<searchFolders.size();i++){
                scanFolder(new File(searchFolders.get(i)),apkObjects, apkExtractedPath.getAbsolutePath(), apkFormatString);
            }
        }else{
            scanFolder(apkExtractedPath, apkObjects, apkExtractedPath.getAbsolutePath(), apkFormatString);
        }

        //Return object
        return apkObjects;
    }

    /**
     * Depth-first walk that appends to the shared apkObjects list. A null listing, as for an
     * unreadable directory, is skipped. Each recursive level has its own catch, so a throwable
     * stops only the remaining entries of the current level.
     */
    private void scanFolder(File path, ArrayList<ApkObject> apkObjects, String pathExtractionApk, String apkFormatString){
        try{
            //Recursive
            File[] files = path.listFiles();

            //Checks
            if(files==null) return;
            for(int i=0;i<files.length;i++){

                //File Null
                if(files[i]==null) continue;

                //Recursivity
                if(files[i].isDirectory()){
                    scanFolder(files[i],apkObjects, pathExtractionApk, apkFormatString);
                }else{
                    //Parent folder
                    collectApkFile(files[i], apkObjects, pathExtractionApk, apkFormatString);
                }

            }
        }catch (Throwable ignored){}
    }

    /**
     * Files whose extension is "apk" or the configured one are added from anywhere in the tree,
     * with the package read from the archive and the installed flag from AppLister.appInstalled.
     * Archive files (zip, rar, 7z, ace, tar, tgz) are added with an empty package and
     * not-installed only when they sit directly in the extraction folder. The parent check
     * compares path strings exactly, so an archive in a subfolder of it is ignored.
     */
    private void collectApkFile(File file, ArrayList<ApkObject> apkObjects, String pathExtractionApk, String apkFormatString){

        //Format
        String formatFile = getFileExtension(file.getName());

        //APK
        if(formatFile.equals("apk") || formatFile.equals(apkFormatString)){

            // A new AppLister is created for each matching file.
            AppLister appChecker = new AppLister(context);
            String packageName=getApkPackageName(file.getPath());
            boolean isInstalled=appChecker.appInstalled(packageName);

            apkObjects.add(new ApkObject(file.getPath(),packageName,formatFile, isInstalled));

        }else if(file.getParent().equals(pathExtractionApk) && (formatFile.equals("zip")
                ||formatFile.equals("rar") ||formatFile.equals("7z") ||formatFile.equals("ace")
                ||formatFile.equals("tar") ||formatFile.equals("tgz"))){

            //Package Zip
            apkObjects.add(new ApkObject(file.getPath(),"",formatFile, false));

        }

    }

    /**
     * Returns true when the path already exists or can be created; a directory made only for this
     * probe is removed again. Any throwable, such as a security exception, gives false.
     */
    public static boolean checkValidPath(String path) {
        try{
            File f = new File(path);

            //Directory already exists?
            if (f.exists()){
                return true;
            }

            //Create directory
            if (f.mkdirs()) {
                //Delete created directory
                f.delete();
                //Delete parent directory
                f.getParentFile().delete();
                return true;
            }else{
                return false;
            }
        }catch (Throwable e){
            return false;
        }

    }

    /**
     * Case-insensitive test on the text after the last dot. With no dot the whole string is
     * compared, so "APK" alone passes, as does "app.Apk".
     */
    public boolean checkFileExtension(String file){
        try{
            String ext = file.substring((file.lastIndexOf(".") + 1), file.length());

            //Compare
            return ext.toLowerCase().equals("apk");
        }catch (Throwable e){
            return false;
        }

    }

    /**
     * Removes the extension from a file name.
     * @param file
     * @return the file name without extension; "" on error
     */
    public static String removeExtension(String file){
        // With no dot lastIndexOf gives -1, the substring call throws and the result is "":
        // "icon.png" gives "icon", but "icon" gives "".
        try {
            return file.substring(0, file.lastIndexOf('.'));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Gets the extension of a file name in lower case, like "png" or "jpg".
     *
     * @param uri
     * @return Extension without the dot("."); "" on error.
     */
    public static String getFileExtension(String uri) {
        try{
            // With no dot lastIndexOf gives -1, so the whole string is returned in lower case:
            // "base.APK" gives "apk" and "readme" gives "readme". A null argument falls to the
            // catch.
            return  uri.substring((uri.lastIndexOf(".") + 1), uri.length()).toLowerCase();
        }catch (Throwable e){
            return "";
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm and prints at most one decimal. For 1536 bytes,
     * log10(1536)/log10(1024) ≈ 1.06 truncates to 1, and 1536/1024 = 1.5, so the result is "1.5
     * Kb". Zero or negative input returns "0" with no unit.
     */
    public String fileSizeToMb(long bytes) {
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"B", "Kb", "Mb", "Gb", "Tb"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Reads the version name only for files whose name ends in "apk", in any case. Other names,
     * unreadable archives and any throwable give "".
     */
    public String getApkVersion(String file){
        try{
            String format = new File(file).getName();

            //Found APK Format
            if(getFileExtension(format).equals("apk")){
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(file, 0);

                //Return version name
                if(info!=null){
                    return info.versionName;
                }

            }

            //No package found
            return  "";
        }catch (Throwable e){
            return "";
        }

    }

    /**
     * Parses the archive through PackageManager without installing it. A file that is not a
     * readable package gives "", which then becomes the entry's package name.
     */
    private String getApkPackageName(String file){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(file, 0);

            //Return package name
            if(info!=null){
                return info.packageName;
            }

            //No package found
            return  "";
        }catch (Throwable e){
            return "";
        }

    }

    /**
     * Fixed folder under primary external storage, created on demand with mkdir, which makes only
     * the last path level.
     */
    public static String getApkPathFolder() {
        File apkStorage = new File(Environment.getExternalStorageDirectory(),
                "APK Extractor Pro");
        if (!apkStorage.exists())
            apkStorage.mkdir();
        return apkStorage.getAbsolutePath();
    }

    /**
     * Unlike getApkPathFolder, mkdirs also creates missing parents; an existing path is left as it
     * is.
     */
    public static void createApkFolder(String apkPath) {
        File folderPath = new File(apkPath);
        if (!folderPath.exists())
            folderPath.mkdirs();
    }

    //Folders to search for APK files
    private static ArrayList<String> getSearchFolders(){

        //Variables
        File sdCardPath = Environment.getExternalStorageDirectory();
        // Starts with primary external storage. For every storagePaths × sdCardNames pair it tries
        // each externalSdNames child, then either every child of "/storage/" whose name contains
        // "-" or the plain storagePath/sdCardName folder. A candidate is kept when it is not yet
        // listed, checkValidPath accepts it and isSameFolders returns true, meaning its listing
        // differs from primary storage's. The "/storage/" children are rechecked for each
        // sdCardNames entry, and isPathNotListed keeps them from being added twice.
        ArrayList<String> pathList=new ArrayList<>();

        //Add Path SDCARD
        pathList.add(sdCardPath.getAbsolutePath());

        //External SD
        for(int storageIndex=0;storageIndex < StorageConstants.storagePaths.size();storageIndex++) {
            for(int sdCardIndex=0; sdCardIndex< StorageConstants.sdCardNames.size(); sdCardIndex++) {
                for(int externalNameIndex=0; externalNameIndex< StorageConstants.externalSdNames.size(); externalNameIndex++) {

                    //Path by external.sd symlink
                    File externalSdPath=new File(StorageConstants.storagePaths.get(storageIndex) +
                            StorageConstants.sdCardNames.get(sdCardIndex),StorageConstants.externalSdNames.get(externalNameIndex));

                    if (isPathNotListed(externalSdPath.getAbsolutePath(),pathList)
                            && checkValidPath(externalSdPath.getAbsolutePath()) && isSameFolders(sdCardPath.listFiles(),externalSdPath.listFiles())) {
                        pathList.add(externalSdPath.getAbsolutePath());
                    }
                }

                //Get SYMLINK by Path sdcardXX-1234123
                if(StorageConstants.storagePaths.get(storageIndex).equals("/storage/")) {
                    File myDir=new File(StorageConstants.storagePaths.get(storageIndex));
                    File[] files = myDir.listFiles();
                    if(files!=null){
                        for (File sFile : files) {
                            if (isPathNotListed(sFile.getAbsolutePath(),pathList)
                                    && checkValidPath(sFile.getAbsolutePath()) && sFile.getName().contains("-")
                                    && isSameFolders(sdCardPath.listFiles(),sFile.listFiles())) {
                                pathList.add(sFile.getAbsolutePath());
                            }
                        }
                    }
                }else{
                    //Path by sdcardXX
                    File sdCardAlternativePath=new File(StorageConstants.storagePaths.get(storageIndex), StorageConstants.sdCardNames.get(sdCardIndex));

                    if (isPathNotListed(sdCardAlternativePath.getAbsolutePath(),pathList)
                            && checkValidPath(sdCardAlternativePath.getAbsolutePath()) && isSameFolders(sdCardPath.listFiles(),sdCardAlternativePath.listFiles())) {
                        pathList.add(sdCardAlternativePath.getAbsolutePath());
                    }
                }
            }
        }

        //Return list
        return pathList;
    }

    /**
     * Exact, case-sensitive comparison over the whole list; returns true when newPath is absent.
     */
    private static boolean isPathNotListed(String newPath, ArrayList<String> pathList){
        int counter=0;
        boolean find=false;

        while(counter<pathList.size() && !find){
            if(newPath.equals(pathList.get(counter))){
                find=true;
            }else{
                counter++;
            }
        }

        //Look for duplicate data
        return !find;
    }

    /**
     * Tries candidates in the same order as getSearchFolders but stops at the first accepted root.
     * Named candidates must be writable directories before their listing is compared; "/storage/"
     * children with "-" in the name need only checkValidPath and a differing listing. On success a
     * subfolder with the same fixed name as getApkPathFolder is created under the root and its
     * path returned; otherwise null.
     */
    public static String getSdCardPath() {

        //Variables
        String sdPath = null;
        boolean sdCardFound=false;
        File sdCardPath = Environment.getExternalStorageDirectory();
        File[] sdCardRoot=sdCardPath.listFiles();

        //External SD
        for(int storageIndex=0;storageIndex < StorageConstants.storagePaths.size() && !sdCardFound;storageIndex++){
            for(int sdCardIndex=0; sdCardIndex< StorageConstants.sdCardNames.size() && !sdCardFound; sdCardIndex++){
                for(int externalNameIndex=0; externalNameIndex< StorageConstants.externalSdNames.size() && !sdCardFound; externalNameIndex++){

                    //Path by external.sd symlink
                    File externalSdPath=new File(StorageConstants.storagePaths.get(storageIndex) + StorageConstants.sdCardNames.get(sdCardIndex)
                            ,StorageConstants.externalSdNames.get(externalNameIndex));

                    // Only existing, writable candidates reach checkValidPath. isSameFolders gets
                    // the candidate listing first, but its result does not depend on argument
                    // order.
                    if (externalSdPath.isDirectory() && externalSdPath.canWrite()) {
                        sdPath = externalSdPath.getAbsolutePath();
                        if (checkValidPath(sdPath) && isSameFolders(externalSdPath.listFiles(),sdCardRoot)){
                            //External SD found
                            sdCardFound=true;
                        }else{
                            // Reset after each rejected candidate, so a failed probe never becomes
                            // the result.
                            sdPath=null;
                        }
                    }
                }

                //Get SYMLINK by Path sdcardXX-1234123
                if(!sdCardFound){
                    if(StorageConstants.storagePaths.get(storageIndex).equals("/storage/")) {
                        File myDir=new File(StorageConstants.storagePaths.get(storageIndex));
                        File[] files = myDir.listFiles();
                        for (int counter=0;files!=null&&counter<files.length&&!sdCardFound; counter++) {
                            if(files[counter].getName().contains("-")){
                                sdPath = files[counter].getAbsolutePath();
                                if (checkValidPath(sdPath) && isSameFolders(files[counter].listFiles(),sdCardRoot)){
                                    //External SD found
                                    sdCardFound=true;
                                }else{
                                    sdPath=null;
                                }
                            }
                        }
                    }else{
                        //Path by sdcardXX
                        File sdCardAlternativePath=new File(StorageConstants.storagePaths.get(storageIndex), StorageConstants.sdCardNames.get(sdCardIndex));
                        if (sdCardAlternativePath.isDirectory() && sdCardAlternativePath.canWrite()) {
                            sdPath = sdCardAlternativePath.getAbsolutePath();
                            if (checkValidPath(sdPath) && isSameFolders(sdCardAlternativePath.listFiles(),sdCardRoot)){
                                //External SD found
                                sdCardFound=true;
                            }else{
                                sdPath=null;
                            }
                        }
                    }
                }

            }
        }

        //Return path
        if(sdCardFound){
            File apkStorage = new File(sdPath,
                    "APK Extractor Pro");
            if (!apkStorage.exists())
                apkStorage.mkdirs();
            return apkStorage.getAbsolutePath();
        }else{
            return null;
        }
    }

    /**
     * Compares two listings by length and then by name in array order, and returns the negation of
     * that match. It is true only when both listings exist and differ, and false when they match
     * or either is null. Example: {Android, DCIM} against {Android, Music} gives true, and the
     * null listing of a missing directory gives false. Order comes from listFiles, so the same
     * names in a different order also count as different.
     */
    public static boolean isSameFolders(File[] folder1, File[] folder2){

        // Compare Files with same length
        boolean equalFolder = false;

        if (folder1 != null && folder2 != null) {
            if (folder1.length == folder2.length) {
                equalFolder = true;
                for (int i = 0; i < folder1.length && equalFolder; i++) {
                    if (!folder1[i].getName().equals(folder2[i].getName())){
                        equalFolder = false;
                    }
                }
            }
        } else {
            equalFolder = true;
        }

        equalFolder=!equalFolder;

        return equalFolder;
    }

    /**
     * Keeps everything up to and including the last "/": "/sdcard/x/a.apk" gives "/sdcard/x/".
     * With no slash, lastIndexOf gives -1, the end index becomes 0 and the result is "".
     */
    public static String getPathFromApkRoute(String apkPath) {
        try {
            return apkPath.substring(0,apkPath.lastIndexOf("/") + 1);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Same slicing as removeExtension: the text before the last dot, or "" when there is no dot or
     * the path is null.
     */
    public static String cleanApkFileName(String path) {
        try {
            return path.substring(0,path.lastIndexOf("."));
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Maps a settings index from 0 (fastest) to 4 (ultra deflate); any other value, including
     * negatives, falls back to normal.
     */
    public static int getCompressionLevel(int level) {

        switch (level) {
            case 0:
                return Zip4jConstants.DEFLATE_LEVEL_FASTEST;
            case 1:
                return Zip4jConstants.DEFLATE_LEVEL_FAST;
            case 2:
                return Zip4jConstants.DEFLATE_LEVEL_NORMAL;
            case 3:
                return Zip4jConstants.DEFLATE_LEVEL_MAXIMUM;
            case 4:
                return Zip4jConstants.DEFLATE_LEVEL_ULTRA;
            default:
                return Zip4jConstants.DEFLATE_LEVEL_NORMAL;
        }
    }

    public static int getEncryptionLevel(int level) {

        switch (level) {
            case 0:
                // Maps index 0, 1, 2 to 128, 192 and 256 bits, and anything else to 128.
                return Zip4jConstants.AES_STRENGTH_128;
            case 1:
                return Zip4jConstants.AES_STRENGTH_192;
            case 2:
                return Zip4jConstants.AES_STRENGTH_256;
            default:
                return Zip4jConstants.AES_STRENGTH_128;
        }
    }

    /**
     * Non-static inner class, so it reads the outer context and calls back into AppExtractor; the
     * lint warning about holding a context is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class ExtractApkTask extends AsyncTask<Void, String, Void> {

        private ArrayList<AppInfo> apps;
        private ProgressBar progressBar;
        private boolean shareAfterExtract;
        /**
         * Set by doInBackground when a copy throws an IOException. AsyncTask runs onPostExecute
         * after doInBackground, so the flag is final there when it picks the toast over the
         * notification.
         */
        private boolean failed;

        private ExtractApkTask(ArrayList<AppInfo> apps, boolean shareAfterExtract, ProgressBar progressBar) {
            this.apps = apps;
            this.progressBar=progressBar;
            this.shareAfterExtract=shareAfterExtract;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressBar!=null){
                // Stays indeterminate for the whole run because no progress is published;
                // onPostExecute or the chained ShareApkTask turns it off.
                progressBar.setIndeterminate(true);
            }
        }

        /**
         * Scans once for existing APKs before the loop, so the skip check sees files present at
         * the start, not ones copied earlier in this run. Each destination name comes from the
         * app's display name, version and package. When the destination folder is missing, the app
         * is skipped without setting failed.
         */
        @Override
        protected Void doInBackground(Void... params) {

            //Variables
            AppSettings appSettings = new AppSettings(context);
            String apkExt = appSettings.getApkExtension();
            String apkSource;
            String apkDst;
            File folder;

            //Get APK List
            String destinationPath=appSettings.getApkPathFolder();
            ArrayList<ApkObject> pathArray = new AppExtractor(context).getApkList();

            //Copy APK
            for (int i = 0; i < apps.size(); i++) {
                //Path files
                folder = new File(destinationPath);
                if(folder.exists() && folder.isDirectory()){

                    //Model apk name
                    String apkName = apps.get(i).getName().toLowerCase();
                    // Lower-casing runs first, then each run of characters outside a-z, A-Z and
                    // 0-9 becomes one underscore: "My App!" becomes "my_app_".
                    apkName= apkName.replaceAll("[^a-zA-Z0-9]+","_");

                    //AKP Path
                    apkSource = apps.get(i).getApkPath();
                    // The configured extension is appended as stored, with no dot added. Name
                    // "my_app_", version 1.2 and package com.example.app give
                    // "my_app__v1.2_com.example.app" followed by the extension.
                    apkDst = folder.getAbsolutePath() + File.separator + apkName + "_v" + apps.get(i).getVersion() + "_" + apps.get(i).getPackageName() + apkExt;

                    //If APK exists, not copy
                    boolean exists=false;
                    int counter=0;

                    //Find Apk in list of first locate function
                    while(counter<pathArray.size() && !exists){
                        // Exact path comparison, so a file with a different name, version or
                        // extension does not block a new copy.
                        if(pathArray.get(counter).getApkPath().equals(apkDst)){
                            exists=true;
                        }else{
                            counter++;
                        }
                    }

                    //If not exist copy the apk
                    if(!exists){

                        //Extract APK
                        try (InputStream in = new FileInputStream(apkSource);
                             OutputStream out = new FileOutputStream(apkDst)) {
                            // Streams the installed APK in 1 KB chunks; try-with-resources closes
                            // both streams even when copying fails.
                            byte[] buf = new byte[1024];

                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        } catch (IOException ignored) {
                            // A partial copy is removed, so a later run copies it again.
                            new File(apkDst).delete();
                            failed = true;
                        }

                    }

                }
            }

            return null;
        }

        /**
         * Runs on the main thread after the copy. When sharing is requested the progress bar stays
         * indeterminate and passes to ShareApkTask, which resets it after its own scan.
         */
        @Override
        protected void onPostExecute(Void unused) {

            //Only when context is valid
            if (context!=null) {

                //Share extracted APK or finish operation
                if(shareAfterExtract){
                    new ShareApkTask(apps, progressBar).execute();
                }else if(progressBar!=null){
                    progressBar.setIndeterminate(false);
                }

                //Update adapter
                if(MainActivity.apkAdapter !=null){
                    // The static adapter on MainActivity is refreshed so the list shows the new
                    // files; this is skipped while it is null.
                    MainActivity.apkAdapter.refreshData();
                }

                //Notify when extraction finished
                AppSettings appSettings = new AppSettings(context);
                // A failure shows a toast instead of the notification. When sharing is requested,
                // no notification is shown even on success.
                if(failed){
                    Toast.makeText(context, R.string.extract_failed, Toast.LENGTH_LONG).show();
                }else if(!shareAfterExtract && appSettings.isNotifyEnabled()){
                    //Create notify
                    Notification mCopyNotification = new NotificationCompat.Builder(context,"notify_copy")
                            .setSmallIcon(R.mipmap.ic_stat_noti)
                            .setContentTitle(context.getString(R.string.extract_done)).
                                    setContentText(context.getString(R.string.has_been_copied)).setDefaults(Notification.DEFAULT_VIBRATE).setChannelId("notify_copy")
                            .setAutoCancel(true).build();

                    //Cancel when clicked
                    mCopyNotification.flags |= Notification.FLAG_AUTO_CANCEL;

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    //Show notification
                    if (mNotificationManager != null) {

                        //Android 8.0+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android 8.0, channel "notify_copy" must exist before a
                            // notification posted to it can show; creating it again when it
                            // already exists is harmless. Notification id 1 is reused, so a later
                            // extraction replaces the earlier notification.
                            NotificationChannel channel = new NotificationChannel("notify_copy","copy",
                                    NotificationManager.IMPORTANCE_HIGH);
                            mNotificationManager.createNotificationChannel(channel);
                        }

                        //Show Copy Notification
                        mNotificationManager.notify(1, mCopyNotification);
                    }

                }

            }

        }

    }

    @SuppressLint("StaticFieldLeak")
    private class ShareApkTask extends AsyncTask<Void, String, ArrayList<Uri>> {

        private ArrayList<AppInfo> apps;
        private ProgressBar progressBar;

        ShareApkTask(ArrayList<AppInfo> apps, ProgressBar progressBar) {
            this.apps = apps;
            this.progressBar=progressBar;
        }

        /**
         * Rescans storage and, for each app, takes the first listed file with that package name,
         * ignoring case. This can be any APK of that package found by the scan, not only the one
         * just copied. Apps with no match are skipped, and any throwable ends the loop and returns
         * the URIs gathered so far.
         */
        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {

            //Uri result
            ArrayList<Uri> shareUrisList = new ArrayList<>();

            //Return result
            try{
                //Get APK List
                ArrayList<ApkObject> apkList = new AppExtractor(context).getApkList();

                //Return result
                for (int i = 0; i < apps.size(); i++) {
                    //Find Apk Path
                    String apkPath=findApkPathByPackage(apps.get(i).getPackageName(),apkList);
                    //Add Uri list
                    if(!apkPath.isEmpty()){
                        //Share APK
                        Uri apkUri;
                        File apkFile=new File(apkPath);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            apkUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkFile);
                        } else {
                            apkUri = Uri.fromFile(apkFile);
                        }

                        //Add to array
                        shareUrisList.add(apkUri);
                    }
                }
            } catch (Throwable ignored) {}

            return shareUrisList;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> shareUris) {
            // Resets the progress bar in every case, then calls AppActions.shareApkVia only with a
            // non-empty list, so nothing is shared when no file was found.
            super.onPostExecute(shareUris);

            //Operation finished
            if(progressBar!=null){
                progressBar.setIndeterminate(false);
            }

            //Share APK
            if(shareUris.size()>0)
                AppActions.shareApkVia(context, shareUris);
        }

    }

}
