package com.google.android.gms.ads.formats;

/**
 * Stand-in for a Play services ads type that MediationNativeListener names; types only.
 */
public interface f_2 {
}
