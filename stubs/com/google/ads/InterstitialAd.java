// Stand-in for the AdMob SDK: no ad network is asked. A load always fills at once, and showing
// only logs under the tag "AdMob".
package com.google.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final String adUnitId;
    private AdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored, and onReceiveAd arrives inside this call, where the SDK loads over
     * the network and reports later.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdMob", "loaded " + adUnitId);
        ready = true;
        if (listener != null) {
            listener.onReceiveAd(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (ready) {
            ready = false;
            Log.i("AdMob", "shown " + adUnitId);
            if (listener != null) {
                listener.onPresentScreen(this);
            }
        }
    }
}
