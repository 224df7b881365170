package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's Purchase (a billing service, not rebuilt here): a purchase read
 * from its JSON, e.g. {"purchaseToken":"...","acknowledged":false}.
 */
public class Purchase {
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }
}
