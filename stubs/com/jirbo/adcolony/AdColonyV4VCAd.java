// Stand-in for the AdColony SDK: a video ad that counts toward its zone's V4VC reward. Its
// settings are the zone's, as AdColony.setZoneReward gave them; a zone without them has none.
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {
    public AdColonyV4VCAd(String zoneID) {
        super(zoneID);
    }

    private AdColony.ZoneReward reward() {
        AdColony.ZoneReward reward = AdColony.rewards.get(zoneID);
        return reward != null ? reward : new AdColony.ZoneReward();
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener adListener) {
        listener = adListener;
        return this;
    }

    /**
     * Only logged here: no dialog appears, so the ad plays without the confirmation the SDK would
     * ask the viewer for.
     */
    public AdColonyV4VCAd withConfirmationDialog(boolean show) {
        Log.i(AdColony.TAG, "confirmation dialog " + show);
        return this;
    }

    public AdColonyV4VCAd withResultsDialog(boolean show) {
        Log.i(AdColony.TAG, "results dialog " + show);
        return this;
    }

    public String getRewardName() {
        return reward().name;
    }

    public int getRewardAmount() {
        return reward().amount;
    }

    public int getViewsPerReward() {
        return reward().viewsPerReward;
    }

    public int getRemainingViewsUntilReward() {
        return reward().viewsPerReward - reward().views;
    }

    public int getAvailableViews() {
        return reward().viewsToday;
    }

    /** Uses one of today's views; the view that completes views-per-reward earns the reward. */
    @Override
    void played() {
        AdColony.ZoneReward reward = reward();
        if (reward.viewsToday > 0) {
            reward.viewsToday--;
            if (++reward.views == reward.viewsPerReward) {
                reward.views = 0;
                for (AdColonyV4VCListener v4vcListener : AdColony.v4vcListeners) {
                    v4vcListener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, reward.amount));
                }
            }
        }
    }
}
