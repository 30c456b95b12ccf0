/*
 * Tests a pack's store page and purchase path under Robolectric. The editor's sticker-tab pack
 * button starts EffectsStoreActivity for a result; openStore captures that intent in storeIntent
 * and builds the store from it, and the store's result is then handed back to the editor by hand.
 * A free pack is bought on a fast network and its JSON request and files are checked. A paid pack
 * is then tried with no network and on a slow one, where billing leaves it unpaid. Network state
 * is set through the ConnectivityManager shadow, and requests are seen through a listener on
 * R1Net's queue.
 */
package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A pack's store page; a free pack bought, downloaded and opened; a paid pack left unpaid. */
public class StoreTest extends EditorTestSupport {
    /**
     * Set by openStore and reused to return the store's result to the editor with the same intent.
     */
    private Intent storeIntent;

    private ShadowConnectivityManager network() {
        return shadowOf(app.getSystemService(ConnectivityManager.class));
    }

    /** The pack's button in the editor's sticker tab. */
    private View packButton(String packId) {
        // Buttons are matched by the Pack in their tag, so the search fails with an AssertionError
        // when no button carries that product id.
        ViewGroup packs = editor.findViewById(R.id.layoutStickerButtons);
        for (int i = 0; i < packs.getChildCount(); i++) {
            if (((Pack) packs.getChildAt(i).getTag()).product_id.equals(packId)) {
                return packs.getChildAt(i);
            }
        }
        throw new AssertionError("No button for " + packId);
    }

    /** Taps the pack's button in the editor and opens the store that it starts. */
    private EffectsStoreActivity openStore(String packId) {
        packButton(packId).performClick();
        // Taking the started intent also checks that the tap launched an activity for a result; it
        // is null, and this line throws, if the tap opened something else.
        storeIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(packId, storeIntent.getStringExtra(EffectsStoreActivity.EXTRA_PACK_ID));
        return Robolectric.buildActivity(EffectsStoreActivity.class, storeIntent).setup().get();
    }

    @Test
    public void freePackBoughtInTheStoreIsDownloadedAndOpensInTheEditor() throws Exception {
        openEditor(photo(200, 200));
        // A connected Wi-Fi network counts as fast, so buying skips the slow-network question.
        network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Synchronized because the queue's listener adds to it while the test reads it.
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        R1Net.getInstance().getQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        Pack pack = ManifestManager.getInstance().getPackById("stickers_more");
        // The store page shows the downloaded thumbnail, so its file must exist before the store
        // opens.
        waitFor("the pack's thumbnail", () -> pack.assetsDownloaded);
        EffectsStoreActivity store = openStore("stickers_more");

        // the page: name, description, the pack's downloaded thumbnail and its showcase page
        assertEquals("More shapes", ((TextView) store.findViewById(R.id.sticker_name)).getText().toString());
        assertEquals(pack.description, ((TextView) store.findViewById(R.id.sticker_description)).getText().toString());
        File thumb = EffectsAssetManager.getInstance().assetFileFromUri(pack, Uri.parse(pack.thumb));
        ImageView thumbView = store.findViewById(R.id.sticker_thumb);
        assertTrue(((BitmapDrawable) thumbView.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeFile(thumb.getPath())));
        WebView page = store.findViewById(R.id.sticker_pack_view);
        // Built with getUrl, so the expected page address carries the token as well.
        String showcase = R1Net.getInstance().getUrl("packs/stickers_more/showcase.html");
        assertEquals(showcase, shadowOf(page).getLastLoadedUrl());
        // a page that fails to load is replaced by the error page
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", showcase);
        assertEquals(store.getString(R.string.effects_store_error_html),
                shadowOf(page).getLastLoadDataWithBaseURL().data);

        // buy (fast network): the store returns RESULT_OK with the pack id to the editor
        PostedPacks downloaded = new PostedPacks();
        BusProvider.getInstance().register(downloaded);
        store.findViewById(R.id.buy).performClick();
        assertTrue(store.isFinishing());
        assertEquals(EffectsStoreActivity.RESULT_OK, shadowOf(store).getResultCode());
        // The store was built on its own, so its result is delivered to the editor by hand, as the
        // system would.
        shadowOf(editor).receiveResult(storeIntent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        waitFor("the pack's files", () -> downloaded.ids.contains("stickers_more") && pack.assetsDownloaded);
        BusProvider.getInstance().unregister(downloaded);

        // the pack JSON was asked for with the token, the SDK version and the manifest id
        Uri packUrl = null;
        // Keeps the last matching request; if none matched, packUrl stays null and the next line
        // throws, failing the test.
        for (String url : urls) {
            if (url.startsWith(server.getUrl() + "packs/stickers_more.json?")) {
                packUrl = Uri.parse(url);
            }
        }
        assertEquals("test-token", packUrl.getQueryParameter("token"));
        assertEquals("1.0", packUrl.getQueryParameter("sdk_version"));
        assertEquals("m1", packUrl.getQueryParameter("manifest_id"));
        assertTrue(pack.downloaded);
        // Every item's file must exist and be non-empty under the pack's asset directory.
        for (Item item : pack.items) {
            assertTrue(EffectsAssetManager.getInstance().assetFileFromUri(pack, Uri.parse(item.url)).length() > 0);
        }

        // the editor now opens the pack in its tray, listing the pack's stickers
        packButton("stickers_more").performClick();
        // A pack that is owned and downloaded opens in the tray instead of starting the store.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, editor.slidingTray.getVisibility());
        ViewGroup row = (ViewGroup) editor.slidingTrayContent.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertEquals("triangle", ((Item) row.getChildAt(0).getTag()).id);
        assertEquals("ring", ((Item) row.getChildAt(1).getTag()).id);
    }

    @Test
    public void paidPackGoesToBillingWhichLeavesItUnpaid() {
        openEditor(photo(200, 200));
        // Saved before the network is cleared so that it can be restored later; the comment below
        // calls it EDGE.
        NetworkInfo edge = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        Pack pack = ManifestManager.getInstance().getPackById("stickers_paid");
        EffectsStoreActivity store = openStore("stickers_paid");
        Button buy = store.findViewById(R.id.buy);
        assertEquals("$0.99", buy.getText().toString());

        // no network: a toast, nothing else
        network().setActiveNetworkInfo(null);
        // Captured before the tap; seeing the same dialog afterwards shows that no new dialog
        // appeared.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        buy.performClick();
        assertEquals(store.getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast());
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());

        // a slow network (EDGE) asks first; OK goes to billing, which answers unpaid
        network().setActiveNetworkInfo(edge);
        buy.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(store.getString(R.string.slow_network), shadowOf(ask).getTitle().toString());
        // The button stays disabled while the question and billing are pending, and is enabled
        // again when billing answers.
        assertFalse(buy.isEnabled());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("billing's answer", buy::isEnabled);
        assertFalse(store.isFinishing());
        // An unpaid answer leaves no purchase recorded and the pack not downloaded.
        assertNull(pack.purchase);
        assertFalse(pack.downloaded);
    }
}
