package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX SDK's MaxRewardedAd (an ad service, not rebuilt here): one shared
 * ad per ad unit. loadAd makes the ad ready and calls onAdLoaded; showAd shows a ready ad once,
 * calling onAdDisplayed, onRewardedVideoStarted, onRewardedVideoCompleted, onUserRewarded and
 * onAdHidden (or onAdDisplayFailed when none is ready). Callbacks come on the main thread.
 */
public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd";
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAd ad = new MaxAd() {};
    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private volatile boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd rewardedAd = INSTANCES.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, rewardedAd);
        }
        return rewardedAd;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd " + adUnitId);
        // Every load succeeds in this stub, unlike the MAX SDK, which can report onAdLoadFailed.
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
        mainHandler.post(() -> {
            Log.i(TAG, "onAdDisplayed " + adUnitId);
            listener.onAdDisplayed(ad);
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            Log.i(TAG, "onUserRewarded " + adUnitId);
            listener.onUserRewarded(ad, new MaxReward() {});
            Log.i(TAG, "onAdHidden " + adUnitId);
            listener.onAdHidden(ad);
        });
    }
}
