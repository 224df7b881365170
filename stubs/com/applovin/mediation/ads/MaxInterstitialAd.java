package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * Stand-in for the AppLovin MAX SDK's MaxInterstitialAd (an ad service, not rebuilt here): loadAd
 * makes the ad ready and calls onAdLoaded; showAd shows a ready ad once, calling onAdDisplayed and
 * onAdHidden (or onAdDisplayFailed when none is ready). Callbacks come on the main thread.
 */
public class MaxInterstitialAd {
    private static final String TAG = "MaxInterstitialAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAd ad = new MaxAd() {};
    private final String adUnitId;
    private MaxAdListener listener;
    private volatile boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd " + adUnitId);
        mainHandler.post(() -> {
            ready = true;
            Log.i(TAG, "onAdLoaded " + adUnitId);
            listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        if (!ready) {
            Log.w(TAG, "showAd " + adUnitId + ": no ad ready");
            mainHandler.post(() -> listener.onAdDisplayFailed(ad, () -> "no ad ready"));
            return;
        }
        ready = false;
        Log.i(TAG, "showAd " + adUnitId);
        // onAdHidden follows onAdDisplayed at once, where the SDK waits for the user to close the
        // ad.
        mainHandler.post(() -> {
            Log.i(TAG, "onAdDisplayed " + adUnitId);
            listener.onAdDisplayed(ad);
            Log.i(TAG, "onAdHidden " + adUnitId);
            listener.onAdHidden(ad);
        });
    }
}
