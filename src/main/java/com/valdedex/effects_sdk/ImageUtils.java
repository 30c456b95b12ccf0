package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap decode, create and scale helpers, plus a dp conversion.
 */
class ImageUtils {

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
     */
    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Scales up or down to the largest size that fits inside w x h with the same aspect ratio.
     * Returns null when the bitmap cannot be made.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int w, int h) {
        // The smaller ratio makes both sides fit. For example, 400x200 into 100x100 takes
        // min(0.25, 0.5) = 0.25, which gives 100x50.
        float scale = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
        try {
            // Each side is kept at one pixel or more, because a zero size is rejected with
            // IllegalArgumentException.
            return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                    Math.max(1, Math.round(src.getHeight() * scale)), true);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes the stream, then scales the result down to fit inside maxW x maxH if it is larger.
     */
    public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options, int maxW, int maxH) {
        Bitmap bm = BitmapFactory.decodeStream(in, null, options);
        if (bm == null || (bm.getWidth() <= maxW && bm.getHeight() <= maxH)) {
            return bm;
        }
        Bitmap scaled = createScaledBitmap(bm, maxW, maxH);
        // If scaling failed, scaled is null, so the decoded bitmap is recycled and null is
        // returned.
        if (scaled != bm) {
            bm.recycle();
        }
        return scaled;
    }

    /**
     * Decodes a file; null when it is missing, cannot be decoded or does not fit in memory.
     */
    public static Bitmap createBitmap(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap createBitmap(int w, int h, Bitmap.Config config) {
        return Bitmap.createBitmap(w, h, config);
    }
}
