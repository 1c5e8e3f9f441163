package com.google.android.gms.b;

/**
 * Stand-in for the Play services callback that g_2 queues.
 */
interface f_2<TResult> {

    void onComplete(b_2<TResult> task);
}
