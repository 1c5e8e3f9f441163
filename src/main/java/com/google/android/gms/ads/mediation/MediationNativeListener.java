/*
 * Declares the lifecycle callbacks a native mediation adapter reports to its host, from loading or
 * failing through impressions, clicks and closing.
 */
package com.google.android.gms.ads.mediation;

/**
 * Listener for events raised by a MediationNativeAdapter. Every callback takes the adapter that
 * raised the event as its first argument.
 */
public interface MediationNativeListener {
    void onAdClicked(MediationNativeAdapter mediationNativeAdapter);

    void onAdClosed(MediationNativeAdapter mediationNativeAdapter);

    void onAdFailedToLoad(MediationNativeAdapter mediationNativeAdapter, int i);

    void onAdImpression(MediationNativeAdapter mediationNativeAdapter);

    void onAdLeftApplication(MediationNativeAdapter mediationNativeAdapter);

    /**
     * Takes an f_2 from this package, unlike the first two zza overloads, which take the f_2 type
     * from the formats package.
     */
    void onAdLoaded(MediationNativeAdapter mediationNativeAdapter, f_2 loadedAd);

    void onAdOpened(MediationNativeAdapter mediationNativeAdapter);

    /**
     * The three zza overloads differ only in their extra arguments.
     */
    void zza(MediationNativeAdapter mediationNativeAdapter, com.google.android.gms.ads.formats.f_2 formatAd);

    void zza(MediationNativeAdapter mediationNativeAdapter, com.google.android.gms.ads.formats.f_2 formatAd, String text);

    void zza(MediationNativeAdapter mediationNativeAdapter, l mappedAd);
}
