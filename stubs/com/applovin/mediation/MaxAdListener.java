package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxAdListener (an ad service, not rebuilt here): the
 * callbacks of an ad's life, all called on the main thread.
 */
public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
