package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxAdViewAdListener (an ad service, not rebuilt here): a
 * banner's callbacks.
 */
public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
