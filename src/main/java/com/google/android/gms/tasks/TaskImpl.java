package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Task state is guarded by lock a. Flag c marks completion. The result d and the exception e are
 * written only while c is still false, so each can be set at most once.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    private boolean c;
    private final CompletionCallbackQueue<TResult> b = new CompletionCallbackQueue<>();
    private Exception e;
    private final Object a = new Object();
    private TResult d;

    private final void a() {
        Preconditions.checkState(!this.c, "Task is already complete");
    }

    /**
     * Delivers queued listeners only if the task is already complete. Otherwise setResult or
     * setException delivers them later.
     */
    private final void b() {
        synchronized (this.a) {
            if (!this.c) {
                return;
            }
        }
        this.b.zzb(this);
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        // The listener is queued before the completion check. If completion races with this call,
        // whichever side drains second still finds the listener.
        this.b.zza(new OnCompleteCallback<>(executor, onCompleteListener));
        b();
        return this;
    }

    @Override
    public final Exception getException() {
        Exception exception;
        synchronized (this.a) {
            exception = this.e;
        }
        return exception;
    }

    @Override
    public final boolean isSuccessful() {
        boolean successful;
        synchronized (this.a) {
            // A null result still counts as success. Only a non-null exception marks failure.
            successful = this.c && this.e == null;
        }
        return successful;
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.a) {
            // Throws if the task is already complete. The try variants return false instead.
            a();
            this.c = true;
            this.e = exception;
        }
        this.b.zzb(this);
    }

    public final void setResult(TResult result) {
        synchronized (this.a) {
            a();
            this.c = true;
            this.d = result;
        }
        this.b.zzb(this);
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.e = exception;
        }
        this.b.zzb(this);
        return true;
    }

    public final boolean trySetResult(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d = result;
        }
        this.b.zzb(this);
        return true;
    }
}
