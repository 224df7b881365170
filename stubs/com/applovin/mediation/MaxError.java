package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxError (an ad service, not rebuilt here): the error handed
 * to the failure callbacks.
 */
public interface MaxError {
    String getAdLoadFailureInfo();
}
