/*
 * Lacks the public Task's getResult, isComplete and isCanceled.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services task type that TaskImpl extends: only the members it overrides.
 * The served play-services-tasks Task has twelve abstract members, of which TaskImpl has two.
 */
public abstract class Task<TResult> {

    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener);

    public abstract Exception getException();

    public abstract boolean isSuccessful();
}
