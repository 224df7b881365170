package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxRewardedAdListener (an ad service, not rebuilt here): a
 * rewarded ad's callbacks.
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onRewardedVideoStarted(MaxAd ad);

    void onRewardedVideoCompleted(MaxAd ad);

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
