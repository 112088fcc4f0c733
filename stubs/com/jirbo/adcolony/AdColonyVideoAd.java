// Stand-in for the AdColony SDK: a plain video ad, without a reward.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneID) {
        super(zoneID);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener adListener) {
        listener = adListener;
        return this;
    }
}
