// Stand-in for Google Play's in-app billing service: no store is reached. It keeps a catalogue
// and the purchases owned, and signs purchases with its own RSA key. It answers unpaid: its
// purchase screen ends canceled, and only a test's own call to pay(sku) buys.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final KeyPair keys;
    /** SKU to its details JSON, and SKU to the JSON data of its owned purchase. */
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private final Map<String, String> owned = new LinkedHashMap<String, String>();
    /** Purchase token to the SKU it owns. */
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private String buySku;
    private String buyPayload;
    private int orders;

    public StandInBillingService(Context context) {
        this.context = context;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addProduct(String sku, String price, String title, String description) {
        catalogue.put(sku, json("productId", sku, "type", "inapp", "price", price, "title", title, "description", description));
    }

    /** The public key in base64 X.509 form, as a developer console shows it. */
    public String getPublicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** Buys sku and returns the result the purchase screen would hand back. */
    public Intent pay(String sku) {
        String token = UUID.randomUUID().toString();
        String data = json("orderId", "GPA.STANDIN." + (++orders), "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", sku.equals(buySku) ? buyPayload : null, "purchaseToken", token);
        owned.put(sku, data);
        tokens.put(token, sku);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only type "inapp" counts as supported here, while version 3 of Play's billing service
        // also supports "subs".
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle result = response(0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku)) {
            return response(7);
        }
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        buySku = sku;
        buyPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        Bundle result = response(0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Here type and continuationToken are ignored, and every owned purchase comes back in one
        // reply with no continuation token. Play's service may split the list across several
        // calls.
        ArrayList<String> data = new ArrayList<String>(owned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : data) {
            signatures.add(sign(purchase));
        }
        Bundle result = response(0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = tokens.remove(purchaseToken);
        if (sku == null) {
            return 8;
        }
        owned.remove(sku);
        return 0;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes());
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
