package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxAd (an ad service, not rebuilt here): the ad handed to
 * the listeners; the shell reads none of it.
 */
public interface MaxAd {
}
