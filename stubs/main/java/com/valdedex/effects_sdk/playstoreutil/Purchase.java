// Stand-in for Google Play billing: a purchase record. The IabHelper stand-in never makes one.
package com.valdedex.effects_sdk.playstoreutil;

/**
 * A completed purchase; its original JSON is what is posted, with the price, as the receipt.
 */
public class Purchase {
    private final String mOriginalJson;

    public Purchase(String originalJson) {
        mOriginalJson = originalJson;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
