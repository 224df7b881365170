package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/**
 * Stand-in for the AppLovin MAX SDK's MaxAdView (an ad service, not rebuilt here): a banner View
 * that shows as a plain solid placeholder marked "AD". loadAd makes the ad ready and calls
 * onAdLoaded on the main thread; auto refresh is only logged (no ad is refreshed).
 */
public class MaxAdView extends TextView {
    private static final String TAG = "MaxAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MaxAd ad = new MaxAd() {};
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(46, 125, 50));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "loadAd " + adUnitId);
        // Loading always succeeds here, so onAdLoadFailed is never called; the SDK can fail a
        // load.
        mainHandler.post(() -> {
            Log.i(TAG, "onAdLoaded " + adUnitId);
            listener.onAdLoaded(ad);
        });
    }

    public void startAutoRefresh() {
        Log.i(TAG, "startAutoRefresh " + adUnitId);
    }

    public void stopAutoRefresh() {
        Log.i(TAG, "stopAutoRefresh " + adUnitId);
    }
}
