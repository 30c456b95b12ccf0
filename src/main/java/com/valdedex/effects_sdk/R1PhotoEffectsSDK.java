package com.valdedex.effects_sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Entry point of the SDK. The host app calls start() once with its application context, app
 * token, billing licence key and the pack server's base URL, then opens EffectsChooserActivity.
 */
public class R1PhotoEffectsSDK {
    private static R1PhotoEffectsSDK sInstance;

    /**
     * Holds the application context rather than an activity, so this long-lived singleton keeps no
     * activity alive.
     */
    public Context ApplicationContext;
    /**
     * True only when the host gave a non-empty tab order made of pack type keys.
     */
    public boolean hasValidCustomTabs;

    private String appToken;
    private String billingLicenseKey;
    private String serverUrl;
    private String[] customTabs;

    public static synchronized R1PhotoEffectsSDK getManager() {
        if (sInstance == null) {
            sInstance = new R1PhotoEffectsSDK();
        }
        return sInstance;
    }

    /**
     * Stores the settings on the manager. The server URL gets a trailing '/' if it has none, so
     * paths can be appended to it.
     */
    public static R1PhotoEffectsSDK start(Context context, String appToken, String billingLicenseKey,
                                          String serverUrl) {
        R1PhotoEffectsSDK manager = getManager();
        manager.ApplicationContext = context.getApplicationContext();
        manager.appToken = appToken;
        manager.billingLicenseKey = billingLicenseKey;
        manager.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return manager;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getBillingLicenseKey() {
        return billingLicenseKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isDebugBuild() {
        // Reads the host app's debuggable flag; start() must have run first.
        return (ApplicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public void runOnMainThread(Runnable r) {
        // Creates a new Handler on each call. r always runs later, even when called from the main
        // thread.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Sets the tab order of the editor, e.g. ("filterpacks", "stickerpacks").
     */
    public void setCustomTabs(String... tabs) {
        // The array is stored as given, not copied, and kept even when it is invalid; only
        // hasValidCustomTabs tells the two cases apart.
        customTabs = tabs;
        // containsAll ignores order and duplicates, so ("stickerpacks", "stickerpacks") is valid
        // but ("stickers") is not.
        hasValidCustomTabs = tabs != null && tabs.length > 0
                && Arrays.asList(Pack.ALL_PACK_TYPES).containsAll(Arrays.asList(tabs));
    }

    public String[] getCustomTabs() {
        return customTabs;
    }
}
