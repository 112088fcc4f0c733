/*
 * Checks IABBridge end to end against a billing service bound for the store package, reading
 * outcomes from the messages Unity receives and from what the store still lists as owned. Payments
 * made before init are already owned at setup, while a payment made during a purchase flow is
 * handed to onActivityResult as the result intent.
 */
package com.draderel.androidiablibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.draderel.UnityLog;
import com.draderel.frisbee2j.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IABBridgeTest {
    /**
     * Every purchase callback Unity receives starts with this receiver and method prefix.
     */
    private static final String UNITY = "AndroidPurchaseBridge_callback.AndroidPurchaseProvider_";
    private UnityPlayerActivity activity;
    private StandInBillingService store;
    /**
     * JUnit builds a new instance for each test, so each one starts with an uninitialized bridge.
     */
    private IABBridge bridge = new IABBridge();

    @Before
    public void launchWithTheStore() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        store = new StandInBillingService(activity);
        store.addProduct("coins", "$0.99", "Coins", "A bag of coins");
        store.addProduct("noads", "$1.99", "No ads", "Removes the ads");
        // Each test starts with two unpaid products, and the store package's bind reaches this
        // store.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
    }

    /** Calls the private init as Unity does, and lets the store connect. */
    private void init() throws Exception {
        Method init = IABBridge.class.getDeclaredMethod("init", String.class);
        init.setAccessible(true);
        init.invoke(bridge, store.getPublicKey());
        shadowOf(Looper.getMainLooper()).idle();
        // Marks coins consumable and noads not, as the tests below assume.
        bridge.forceUpdateProductList("coins;noads", "true;false");
    }

    /**
     * Reads the order id out of a payment's signed purchase data, to compare it with what Unity
     * receives.
     */
    private static String orderId(Intent paid) throws Exception {
        return new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
    }

    private List<String> owned() {
        // Asks the store directly, bypassing the bridge, for the SKUs it still lists as owned.
        return store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void initSetsUpBillingOnlyWhenTheStoreBinds() throws Exception {
        init();
        assertEquals(UNITY + "InitSuccessful()", UnityLog.await(UNITY + "Init"));
        assertTrue(bridge.isIabPossible());

        // A fresh bridge and a cleared log keep the first init's messages out of the second check.
        bridge = new IABBridge();
        ShadowLog.clear();
        // With the action unbindable, bindService returns false, so setup fails at once and the
        // bridge reports InitFailed.
        shadowOf(activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        init();
        assertTrue(UnityLog.unity().contains(UNITY + "InitFailed()"));
        assertFalse(bridge.isIabPossible());
    }

    @Test
    public void productRequestListsProductsAndResendsOwnedConsumables() throws Exception {
        // Paid before init, so coins is already owned when setup queries the store.
        Intent paid = store.pay("coins");
        init();
        bridge.requestProductInfo("coins;noads", "true;false");

        String products = UnityLog.await(UNITY + "ProductRequestSuccessful");
        assertTrue(products, products.startsWith(UNITY + "ProductRequestSuccessful(2;"));
        assertTrue(products, products.contains(";coins;$0.99;Coins;A bag of coins"));
        assertTrue(products, products.contains(";noads;$1.99;No ads;Removes the ads"));
        // An owned consumable is resent as purchased alongside the product list, carrying its
        // order id.
        assertTrue(UnityLog.await(UNITY + "PurchasePurchased").startsWith(UNITY + "PurchasePurchased(coins;" + orderId(paid) + ";"));
    }

    /**
     * Without init no service is bound: the product request answers failure, restore reports 0 and
     * returns false, and purchase returns false.
     */
    @Test
    public void callsBeforeSetupFail() {
        bridge.requestProductInfo("coins", "true");
        assertFalse(bridge.restoreNonConsumablePurchases("coins", "true"));
        assertFalse(bridge.startPurchase("coins"));
        assertEquals(Arrays.asList(UNITY + "ProductRequestFailed()", UNITY + "RestoreFinished(0)"), UnityLog.unity());
    }

    @Test
    public void unpaidPurchaseScreenEndsCanceled() throws Exception {
        init();
        assertTrue(bridge.startPurchase("noads"));
        // The bridge starts purchase screens with request code 10001, which the results below must
        // match.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        // A canceled screen reports the SKU with empty order, signature and payload fields and
        // failure code 2.
        assertEquals(UNITY + "PurchaseFailed(noads;;;;2)", UnityLog.await(UNITY + "PurchaseFailed"));
        assertTrue(bridge.startPurchase("noads"));
    }

    @Test
    public void paidPurchaseIsReportedWithItsPayloadAndThenOwned() throws Exception {
        init();
        // cookie is the developer payload; it comes back as the last field of the purchased
        // message.
        assertTrue(bridge.startPurchase("coins", "cookie"));
        Intent paid = store.pay("coins");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);

        assertEquals(UNITY + "PurchasePurchased(coins;" + orderId(paid) + ";" + paid.getStringExtra("INAPP_DATA_SIGNATURE") + ";cookie)",
                UnityLog.await(UNITY + "PurchasePurchased"));
        assertFalse(bridge.startPurchase("coins"));
    }

    @Test
    public void purchaseWithAForeignSignatureFails() throws Exception {
        init();
        assertTrue(bridge.startPurchase("coins"));
        Intent paid = store.pay("coins");
        // Swaps in a genuine store signature made for other data, so verification fails and the
        // purchase is reported with code 1 instead of being accepted.
        paid.putExtra("INAPP_DATA_SIGNATURE", store.pay("noads").getStringExtra("INAPP_DATA_SIGNATURE"));
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid);

        assertEquals(UNITY + "PurchaseFailed(coins;;;;1)", UnityLog.await(UNITY + "PurchaseFailed"));
    }

    @Test
    public void finishPurchaseConsumesOnlyTheFinishedConsumable() throws Exception {
        String coinsOrder = orderId(store.pay("coins"));
        String noadsOrder = orderId(store.pay("noads"));
        init();

        // An order id that matches no owned purchase consumes nothing.
        bridge.finishPurchase("coins", "another order");
        // noads is not consumable, so finishing it leaves it owned.
        bridge.finishPurchase("noads", noadsOrder);
        bridge.finishPurchase("coins", coinsOrder);

        assertEquals(UNITY + "ConsumeFinished(" + coinsOrder + ")", UnityLog.await(UNITY + "ConsumeFinished"));
        assertEquals(Arrays.asList("noads"), owned());
    }

    @Test
    public void restoreReportsOwnedNonConsumables() throws Exception {
        init();
        assertTrue(bridge.restoreNonConsumablePurchases("coins;noads", "true;false"));
        // With nothing owned the count is 1; once noads is paid it becomes 2, and the restored
        // purchase is reported before RestoreFinished.
        assertEquals(UNITY + "RestoreFinished(1)", UnityLog.await(UNITY + "RestoreFinished"));

        ShadowLog.clear();
        store.pay("noads");
        assertTrue(bridge.restoreNonConsumablePurchases("coins;noads", "true;false"));
        assertEquals(UNITY + "RestoreFinished(2)", UnityLog.await(UNITY + "RestoreFinished"));
        assertTrue(UnityLog.unity().get(0).startsWith(UNITY + "PurchaseRestored(noads;"));
    }

    @Test
    public void forceUpdateProductListDecidesWhatIsConsumable() throws Exception {
        String order = orderId(store.pay("coins"));
        init();
        // Declared non-consumable, coins survives finishPurchase.
        bridge.forceUpdateProductList("coins", "false");
        bridge.finishPurchase("coins", order);
        assertEquals(Arrays.asList("coins"), owned());

        bridge.forceUpdateProductList("coins", "true");
        bridge.finishPurchase("coins", order);
        // Consumption runs on a background thread, so the test waits for its callback before
        // reading the store.
        UnityLog.await(UNITY + "ConsumeFinished");
        assertEquals(Arrays.asList(), owned());
    }
}
