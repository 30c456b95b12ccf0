package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * One GLSL filter: names its fragment shader asset (drawn with the shared vertex shader by
 * GPUImageRenderer), binds its own uniforms and extra textures, and frees its GL resources.
 */
abstract class GPUFilterDefinition {

    /** Uploads the bitmaps of every filter; all GL work happens on GPUFilterRunner's thread. */
    static TextureHandleManager sTextureHandleManager = new TextureHandleManager();

    /** Asset file name of the fragment shader, e.g. "sepia_fragment_shader.glsl". */
    public abstract String getFragmentShaderName();

    /** Sets the filter's uniforms on the program in use. */
    public void bindAdditionalInputs(int programHandle) {
    }

    /** Binds textures beyond the input image (texture unit 0 is the input). */
    public void bindAdditionalTextures(int programHandle) {
    }

    /** Frees the GL resources; called after the render. */
    public void destroy() {
    }

    /**
     * Clamps value into [min, max], e.g. minMax(300, 0, 255) gives 255; if min exceeds max, the
     * result is always min.
     */
    protected int minMax(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Sets a float, vec2 or vec3 uniform by name; GL ignores a uniform the shader lacks. */
    protected static void setUniform(int programHandle, String name, float... values) {
        int location = GLES20.glGetUniformLocation(programHandle, name);
        if (values.length == 1) {
            GLES20.glUniform1f(location, values[0]);
        } else if (values.length == 2) {
            GLES20.glUniform2f(location, values[0], values[1]);
        } else {
            GLES20.glUniform3f(location, values[0], values[1], values[2]);
        }
    }

    /**
     * Uploads a bitmap and binds it on texture unit {@code unit} to the sampler {@code name}.
     * Deletes {@code oldHandle} first; returns the new handle (0 if nothing was uploaded).
     */
    protected static int bindTexture(int programHandle, String name, int unit, Bitmap bitmap,
                                     int oldHandle) {
        // The old upload is freed before the new one, so a filter bound again holds one texture
        // per sampler, not one per bind.
        if (oldHandle != 0) {
            TextureHandleManager.deleteTexture(oldHandle);
        }
        // The unit is chosen before the bind, so the texture lands on this unit and not on unit 0,
        // which holds the input image.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        int handle = sTextureHandleManager.loadTexture(bitmap, false);
        // A handle of 0 means the upload failed; nothing is bound and the sampler keeps its
        // earlier unit.
        if (handle != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, name), unit);
        }
        return handle;
    }
}
