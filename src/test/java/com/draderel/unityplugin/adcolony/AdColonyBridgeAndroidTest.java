/*
 * Drives AdColonyBridgeAndroid against the AdColony classes on the classpath and checks two
 * things: the messages it sends to Unity and the answers its zone queries give. Each test begins
 * in configure, which launches a UnityPlayerActivity, gives zone zA a reward of 10 Coins per view
 * with two views left today, and configures the bridge for zones zA and zB. Ads only run when the
 * main looper is idled, so a test can look at the bridge between a play request and its outcome.
 * AdColony keeps zones and zone rewards in static fields, so settings made in one test can still
 * be there in the next.
 */
package com.draderel.unityplugin.adcolony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draderel.UnityLog;
import com.draderel.frisbee2j.UnityPlayerActivity;
import com.jirbo.adcolony.AdColony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdColonyBridgeAndroidTest {
    /**
     * Prefix expected on every message the bridge sends to Unity; each assertion appends the
     * callback name and its arguments.
     */
    private static final String UNITY = "AdColonyBridgeReceiver._callback_";
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh bridge,
     * while AdColony's static state is shared.
     */
    private final AdColonyBridgeAndroid bridge = new AdColonyBridgeAndroid();

    @Before
    public void configure() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The arguments are name, amount, views per reward and views today. With one view per
        // reward and two views today, each of the first two zA views earns 10 Coins.
        AdColony.setZoneReward("zA", "Coins", 10, 1, 2);
        bridge.configure("app", new String[] {"zA", "zB"});
    }

    /** Plays an ad in the zone to its end and returns what Unity received meanwhile. */
    private List<String> play(String zoneID) {
        // Clearing first means only messages logged after this point count. Callbacks posted by an
        // earlier, unidled request still run in the idle below, so they appear in the result.
        ShadowLog.clear();
        bridge.playVideoAdForZoneWithPopups(zoneID, true, false);
        shadowOf(Looper.getMainLooper()).idle();
        return UnityLog.unity();
    }

    @Test
    public void zonesPlayOneAdAtATime() {
        // No idle follows, so zA's ad is still pending on the looper when play asks for zB.
        bridge.playVideoAdForZoneWithPopups("zA", true, true);
        List<String> played = play("zB");
        // Only zA's three messages arrive, so the zB request made while zA was running gives no
        // message at all, not even a finished attempt. zA earns its reward because this one view
        // reaches its views per reward of 1.
        assertEquals(3, played.size());
        assertEquals(UNITY + "onAdStartedInZone(zA)", played.get(0));
        assertEquals(UNITY + "onV4VCReward(1;Coins;10;zA)", played.get(1));
        assertTrue(played.get(2).startsWith(UNITY + "onAdAttemptFinished(1;zA;"));

        // This time nothing is running, so zB plays and sends two messages: started and finished.
        // There is no reward message either way: with no settings zB has zero views today, and
        // with the other test's settings it needs three views.
        played = play("zB");
        assertEquals(2, played.size());
        assertTrue(played.get(1).startsWith(UNITY + "onAdAttemptFinished(1;zB;"));

        // The next expectation is a single finished message with first field 0. In AdColonyAd that
        // outcome means no fill, which happens only when zC is not among AdColony's configured
        // zones.
        bridge.configure("app", new String[] {"zC"});
        played = play("zC");
        assertEquals(1, played.size());
        assertTrue(played.get(0).startsWith(UNITY + "onAdAttemptFinished(0;zC;"));
    }

    @Test
    public void zoneQueriesAnswerFromTheZoneSettings() {
        // Replaces the @Before settings for zA with two views per reward and one view left today,
        // so one play uses up today's views without earning a reward.
        AdColony.setZoneReward("zA", "Coins", 10, 2, 1);
        assertEquals("Coins", bridge.getVirtualCurrencyNameForZone("zA"));
        assertEquals(10, bridge.getVirtualCurrencyRewardAmountForZone("zA"));
        assertEquals(1, bridge.getVirtualCurrencyRewardsAvailableTodayForZone("zA"));
        assertEquals(2, bridge.getVideosPerReward("zA"));
        // The credit balance counts the views made toward the next reward, and none have been made
        // yet.
        assertEquals(0, bridge.getVideoCreditBalance("zA"));
        assertTrue(bridge.isVirtualCurrencyRewardAvailableForZone("zA"));

        bridge.playVideoAdForZoneWithPopups("zA", false, false);
        // AdColonyAd.show only posts to the main looper, so the ad counts as running until the
        // idle below plays it.
        assertTrue(bridge.videoAdCurrentlyRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.videoAdCurrentlyRunning());
        // Traced through AdColonyV4VCAd.played: views today goes from 1 to 0 and views from 0 to
        // 1, one short of 2, so no reward fires. The balance reads 1, and with no views left today
        // the reward is no longer available.
        assertEquals(1, bridge.getVideoCreditBalance("zA"));
        assertFalse(bridge.isVirtualCurrencyRewardAvailableForZone("zA"));

        // setZoneReward replaces the zone's entry with a new count, so zB's balance starts at 0
        // even if the other test already played zB.
        AdColony.setZoneReward("zB", "Gems", 5, 3, 4);
        assertEquals(3, bridge.getVideosPerReward("zB"));
        assertEquals(0, bridge.getVideoCreditBalance("zB"));
    }

    @Test
    public void idsSetAreRead() {
        // Both ids end up in AdColony's static fields, so they stay set for any later test in the
        // same run.
        bridge.setCustomID("player-7");
        bridge.setDeviceID("device-3");
        assertEquals("player-7", bridge.getCustomID());
        assertEquals("device-3", bridge.getDeviceID());
    }
}
