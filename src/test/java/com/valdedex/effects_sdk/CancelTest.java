/*
 * Robolectric tests of leaving the editor. With a pack tray open, the first back press or
 * back-button tap only closes the tray and brings back the tab switcher; the second finishes the
 * activity with RESULT_CANCELED. A counting receiver, registered on the local broadcast manager
 * before each test, shows when the cancel broadcast goes out. It is sent when the editor was
 * opened with the entryactivity extra, and not when it started from a crop step's cropped bitmap.
 */
package com.valdedex.effects_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back closes the tray first, then leaves with RESULT_CANCELED and tells the host when it skipped the crop. */
public class CancelTest extends EditorTestSupport {
    /**
     * The number of "bitmapeditcanceled" local broadcasts received. JUnit makes a new test
     * instance for each test method, so every test starts counting at 0.
     */
    private int cancelBroadcasts;

    @Before
    public void listenForCancel() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelBroadcasts++;
            }
        }, new IntentFilter("bitmapeditcanceled"));
    }

    @Test
    public void backClosesTheTrayThenCancelsAndBroadcasts() {
        openEditor(photo(320, 250));
        ((ViewGroup) editor.findViewById(R.id.layoutStickerButtons)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, editor.slidingTray.getVisibility());

        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, editor.slidingTray.getVisibility());
        assertEquals(View.VISIBLE, editor.tabSwitcher.getVisibility());
        assertFalse(editor.isFinishing());
        assertEquals(0, cancelBroadcasts);

        editor.onBackPressed();
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling it lets the
        // receiver run before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(1, cancelBroadcasts);
    }

    @Test
    public void backButtonClosesTheTrayThenCancelsWithoutBroadcastAfterTheCropStep() {
        // the host's crop step handed over "cropped_bitmap" and no entryactivity extra
        BitmapLruCache.getInstance().putBitmap("cropped_bitmap", photo(320, 250));
        controller = Robolectric.buildActivity(EffectsChooserActivity.class,
                new Intent(app, EffectsChooserActivity.class)).setup();
        editor = controller.get();
        // Waits only for the scaled photo, the manifest and the free sticker pack's files, rather
        // than every pack as openEditor does. That is enough for the first sticker button to open
        // its tray.
        waitFor("the photo and the packs", () -> editor.mScaledInput != null && ManifestManager.getInstance().ready()
                && ManifestManager.getInstance().getPackById("stickers_free").assetsDownloaded);

        // the back button too closes an open tray first
        ((ViewGroup) editor.findViewById(R.id.layoutStickerButtons)).getChildAt(0).performClick();
        editor.findViewById(R.id.back_button).performClick();
        assertEquals(View.GONE, editor.slidingTray.getVisibility());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(0, cancelBroadcasts);
    }
}
