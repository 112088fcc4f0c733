// Stand-in for the Chartboost SDK: no ad network is asked. A session starts with nothing cached,
// and as nothing is kept between launches, each session is the app's first; caching an
// interstitial always succeeds where the delegate allows it. The delegate, which the host sets,
// hears of each step, and the viewer's click, close and dismiss are played through getDelegate().
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final Set<String> cached = new HashSet<String>();
    private static ChartboostDelegate delegate;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "startWithAppId " + appId + " " + appSignature);
        cached.clear();
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setAutoCacheAds(boolean autoCache) {
        Log.i(TAG, "setAutoCacheAds " + autoCache);
    }

    public static void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    /**
     * Here the ad is cached at once inside this call. The SDK fetches it over the network and
     * reports didCacheInterstitial later.
     */
    public static void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitialsInFirstSession() && delegate.shouldRequestInterstitial(location)) {
            cached.add(location);
            delegate.didCacheInterstitial(location);
        }
    }

    public static boolean hasInterstitial(String location) {
        return cached.contains(location);
    }

    public static void showInterstitial(String location) {
        if (!cached.contains(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayInterstitial(location)) {
            cached.remove(location);
            delegate.didDisplayInterstitial(location);
        }
    }
}
