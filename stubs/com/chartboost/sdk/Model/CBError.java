// Stand-in for the Chartboost SDK: why an interstitial could not be shown.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only NO_AD_FOUND exists here; the SDK's enum has more errors.
     */
    public enum CBImpressionError { NO_AD_FOUND }
}
