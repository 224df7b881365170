package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the AppLovin MAX SDK's AppLovinSdk (an ad service, not rebuilt here): getInstance,
 * setMediationProvider and initializeSdk, which reports the SDK ready to its listener on the main
 * thread.
 */
public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    private String mediationProvider;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
        Log.i(TAG, "setMediationProvider " + mediationProvider);
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.i(TAG, "initializeSdk, mediation provider " + getInstance(context).mediationProvider);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "onSdkInitialized");
            listener.onSdkInitialized(new AppLovinSdkConfiguration() {});
        });
    }
}
