package com.valdedex.effects_sdk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.valdedex.standin.PackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the SDK as a host does: the pack server on stubs/packs, the SDK
 * started against it, the editor opened on a photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestSupport {
    protected PackServer server;
    protected Application app;
    protected ActivityController<EffectsChooserActivity> controller;
    protected EffectsChooserActivity editor;

    @Before
    public void startSdk() throws Exception {
        // Robolectric keeps static state between tests: drop the singletons that hold the
        // previous test's application.
        for (Class<?> c : new Class<?>[] {ManifestManager.class, EffectsAssetManager.class, R1Net.class,
                NetworkManager.class}) {
            // Each class must declare a static "sInstance", or every test fails in setup.
            java.lang.reflect.Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // and the pack files an earlier test downloaded, so that each test downloads its own
        deleteTree(new File(EffectsAssetManager.EXTERNAL_FILTER_DIR));
        server = new PackServer(new File("stubs/packs"));
        app = RuntimeEnvironment.getApplication();
        // Started after the singletons are cleared, so they are made anew for this app and server.
        R1PhotoEffectsSDK.start(app, "test-token", "", server.getUrl());
    }

    @After
    public void stopSdk() {
        if (controller != null) {
            // The editor is paused before the server stops.
            controller.pause();
        }
        server.stop();
    }

    /** The ids of the PackDownloaded events posted while it is registered on the bus. */
    protected static class PostedPacks {
        /**
         * In order of posting, with duplicates kept.
         */
        final List<String> ids = new ArrayList<>();

        @Subscribe
        public void onPackDownloaded(Events.PackDownloaded e) {
            ids.add(e.packId);
        }
    }

    /** A photo of the given size: left half red, right half blue. */
    protected static Bitmap photo(int width, int height) {
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // For example photo(320, 250): x 0 to 159 is red and x 160 to 319 is blue.
        bm.eraseColor(Color.RED);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bm.setPixel(x, y, Color.BLUE);
            }
        }
        return bm;
    }

    /** Opens the editor on the photo as a host does and waits until the packs are in. */
    protected EffectsChooserActivity openEditor(Bitmap photo) {
        // The editor takes the photo from the cache under this key.
        BitmapLruCache.getInstance().putBitmap("source_bitmap", photo);
        Intent intent = new Intent(app, EffectsChooserActivity.class).putExtra("entryactivity", true);
        controller = Robolectric.buildActivity(EffectsChooserActivity.class, intent).setup();
        editor = controller.get();
        // Waits up to 30 s for the photo's layout and every pack's files.
        waitFor("the packs and their files", () -> editor.mScaledInput != null && allPacksHaveTheirFiles());
        return editor;
    }

    protected static boolean allPacksHaveTheirFiles() {
        // Required first, so an empty pack list before the manifest arrives does not count as
        // done.
        if (!ManifestManager.getInstance().ready()) {
            return false;
        }
        for (String type : Pack.ALL_PACK_TYPES) {
            for (Pack pack : ManifestManager.getInstance().getPacksByType(type)) {
                if (!pack.assetsDownloaded) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void deleteTree(File file) {
        // Null for a plain or missing file; a failed delete of a missing path is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Timed by the wall clock, since idleFor moves only the looper's own clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advances the looper 10 ms and runs what is due; the sleep lets background threads
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the change in the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one touch event at (x, y) in the view's coordinates through its parent chain. */
    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        // Runs what the touch posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
