/*
 * Checks ChartboostBridgeAndroid's interstitial flow against the Chartboost classes on the
 * classpath, where caching and showing finish inside the call. Each test launches a
 * UnityPlayerActivity and starts a session, which empties Chartboost's cached set. It then
 * compares the ordered Unity messages with what its calls should produce. Every message names the
 * location Main Menu, though the tests never pass a location.
 */
package com.draderel.unityplugin.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.draderel.UnityLog;
import com.draderel.frisbee2j.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartboostBridgeAndroidTest {
    private static final String UNITY = "ChartboostBridgeReceiver.callback_";
    private final ChartboostBridgeAndroid bridge = new ChartboostBridgeAndroid();

    @Before
    public void startSession() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        bridge.startSession("app", "signature");
    }

    @Test
    public void cachedInterstitialIsShownAndTheViewersActionsReachUnity() {
        bridge.cacheInterstitial();
        // The delegate allowed the request, so the location is now in the cached set.
        assertTrue(bridge.hasCachedInterstitial());
        bridge.showInterstitial();
        // Showing removes the location from the cache. Unity hears it as didShowInterstitial,
        // while Chartboost itself calls didDisplayInterstitial.
        assertFalse(bridge.hasCachedInterstitial());
        // The viewer's click, close and dismiss are played through the delegate that startSession
        // registered with Chartboost. Each is forwarded to Unity under the same name.
        Chartboost.getDelegate().didClickInterstitial("Main Menu");
        Chartboost.getDelegate().didCloseInterstitial("Main Menu");
        Chartboost.getDelegate().didDismissInterstitial("Main Menu");

        assertEquals(Arrays.asList(UNITY + "didCacheInterstitial(Main Menu)", UNITY + "didShowInterstitial(Main Menu)",
                UNITY + "didClickInterstitial(Main Menu)", UNITY + "didCloseInterstitial(Main Menu)",
                UNITY + "didDismissInterstitial(Main Menu)"), UnityLog.unity());
    }

    @Test
    public void nothingIsShownUncachedOrRefusedByTheDelegate() {
        // Nothing is cached yet, so this show only produces didFailToLoadInterstitial.
        bridge.showInterstitial();
        bridge.cacheInterstitial();
        // Clearing this field makes the next show refused. The expected log proves it: the ad
        // stays cached and nothing further reaches Unity.
        bridge.delegate_shouldDisplayInterstitial = false;
        bridge.showInterstitial();

        assertTrue(bridge.hasCachedInterstitial());
        assertEquals(Arrays.asList(UNITY + "didFailToLoadInterstitial(Main Menu)", UNITY + "didCacheInterstitial(Main Menu)"), UnityLog.unity());
    }
}
