package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sticker packs, placing, swapping, dragging, pinching, turning, selecting and trashing stickers. */
public class StickersTest extends EditorTestSupport {
    // centre colours of the sample stickers (stubs/packs/files/stickers_free) and the photo's halves
    static final int STAR = 0xfffad21e, DISC = 0xffdc2828, SQUARE = 0xff285adc, RED = 0xffff0000, BLUE = 0xff0000ff;

    @Test
    public void placesSwapsDragsPinchesTurnsSelectsAndTrashesStickers() {
        // a 320x250 photo fills the 320 px wide canvas at (0, 9); its centre is (160, 134)
        openEditor(photo(320, 250));
        assertEquals(9, editor.mImageView.getTopPosition());
        ((ViewGroup) editor.findViewById(R.id.layoutStickerButtons)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, editor.slidingTray.getVisibility());
        assertEquals(View.GONE, editor.tabSwitcher.getVisibility());
        ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.content)).getChildAt(0);
        assertEquals(3, row.getChildCount());

        // the star lands at 200x200 in the middle of the photo, selected, with the trash shown
        row.getChildAt(0).performClick();
        DragImage a = (DragImage) editor.stickerLayer.getChildren().get(0);
        assertEquals(200, a.getDragWidth());
        assertEquals(60, a.getLeftPosition());
        // Sticker positions count from the photo's top-left. The 200 px star centred at photo
        // (160, 125) gets left 160 - 100 = 60 and top 125 - 100 = 25.
        assertEquals(25, a.getTopPosition());
        assertSame(a, editor.dragLayout.getCurrentImage());
        assertEquals(View.VISIBLE, editor.trashLayout.getVisibility());
        assertEquals(STAR, pixel(160, 134));

        // a second sticker swaps the untouched star's picture instead of adding one
        row.getChildAt(1).performClick();
        // The same DragImage object, still the only child.
        assertEquals(Arrays.asList(a), editor.stickerLayer.getChildren());
        assertEquals(DISC, pixel(160, 134));
        assertEquals("stickers_free_disc", editor.createEffectsString());

        // a finger drags it by (-60, -20)
        touch(editor.dragLayout, MotionEvent.ACTION_DOWN, 160, 134);
        touch(editor.dragLayout, MotionEvent.ACTION_MOVE, 130, 124);
        touch(editor.dragLayout, MotionEvent.ACTION_MOVE, 100, 114);
        touch(editor.dragLayout, MotionEvent.ACTION_UP, 100, 114);
        // Once moved, the sticker is kept: the next pick adds a sticker instead of swapping this
        // one's picture.
        assertTrue(a.isMoved());
        // Dragged by (-60, -20) in two moves: left 60 - 60 = 0, top 25 - 20 = 5.
        assertEquals(0, a.getLeftPosition());
        assertEquals(5, a.getTopPosition());
        assertEquals(DISC, pixel(100, 114));

        // the moved sticker stays: the square is added on top of it in the middle, selected
        row.getChildAt(2).performClick();
        // Added last, so it is drawn over the disc.
        DragImage b = (DragImage) editor.stickerLayer.getChildren().get(1);
        assertSame(b, editor.dragLayout.getCurrentImage());
        assertFalse(a.isSelected());
        assertEquals(SQUARE, pixel(160, 134));
        assertEquals("stickers_free_disc,stickers_free_square", editor.createEffectsString());

        // a tap selects the disc and raises it over the square, also with the canvas moved down in
        // its parent; the trash removes it
        editor.dragLayout.offsetTopAndBottom(100);
        // Touch coordinates stay local to the layout even though it is moved 100 px down. (30, 60)
        // is inside the disc (x 0 to 200) and left of the square (x from 60), so the pick must not
        // use the layout's position in its parent.
        touch(editor.dragLayout, MotionEvent.ACTION_DOWN, 30, 60);
        touch(editor.dragLayout, MotionEvent.ACTION_UP, 30, 60);
        editor.dragLayout.offsetTopAndBottom(-100);
        assertSame(a, editor.dragLayout.getCurrentImage());
        assertTrue(a.isSelected() && !b.isSelected());
        // Selecting moves the disc to the end of the list, so it is drawn on top.
        assertEquals(Arrays.asList(b, a), editor.stickerLayer.getChildren());
        assertEquals(DISC, pixel(160, 134));
        editor.trashLayout.getChildAt(0).performClick();
        assertEquals(Arrays.asList(b), editor.stickerLayer.getChildren());
        // Trashing the selected sticker leaves nothing selected.
        assertNull(editor.dragLayout.getCurrentImage());
        assertEquals(SQUARE, pixel(160, 134));

        // two fingers on the square spread apart; from 230 px, where the pinch starts, to 287.5 px
        // it grows 1.25 times about its centre
        assertEquals(BLUE, pixel(245, 134));
        // Spans 180, 230 and 287.5 on a level line, giving a scale of 287.5 / 230 = 1.25.
        twoFingers(160, 134, 180, 0, 230, 0, 287.5f, 0);
        assertTrue(b.isScaled());
        // Width is 200 x 1.25 = 250. About the centre at photo (160, 125), that gives left 160 -
        // 125 = 35 and top 125 - 125 = 0.
        assertEquals(250, b.getDragWidth());
        assertEquals(35, b.getLeftPosition());
        assertEquals(0, b.getTopPosition());
        assertEquals(SQUARE, pixel(245, 134));

        // turning the fingers 45 degrees clockwise turns it with them
        assertEquals(SQUARE, pixel(80, 54));
        // The span stays 200, so the size is unchanged while the line turns through 20 and then 45
        // degrees.
        twoFingers(160, 134, 200, 0, 200, 20, 200, 45);
        assertEquals(45f, b.getAngle(), 0.01f);
        assertEquals(250, b.getDragWidth());
        // Turned 45 degrees, the square's corner no longer covers (80, 54), so the photo's red
        // half shows there.
        assertEquals(RED, pixel(80, 54));
        assertEquals(SQUARE, pixel(160, 134));
    }

    @Test
    public void imagesTakeTheirDrawablesHeightAndClearingUndoesTheirStickersToo() {
        openEditor(photo(320, 250));
        // a drawable set on an image of no set size gives its size on both axes
        DragImage image = new DragImage(editor);
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        assertEquals(1f, image.getInitialXScale(), 0f);
        assertEquals(1f, image.getInitialYScale(), 0f);

        // two saved states, moves after each: clearing goes back to the first, stickers included
        ((ViewGroup) editor.findViewById(R.id.layoutStickerButtons)).getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        DragImage sticker = (DragImage) editor.stickerLayer.getChildren().get(0);
        // Two saved states with a 10 px move after each. Clearing drops both moves and returns to
        // the first state.
        editor.mImageView.pushSettings();
        sticker.addPosition(10, 0);
        editor.mImageView.pushSettings();
        sticker.addPosition(10, 0);
        editor.mImageView.clearSettings();
        // Without restoring the sticker this would read 80, after both moves.
        assertEquals(60, sticker.getLeftPosition());
    }

    @Test
    public void packButtonsShowBadgesAndOpenOnlyOwnedPacks() {
        openEditor(photo(320, 250));
        ViewGroup packs = editor.findViewById(R.id.layoutStickerButtons);
        // owned: no badge; free but not downloaded: free badge; paid and not bought: paid badge
        assertNull(badge(packs.getChildAt(0)));
        assertTrue(badge(packs.getChildAt(1)).sameAs(resource(R.drawable.free_icn)));
        assertTrue(badge(packs.getChildAt(2)).sameAs(resource(R.drawable.paid_icn)));

        // a pack not owned opens the store for it
        packs.getChildAt(2).performClick();
        ShadowActivity.IntentForResult store = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(EffectsStoreActivity.class.getName(), store.intent.getComponent().getClassName());
        assertEquals("stickers_paid", store.intent.getStringExtra("extra_pack_id"));
        assertEquals(EffectsChooserActivity.DOWNLOAD_PACK_REQUEST, store.requestCode);

        // an owned pack whose files are missing says so instead of opening
        Pack free = ManifestManager.getInstance().getPackById("stickers_free");
        // Marks the files as missing without touching the disk.
        free.assetsDownloaded = false;
        packs.getChildAt(0).performClick();
        assertEquals(editor.getString(R.string.sticker_downloading), ShadowToast.getTextOfLatestToast());
        // The tray stays closed when the pack's files are missing.
        assertEquals(View.GONE, editor.slidingTray.getVisibility());

        // a paid pack without a price is left out of the row
        free.assetsDownloaded = true;
        ManifestManager.getInstance().getPackById("stickers_paid").price = null;
        // Clearing the row and reopening the tab rebuilds it from the current packs.
        packs.removeAllViews();
        editor.findViewById(R.id.stickersBackground).performClick();
        // Only stickers_free and stickers_more remain. Index 1 shows the paid pack without a price
        // was skipped.
        assertEquals(2, packs.getChildCount());
        assertEquals("stickers_more", ((Pack) packs.getChildAt(1).getTag()).product_id);
    }

    /** The corner badge bitmap over a pack button's thumbnail, or null. */
    private static Bitmap badge(View packButton) {
        // Button, then its first child, then that child's first child: the frame holding the
        // thumbnail. The badge is the frame's second child when there is one.
        ViewGroup thumbFrame = (ViewGroup) ((ViewGroup) ((ViewGroup) packButton).getChildAt(0)).getChildAt(0);
        if (thumbFrame.getChildCount() < 2) {
            return null;
        }
        Drawable d = ((android.widget.ImageView) thumbFrame.getChildAt(1)).getDrawable();
        return ((BitmapDrawable) d).getBitmap();
    }

    private Bitmap resource(int id) {
        return ((BitmapDrawable) editor.getResources().getDrawable(id)).getBitmap();
    }

    /** The colour at (x, y) of the canvas as it renders. */
    private int pixel(int x, int y) {
        DragLayout d = editor.dragLayout;
        // Renders the whole layout anew on each call, so the colour reflects the latest change.
        return d.createLayoutBitmap(d.getWidth(), d.getHeight()).getPixel(x, y);
    }

    /**
     * Two fingers on a line through (cx, cy): each (span, degrees clockwise) pair is one position,
     * the first put down (finger 0 first), the others moved to 2 * SCALE_TIME_MS apart, then both lifted.
     */
    private void twoFingers(float cx, float cy, float... spanDegrees) {
        // All events share one down time. Each later position is stamped 2 * SCALE_TIME_MS after
        // the one before.
        long down = SystemClock.uptimeMillis(), t = down;
        float[] xy = null;
        for (int i = 0; i < spanDegrees.length; i += 2, t += 2 * DragLayout.SCALE_TIME_MS) {
            double a = Math.toRadians(spanDegrees[i + 1]);
            // Half the span along the angle. Since y grows downward, positive degrees turn
            // clockwise. Span 200 at 45 degrees gives dx = dy ≈ 70.7, putting the fingers at
            // (89.3, 63.3) and (230.7, 204.7) about (160, 134).
            float dx = (float) (Math.cos(a) * spanDegrees[i] / 2), dy = (float) (Math.sin(a) * spanDegrees[i] / 2);
            xy = new float[] {cx - dx, cy - dy, cx + dx, cy + dy};
            if (i == 0) {
                send(down, t, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
                // Pointer index 1 goes down second, shifted into the action's index bits.
                send(down, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
            } else {
                send(down, t, MotionEvent.ACTION_MOVE, xy);
            }
        }
        // Lifts at the last positions. spanDegrees needs at least one pair, or xy is still null
        // here.
        send(down, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
        send(down, t, MotionEvent.ACTION_UP, xy[0], xy[1]);
    }

    /** Dispatches one event with a pointer at each (x, y) pair to the canvas. */
    private void send(long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so finger 0 keeps id 0 through every event.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, precision 1 on both axes, device id 0, no edge flags or flags,
        // from a touchscreen.
        MotionEvent e = MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        editor.dragLayout.dispatchTouchEvent(e);
        // Recycled once dispatched; the event is not used again.
        e.recycle();
    }
}
