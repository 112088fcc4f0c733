// Stand-in for the AdMob SDK: a request for an ad, and why one failed.
package com.google.ads;

public class AdRequest {
    /**
     * Only NO_FILL exists here; the SDK's ErrorCode has other causes.
     */
    public enum ErrorCode { NO_FILL }
}
