// Stand-in for the AdColony SDK: receives the rewards that V4VC ads earn.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
