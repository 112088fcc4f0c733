/*
 * Wraps the billing service behind a bound connection. startSetup binds and stores the remote
 * interface that every later call uses, so setup must succeed first. queryInventory keeps only
 * owned purchases whose signature verifies and can also fetch product details. queryInventoryAsync
 * and consumeAsync each run one store call on a new thread and post the outcome to the main
 * looper. launchPurchaseFlow remembers one pending request code and listener, and
 * handleActivityResult uses them up when the result returns.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). The async calls make the store
 * call off the UI thread and answer their listener on the UI thread. Every purchase, bought or
 * listed as owned, must carry a SHA1withRSA signature that the app's public key verifies; one that
 * fails is not a purchase.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Sent with every store call; the isBillingSupported check in startSetup is where a store
     * without this version for in-app items shows up.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Built on the main looper whatever thread creates the helper, so everything posted through it
     * runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected runs and again after a disconnect; every store call goes
     * through it.
     */
    private IInAppBillingService mService;
    /**
     * Set with mPurchaseListener only after a purchase screen starts, and cleared by
     * handleActivityResult; one flow is tracked at a time, so a later launch replaces an earlier
     * one's code and listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.mContext = context;
        this.mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and asks whether it supports in-app items. A bind that
     * fails ends setup with billing unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Binding is asynchronous, so after a successful bind the listener hears back only from
        // this connection.
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabHelper.this.mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    response = IabHelper.this.mService.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    // A failed remote call also fails setup, and gets the same not-supported
                    // message as any non-zero store code.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Android delivers service connections on the main thread, so the listener already
                // runs there without posting.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
            }

            public void onServiceDisconnected(ComponentName name) {
                IabHelper.this.mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, as bindService requires on newer Android, and
        // confines the bind to the store app.
        intent.setPackage("com.android.vending");
        // bindService returns false when nothing serves the action; setup then ends before
        // startSetup returns, on the caller's thread.
        if (!this.mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned purchases and, when asked, the details of the owned SKUs and of moreSkus.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // A new Inventory each call; any failure throws, so the caller never sees a partly filled
        // one.
        Inventory inventory = new Inventory();
        String packageName = this.mContext.getPackageName();
        try {
            Bundle owned = this.mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
            checkResponse(owned, "getPurchases");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases returned no purchase lists.");
            }
            // The two lists run in step: the signature at index i belongs to the data at index i.
            for (int i = 0; i < data.size(); i++) {
                // Verified before parsing; an entry that fails is only logged, so the query still
                // succeeds without it.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Owned purchase with a bad signature ignored: " + data.get(i));
                }
            }
            if (querySkuDetails) {
                // Details are asked for the owned SKUs plus moreSkus without repeats: owned
                // [coins] and moreSkus [coins, noads] send [coins, noads]. Without
                // querySkuDetails, moreSkus is ignored and mSkuMap stays empty.
                ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skus.contains(sku)) {
                            skus.add(sku);
                        }
                    }
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = this.mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                checkResponse(details, "getSkuDetails");
                ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                if (detailsList == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails returned no details list.");
                }
                // One malformed entry throws JSONException and fails the whole query as a bad
                // response, not just that SKU.
                for (String json : detailsList) {
                    SkuDetails skuDetails = new SkuDetails(json);
                    inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so overlapping queries run at once and their listeners
        // fire in the order the queries finish.
        new Thread(new Runnable() {
            public void run() {
                // Success unless queryInventory throws; on failure the listener gets the thrown
                // result and a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                // Hands the outcome to the main looper, so the listener runs on the UI thread,
                // never on this worker.
                IabHelper.this.mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(activity, sku, requestCode, listener, "");
    }

    /**
     * Starts the store's purchase screen for a result with requestCode; handleActivityResult hands
     * its outcome to the listener. A store that refuses the purchase answers the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // extraData goes with the purchase request and comes back in the purchase data as
            // developerPayload, which Purchase reads.
            Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE reads as 0, the same as success.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The outcome comes back later through the activity's onActivityResult with
                // requestCode, which must then be passed on to handleActivityResult.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Saved only after the screen has started, so a send failure leaves no pending
                // flow behind.
                this.mRequestCode = requestCode;
                this.mPurchaseListener = listener;
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure here is answered synchronously, on the caller's thread, with a null
        // purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for any result but the running purchase flow's. A canceled purchase screen
     * gives IABHELPER_USER_CANCELLED; another store response code goes to the listener as it is.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending flow, leaves the result for other handlers; false
        // tells the caller to keep looking.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        // Cleared before the listener runs, so a repeated result is ignored and the listener may
        // start a new flow.
        this.mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first, so a canceled result counts as canceled whatever its data
        // holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (data.getIntExtra(RESPONSE_CODE, 0) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token, not the SKU, names what to consume; the store's code is
                    // reported as it is, so only 0 means consumed.
                    int response = IabHelper.this.mService.consumePurchase(API_VERSION, IabHelper.this.mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume of sku " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                }
                final IabResult finalResult = result;
                IabHelper.this.mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void checkResponse(Bundle bundle, String call) throws IabException {
        // Bundle.getInt gives 0 for a missing key, so a bundle without RESPONSE_CODE passes as
        // success.
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, call + " failed.");
        }
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(this.mSignatureBase64, Base64.DEFAULT));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            // The signature covers the bytes of the JSON text as received, so it is checked on
            // that string and not on a re-encoding.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature not verified: " + e);
            return false;
        }
    }
}
