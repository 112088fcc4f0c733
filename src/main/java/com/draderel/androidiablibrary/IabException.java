/*
 * Carries a failed IabResult out of a synchronous call as a checked exception; only the result's
 * message gets IabResult's response suffix, so getMessage and getResult().getMessage() differ.
 */
package com.draderel.androidiablibrary;

/**
 * Thrown by the synchronous IabHelper calls; it carries the failed result.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        this.mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return this.mResult;
    }
}
