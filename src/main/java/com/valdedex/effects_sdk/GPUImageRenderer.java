package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the input bitmap through the filter's shaders into the current EGL surface, at the
 * render size from its lower left corner. The quad maps the bitmap's top row to the bottom of
 * the framebuffer, so glReadPixels (whose rows start at the bottom) reads it back upright.
 */
class GPUImageRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER = "vertex_shader.glsl";

    /** Corners of a full-screen triangle strip; the vertex shader derives texture coordinates. */
    private static final float[] QUAD = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private int mRenderWidth;
    private int mRenderHeight;
    private Bitmap mInputBitmap;
    private GPUFilterDefinition mFilter;
    private int mProgram;
    private String mProgramShader;

    GPUImageRenderer() {
        // Rewinds to 0 so the vertex pointer reads from the first corner.
        mQuad.put(QUAD).position(0);
    }

    public void setRenderWidth(int width) {
        mRenderWidth = width;
    }

    public void setRenderHeight(int height) {
        mRenderHeight = height;
    }

    public void setInputBitmap(Bitmap bitmap) {
        mInputBitmap = bitmap;
    }

    public void setFilter(GPUFilterDefinition filter) {
        mFilter = filter;
    }

    /** Builds the filter's program. */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Deletes the old program so a shader change per stage does not leak one program per
        // rebuild.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
        }
        mProgramShader = mFilter.getFragmentShaderName();
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, mProgramShader);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // Flagged for deletion; GL frees them with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e("GPUImageRenderer", mProgramShader + ": " + GLES20.glGetProgramInfoLog(mProgram));
        }
    }

    /** The viewport follows the render size, set on each frame. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A multi-pass filter may name another shader for its current stage.
        if (!mFilter.getFragmentShaderName().equals(mProgramShader)) {
            // The config is never read, so null is enough to rebuild for the new shader.
            onSurfaceCreated(gl, null);
        }
        GLES20.glViewport(0, 0, mRenderWidth, mRenderHeight);
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Uploaded every frame and deleted after the draw, so a new input bitmap needs no extra
        // call.
        int input = GPUFilterDefinition.sTextureHandleManager.loadTexture(mInputBitmap, false);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "inputImageTexture"), 0);
        // One pixel in texture coordinates; filters built with a size set their own.
        GPUFilterDefinition.setUniform(mProgram, "texelSize", 1f / mRenderWidth, 1f / mRenderHeight);
        // Called after the default texelSize, so a filter that sets its own wins.
        mFilter.bindAdditionalInputs(mProgram);
        mFilter.bindAdditionalTextures(mProgram);

        int position = GLES20.glGetAttribLocation(mProgram, "position");
        // Two floats per corner, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        // Four corners draw two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        TextureHandleManager.deleteTexture(input);
    }

    private int loadShader(int type, String assetName) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, readAsset(assetName));
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("GPUImageRenderer", assetName + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static String readAsset(String name) {
        try (InputStream in = R1PhotoEffectsSDK.getManager().ApplicationContext.getAssets().open(name)) {
            // The \A delimiter makes next() return the whole stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            Log.e("GPUImageRenderer", "Missing shader " + name, e);
            return "";
        }
    }
}
