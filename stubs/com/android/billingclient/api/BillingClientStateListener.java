package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener (a billing service, not rebuilt here):
 * the connection's callbacks.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
