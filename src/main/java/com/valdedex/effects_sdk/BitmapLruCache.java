package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Hands bitmaps between the host app and the SDK: "source_bitmap" or "cropped_bitmap" in,
 * "effected_bitmap" out. Sized in bytes to a quarter of the heap.
 */
public class BitmapLruCache {
    private static BitmapLruCache sInstance;

    /**
     * maxMemory can exceed Integer.MAX_VALUE, so it is clamped before the int cast. A bitmap
     * larger than the whole limit is evicted right after put.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The size is in bytes to match the byte limit above.
            return value.getByteCount();
        }
    };

    public static synchronized BitmapLruCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapLruCache();
        }
        return sInstance;
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void removeBitmap(String key) {
        cache.remove(key);
    }
}
