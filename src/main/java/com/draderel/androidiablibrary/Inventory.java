/*
 * Holds two SKU-keyed maps that IabHelper.queryInventory fills through package access; callers
 * only read them.
 */
package com.draderel.androidiablibrary;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query returned, keyed by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null for a SKU whose details were not fetched, which is every SKU when the query skipped
     * details.
     */
    public SkuDetails getSkuDetails(String sku) {
        return this.mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return this.mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return this.mPurchaseMap.get(sku);
    }
}
