package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services callback that CompletionCallbackQueue queues.
 */
interface CompletionCallback<TResult> {

    void onComplete(Task<TResult> task);
}
