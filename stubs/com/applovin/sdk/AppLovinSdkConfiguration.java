package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK's AppLovinSdkConfiguration (an ad service, not rebuilt here):
 * the configuration handed to SdkInitializationListener; the shell reads none of it.
 */
public interface AppLovinSdkConfiguration {
}
