package com.valdedex.effects_sdk;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.standin.PackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does a host app's part and no more, under Robolectric. It starts the pack
 * server on stubs/packs, starts the SDK against it, hands it the photo given by -Dphoto, opens the
 * editor, waits for the packs, writes a screenshot of the editor to target/example/editor.png and
 * whatever "effected_bitmap" holds to target/example/effected.png. It presses nothing. Not part of
 * `mvn test` (the name matches no test pattern); run it with
 * mvn -q test -Dtest=ExampleHost -Dphoto=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String photo = System.getProperty("photo");
        assertNotNull("Give the photo: mvn -q test -Dtest=ExampleHost -Dphoto=/path/to/photo.jpg", photo);
        byte[] bytes = Files.readAllBytes(Paths.get(photo));
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertNotNull("Cannot read the photo " + photo, source);

        PackServer server = new PackServer(new File("stubs/packs"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The SDK is started against the local pack server before any photo is cached or the
            // editor is built, so the editor's pack requests go to that server.
            R1PhotoEffectsSDK.start(app, "example-token", "", server.getUrl());
            BitmapLruCache.getInstance().putBitmap("source_bitmap", source);
            Intent intent = new Intent(app, EffectsChooserActivity.class).putExtra("entryactivity", true);
            // setup() runs the activity through create, start and resume, so "source_bitmap" must
            // already be in the cache here.
            EffectsChooserActivity editor =
                    Robolectric.buildActivity(EffectsChooserActivity.class, intent).setup().get();

            ViewGroup stickerButtons = editor.findViewById(R.id.layoutStickerButtons);
            // Sixty seconds of wall time; once it passes, the assertion in the loop fails the run.
            long end = System.currentTimeMillis() + 60000;
            while (!packsShown(stickerButtons) || EffectsAssetManager.getInstance().isDownloadInProgress()) {
                assertTrue("The sticker packs did not arrive from " + server.getUrl(),
                        System.currentTimeMillis() < end);
                // idleFor advances only the main looper's clock. The real sleep gives work on
                // other threads wall time to finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            // An extra half second of looper time lets anything posted after the last download run
            // before the screenshot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            View decor = editor.getWindow().getDecorView();
            // The decor view's size comes from the layout done in setup(). createBitmap throws if
            // either side is zero.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            write(shot, "editor.png");

            Bitmap effected = BitmapLruCache.getInstance().getBitmap("effected_bitmap");
            // Nothing is pressed, so "effected_bitmap" may well be absent; in that case only
            // editor.png is written.
            if (effected != null) {
                write(effected, "effected.png");
            }
        } finally {
            // Runs even when an assertion fails, so a timeout does not leave the server running.
            server.stop();
        }
    }

    /** The sticker tab lists its packs and every sticker pack has its files (or its thumb). */
    private static boolean packsShown(ViewGroup stickerButtons) {
        List<Pack> packs = ManifestManager.getInstance().getPacksByType("stickerpacks");
        // A null list means the manifest has not loaded yet. No children means the sticker tab has
        // not been filled.
        if (packs == null || stickerButtons.getChildCount() == 0) {
            return false;
        }
        for (Pack pack : packs) {
            if (!pack.hasAllAssets()) {
                return false;
            }
        }
        return true;
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        File file = new File("target/example", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
