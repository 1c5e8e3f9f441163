package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Stand-in for the Play services task type that h extends: only the members h overrides.
 */
public abstract class b_2<TResult> {

    public abstract b_2<TResult> addOnCompleteListener(Executor executor, a_2<TResult> onCompleteListener);

    public abstract Exception getException();

    public abstract boolean isSuccessful();
}
