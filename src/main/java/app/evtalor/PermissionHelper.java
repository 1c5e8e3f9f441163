/*
 * Checks storage access and, when it is missing, starts the asynchronous permission request.
 */
package app.evtalor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /**
     * Returns true when storage may be written. Otherwise asks for it with the given request code;
     * the activity's onRequestPermissionsResult gets the answer.
     */
    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        // Only write access is checked, though both read and write are requested below.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        // False means "not yet"; the caller has to retry once the permission result arrives.
        return false;
    }
}
