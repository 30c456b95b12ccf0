// Stand-in for the device's android.opengl.GLUtils: a Robolectric shadow that uploads a Bitmap's
// pixels to Mesa through LWJGL as RGBA bytes, premultiplied by alpha as the device uploads them.
package com.valdedex.standin.gpu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import org.lwjgl.opengles.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(GLUtils.class)
public class MesaGLUtils {

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] colors = new int[width * height];
        bitmap.getPixels(colors, 0, width, 0, 0, width, height);
        ByteBuffer rgba = ByteBuffer.allocateDirect(colors.length * 4);
        for (int color : colors) {
            int a = Color.alpha(color);
            rgba.put((byte) ((Color.red(color) * a + 127) / 255));
            rgba.put((byte) ((Color.green(color) * a + 127) / 255));
            rgba.put((byte) ((Color.blue(color) * a + 127) / 255));
            rgba.put((byte) a);
        }
        rgba.flip();
        // Always RGBA bytes; the device derives format and type from the config.
        GLES20.glTexImage2D(target, level, GLES20.GL_RGBA, width, height, border, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, rgba);
    }
}
