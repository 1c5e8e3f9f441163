package com.google.android.gms.b;

/**
 * Stand-in for the Play services completion listener that h takes.
 */
public interface a_2<TResult> {

    void onComplete(b_2<TResult> task);
}
