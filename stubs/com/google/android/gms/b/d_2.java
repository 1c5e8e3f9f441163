package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services callback that runs a listener on the executor it was added with.
 */
final class d_2<TResult> implements f_2<TResult> {

    private final Executor executor;
    private final a_2<TResult> listener;

    d_2(Executor executor, a_2<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final b_2<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
    }
}
