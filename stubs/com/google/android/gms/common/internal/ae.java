package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services precondition checks that h calls.
 */
public final class ae {

    public static void zza(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
