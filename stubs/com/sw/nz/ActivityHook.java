package com.sw.nz;

import android.app.Activity;

/**
 * Stand-in for an outside library's activity hook, which can't be had here. It does nothing.
 */
public class ActivityHook {

    public static void attach(Activity activity) {
    }
}
