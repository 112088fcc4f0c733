/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper. It turns string calls from
 * Unity into billing requests, and billing callbacks into messages sent to a Unity object. Setup
 * runs through init and onIabSetupFinished. Product lists arrive as semicolon-joined ids with a
 * matching list of consumable flags; these are stored in isIABItemConsumableMap, which later
 * callbacks read. A purchase runs startPurchase, then the billing activity result, then
 * onIabPurchaseFinished; Unity then calls finishPurchase so that consumables are consumed and
 * reported by onConsumeFinished. Product requests and restores share one inventory callback, told
 * apart by queryInventoryState.
 */
package com.draderel.androidiablibrary;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.draderel.unityutilities.BaseUnityPlugin;
import com.draderel.unityutilities.UnityPluginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Acts as the listener for all four IabHelper callbacks, so one instance holds the state shared
 * between each request and its asynchronous result.
 */
public class IABBridge extends BaseUnityPlugin implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
    /**
     * Unity object that receives every callback message; each message names a method on it and
     * carries one string payload.
     */
    private static final String BRIDGE_DELEGATE_GAMEOBJECT_NAME = "AndroidPurchaseBridge_callback";
    private static final boolean DEBUG_FAIL_CONSUMES_SOMETIMES = false;
    /**
     * Internal result code, not a billing response, that purchaseFeedbackCallToUnity turns into
     * the restored message and translatePurchaseResultToUnity turns into "5".
     */
    private static final int PURCHASE_RESTORED_CODE = 987654321;
    /**
     * States of the shared inventory query: READY accepts a new request, NORMAL marks a product
     * info request and RESTORE_PRODUCTS a restore, so onQueryInventoryFinished knows which Unity
     * message to send.
     */
    private static final int QUERY_INVENTORY_STATE_NORMAL = 1;
    private static final int QUERY_INVENTORY_STATE_READY = 0;
    private static final int QUERY_INVENTORY_STATE_RESTORE_PRODUCTS = 2;
    /**
     * Request code given to launchPurchaseFlow for the billing activity.
     */
    private static final int REQUEST_CODE = 10001;
    private static final String SEPARATOR_CHAR = ";";
    /**
     * Purchase result codes Unity expects; translatePurchaseResultToUnity emits these values as
     * strings.
     */
    private static final int UNITY_IAP_PURCHASE_RESULT_ALREADYOWNED = 3;
    private static final int UNITY_IAP_PURCHASE_RESULT_CANCELED = 2;
    private static final int UNITY_IAP_PURCHASE_RESULT_COMPLETED = 0;
    private static final int UNITY_IAP_PURCHASE_RESULT_FAILED = 1;
    private static final int UNITY_IAP_PURCHASE_RESULT_ITEMUNAVAILABLE = 4;
    private static final int UNITY_IAP_PURCHASE_RESULT_RESTORED = 5;
    /**
     * Restore outcomes sent as the RestoreFinished payload: "0" failed, "1" nothing to restore,
     * "2" at least one item restored.
     */
    private static final int UNITY_IAP_RESTORE_RESULT_COMPLETED = 2;
    private static final int UNITY_IAP_RESTORE_RESULT_FAILED = 0;
    private static final int UNITY_IAP_RESTORE_RESULT_NO_ITEMS_TO_RESTORE = 1;
    /**
     * Created once by init; every billing call goes through it, and isIabPossible requires it to
     * be set.
     */
    IabHelper mHelper;
    private String TAG = "IABBridge";
    public boolean debugLogsEnabled = false;
    /**
     * Holds this bridge, so the anonymous Runnables below can pass the bridge as a listener, where
     * this would mean the Runnable.
     */
    private IABBridge instance = null;
    /**
     * Set by onIabSetupFinished; both flags must be true, with mHelper set, before isIabPossible
     * allows billing.
     */
    private boolean didSetupFinish = false;
    private boolean didSetupFinishWithSuccess = false;
    /**
     * Product id of the last launched purchase flow; used to look up consumability and to name the
     * product in failure messages when the callback's Purchase is null.
     */
    private String lastProductAttemptedBought = null;
    /**
     * True from the start of startPurchase until purchaseFeedbackCallToUnity reports a result or a
     * start check fails; while set it blocks a second purchase and any restore.
     */
    private boolean purchaseRequestIsInProgress = false;
    /**
     * Maps product id to consumable flag and is rebuilt by each product list parse; ids missing
     * here are treated as unknown by the purchase and consume paths.
     */
    private Map<String, Boolean> isIABItemConsumableMap = new HashMap<>();
    private int queryInventoryState = QUERY_INVENTORY_STATE_READY;
    /**
     * When true, owned non-consumables found by a plain product request are also reported to Unity
     * as restored.
     */
    public boolean shouldAutorestoreOnProductRequest = false;

    public IABBridge() {
        this.instance = this;
    }

    /**
     * Builds the four-field payload sku;orderId;signature;developerPayload, with null fields
     * written as empty text. Without a Purchase only the given sku is filled, so sku gems gives
     * "gems;;;".
     */
    private String generatePurchaseMessage(Purchase purchase, String sku) {
        StringBuffer data = new StringBuffer();
        if (purchase != null) {
            data.append(purchase.getSku() == null ? "" : purchase.getSku());
            data.append(SEPARATOR_CHAR);
            data.append(purchase.getOrderId() == null ? "" : purchase.getOrderId());
            data.append(SEPARATOR_CHAR);
            data.append(purchase.getSignature() == null ? "" : purchase.getSignature());
            data.append(SEPARATOR_CHAR);
            data.append(purchase.getDeveloperPayload() == null ? "" : purchase.getDeveloperPayload());
        } else {
            data.append(sku);
            data.append(SEPARATOR_CHAR);
            data.append("");
            data.append(SEPARATOR_CHAR);
            data.append("");
            data.append(SEPARATOR_CHAR);
            data.append("");
        }
        return data.toString();
    }

    /**
     * Queries the inventory again for the one product on the UI thread, and consumes it only if it
     * is consumable and its order id matches the one Unity finished. A mismatch, an unknown id or
     * a failed query is only logged. consumeAsync reports back to onConsumeFinished.
     */
    private void handleConsume(final String productID, final String orderId) {
        Runnable runnable = new Runnable() {
            public void run() {
                Purchase purchaseData = null;
                IABBridge.this.logDebug(IABBridge.this.TAG, "Handle consume called: " + productID + " orderId: " + orderId);
                ArrayList<String> moreSkus = new ArrayList<>();
                moreSkus.add(productID);
                try {
                    IABBridge.this.logDebug(IABBridge.this.TAG, "Handle consume called 1.2");
                    // Blocking query limited to this sku; an IabException leaves purchaseData
                    // null, so the code falls through to the not-purchased branch.
                    purchaseData = IABBridge.this.mHelper.queryInventory(true, moreSkus).getPurchase(productID);
                    IABBridge.this.logDebug(IABBridge.this.TAG, "Purchase object: " + purchaseData);
                }
                catch (IabException e) {
                    String message = IABBridge.this.generatePurchaseMessage(null, productID);
                    IABBridge.this.logDebug(IABBridge.this.TAG, "Consume failed when quering the inventory and threw exception: " + message);
                    e.printStackTrace();
                }
                if (purchaseData != null) {
                    Boolean isConsumable = IABBridge.this.isIABItemConsumableMap.get(purchaseData.getSku());
                    if (isConsumable == null) {
                        String message = IABBridge.this.generatePurchaseMessage(null, productID);
                        IABBridge.this.logDebug(IABBridge.this.TAG, "Consume failed - could not find productID in list of products transferred from Unity: " + message + ". Did you update the item list before initiating the purchase");
                    } else if (isConsumable.booleanValue()) {
                        // Comparing order ids keeps Unity's confirmation of one order from
                        // consuming a different purchase of the same product.
                        if (purchaseData.getOrderId().equals(orderId)) {
                            IABBridge.this.mHelper.consumeAsync(purchaseData, IABBridge.this.instance);
                            IABBridge.this.logDebug(IABBridge.this.TAG, "IAB" + productID + " with orderId " + orderId + " was sent to consumption");
                        } else {
                            IABBridge.this.logDebug(IABBridge.this.TAG, "IAB" + productID + " with orderId " + orderId + " did not matcht the orderId in the current purchase. consume not started.");
                        }
                    } else {
                        IABBridge.this.logDebug(IABBridge.this.TAG, productID + " is not consumable, and purchase should already be handled");
                    }
                } else {
                    String message = IABBridge.this.generatePurchaseMessage(null, productID);
                    IABBridge.this.logDebug(IABBridge.this.TAG, "Consume failed - item is not registered as purchased: " + message);
                }
            }
        };
        UnityPluginActivity.getCurrent().runOnUiThread(runnable);
    }

    /**
     * Creates the helper only on the first call; later calls do nothing because mHelper is already
     * set. It registers this bridge with the plugin activity and starts setup, which ends in
     * onIabSetupFinished.
     */
    private void init(String base64EncodedPublicKey) {
        if (this.mHelper == null) {
            // mHelper is assigned before the activity null check, so when the activity is null
            // setup is not started, and later calls still return at once.
            this.mHelper = new IabHelper(UnityPluginActivity.getCurrent(), base64EncodedPublicKey);
            UnityPluginActivity pluginActivity = UnityPluginActivity.getCurrent();
            if (pluginActivity != null) {
                pluginActivity.addPlugin(this.instance);
                this.mHelper.startSetup(this.instance);
                return;
            }
            logDebug(this.TAG, "FATAL ERROR: Could not initialize IAB system, because the current pluginActivity is null.");
        }
    }

    /**
     * Logs at debug level only when debugLogsEnabled is set.
     */
    private void logDebug(String tag, String message) {
        if (this.debugLogsEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Clears and refills isIABItemConsumableMap from two semicolon-joined lists matched by
     * position, and returns the ids for the inventory query. Example: "gems;noads" with
     * "true;false" maps gems to true and noads to false. Boolean.valueOf treats any text other
     * than true, in any case, as false. A consumable list shorter than the id list throws
     * IndexOutOfBoundsException, and a duplicate id keeps its last flag.
     */
    private ArrayList<String> parseProductIDsAndConsumableStatus(String productIDsAsString, String productIsConsumableAsString) {
        this.isIABItemConsumableMap.clear();
        // String.split drops trailing empty entries, so a trailing semicolon adds no id.
        ArrayList<String> productIDsArray = new ArrayList<>(Arrays.asList(productIDsAsString.split(SEPARATOR_CHAR)));
        ArrayList<String> productIsConsumableArray = new ArrayList<>(Arrays.asList(productIsConsumableAsString.split(SEPARATOR_CHAR)));
        int idx = 0;
        Iterator<String> it = productIDsArray.iterator();
        while (it.hasNext()) {
            this.isIABItemConsumableMap.put(it.next(), Boolean.valueOf(productIsConsumableArray.get(idx)));
            idx++;
        }
        logDebug(this.TAG, "product values from Unity: " + productIDsAsString);
        logDebug(this.TAG, "product values after parsing on Android: " + productIDsArray);
        logDebug(this.TAG, "product values from Unity (consumable data): " + productIsConsumableAsString);
        return productIDsArray;
    }

    /**
     * Sends one purchase outcome to Unity and clears purchaseRequestIsInProgress, which ends the
     * purchase begun by startPurchase. Success and restored results pass the message unchanged.
     * Any other code appends a Unity result, so a cancelled purchase of gems with no Purchase
     * gives "gems;;;;2".
     */
    private void purchaseFeedbackCallToUnity(int resultCode, String message) {
        this.purchaseRequestIsInProgress = false;
        if (resultCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {
            logDebug(this.TAG, "Purchase SUCCEEDED callback made to Unity: " + message);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchasePurchased", message);
        } else if (resultCode == PURCHASE_RESTORED_CODE) {
            logDebug(this.TAG, "Purchase RESTORED callback made to Unity: " + message);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchaseRestored", message);
        } else {
            message += SEPARATOR_CHAR;
            message += translatePurchaseResultToUnity(resultCode);
            logDebug(this.TAG, "Purchase FAILED callback made to Unity: " + message);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_PurchaseFailed", message);
        }
    }

    /**
     * Maps a billing response to a Unity purchase result. User cancelled (1) and the helper's own
     * cancel code give canceled "2". Billing unavailable gives failed "1", item unavailable (4)
     * gives "4" and item already owned (7) gives "3". The restored code gives "5", and any other
     * value gives failed "1".
     */
    private String translatePurchaseResultToUnity(int result) {
        switch (result) {
            case IabHelper.BILLING_RESPONSE_RESULT_OK:
                return "0";
            case 1:
                return "2";
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "1";
            case 4:
                return "4";
            case 7:
                return "3";
            case IabHelper.IABHELPER_USER_CANCELLED:
                return "2";
            case PURCHASE_RESTORED_CODE:
                return "5";
            default:
                return "1";
        }
    }

    /**
     * Called once Unity has delivered a purchase. Only consumables with a non-empty order id go on
     * to handleConsume; non-consumables and unknown ids are only logged.
     */
    public void finishPurchase(String productId, String orderId) {
        logDebug(this.TAG, "Purchase of consumable item succeded in Unity productId:" + productId + " orderId: " + orderId);
        Boolean isConsumable = this.isIABItemConsumableMap.get(productId);
        if (isConsumable == null) {
            logDebug(this.TAG, "Could not find the IAB id in the Map of IDs from Unity. Did you change or update the Map incorrectly?");
        } else if (isConsumable.booleanValue() && orderId != null && orderId.length() > 0) {
            logDebug(this.TAG, "Item is consumable, passing on to consume item: " + productId);
            handleConsume(productId, orderId);
        } else {
            logDebug(this.TAG, "Item is NOT consumable, or orderId is missing, do not do anything. productId: " + productId + "orderId: " + orderId);
        }
    }

    /**
     * Replaces the product id and consumable map without querying the store, so later callbacks
     * judge products by the new list.
     */
    public void forceUpdateProductList(String productIDsAsString, String productIsConsumableAsString) {
        parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
    }

    /**
     * Billing is possible only after setup has finished, has succeeded and has left a helper; the
     * log names the first missing condition.
     */
    public boolean isIabPossible() {
        if (!this.didSetupFinish) {
            logDebug(this.TAG, "In App Billing is not possible because setup didn't finish yet.");
        } else if (!this.didSetupFinishWithSuccess) {
            logDebug(this.TAG, "In App Billing is not possible because setup didn't complete with success.");
        } else if (this.mHelper == null) {
            logDebug(this.TAG, "In App Billing is not possible because the helper class is null");
        }
        if (this.didSetupFinish && this.didSetupFinishWithSuccess && this.mHelper != null) {
            return true;
        }
        return false;
    }

    /**
     * Hands the activity result to the helper; when the helper accepts it nothing more is done
     * here, otherwise the result is only logged.
     */
    public void onActivityResult(Activity parentObject, int requestCode, int resultCode, Intent data) {
        logDebug(this.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        logDebug(this.TAG, "onActivityResult handled by the In App Billing library - this should not happen!");
    }

    /**
     * On success Unity gets only the consumed purchase's order id, which matches the id it passed
     * to finishPurchase. A failure is only logged and sends no message.
     */
    public void onConsumeFinished(Purchase purchaseData, IabResult result) {
        if (result.isSuccess()) {
            String message = generatePurchaseMessage(purchaseData, purchaseData.getSku());
            logDebug(this.TAG, "Consume succeded: " + message);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ConsumeFinished", purchaseData.getOrderId());
            return;
        }
        String message = generatePurchaseMessage(purchaseData, this.lastProductAttemptedBought);
        logDebug(this.TAG, "Consume failed: " + result + " message: " + message);
    }

    /**
     * Ends a purchase flow. A success is reported even for a sku missing from the map, where it
     * only adds a warning to the log. A failure with response 7, item already owned, on a
     * non-consumable is reported as restored instead. Other failures, including an owned
     * consumable, go out as failed.
     */
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // Looked up by the launched product, since a failed result may carry no Purchase. It is
        // unboxed only on the failure path when the response is 7.
        Boolean isConsumable = this.isIABItemConsumableMap.get(this.lastProductAttemptedBought);
        String message;
        if (result.isSuccess()) {
            if (this.isIABItemConsumableMap.get(purchase.getSku()) == null) {
                message = generatePurchaseMessage(purchase, purchase.getSku());
                logDebug(this.TAG, "Purchase succeded, but item was not in the map of available items from Unity: " + message + ". Did you forget to update the list of IABs before initating the purchases?");
                purchaseFeedbackCallToUnity(result.getResponse(), message);
                return;
            }
            message = generatePurchaseMessage(purchase, purchase.getSku());
            logDebug(this.TAG, "Purchase succeded: " + message);
            purchaseFeedbackCallToUnity(result.getResponse(), message);
            return;
        }
        message = generatePurchaseMessage(purchase, this.lastProductAttemptedBought);
        logDebug(this.TAG, "Purchase failed: " + result.mMessage + "response code: " + result.mResponse);
        if (result.mResponse == 7 && !isConsumable.booleanValue()) {
            purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, message);
        } else {
            purchaseFeedbackCallToUnity(result.getResponse(), message);
        }
    }

    /**
     * Records the setup outcome and tells Unity that init succeeded or failed, with an empty
     * payload; isIabPossible depends on both flags set here.
     */
    public void onIabSetupFinished(IabResult result) {
        this.didSetupFinish = true;
        if (result.isSuccess()) {
            this.didSetupFinishWithSuccess = true;
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitSuccessful", "");
            logDebug(this.TAG, "Success setting up In-app Billing: " + result);
            return;
        }
        this.didSetupFinishWithSuccess = false;
        UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_InitFailed", "");
        logDebug(this.TAG, "Problem setting up In-app Billing: " + result);
    }

    /**
     * Handles both product requests and restores. On success it builds the count, then
     * sku;price;title;description for each product. Owned consumables are reported as completed
     * purchases. Owned non-consumables are reported as restored when restoring or when
     * shouldAutorestoreOnProductRequest is set. queryInventoryState then picks the final message.
     */
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        String message;
        Boolean isConsumable;
        int productCount = 0;
        // Logged at info level whether or not debugLogsEnabled is set.
        Log.i(this.TAG, "onQueryInventoryFinished: " + result + " - state: " + this.queryInventoryState);
        logDebug(this.TAG, "onQueryInventoryFinished: " + result + " - state: " + this.queryInventoryState);
        if (result.isSuccess()) {
            StringBuffer productIdsWithData = new StringBuffer();
            // The count comes first so that Unity can read the fields after it in groups of four,
            // e.g. "1;gems;price;title;description".
            productCount = inventory.mSkuMap.size();
            productIdsWithData.append(productCount);
            Iterator<String> it = inventory.mSkuMap.keySet().iterator();
            String sku = null;
            int amount_restored = 0;
            logDebug(this.TAG, "onQueryInventoryFinished: product count: " + productCount);
            while (it.hasNext()) {
                sku = it.next();
                productIdsWithData.append(SEPARATOR_CHAR + sku);
                productIdsWithData.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getPrice());
                productIdsWithData.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getTitle());
                productIdsWithData.append(SEPARATOR_CHAR + inventory.getSkuDetails(sku).getDescription());
                // Owned consumables are reported as completed purchases on every inventory query,
                // so Unity can deliver them and then consume them through finishPurchase.
                if (inventory.hasPurchase(sku)) {
                    message = generatePurchaseMessage(inventory.getPurchase(sku), sku);
                    isConsumable = this.isIABItemConsumableMap.get(sku);
                    if (isConsumable == null) {
                        logDebug(this.TAG, "Item " + sku + " is not in the Map of valid IAB items from Unity (did you update that Map yet?)");
                    } else if (isConsumable.booleanValue()) {
                        logDebug(this.TAG, "Purchase of consumable succeded: " + message);
                        purchaseFeedbackCallToUnity(result.getResponse(), message);
                    } else if (this.queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS || this.shouldAutorestoreOnProductRequest) {
                        logDebug(this.TAG, "Possibly restore item: " + sku);
                        purchaseFeedbackCallToUnity(PURCHASE_RESTORED_CODE, message);
                        amount_restored++;
                    }
                }
            }
            // A restore sends "1" when no non-consumable was restored and "2" otherwise. A normal
            // request sends the product payload, and any other state fails the request.
            if (this.queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS) {
                if (amount_restored == 0) {
                    logDebug(this.TAG, "No items to restore: " + productIdsWithData);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "1");
                } else {
                    logDebug(this.TAG, "Restore made. Amount of items that were restored: " + amount_restored);
                    UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "2");
                }
            } else if (this.queryInventoryState == QUERY_INVENTORY_STATE_NORMAL) {
                logDebug(this.TAG, "Product request suceeded: " + productIdsWithData);
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestSuccessful", productIdsWithData.toString());
            } else {
                logDebug(this.TAG, "queryInventoryState not handled - state: " + this.queryInventoryState);
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
            }
        } else if (this.queryInventoryState == QUERY_INVENTORY_STATE_RESTORE_PRODUCTS) {
            logDebug(this.TAG, "Restore of products failed: " + result);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "0");
        } else {
            logDebug(this.TAG, "Product request failed: " + result.getMessage());
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
        }
        // Reset on every path, so the next product request or restore is accepted.
        this.queryInventoryState = QUERY_INVENTORY_STATE_READY;
    }

    /**
     * Accepted only when no inventory query is running and billing is set up; otherwise Unity gets
     * ProductRequestFailed at once. The list parse, state change and async query run on the UI
     * thread, and the answer arrives in onQueryInventoryFinished.
     */
    public void requestProductInfo(final String productIDsAsString, final String productIsConsumableAsString) {
        logDebug(this.TAG, "Calling requestProductInfo");
        if (this.queryInventoryState == QUERY_INVENTORY_STATE_READY) {
            if (isIabPossible()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        ArrayList<String> moreSkus = IABBridge.this.parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
                        // The state is set before the query, so onQueryInventoryFinished sends the
                        // product payload and not a restore result.
                        IABBridge.this.queryInventoryState = QUERY_INVENTORY_STATE_NORMAL;
                        IABBridge.this.mHelper.queryInventoryAsync(true, moreSkus, IABBridge.this.instance);
                    }
                };
                UnityPluginActivity.getCurrent().runOnUiThread(runnable);
            } else {
                logDebug(this.TAG, "Product request failed because IAB system has not yet been initialized");
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
            }
        } else {
            logDebug(this.TAG, "Product request failed because queryInventoryState is in a wrong state (current state is): " + this.queryInventoryState);
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_ProductRequestFailed", "");
        }
    }

    /**
     * Returns true only when the restore query was scheduled. Each refusal sends RestoreFinished
     * "0" instead: billing not set up, a purchase running, or another query running. The outcome
     * arrives in onQueryInventoryFinished.
     */
    public boolean restoreNonConsumablePurchases(final String productIDsAsString, final String productIsConsumableAsString) {
        boolean returnValue = false;
        logDebug(this.TAG, "Calling restoreNonConsumablePurchases");
        if (isIabPossible()) {
            if (this.purchaseRequestIsInProgress) {
                logDebug(this.TAG, "Not possible to restore at this moment, because a purchase flow is already running");
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "0");
            } else if (this.queryInventoryState == QUERY_INVENTORY_STATE_READY) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        ArrayList<String> moreSkus = IABBridge.this.parseProductIDsAndConsumableStatus(productIDsAsString, productIsConsumableAsString);
                        IABBridge.this.queryInventoryState = QUERY_INVENTORY_STATE_RESTORE_PRODUCTS;
                        IABBridge.this.mHelper.queryInventoryAsync(true, moreSkus, IABBridge.this.instance);
                        IABBridge.this.logDebug(IABBridge.this.TAG, "mHelper queryInventoryAsync called to begin restore");
                    }
                };
                UnityPluginActivity.getCurrent().runOnUiThread(runnable);
                returnValue = true;
            } else {
                logDebug(this.TAG, "Not possible to restore because the IAB bridge is already queryring products");
                UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "0");
            }
        } else {
            logDebug(this.TAG, "Cannot restore because in app billing was not set up yet");
            UnityPluginActivity.unitySendMessage(BRIDGE_DELEGATE_GAMEOBJECT_NAME, "AndroidPurchaseProvider_RestoreFinished", "0");
        }
        return returnValue;
    }

    /**
     * Starts a purchase without a cookie string, so the shorter launchPurchaseFlow call is used.
     */
    public boolean startPurchase(String productID) {
        return startPurchase(productID, null);
    }

    /**
     * Returns true when the purchase flow was scheduled on the UI thread; the outcome reaches
     * Unity later through onIabPurchaseFinished. It first checks the inventory with a blocking
     * query. An owned product, a query error or missing setup returns false without any Unity
     * message.
     */
    public boolean startPurchase(final String productID, final String cookieString) {
        boolean returnValue = true;
        // A call made while a purchase runs is refused and also clears the flag, so the call after
        // it is accepted again.
        if (this.purchaseRequestIsInProgress) {
            this.purchaseRequestIsInProgress = false;
            logDebug(this.TAG, "ERROR: Android IAB Purchase is already in progress, you cannot start another purchase");
            returnValue = false;
        } else {
            // Set before the checks and cleared on each refusal below; once the flow launches it
            // stays set until purchaseFeedbackCallToUnity.
            this.purchaseRequestIsInProgress = true;
            if (isIabPossible()) {
                ArrayList<String> moreSkus = new ArrayList<>();
                moreSkus.add(productID);
                try {
                    Purchase purchase = this.mHelper.queryInventory(true, moreSkus).getPurchase(productID);
                    if (purchase == null) {
                        Runnable runnable = new Runnable() {
                            public void run() {
                                // Remembered so the purchase and consume callbacks can name the
                                // product when their Purchase is null.
                                IABBridge.this.lastProductAttemptedBought = productID;
                                IABBridge.this.logDebug(IABBridge.this.TAG, "Starting purchase for id: " + productID);
                                // A non-null cookie string is passed as the extra
                                // launchPurchaseFlow argument.
                                if (cookieString == null) {
                                    IABBridge.this.mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, IABBridge.this.instance);
                                } else {
                                    IABBridge.this.mHelper.launchPurchaseFlow(UnityPluginActivity.getCurrent(), productID, REQUEST_CODE, IABBridge.this.instance, cookieString);
                                }
                            }
                        };
                        UnityPluginActivity.getCurrent().runOnUiThread(runnable);
                    } else {
                        logDebug(this.TAG, "Purchase is already owned by user: " + purchase.getSku() + " - purchase not initiated");
                        this.purchaseRequestIsInProgress = false;
                        returnValue = false;
                    }
                } catch (IabException e) {
                    logDebug(this.TAG, "Checking if the purchase is already in the list of purchases failed and threw exception: " + productID);
                    e.printStackTrace();
                    this.purchaseRequestIsInProgress = false;
                    returnValue = false;
                }
            } else {
                this.purchaseRequestIsInProgress = false;
                logDebug(this.TAG, "ERROR: Android IAB Purchase not initialized properly");
                this.purchaseRequestIsInProgress = false;
                returnValue = false;
            }
        }
        return returnValue;
    }
}
