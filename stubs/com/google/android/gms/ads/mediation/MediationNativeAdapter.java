package com.google.android.gms.ads.mediation;

/**
 * Stand-in for a Play services ads type that MediationNativeListener names; types only.
 */
public interface MediationNativeAdapter {
}
