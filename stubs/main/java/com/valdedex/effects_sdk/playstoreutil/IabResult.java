// Stand-in for Google Play billing: the outcome of a billing call (see IabHelper).
package com.valdedex.effects_sdk.playstoreutil;

/**
 * A billing response code (0 ok, 1 user canceled, 3 billing unavailable, 7 already owned) and its
 * message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
