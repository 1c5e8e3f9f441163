/*
 * Implements a one-shot task that is completed exactly once, with a result or an exception, by the
 * set or trySet methods. Listeners added before completion wait in callbackQueue, and the
 * completing call flushes them; listeners added afterwards are flushed by addOnCompleteListener
 * itself. Each listener is delivered once.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Task state is guarded by lock. Flag complete marks completion. The result and the exception are
 * written only while complete is still false, so each can be set at most once.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private final CompletionCallbackQueue<TResult> callbackQueue = new CompletionCallbackQueue<>();
    private Exception exception;
    private final Object lock = new Object();
    private TResult result;

    private final void checkNotComplete() {
        // Preconditions.checkState throws IllegalStateException when the condition is false.
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    /**
     * Delivers queued listeners only if the task is already complete. Otherwise setResult or
     * setException delivers them later.
     */
    private final void flushIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        // The flush runs after the lock is released, so listener code never runs while holding the
        // task's lock.
        this.callbackQueue.flush(this);
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        // The listener is queued before the completion check. If completion races with this call,
        // whichever side drains second still finds the listener.
        this.callbackQueue.add(new OnCompleteCallback<>(executor, onCompleteListener));
        flushIfComplete();
        return this;
    }

    @Override
    public final Exception getException() {
        Exception exception;
        synchronized (this.lock) {
            // Null both while the task is pending and after a successful completion.
            exception = this.exception;
        }
        return exception;
    }

    @Override
    public final boolean isSuccessful() {
        boolean successful;
        synchronized (this.lock) {
            // A null result still counts as success. Only a non-null exception marks failure.
            successful = this.complete && this.exception == null;
        }
        return successful;
    }

    public final void setException(Exception exception) {
        // A null exception is rejected because isSuccessful relies on a non-null exception to mark
        // failure.
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            // Throws if the task is already complete. The try variants return false instead.
            checkNotComplete();
            this.complete = true;
            this.exception = exception;
        }
        // Flushed outside the lock, like the other completing methods, so listeners run without
        // holding it.
        this.callbackQueue.flush(this);
    }

    public final void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotComplete();
            this.complete = true;
            this.result = result;
        }
        this.callbackQueue.flush(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.callbackQueue.flush(this);
        // True only for the call that actually completed the task.
        return true;
    }

    public final boolean trySetResult(TResult result) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
        }
        this.callbackQueue.flush(this);
        return true;
    }
}
