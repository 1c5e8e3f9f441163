package events;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad network's install report, whose server can't be reached here: it logs the
 * three values it would send.
 */
public class AppInstaller {

    public AppInstaller(Context context) {
    }

    public void install(String packageName, String countryCode, String adType) {
        Log.i("AppInstaller", "install " + packageName + " " + countryCode + " " + adType);
    }
}
