/*
 * Tests that the manifest served by the test's pack server is parsed into packs, items and filter
 * actions, and that a fresh ManifestManager reads the stored copy back with each pack's states. It
 * also checks that R1Net.getUrl joins the server setting, the path and the URL-encoded parameters
 * with the token, and that Pack.mergePacks takes a full pack's details and items while keeping the
 * old pack's state flags. The tests work through the ManifestManager, EffectsAssetManager and
 * R1Net singletons, so the first test resets ManifestManager's instance field to stand for a new
 * start.
 */
package com.valdedex.effects_sdk;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The manifest's parsing and persistence, R1Net.getUrl and Pack.mergePacks. */
public class ManifestTest extends EditorTestSupport {

    /**
     * Linear search by id that throws instead of returning null, so a missing item fails with its
     * id named.
     */
    private static Item item(Pack pack, String id) {
        for (Item item : pack.items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new AssertionError("No item " + id);
    }

    /** What the sample manifest must read as, fresh from the server or back from storage. */
    private static void assertParsed(ManifestManager mm) {
        assertEquals("m1", mm.getManifest().id);
        Pack filters = mm.getPackById("filters_basic");
        assertSame(Pack.TYPE.FILTERS, filters.type);
        Item curves = item(filters, "curves");
        // Each parsed item points back to the very pack instance that holds it.
        assertSame(filters, curves.pack);
        FilterAction curve = curves.actions.get(0);
        assertSame(FilterAction.FilterActionType.ApplyCurve, curve.getType());
        assertEquals("0", curve.parms.get("CurveChannel"));
        // Compared with equals, so the count and order of all eight strings matter.
        assertEquals(Arrays.asList("0", "0", "64", "48", "192", "208", "255", "255"), curve.curveChannelParams);
        assertEquals("curve.acv", curves.actions.get(2).parms.get("curveFile"));
        // Actions get the asset manager's directory for their pack, so their files resolve under
        // that pack's downloaded files.
        assertEquals(EffectsAssetManager.getInstance().getAssetBaseDir(filters), curve.baseDir);
        // types are read by their names, whatever their case
        Item comic = item(filters, "comic");
        assertSame(FilterAction.FilterActionType.Toon, comic.actions.get(0).getType());
        assertSame(FilterAction.FilterActionType.Toon2, comic.actions.get(1).getType());
        assertSame(FilterAction.FilterActionType.Bulge, item(filters, "bulge").actions.get(0).getType());
        Pack paid = mm.getPackById("stickers_paid");
        // A paid pack starts neither downloaded nor set to download by itself.
        assertTrue(paid.paid && !paid.downloaded && !paid.auto_download);
        assertEquals("$0.99", paid.price);
        assertEquals("ne", item(mm.getPackById("borders_basic"), "corners").slices.get(0).anchor);
    }

    @Test
    public void manifestIsParsedAndStoredWithThePackStates() throws Exception {
        // Loading runs in the background; the wait ends only when every pack has its files and no
        // download is still running.
        ManifestManager.getInstance().loadAvailablePacks();
        waitFor("the manifest and its files",
                () -> allPacksHaveTheirFiles() && !EffectsAssetManager.getInstance().isDownloadInProgress());
        // the dispatcher thread stores what it marks after marking it
        AtomicBoolean dispatched = new AtomicBoolean();
        R1ThreadManager.getInstance().runOnDispatcher(() -> dispatched.set(true));
        waitFor("the dispatcher", dispatched::get);
        assertParsed(ManifestManager.getInstance());

        // a fresh manager (the next start) reads the stored manifest back, with the packs' states
        Field instance = ManifestManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ManifestManager stored = ManifestManager.getInstance();
        // ready() is true at once, so the new manager has read the stored manifest by the time
        // getInstance returns.
        assertTrue(stored.ready());
        assertParsed(stored);
        assertTrue(allPacksHaveTheirFiles());
    }

    @Test
    public void urlsJoinTheServerSettingThePathAndTheEncodedParams() {
        // A token with a space and a server setting with a port and a path test the encoding and
        // the joining.
        R1PhotoEffectsSDK.start(app, "tok en", "", "http://example.test:8080/api");
        HashMap<String, String> params = new HashMap<>();
        params.put("sdk_version", "1.0");
        params.put("q", "a&b=c");
        String url = R1Net.getInstance().getUrl("packs/p1.json", params);
        assertEquals("http://example.test:8080/api/packs/p1.json", url.substring(0, url.indexOf('?')));
        // Compared as sets because HashMap order is not fixed; the space becomes %20, '&' becomes
        // %26 and '=' becomes %3D.
        assertEquals(new HashSet<>(Arrays.asList("token=tok%20en", "sdk_version=1.0", "q=a%26b%3Dc")),
                new HashSet<>(Arrays.asList(url.substring(url.indexOf('?') + 1).split("&"))));
        assertEquals("a&b=c", Uri.parse(url).getQueryParameter("q"));
        assertEquals("http://example.test:8080/api/events?token=tok%20en", R1Net.getInstance().getUrl("events"));
        // a token among the params is kept, not doubled
        params.clear();
        params.put("token", "other");
        // A token passed in the params replaces the started one instead of appearing twice.
        assertEquals("http://example.test:8080/api/events?token=other", R1Net.getInstance().getUrl("events", params));
    }

    @Test
    public void mergePacksTakesTheFullPackButKeepsTheStates() throws Exception {
        ManifestManager mm = ManifestManager.getInstance();
        // The old pack carries only state flags and no items; the full pack carries details and
        // two items but no flags.
        Pack pack = mm.packFromJSON(new JSONObject("{\"product_id\": \"p\", \"name\": \"Old\", \"type\": \"FILTERS\","
                + " \"paid\": true, \"downloaded\": true, \"assetsDownloaded\": true, \"items\": []}"));
        Pack full = mm.packFromJSON(new JSONObject("{\"product_id\": \"p\", \"name\": \"New\", \"type\": \"FILTERS\","
                + " \"description\": \"Two filters\", \"price\": \"$1\", \"thumb\": \"http://x/t.png\", \"items\": ["
                + "{\"id\": \"a\", \"actions\": [{\"type\": \"sepia\", \"parms\": {}}]}, {\"id\": \"b\"}]}"));
        pack.mergePacks(full);

        assertEquals("New", pack.name);
        assertEquals("Two filters", pack.description);
        assertEquals("$1", pack.price);
        assertEquals("http://x/t.png", pack.getThumbUrl());
        assertEquals(2, pack.items.size());
        // Merged items are re-parented to the receiving pack, not to the full one.
        assertSame(pack, pack.items.get(0).pack);
        assertSame(pack, pack.items.get(1).pack);
        assertEquals(EffectsAssetManager.getInstance().getAssetBaseDir(pack), pack.items.get(0).actions.get(0).baseDir);
        // The flags survive even though the full pack left them unset.
        assertTrue(pack.paid && pack.downloaded && pack.assetsDownloaded);
    }
}
