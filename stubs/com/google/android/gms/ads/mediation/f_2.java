package com.google.android.gms.ads.mediation;

/**
 * Stand-in for a Play services ads type that e_2 names; types only.
 */
public interface f_2 {
}
