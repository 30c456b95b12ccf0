/*
 * Single shared holder of the pack manifest. On first use, getInstance restores the last stored
 * manifest from SharedPreferences. loadAvailablePacks fetches a fresh manifest over Volley; on
 * success, setManifest links items to their packs before the manifest becomes visible, then it is
 * stored, PackListReady is posted and asset downloads are queued on the dispatcher. One Gson
 * instance both reads and writes, using only @Expose fields and FilterActionAdapter for actions,
 * so stored and downloaded JSON parse the same way. Lookups by type or id return null until a
 * manifest exists.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the pack manifest from the server, keeps it (with the packs' state flags) in
 * SharedPreferences across restarts, and looks packs up.
 */
class ManifestManager {
    static R1Logger logger = new R1Logger("ManifestManager");
    /**
     * Sent with every manifest request as the sdk_version query parameter.
     */
    private static final String SDK_VERSION = "1.0";
    private static final String PREFS_NAME = "r1sdk_manifest";
    private static final String PREFS_KEY = "manifest";
    private static ManifestManager sInstance;

    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(FilterAction.class, new FilterActionAdapter().nullSafe())
            .create();
    private Manifest manifest;
    private JsonObjectRequest manifestRequest;

    /**
     * The first call reads back the manifest stored by an earlier run, if any.
     */
    public static synchronized ManifestManager getInstance() {
        if (sInstance == null) {
            sInstance = new ManifestManager();
            // A null result means nothing has been stored yet; the instance then stays not ready
            // until a fetch succeeds.
            String json = prefs().getString(PREFS_KEY, null);
            if (json != null) {
                // Goes through setManifest so that restored items are linked to their packs in the
                // same way as downloaded ones.
                sInstance.setManifest(sInstance.gson.fromJson(json, Manifest.class));
            }
        }
        return sInstance;
    }

