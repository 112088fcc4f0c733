// Stand-in for the AdColony SDK: an ad that plays on the main thread's next turn. A configured
// zone always fills; any other zone ends with no fill.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public abstract class AdColonyAd {
    final String zoneID;
    AdColonyAdListener listener;
    private boolean shown;
    private boolean noFill;

    AdColonyAd(String zoneID) {
        this.zoneID = zoneID;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdColony.zones.contains(zoneID)) {
                    if (listener != null) {
                        listener.onAdColonyAdStarted(AdColonyAd.this);
                    }
                    played();
                    shown = true;
                } else {
                    noFill = true;
                }
                if (listener != null) {
                    listener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                }
            }
        });
    }

    /** Called once the video has played, before the attempt finishes. */
    void played() {
    }

    public boolean shown() {
        return shown;
    }

    public boolean notShown() {
        return !shown;
    }

    /**
     * Always false here, as is canceled, even after no fill; the SDK reports a viewer skipping or
     * canceling.
     */
    public boolean skipped() {
        return false;
    }

    public boolean canceled() {
        return false;
    }

    public boolean noFill() {
        return noFill;
    }
}
