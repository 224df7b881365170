package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK's MaxReward (an ad service, not rebuilt here): the reward
 * handed to onUserRewarded; the shell reads none of it.
 */
public interface MaxReward {
}
