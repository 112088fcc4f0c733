// Stand-in for the AdColony SDK: no ad network is asked. The zones come from configure, and each
// zone's V4VC settings from setZoneReward, which plays the ad network's side.
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdColony {
    static final String TAG = "AdColony";
    static final List<String> zones = new ArrayList<String>();
    static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    static final Map<String, ZoneReward> rewards = new HashMap<String, ZoneReward>();
    private static String customID;
    private static String deviceID;

    /** A zone's V4VC settings, and the views that count toward its next reward. */
    static class ZoneReward {
        String name;
        int amount;
        int viewsPerReward;
        int viewsToday;
        int views;
    }

    /** Starts a new session: the zones given are the ones that fill, and no listener is added yet. */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIDs) {
        Log.i(TAG, "configure " + appId + " " + Arrays.toString(zoneIDs));
        zones.clear();
        zones.addAll(Arrays.asList(zoneIDs));
        v4vcListeners.clear();
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.add(listener);
    }

    public static void setZoneReward(String zoneID, String name, int amount, int viewsPerReward, int viewsToday) {
        ZoneReward reward = new ZoneReward();
        reward.name = name;
        reward.amount = amount;
        reward.viewsPerReward = viewsPerReward;
        reward.viewsToday = viewsToday;
        rewards.put(zoneID, reward);
    }

    public static String getCustomID() {
        return customID;
    }

    public static void setCustomID(String id) {
        customID = id;
    }

    public static String getDeviceID() {
        return deviceID;
    }

    public static void setDeviceID(String id) {
        deviceID = id;
    }
}
