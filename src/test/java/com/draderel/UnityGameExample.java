/*
 * Drives one session through every bridge in the order a game meets them: launch, store setup,
 * billing, then ads, analytics and native utilities. Afterwards it dumps the messages logged under
 * the Unity and FlurryAgent tags. Steps that answer from a background thread or through a posted
 * callback are followed by an await or by idling the main looper, so their results are in the log
 * before it is read.
 */
package com.draderel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.draderel.androidiablibrary.IABBridge;
import com.draderel.frisbee2j.UnityPlayerActivity;
import com.draderel.unityplugin.adcolony.AdColonyBridgeAndroid;
import com.draderel.unityplugin.chartboost.ChartboostBridgeAndroid;
import com.draderel.unityplugin.flurry.FlurryBridgeAndroid;
import com.draderel.unityutility.UnityUtility;
import com.jirbo.adcolony.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * The start: plays the hosts' part (Android, Google Play, the ad networks, and Unity's scripts
 * calling each bridge), then prints what Unity and the Flurry agent received. Not a test.
 * Run with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Unity receives purchase callbacks under this receiver and method prefix; awaiting PURCHASE +
     * "Init" matches both a successful and a failed init.
     */
    private static final String PURCHASE = "AndroidPurchaseBridge_callback.AndroidPurchaseProvider_";

    @Test
    public void playTheGame() throws Exception {
        // Android launches the game.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // Google Play's part: its billing service, with two products and nothing paid.
        StandInBillingService store = new StandInBillingService(activity);
        store.addProduct("coins", "$0.99", "100 coins", "A bag of coins");
        store.addProduct("noads", "$1.99", "No ads", "Removes the ads");
        // Answers the bind for the store package, so IabHelper.startSetup connects to this billing
        // service instead of failing.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);

        // The ad networks' part: a rewarded zone.
        AdColony.setZoneReward("zoneA", "Coins", 10, 1, 5);

        // Unity's scripts: in-app billing.
        IABBridge iab = new IABBridge();
        // init is private, so the script side's call is made by reflection; passing the store's
        // own key lets its signatures verify.
        Method init = IABBridge.class.getDeclaredMethod("init", String.class);
        init.setAccessible(true);
        init.invoke(iab, store.getPublicKey());
        // Waits for setup first, since billing calls made before it fail at once.
        UnityLog.await(PURCHASE + "Init");
        // Parallel semicolon lists: coins is consumable and noads is not.
        iab.requestProductInfo("coins;noads", "true;false");
        UnityLog.await(PURCHASE + "ProductRequest");
        iab.startPurchase("noads");
        // 10001 is the request code the bridge starts purchases with; a canceled result without
        // data ends that flow as a failed purchase.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        iab.restoreNonConsumablePurchases("coins;noads", "true;false");
        UnityLog.await(PURCHASE + "RestoreFinished");

        // AdColony.
        AdColonyBridgeAndroid adColony = new AdColonyBridgeAndroid();
        adColony.configure("app", new String[] {"zoneA"});
        adColony.playVideoAdForZoneWithPopups("zoneA", true, true);
        // Runs the ad callbacks posted to the main looper before Chartboost starts.
        shadowOf(Looper.getMainLooper()).idle();

        // Chartboost.
        ChartboostBridgeAndroid chartboost = new ChartboostBridgeAndroid();
        chartboost.startSession("app", "signature");
        chartboost.cacheInterstitial();
        chartboost.showInterstitial();

        // Flurry.
        FlurryBridgeAndroid flurry = new FlurryBridgeAndroid();
        flurry.startSession("FLURRY_KEY", true);
        flurry.logEventWithParameters("level_won", new String[] {"level"}, new String[] {"3"});
        flurry.setGender("f");
        flurry.endSession();

        // Native utilities.
        System.out.println("version " + UnityUtility.getApplicationVersionName() + ", device " + UnityUtility.getDeviceModel()
                + ", files " + UnityUtility.getFilesDir());
        UnityUtility.utilityShowNativePopupWithCallback("Popup", "Quit?", "Leave the game?", "No", "Yes", null);
        // Clicking the positive button answers the dialog with its "Yes" label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any reaction the click posted run before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Messages print in the order they were logged.
        for (String message : UnityLog.unity()) {
            System.out.println("Unity <- " + message);
        }
        for (String call : UnityLog.of("FlurryAgent")) {
            System.out.println("Flurry <- " + call);
        }
    }
}
