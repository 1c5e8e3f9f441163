/*
 * Resolves a color resource to its int value, falling back to platform black when the lookup
 * throws.
 */
package app.evtalor;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorHelper {

    public static int getColor(Context context, int id){
        try {
            return ContextCompat.getColor(context, id);
        } catch (Throwable e) {
            return ContextCompat.getColor(context, android.R.color.black);
        }
    }
}
