package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filters from the filter tab, applied, adjusted by the seek bar and by touch, removed. */
public class FiltersTest extends EditorTestSupport {

    @Test
    public void appliesAdjustsAndRemovesAFilter() {
        openEditor(photo(400, 200));

        // the filter tab lists the filter pack; opening it shows Normal and one button per item
        tap(editor.findViewById(R.id.filtersBackground));
        ViewGroup packs = editor.findViewById(R.id.layoutFilterButtons);
        // The stubs hold exactly one filter pack, and its button carries the Pack as its tag.
        assertEquals(1, packs.getChildCount());
        assertSame(ManifestManager.getInstance().getPackById("filters_basic"), packs.getChildAt(0).getTag());
        tap(packs.getChildAt(0));
        ViewGroup row = editor.filterLayouts.get("Basics");
        // Index 0 is Normal and the 19 items follow. That is why the loops here and in button()
        // start at 1.
        assertEquals(1 + 19, row.getChildCount());

        // drawing the tray renders each thumbnail through its filter; "Tiled" has no type that
        // renders, so its button stays hidden
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        FilterButton mono = button(row, "Mono");
        FilterButton tiled = button(row, "Tiled");
        waitFor("the thumbnails", () -> {
            for (int i = 1; i < row.getChildCount(); i++) {
                FilterButton b = (FilterButton) row.getChildAt(i);
                // "Tiled" is skipped because it stays GONE, and waiting for it would never end.
                if (b != tiled && b.getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(View.GONE, tiled.getVisibility());
        Bitmap thumb = ((BitmapDrawable) mono.imageView.get().getDrawable()).getBitmap();
        // Thumbnails are rendered at the width of mThumbBitmap, not at the photo's width.
        assertEquals(editor.mThumbBitmap.getWidth(), thumb.getWidth());
        assertGrey(thumb);

        // a tap applies the filter to the photo
        tap(mono);
        Bitmap grey = waitForNewImage(editor.mScaledInput);
        assertEquals(editor.mScaledInput.getWidth(), grey.getWidth());
        assertGrey(grey);
        // Mono takes no amount, so the seek bar stays hidden.
        assertEquals(View.GONE, editor.funHouseSeekBar.getVisibility());

        // an adjustable filter shows the seek bar at its middle; moving it turns the swirl further
        tap(button(row, "Swirl"));
        assertEquals(View.VISIBLE, editor.funHouseSeekBar.getVisibility());
        assertEquals(50, editor.funHouseSeekBar.getProgress());
        Bitmap swirled = waitForNewImage(grey);
        assertFalse(swirled.sameAs(editor.mScaledInput));
        editor.funHouseSeekBar.setProgress(100);
        Bitmap turned = waitForNewImage(swirled);
        assertFalse(turned.sameAs(swirled));

        // a drag moves the swirl's centre, a pinch widens its radius
        View canvas = editor.dragLayout;
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Each touch comes more than 100 ms after the last, so the listener does not drop it.
        later();
        touch(canvas, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        later();
        touch(canvas, MotionEvent.ACTION_MOVE, w / 4f, h / 2f);
        Bitmap moved = waitForNewImage(turned);
        assertFalse(moved.sameAs(turned));
        touch(canvas, MotionEvent.ACTION_UP, w / 4f, h / 2f);

        later();
        long down = SystemClock.uptimeMillis();
        // Finger spreads are 0, 180, 240 and 300 px: twice the half-spread passed in.
        pinch(canvas, down, MotionEvent.ACTION_DOWN, 0);
        // The second finger's down event carries pointer index 1 in the action's index bits.
        pinch(canvas, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90);
        pinch(canvas, down, MotionEvent.ACTION_MOVE, 120);
        pinch(canvas, down, MotionEvent.ACTION_MOVE, 150);
        Bitmap widened = waitForNewImage(moved);
        assertFalse(widened.sameAs(moved));
        // The expected value is 0.4 × 300 / 240 = 0.5. Only the last step's span ratio (240 → 300)
        // enters it; the step from 180 to 240 does not.
        assertEquals(0.4f * 300 / 240, editor.filterTouchListener.mScaleFactor, 0.001f);

        // Normal shows the unfiltered photo again and hides the seek bar
        tap(row.getChildAt(0));
        // Normal puts back the very same bitmap instance, not a copy.
        assertSame(editor.mScaledInput, editor.mImageView.getImageBitmap());
        assertEquals(View.GONE, editor.funHouseSeekBar.getVisibility());

        // a paid pack without a price is left out of the row
        Pack basics = ManifestManager.getInstance().getPackById("filters_basic");
        basics.paid = true;
        basics.price = null;
        // The old buttons are cleared so that the count below reflects only the rebuild the tap
        // triggers.
        packs.removeAllViews();
        tap(editor.findViewById(R.id.filtersBackground));
        assertEquals(0, packs.getChildCount());
    }

    private static FilterButton button(ViewGroup row, String name) {
        for (int i = 1; i < row.getChildCount(); i++) {
            FilterButton b = (FilterButton) row.getChildAt(i);
            if (b.mFilter.mName.equals(name)) {
                return b;
            }
        }
        throw new AssertionError("no filter " + name);
    }

    private static void tap(View view) {
        // Taps at (1, 1) in the view's own coordinates, so any view larger than one pixel receives
        // it.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    private Bitmap waitForNewImage(Bitmap previous) {
        // Compares by reference. A render that returned the previous instance would not count as
        // new.
        waitFor("the filtered photo", () -> editor.mImageView.getImageBitmap() != previous);
        return editor.mImageView.getImageBitmap();
    }

    /** Lets more than the touch listener's 100 ms pass between moves. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** A two-finger event on the canvas: fingers at the middle, spread apart by 2 * half px. */
    private static void pinch(View view, long downTime, int action, int half) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // ACTION_DOWN carries only the first finger; every later event carries both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
        }
        // 30 ms of looper time passes before each event, so event times keep advancing from
        // downTime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // After the coordinates: meta state 0, button state 0, x and y precision 1, device 0, edge
        // flags 0, source 0, flags 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void assertGrey(Bitmap bm) {
        // Samples every fourth pixel in each direction. For 400 × 200 that is 5000 pixels.
        for (int y = 0; y < bm.getHeight(); y += 4) {
            for (int x = 0; x < bm.getWidth(); x += 4) {
                int p = bm.getPixel(x, y);
                assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
            }
        }
    }
}
