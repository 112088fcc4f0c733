/*
 * Parses one entry of the store's details list into fields that never change; queryInventory keys
 * them by getSku.
 */
package com.draderel.androidiablibrary;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them in JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Only productId is required; without it the constructor throws and the whole inventory
        // query fails, while an absent price, title or description reads as an empty string.
        this.mSku = o.getString("productId");
        this.mPrice = o.optString("price");
        this.mTitle = o.optString("title");
        this.mDescription = o.optString("description");
    }

    public String getSku() {
        return this.mSku;
    }

    public String getPrice() {
        return this.mPrice;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getDescription() {
        return this.mDescription;
    }
}
