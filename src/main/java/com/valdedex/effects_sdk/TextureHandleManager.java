package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads bitmaps to GL textures (linear, clamped to the edge) and deletes them by handle.
 * Filters are destroyed on the main thread after their render, where no GL context is current,
 * so handles deleted there are kept and deleted on the GL thread with its next upload.
 */
class TextureHandleManager {

    /**
     * Guarded by its own lock, because the main thread adds handles while the GL thread drains
     * them.
     */
    private static final List<Integer> sPendingDeletes = new ArrayList<Integer>();
    /**
     * volatile, so a delete on the main thread sees which thread last uploaded.
     */
    private static volatile Thread sGLThread;

    /**
     * Uploads the bitmap to a new texture bound on the active texture unit.
     * @param recycle recycles the bitmap after the upload
     * @return the texture handle, or 0 if there is no bitmap to upload
     */
    public int loadTexture(Bitmap bitmap, boolean recycle) {
        // The calling thread is taken to be the GL thread, so this must only be called with a GL
        // context current.
        sGLThread = Thread.currentThread();
        // Drains before the null check, so pending deletes still run when there is nothing to
        // upload.
        deletePending();
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int[] handle = new int[1];
        GLES20.glGenTextures(1, handle, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Mip level 0 and no border; the texture format follows the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            // Recycled only after the upload, once GL holds its own copy of the pixels.
            bitmap.recycle();
        }
        return handle[0];
    }

    public static void deleteTexture(int handle) {
        synchronized (sPendingDeletes) {
            sPendingDeletes.add(handle);
        }
        // Off the GL thread the handle just waits in the list. Before the first upload sGLThread
        // is null, so nothing is deleted yet.
        if (Thread.currentThread() == sGLThread) {
            deletePending();
        }
    }

    /**
     * Needs a current GL context; it is only reached from loadTexture or on the GL thread.
     */
    private static void deletePending() {
        synchronized (sPendingDeletes) {
            for (int handle : sPendingDeletes) {
                GLES20.glDeleteTextures(1, new int[] { handle }, 0);
            }
            sPendingDeletes.clear();
        }
    }
}
