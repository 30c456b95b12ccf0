package com.valdedex.effects_sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valdedex.standin.PackServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Next composes everything at the photo's size and hands it to the host. */
public class SaveTest extends EditorTestSupport {
    /**
     * Opaque colours of the star's centre and of the text in the sample packs.
     */
    static final int STAR = 0xfffad21e, TEXT = 0xffffcc00;

    @Test
    public void composesBorderStickerTextAndStrokeAtThePhotosSize() {
        // a 640x320 photo shown at 320x160: everything placed on screen lands at twice its offset
        openEditor(photo(640, 320));
        // The expected border colour is read from the frame file itself, so the check does not
        // depend on what colours the picture uses.
        int frame = BitmapFactory.decodeFile("stubs/packs/files/borders_basic/frame.png").getPixel(4, 128);
        // Saving composes from the packs' files, so all three must be on disk before anything is
        // picked.
        waitFor("the packs' files", () -> Stream.of("borders_basic", "stickers_free", "text_basic")
                .allMatch(id -> ManifestManager.getInstance().getPackById(id).assetsDownloaded));

        editor.findViewById(R.id.bordersBackground).performClick();
        trayItem(R.id.borderButtons, 0, 1).performClick(); // after "Normal": the frame
        editor.findViewById(R.id.stickersBackground).performClick();
        trayItem(R.id.layoutStickerButtons, 0, 0).performClick(); // the star, in the photo's middle
        editor.findViewById(R.id.textBackground).performClick();
        // "Hello" at (10, 48) of the photo
        ((ViewGroup) editor.findViewById(R.id.layoutTextButtons)).getChildAt(0).performClick();
        // Closes the word popup that adding a text opens, which keeps "Hello".
        shadowOf(app).getLatestPopupWindow().dismiss();
        editor.findViewById(R.id.drawBackground).performClick();
        // The stroke's screen points are offset by where the image sits in the canvas.
        int left = editor.mImageView.getLeftPosition();
        int top = editor.mImageView.getTopPosition();
        // On screen the stroke runs from x 275 to 300 at y 100. In the photo that is x 550 to 600
        // at y 200, so its middle lands at (575, 200).
        touch(editor.dragLayout, MotionEvent.ACTION_DOWN, left + 275, top + 100);
        touch(editor.dragLayout, MotionEvent.ACTION_MOVE, left + 300, top + 100);
        touch(editor.dragLayout, MotionEvent.ACTION_UP, left + 300, top + 100);

        Bitmap saved = save();
        assertEquals(frame, saved.getPixel(10, 250));
        assertEquals(Color.RED, saved.getPixel(100, 250));
        assertEquals(STAR, saved.getPixel(320, 200));
        assertEquals(Color.RED, saved.getPixel(575, 200));
        // "Hello" at twice its size from (20, 96), whole: not cut at its on-screen width
        assertTrue(count(saved, TEXT, 20, 96, 110, 180) > 500);
        assertTrue(count(saved, TEXT, 120, 96, 200, 180) > 300);

        // The border, sticker and text are listed in that order. The stroke adds no entry.
        assertEquals("borders_basic_frame,stickers_free_star,text_basic_hello", flowComplete().get("effects"));
    }

    @Test
    public void savingWithAFilterRunsItAgainForThePhotosSize() {
        openEditor(photo(640, 320));
        editor.findViewById(R.id.filtersBackground).performClick();
        View mono = trayItem(R.id.layoutFilterButtons, 0, 8); // after "Normal": Mono
        // Drawing the item once starts its thumbnail. The wait below relies on the click listener
        // being set only when the thumbnail is done.
        mono.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // its thumbnail
        waitFor("the thumbnail", mono::hasOnClickListeners);
        mono.performClick();
        // The preview's bitmap stops being the scaled input once the filter has run.
        waitFor("the filter", () -> editor.mImageView.getImageBitmap() != editor.mScaledInput);

        Bitmap saved = save();
        int red = saved.getPixel(100, 100);
        int blue = saved.getPixel(540, 100);
        // Red equal to blue in both halves shows the filter's output in the saved picture. The
        // halves still differ in green, so it is not one flat colour.
        assertTrue(Color.red(red) == Color.blue(red) && Color.red(blue) == Color.blue(blue));
        assertTrue(Color.green(red) > Color.green(blue));
        assertEquals("mono", flowComplete().get("effects"));
    }

    /**
     * Presses Next and waits for the activity to finish with RESULT_OK and for the broadcast;
     * returns the picture in the cache then, checking its size is the photo's.
     */
    private Bitmap save() {
        List<Bitmap> handedOver = new ArrayList<>();
        // Registered before Next is pressed so the broadcast cannot be missed. The cache is read
        // when the broadcast arrives.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handedOver.add(BitmapLruCache.getInstance().getBitmap("effected_bitmap"));
            }
        }, new IntentFilter("r1_filter_ready"));
        editor.findViewById(R.id.next_button).performClick();
        waitFor("the save", () -> editor.isFinishing() && !handedOver.isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap saved = handedOver.get(0);
        assertEquals(640, saved.getWidth());
        assertEquals(320, saved.getHeight());
        return saved;
    }

    /** The arguments of the flow_complete event at the pack server. */
    private Map<String, String> flowComplete() {
        waitFor("flow_complete", () -> !server.events().isEmpty());
        // Only the latest event is read, so flow_complete must be the last one sent.
        PackServer.Event event = server.events().get(server.events().size() - 1);
        assertEquals("flow_complete", event.name);
        assertEquals("640", event.args.get("img_width"));
        assertEquals("320", event.args.get("img_height"));
        return event.args;
    }

    /** Opens the pack at the index in the tab's row; returns the item at the index in its tray. */
    private View trayItem(int row, int pack, int item) {
        ((ViewGroup) editor.findViewById(row)).getChildAt(pack).performClick();
        // The tray's content holds a single row, whose children are the pack's items.
        return ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.content)).getChildAt(0)).getChildAt(item);
    }

    /** The number of pixels of the colour in the rectangle. */
    private static int count(Bitmap bm, int color, int l, int t, int r, int b) {
        // The rectangle's right and bottom edges are exclusive.
        int n = 0;
        for (int x = l; x < r; x++) {
            for (int y = t; y < b; y++) {
                n += bm.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }
}
