// Stand-in for Google Play billing (the in-app billing v3 helper): no store is reached, and every
// answer is "unpaid". No licence key is made, stored or checked.
package com.valdedex.effects_sdk.playstoreutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Billing helper that always reports billing as unavailable, so nothing is ever bought.
 */
public class IabHelper {
    /** Google Play's "billing unavailable" response code. */
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The key is ignored. */
    public IabHelper(Context context, String base64LicenseKey) {
    }

    /** Reports at once that billing is unavailable. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing is not available"));
    }

    /** Reports at once that the purchase failed, with no Purchase. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        // Google's helper throws IllegalStateException here when setup has not succeeded; this one
        // answers through the listener.
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Cannot buy " + sku + ": billing is not available"), null);
    }

    /** No purchase flow ever starts an activity, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
