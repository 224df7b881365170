package com.huawei.hms.ads.installreferrer.api;

/**
 * Stands in for the Huawei install referrer client's state listener, called back when a
 * connection is set up or lost.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
