package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Builds one border bitmap of the image's size from corner slices, each drawn at its offset.
 */
class CompositeBorder {
    /**
     * This is one lazily made instance, shared by every caller, and the lazy creation is not
     * synchronized.
     */
    private static CompositeBorder border;

    private Bitmap compositeBitmap;
    private Canvas canvas;

    static CompositeBorder getBorder() {
        if (border == null) {
            border = new CompositeBorder();
        }
        return border;
    }

    /** Starts a fresh transparent bitmap of the given size; the previous one is recycled. */
    void init(int width, int height) {
        // The old bitmap is recycled first, so a bitmap taken earlier from getCompositeBitmap
        // becomes unusable after init.
        clearBorderBitmap();
        compositeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(compositeBitmap);
    }

    /** Draws the slice with its top-left at (x, y); negative offsets cut off its top or left. */
    void draw(Bitmap slice, int x, int y) {
        // init must come first; before it and after clearBorderBitmap, canvas is null.
        canvas.drawBitmap(slice, x, y, null);
    }

    Bitmap getCompositeBitmap() {
        return compositeBitmap;
    }

    void clearBorderBitmap() {
        if (compositeBitmap != null) {
            compositeBitmap.recycle();
        }
        compositeBitmap = null;
        canvas = null;
    }
}
