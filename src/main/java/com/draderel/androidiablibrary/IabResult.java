/*
 * Pairs a response code with a message; success is decided by the code alone.
 */
package com.draderel.androidiablibrary;

/**
 * The outcome of a billing call: a store response code (0 is success) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        this.mResponse = response;
        // The code is appended, so IabResult(-1005, "User canceled.") reads "User canceled.
        // (response: -1005)".
        this.mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return this.mResponse;
    }

    public String getMessage() {
        return this.mMessage;
    }

    /**
     * Any non-zero code fails, including positive store codes.
     */
    public boolean isSuccess() {
        return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String toString() {
        return "IabResult: " + this.mMessage;
    }
}
