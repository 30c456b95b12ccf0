package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.valdedex.effects_sdk.CropSquare.SCALE_TYPE.CUSTOM;
import static com.valdedex.effects_sdk.CropSquare.SCALE_TYPE.ORIGINAL;
import static com.valdedex.effects_sdk.CropSquare.SCALE_TYPE.RATIO;
import static com.valdedex.effects_sdk.CropSquare.SCALE_TYPE.SQUARE;
import static org.junit.Assert.assertEquals;

/**
 * The crop frame inside a DragLayout over a 400x300 image that fills the screen: scale types,
 * moving and resizing by its corners within its bounding rect, and clipping a canvas to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropSquareTest {
    private DragLayout layout;
    private CropSquare crop;

    @Before
    public void putTheFrameInALayout() {
        layout = new DragLayout(RuntimeEnvironment.getApplication());
        crop = new CropSquare(RuntimeEnvironment.getApplication());
        crop.setDragWidth(400);
        crop.setDragHeight(300);
        // The rect the frame may not leave; here it is the whole image.
        crop.setBoundingRect(new RectF(0, 0, 400, 300));
        // The frame needs a layout, because drag() feeds touches to the layout's onTouchEvent.
        layout.addView(crop, layout.createLayer("crop", 1));
    }

    @Test
    public void scaleTypesSizeAndCentreTheFrame() {
        // 16:9 at the full 400 px width gives a height of 400 * 9 / 16 = 225, and a top of (300 -
        // 225) / 2 = 37.5, which becomes 37.
        crop.reScale(RATIO, 400, 300, 400, 300, 16, 9);
        assertFrame(0, 37, 400, 225);
        // 3:4 at the full 300 px height gives a width of 225, and a left of (400 - 225) / 2 =
        // 87.5, which becomes 87.
        crop.reScale(RATIO, 400, 300, 400, 300, 3, 4);
        assertFrame(87, 0, 225, 300);
        // never larger than the image
        crop.reScale(RATIO, 400, 300, 300, 200, 16, 9);
        assertFrame(50, 50, 300, 200);
        // 0.5 of each side gives 200x150, centred at (100, 75).
        crop.reScale(CUSTOM, 400, 300, 400, 300, 0.5f);
        assertFrame(100, 75, 200, 150);
        crop.reSize(SQUARE, 400, 300, 200, 200);
        assertFrame(100, 50, 200, 200);
    }

    @Test
    public void movesAndResizesByItsCornersWithinItsBounds() {
        // custom: the middle moves it, a corner resizes it freely; leaving the bounds or going
        // below 150 px is refused
        crop.reScale(CUSTOM, 400, 300, 400, 300, 0.5f);
        // The frame's centre moved by (30, 20) takes its corner from (100, 75) to (130, 95).
        drag(200, 150, 30, 20);
        assertFrame(130, 95, 200, 150);
        // This would take the right edge to 330 + 100 = 430, past 400, so the frame stays put.
        drag(230, 170, 100, 0);
        assertFrame(130, 95, 200, 150);
        // (330, 245) is the bottom-right corner, 130 + 200 and 95 + 150, and it grows the frame by
        // (20, 10).
        drag(330, 245, 20, 10);
        assertFrame(130, 95, 220, 160);
        // Moving the top-left corner 140 px left would put the left edge at -10, outside the
        // bounds.
        drag(130, 95, -140, 0);
        assertFrame(130, 95, 220, 160);
        // Moving it 80 px right would leave a width of 140, under 150.
        drag(130, 95, 80, 0);
        assertFrame(130, 95, 220, 160);

        // square: a corner keeps it square, following the larger move
        crop.reSize(SQUARE, 400, 300, 200, 200);
        // The top-left corner moves by (10, 4); the larger, 10, is applied to both sides: 200 - 10
        // = 190, at (110, 60).
        drag(100, 50, 10, 4);
        assertFrame(110, 60, 190, 190);

        // ratio 16:9: the width follows the finger, the height whole 9ths of it
        crop.reScale(RATIO, 400, 300, 400, 300, 16, 9);
        // (400, 262) is the bottom-right corner, since 37 + 225 = 262. A width of 360 gives 360 /
        // 16 = 22.5, kept as 22 ninths: 22 * 9 = 198.
        drag(400, 262, -40, -5);
        assertFrame(0, 37, 360, 198);

        // original, on a 400x200 picture at (0, 50): its 2:1 is kept, and near the picture's
        // size the frame snaps to it
        crop.setBoundingRect(new RectF(0, 50, 400, 250));
        crop.reScale(ORIGINAL, 400, 300, 400, 200, 400, 200);
        assertFrame(0, 50, 400, 200);
        // The bottom-right corner moved left by 100 gives 300 wide; keeping 2:1 makes it 150 tall.
        drag(400, 250, -100, 0);
        assertFrame(0, 50, 300, 150);
        // 300 + 96 = 396, which lies close to the picture's 400, so the frame snaps to the full
        // 400x200.
        drag(300, 200, 96, 0);
        assertFrame(0, 50, 400, 200);
    }

    @Test
    public void clipSquareLeavesOnlyTheOutsideOfTheFrameDrawable() {
        crop.reScale(CUSTOM, 400, 300, 400, 300, 0.5f); // (100, 75) to (300, 225)
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // After the clip, drawColor reaches only the area outside the frame; pixels inside stay
        // transparent.
        crop.clipSquare(canvas);
        canvas.drawColor(Color.BLACK);
        assertEquals(Color.BLACK, bitmap.getPixel(50, 50));
        assertEquals(Color.BLACK, bitmap.getPixel(105, 150)); // the frame's edge, half a corner wide
        assertEquals(Color.BLACK, bitmap.getPixel(100, 75)); // the corner's tip, outside its circle
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(200, 150));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(106, 81)); // inside the corner's circle
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(294, 219));
    }

    private void assertFrame(int left, int top, int width, int height) {
        assertEquals("left", left, crop.getLeftPosition());
        assertEquals("top", top, crop.getTopPosition());
        assertEquals("width", width, crop.getDragWidth());
        assertEquals("height", height, crop.getDragHeight());
    }

    /** A finger put down at (x, y) on the layout, moved by (dx, dy) and lifted. */
    private void drag(float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down at (x, y), then a single move and the up at (x + dx, y + dy), 20 ms apart, so
            // the whole offset arrives in one move.
            MotionEvent e = MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? x : x + dx, i == 0 ? y : y + dy, 0);
            layout.onTouchEvent(e);
            e.recycle();
        }
    }
}
