package com.gappshot.ads;

import android.util.Log;

/**
 * Stand-in for the ad service's SDK, which can't be had here: it shows no ad and only logs the
 * request.
 */
public class AdsManager {

    public static void showAdMobInterstitialAd() {
        Log.i("AdsManager", "showAdMobInterstitialAd");
    }
}
