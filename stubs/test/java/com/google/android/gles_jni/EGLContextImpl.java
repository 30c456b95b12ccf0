// Stand-in, on the test classpath, for the platform's com.google.android.gles_jni.EGLContextImpl,
// which builds a native GLImpl (unavailable off the device) as soon as EGL10's constants are made.
// This one keeps the context's handle only; getGL() has no GL10 to give (the renderer uses GLES20).
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Null here, unlike the platform's GLImpl.
        return null;
    }
}
