// Stand-in for the maker's native library (the "Viame lib"): a small Java replacement that does
// its work with GLES20 instead of native code.
package com.valdedex.viamenative;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class JNIBridge {

    /**
     * Reads the current GL framebuffer's (0, 0, width, height) RGBA pixels into the bitmap,
     * row 0 of the framebuffer (its bottom) into row 0 of the bitmap.
     */
    public static void glReadPixelsToBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer rgba = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            int r = rgba.get() & 0xff;
            int g = rgba.get() & 0xff;
            int b = rgba.get() & 0xff;
            int a = rgba.get() & 0xff;
            // GL holds premultiplied colour; setPixels takes it unpremultiplied.
            colors[i] = a == 0 ? 0 : Color.argb(a, Math.min(255, r * 255 / a), Math.min(255, g * 255 / a),
                    Math.min(255, b * 255 / a));
        }
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
    }
}
