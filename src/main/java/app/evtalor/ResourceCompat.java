/*
 * Wraps ContextCompat lookups so that failures return a fallback: null for a drawable, the
 * platform black for a color.
 */
package app.evtalor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ResourceCompat {

    public static Drawable getDrawable(Context context, int drawable) {
        try {
            return ContextCompat.getDrawable(context, drawable);
        } catch (Throwable e) {
        }
        return null;
    }

    public static int getColor(Context context, int color) {
        try {
            return ContextCompat.getColor(context, color);
        } catch (Throwable e) {
        }
        // This fallback call sits outside the try, so a failure here still propagates.
        return ContextCompat.getColor(context, android.R.color.black);
    }

}
