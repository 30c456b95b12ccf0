/*
 * Builds pack server URLs and posts events through one lazily created Volley queue. Both rest on
 * what R1PhotoEffectsSDK.start stored (the application context, app token and a server URL ending
 * in '/'), so start must run before any call here. logevent sends its request to the URL that
 * getUrl builds for "events".
 */
package com.valdedex.effects_sdk;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the pack server: builds its URLs from the base URL setting, holds the Volley queue
 * and sends logged events.
 */
class R1Net {
    static R1Logger logger = new R1Logger("R1Net");
    private static R1Net sInstance;

    private RequestQueue queue;

    public static synchronized R1Net getInstance() {
        if (sInstance == null) {
            sInstance = new R1Net();
        }
        return sInstance;
    }

    /**
     * Synchronized so concurrent first calls create one queue, made from the application context.
     */
    public synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(R1PhotoEffectsSDK.getManager().ApplicationContext);
        }
        return queue;
    }

    /**
     * Base URL + path + "?" + the url-encoded params, always with token=<app token>, e.g.
     * http://host/packs/p1.json?token=t&sdk_version=1.0.
     */
    public String getUrl(String path, HashMap<String, String> params) {
        Map<String, String> query = new HashMap<String, String>(params);
        // A token the caller passes wins over the app token.
        if (!query.containsKey("token")) {
            query.put("token", R1PhotoEffectsSDK.getManager().getAppToken());
        }
        StringBuilder url = new StringBuilder(R1PhotoEffectsSDK.getManager().getServerUrl()).append(path);
        char separator = '?';
        // HashMap order is unspecified, so the parameter order may vary; the first gets '?', the
        // rest '&', e.g. {a=1, b=x y} gives ?a=1&b=x%20y.
        for (Map.Entry<String, String> param : query.entrySet()) {
            url.append(separator).append(Uri.encode(param.getKey())).append('=').append(Uri.encode(param.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    public String getUrl(String path) {
        return getUrl(path, new HashMap<String, String>());
    }

    /**
     * Posts {"event": event, "args": {...}} to the server; the answer is not awaited.
     */
    public void logevent(String event, HashMap<String, String> args) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event);
            body.put("args", new JSONObject(args));
        } catch (JSONException e) {
            logger.error("Cannot log event " + event + ": " + e.getMessage());
            return;
        }
        // With null listeners the response and any error are not delivered to this code.
        getQueue().add(new JsonObjectRequest(Request.Method.POST, getUrl("events"), body, null, null));
    }
}
