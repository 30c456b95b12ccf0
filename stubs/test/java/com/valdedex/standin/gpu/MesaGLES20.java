// Stand-in for the device's android.opengl.GLES20: a Robolectric shadow that forwards the calls
// the filter renderer and JNIBridge make to Mesa's software GLES through LWJGL. Buffers must be
// direct (as LWJGL reads them by address); GPUImageRenderer and JNIBridge use direct buffers.
package com.valdedex.standin.gpu;

import org.lwjgl.opengles.GLES20;
import org.lwjgl.system.MemoryUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;

@Implements(android.opengl.GLES20.class)
public class MesaGLES20 {

    @Implementation
    protected static int glCreateShader(int type) {
        return GLES20.glCreateShader(type);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        GLES20.glShaderSource(shader, source);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
        // A null array or a negative offset fails here on the array access itself, unlike
        // Android's GLES20, which checks both first and throws IllegalArgumentException.
        params[offset] = GLES20.glGetShaderi(shader, name);
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return GLES20.glGetShaderInfoLog(shader);
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        GLES20.glDeleteShader(shader);
    }

    @Implementation
    protected static int glCreateProgram() {
        return GLES20.glCreateProgram();
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
        params[offset] = GLES20.glGetProgrami(program, name);
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        GLES20.glUseProgram(program);
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        GLES20.glUniform1i(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        GLES20.glUniform1f(location, x);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        GLES20.glUniform2f(location, x, y);
    }

    @Implementation
    protected static void glUniform3f(int location, float x, float y, float z) {
        GLES20.glUniform3f(location, x, y, z);
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
                                                Buffer pointer) {
        GLES20.nglVertexAttribPointer(index, size, type, normalized, stride, MemoryUtil.memAddress(pointer));
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int index) {
        GLES20.glDisableVertexAttribArray(index);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        // An array too short for n fails here with ArrayIndexOutOfBoundsException after some
        // textures are already made, unlike Android's GLES20, which checks the length first and
        // throws IllegalArgumentException before making any.
        for (int i = 0; i < n; i++) {
            textures[offset + i] = GLES20.glGenTextures();
        }
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    @Implementation
    protected static void glTexParameteri(int target, int name, int param) {
        GLES20.glTexParameteri(target, name, param);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            GLES20.glDeleteTextures(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        GLES20.nglReadPixels(x, y, width, height, format, type, MemoryUtil.memAddress(pixels));
    }
}
