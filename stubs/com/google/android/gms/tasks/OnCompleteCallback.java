package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services callback that runs a listener on the executor it was added with.
 */
final class OnCompleteCallback<TResult> implements CompletionCallback<TResult> {

    private final Executor executor;
    private final OnCompleteListener<TResult> listener;

    OnCompleteCallback(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
    }
}
