/*
 * Robolectric tests of pack file downloads from the local pack server. One test waits until every
 * pack of every type is marked downloaded and has posted its PackDownloaded event. It then
 * compares each file named by the pack and its items with the bytes the server holds. Another
 * alters packs to show that a pack with nothing to fetch completes at once, that a missing file
 * leaves a pack incomplete until a later retry succeeds, and that a refused pack request clears
 * the downloading flag. The last starts offline with the server stopped.
 */
package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The packs' missing files are downloaded; offline with no manifest the editor still opens. */
public class DownloadsTest extends EditorTestSupport {

    /** The file under the server's data folder that an asset URL names. */
    private static byte[] served(String url) throws Exception {
        // Maps an asset URL to the file PackServer serves from stubs/packs by the URL's path, so
        // downloaded bytes can be compared with their source.
        return Files.readAllBytes(new File("stubs/packs", Uri.parse(url).getPath()).toPath());
    }

    @Test
    public void missingPackFilesAreQueuedAndComplete() throws Exception {
        // Registered before the editor opens so that no PackDownloaded event posted during startup
        // is missed.
        PostedPacks posted = new PostedPacks();
        BusProvider.getInstance().register(posted);
        openEditor(photo(100, 100));
        waitFor("every pack's files", () -> {
            for (String type : Pack.ALL_PACK_TYPES) {
                for (Pack pack : ManifestManager.getInstance().getPacksByType(type)) {
                    if (!pack.assetsDownloaded || !posted.ids.contains(pack.product_id)) {
                        return false;
                    }
                }
            }
            return true;
        });
        BusProvider.getInstance().unregister(posted);

        EffectsAssetManager assets = EffectsAssetManager.getInstance();
        for (String type : Pack.ALL_PACK_TYPES) {
            for (Pack pack : ManifestManager.getInstance().getPacksByType(type)) {
                // every pack gets its thumbnail; owned packs also every file their items name
                List<String> urls = new ArrayList<>();
                urls.add(pack.thumb);
                for (Item item : pack.items) {
                    urls.addAll(item.assets);
                    for (String url : new String[] {item.url, item.thumb, item.font_file}) {
                        if (url != null) {
                            urls.add(url);
                        }
                    }
                    for (Item.BorderSlices slice : item.slices) {
                        urls.add(slice.url);
                    }
                }
                for (String url : urls) {
                    // assetFileFromUri gives the local file the asset manager keeps for that URL
                    // in that pack; equal bytes show the download was complete.
                    File file = assets.assetFileFromUri(pack, Uri.parse(url));
                    assertArrayEquals(url, served(url), Files.readAllBytes(file.toPath()));
                }
            }
        }
    }

    @Test
    public void failuresLeavePacksToBeFetchedAgain() {
        openEditor(photo(100, 100));
        EffectsAssetManager assets = EffectsAssetManager.getInstance();
        ManifestManager mm = ManifestManager.getInstance();
        Pack pack = mm.getPackById("stickers_free");
        waitFor("the packs' files", () -> pack.assetsDownloaded && !assets.isDownloadInProgress());

        PostedPacks posted = new PostedPacks();
        BusProvider.getInstance().register(posted);

        // a pack shown by its thumbnail alone, with none, has nothing to fetch; its button takes that
        Pack more = mm.getPackById("stickers_more");
        String thumb = more.thumb;
        more.thumb = null;
        more.assetsDownloaded = false;
        assets.queueAssetDownloads();
        // The flag is set during the queueAssetDownloads call itself, while the PackDownloaded
        // event comes later and has to be waited for.
        assertTrue(more.assetsDownloaded);
        waitFor("the pack's event", () -> posted.ids.contains("stickers_more"));
        // The thumbnail is put back so the pack is as the manifest gave it for the rest of the
        // test.
        more.thumb = thumb;

        // a file the server does not have leaves the pack incomplete; it is fetched again later
        Item star = pack.items.get(0);
        String url = star.url;
        star.url = url.replace("star.png", "missing.png");
        // Deleting the local copy of the real file means the retry below has to fetch it again,
        // which the length check at the end confirms.
        assets.assetFileFromUri(pack, Uri.parse(url)).delete();
        pack.assetsDownloaded = false;
        // True here shows a download was started for the incomplete pack.
        assertTrue(assets.downloadIfNecessary(pack));
        waitFor("the failed download", () -> !assets.isDownloadInProgress());
        assertFalse(pack.assetsDownloaded);
        // A failed file posts no PackDownloaded event for the pack.
        assertFalse(posted.ids.contains("stickers_free"));
        star.url = url;
        assertTrue(assets.downloadIfNecessary(pack));
        waitFor("the pack's files", () -> pack.assetsDownloaded && posted.ids.contains("stickers_free"));
        assertTrue(assets.assetFileFromUri(pack, Uri.parse(url)).length() > 0);
        BusProvider.getInstance().unregister(posted);

        // a pack request that fails leaves the pack no longer downloading
        Pack paid = mm.getPackById("stickers_paid");
        assets.downloadPack(paid);
        // downloadPack sets the flag before any reply arrives.
        assertTrue(paid.isPackDownloading);
        waitFor("the refused pack request", () -> !paid.isPackDownloading);
    }

    @Test
    public void offlineWithNoManifestShowsTheOfflineDialogAndCancelStillLaysOutThePhoto() {
        // Clearing the active network info makes the device look offline to ConnectivityManager
        // checks.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        server.stop(); // so the manifest request fails too
        BitmapLruCache.getInstance().putBitmap("source_bitmap", photo(400, 200));
        controller = Robolectric.buildActivity(EffectsChooserActivity.class,
                new Intent(app, EffectsChooserActivity.class).putExtra("entryactivity", true)).setup();
        editor = controller.get();

        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.no_network_title), shadowOf(offline).getTitle().toString());
        assertTrue(offline.isShowing());
        assertFalse(ManifestManager.getInstance().ready());
        // Until the dialog is answered, the photo is not laid out.
        assertNull(editor.mScaledInput);

        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the photo's layout", () -> editor.mScaledInput != null);
        // The 400x200 photo fills the canvas width and keeps its 2:1 shape, so its height is half
        // of that width.
        assertEquals(editor.dragLayoutWidth, editor.mImageView.getDragWidth());
        assertEquals(editor.dragLayoutWidth / 2, editor.mImageView.getDragHeight());
    }
}
