package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds completion callbacks and drains them in order. Flag c marks that a drain is running, so a
 * second zzb call returns instead of delivering a callback twice.
 */
final class CompletionCallbackQueue<TResult> {
    private boolean c;
    private Queue<CompletionCallback<TResult>> b;
    private final Object a = new Object();

    public final void zza(CompletionCallback<TResult> completeCallback) {
        synchronized (this.a) {
            if (this.b == null) {
                this.b = new ArrayDeque<>();
            }
            this.b.add(completeCallback);
        }
    }

    public final void zzb(Task<TResult> task) {
        synchronized (this.a) {
            if (this.b == null || this.c) {
                return;
            }
            this.c = true;
        }
        // Callbacks run outside the lock
        while (true) {
            CompletionCallback<TResult> completeCallback;
            synchronized (this.a) {
                completeCallback = this.b.poll();
                if (completeCallback == null) {
                    // The flag is cleared under the same lock as the empty check, so a callback
                    // added after this point starts a new drain.
                    this.c = false;
                    return;
                }
            }
            completeCallback.onComplete(task);
        }
    }
}
