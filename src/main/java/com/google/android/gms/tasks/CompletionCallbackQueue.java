/*
 * Queues completion callbacks for one task and hands each one the task in FIFO order. The lock is
 * held only to add a callback or take the next one off, never while a callback runs. add may be
 * called from any thread at any time. TaskImpl calls flush after completing and after each add
 * once complete, and of overlapping flush calls only the first drains.
 */
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds completion callbacks and drains them in order. Flag flushing marks that a drain is
 * running, so a second flush call returns instead of delivering a callback twice.
 */
final class CompletionCallbackQueue<TResult> {
    private boolean flushing;
    private Queue<CompletionCallback<TResult>> queue;
    private final Object lock = new Object();

    public final void add(CompletionCallback<TResult> completeCallback) {
        synchronized (this.lock) {
            // The queue is created lazily; flush returns at once while it is null, so a task that
            // never gets a listener allocates none.
            if (this.queue == null) {
                this.queue = new ArrayDeque<>();
            }
            this.queue.add(completeCallback);
        }
    }

    public final void flush(Task<TResult> task) {
        synchronized (this.lock) {
            if (this.queue == null || this.flushing) {
                return;
            }
            // Set under the lock, so a concurrent flush sees it and leaves the draining to this
            // call.
            this.flushing = true;
        }
        // Callbacks run outside the lock
        while (true) {
            CompletionCallback<TResult> completeCallback;
            synchronized (this.lock) {
                // poll returns null on an empty queue, which ends the drain.
                completeCallback = this.queue.poll();
                if (completeCallback == null) {
                    // The flag is cleared under the same lock as the empty check, so a callback
                    // added after this point starts a new drain.
                    this.flushing = false;
                    return;
                }
            }
            completeCallback.onComplete(task);
        }
    }
}