    private static SharedPreferences prefs() {
        return R1PhotoEffectsSDK.getManager().ApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean ready() {
        return manifest != null;
    }

    public Manifest getManifest() {
        return manifest;
    }

    /**
     * Requests the manifest. When it arrives it replaces the current one, is stored, PackListReady
     * is posted and the packs' missing files are queued on the dispatcher thread.
     */
    public void loadAvailablePacks() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sdk_version", SDK_VERSION);
        // A JSON request, so the body is read as UTF-8; Gson then reads its text.
        manifestRequest = new JsonObjectRequest(R1Net.getInstance().getUrl("manifest.json", params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing, so cancelManifestRequest does nothing once a
                        // response has arrived, whether or not the parse succeeds.
                        manifestRequest = null;
                        try {
                            // A parse error leaves the previous manifest in place and skips
                            // storing, the event and the downloads.
                            setManifest(gson.fromJson(response.toString(), Manifest.class));
                        } catch (JsonParseException e) {
                            logger.error("Bad manifest: " + e.getMessage());
                            return;
                        }
                        // After a good parse the order is: store, then post PackListReady, then
                        // queue the missing assets on the dispatcher.
                        storeManifestInSharedPrefs();
                        BusProvider.getInstance().post(new Events.PackListReady());
                        R1ThreadManager.getInstance().runOnDispatcher(new Runnable() {
                            public void run() {
                                EffectsAssetManager.getInstance().queueAssetDownloads();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the current manifest, if there is one, stays in use, and
                        // nothing is stored or posted.
                        manifestRequest = null;
                        logger.error("Manifest request failed: " + error);
                    }
                });
        // A second call before the answer arrives overwrites the field, so only the newest request
        // can be cancelled.
        R1Net.getInstance().getQueue().add(manifestRequest);
    }

    public void cancelManifestRequest() {
        // Volley delivers no listener callback for a cancelled request, so the field is cleared
        // here instead.
        if (manifestRequest != null) {
            manifestRequest.cancel();
            manifestRequest = null;
        }
    }

    /**
     * Synchronized so concurrent stores serialize the manifest one at a time.
     * SharedPreferences.apply writes to disk asynchronously.
     */
    public synchronized void storeManifestInSharedPrefs() {
        prefs().edit().putString(PREFS_KEY, gson.toJson(manifest)).apply();
    }

    /**
     * The packs under a manifest key (see Pack.ALL_PACK_TYPES); null without a manifest.
     */
    public List<Pack> getPacksByType(String type) {
        // Returns the manifest's own list, not a copy.
        return manifest == null ? null : packsOf(manifest, type);
    }

    private static List<Pack> packsOf(Manifest m, String type) {
        // The keys are the Manifest field names, which Gson also uses as the JSON keys. Any other
        // key gives null.
        switch (type) {
            case "stickerpacks":
                return m.stickerpacks;
            case "filterpacks":
                return m.filterpacks;
            case "borderpacks":
                return m.borderpacks;
            case "textpacks":
                return m.textpacks;
            case "drawpacks":
                return m.drawpacks;
            default:
                return null;
        }
    }

    public Pack getPackById(String id) {
        if (manifest != null) {
            // Walks the types in ALL_PACK_TYPES order and returns the first pack whose product_id
            // equals the id. A null id matches nothing, because equals is called on the pack's id.
            for (String type : Pack.ALL_PACK_TYPES) {
                for (Pack pack : getPacksByType(type)) {
                    if (pack.product_id.equals(id)) {
                        return pack;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads one full pack as the server sends it; its items point at it.
     */
    public Pack packFromJSON(JSONObject json) {
        // Uses the same Gson, so the pack's actions also go through FilterActionAdapter. Only the
        // item back-links are set here; setFilterActionsBaseDir is not called.
        Pack pack = gson.fromJson(json.toString(), Pack.class);
        for (Item item : pack.items) {
            item.pack = pack;
        }
        return pack;
    }

    /**
     * Points every item at its pack and gives its filter actions the pack's asset directory.
     */
    private void setManifest(Manifest m) {
        // All items are linked before the assignment at the end, so the manifest field is never
        // set to an unlinked manifest.
        for (String type : Pack.ALL_PACK_TYPES) {
            for (Pack pack : packsOf(m, type)) {
                for (Item item : pack.items) {
                    item.pack = pack;
                    item.setFilterActionsBaseDir();
                }
            }
        }
        manifest = m;
    }

    /**
     * A FilterAction in JSON: {"type": one of FILTER_STRINGS, "parms": {..}, "curveChannelParams": [..]}.
     */
    private static class FilterActionAdapter extends TypeAdapter<FilterAction> {
        @Override
        public void write(JsonWriter out, FilterAction action) throws IOException {
            out.beginObject();
            // The type is written as the FILTER_STRINGS entry at the enum's ordinal, and read maps
            // it back through indexOf. This means FILTER_STRINGS and FilterActionType must line up
            // one to one; for example, the third constant is written as the third string.
            out.name("type").value(FilterAction.FILTER_STRINGS.get(action.getType().ordinal()));
            out.name("parms").beginObject();
            // parms is written as a JSON object of string values, and curveChannelParams as an
            // array of strings.
            for (Map.Entry<String, String> parm : action.parms.entrySet()) {
                out.name(parm.getKey()).value(parm.getValue());
            }
            out.endObject();
            out.name("curveChannelParams").beginArray();
            for (String param : action.curveChannelParams) {
                out.value(param);
            }
            out.endArray();
            out.endObject();
        }

        @Override
        public FilterAction read(JsonReader in) throws IOException {
            // A fresh action needs the application context held by the SDK manager.
            FilterAction action = new FilterAction(R1PhotoEffectsSDK.getManager().ApplicationContext);
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("type")) {
                    // A string not in FILTER_STRINGS gives index -1, and values()[-1] throws
                    // ArrayIndexOutOfBoundsException.
                    action.setType(FilterAction.FilterActionType.values()[FilterAction.FILTER_STRINGS.indexOf(in.nextString())]);
                } else if (name.equals("parms")) {
                    in.beginObject();
                    while (in.hasNext()) {
                        // nextString also accepts JSON numbers, returning their text, but throws
                        // on booleans, nulls and nested values.
                        action.parms.put(in.nextName(), in.nextString());
                    }
                    in.endObject();
                } else if (name.equals("curveChannelParams")) {
                    in.beginArray();
                    while (in.hasNext()) {
                        action.curveChannelParams.add(in.nextString());
                    }
                    in.endArray();
                } else {
                    // Unknown keys are skipped, so extra fields sent by the server do not stop
                    // parsing.
                    in.skipValue();
                }
            }
            in.endObject();
            return action;
        }
    }
}
