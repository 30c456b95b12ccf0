/*
 * Answers two connectivity questions by asking the platform ConnectivityManager for the active
 * network on each call, so results follow changes at once and only the lazily made instance is
 * kept. It reads the application context from R1PhotoEffectsSDK, so start must have run first.
 * hasActiveNetwork only needs a connected network; isConnectedFast also sorts it by type and
 * mobile subtype.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity checks against the active network of the application context.
 */
class NetworkManager {
    private static NetworkManager sInstance;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) R1PhotoEffectsSDK.getManager().ApplicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network; both callers test for it.
        return cm.getActiveNetworkInfo();
    }

    public boolean hasActiveNetwork() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is still connecting gives false.
        return info != null && info.isConnected();
    }

    /**
     * Wifi and ethernet are fast; a mobile network is fast from 3G speed up (slower than that:
     * GPRS, EDGE, CDMA, 1xRTT, iDEN or an unknown kind).
     */
    public boolean isConnectedFast() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // For a mobile network the subtype decides, e.g. LTE reaches default and gives
                // true.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    default:
                        return true;
                }
            default:
                return false;
        }
    }
}
