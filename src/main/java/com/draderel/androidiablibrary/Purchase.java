/*
 * Parses the purchase JSON once, at construction, into fields that never change, and keeps the
 * signature beside them.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON purchase data and the signature over that data.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // orderId and developerPayload may be absent and then read as empty strings; a missing
        // productId or purchaseToken throws JSONException, which IabHelper turns into a
        // bad-response result.
        this.mOrderId = o.optString("orderId");
        this.mSku = o.getString("productId");
        this.mToken = o.getString("purchaseToken");
        this.mDeveloperPayload = o.optString("developerPayload");
        this.mSignature = signature;
    }

    public String getOrderId() {
        return this.mOrderId;
    }

    public String getSku() {
        return this.mSku;
    }

    public String getToken() {
        return this.mToken;
    }

    public String getDeveloperPayload() {
        return this.mDeveloperPayload;
    }

    public String getSignature() {
        return this.mSignature;
    }
}
