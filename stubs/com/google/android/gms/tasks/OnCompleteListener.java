package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services completion listener that TaskImpl takes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
