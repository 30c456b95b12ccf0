// Stand-in for the device's EGL: the EGL10 that EGLContext.getEGL() returns in tests (found by the
// EGLContext stand-in in this test class path, not a Robolectric shadow), forwarding the calls
// GPUFilterRunner makes to Mesa's EGL (surfaceless platform, software rendering) through LWJGL.
package com.valdedex.standin.gpu;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.opengles.GLES;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.ThreadLocalUtil;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class MesaEGL {

    private static final String SANDBOX_COUNT = "com.valdedex.standin.gpu.sandboxes";
    private static final int EGL_PLATFORM_SURFACELESS_MESA = 0x31DD;

    static {
        // Each Robolectric sandbox (one per SDK and mode set in a test JVM) loads its own copy of
        // LWJGL. A JNI library file may be loaded by one class loader only, so each copy extracts
        // its natives into a folder of its own.
        synchronized (System.class) {
            int sandbox = Integer.getInteger(SANDBOX_COUNT, 0) + 1;
            System.setProperty(SANDBOX_COUNT, String.valueOf(sandbox));
            Configuration.SHARED_LIBRARY_EXTRACT_DIRECTORY.set("lwjgl_" + System.getProperty("user.name") + "_" + sandbox);
        }
        // GLES of the first copy puts its table of missing functions in a process-wide JNI slot,
        // and GLES of a later copy refuses to start while it is there: clear it (the tables are
        // alike) before GLES starts here.
        Library.initialize();
        ThreadLocalUtil.setFunctionMissingAddresses(0);
    }

    public static final EGL10 INSTANCE = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, MesaEGL::invoke);

    static class Display extends EGLDisplay {
        final long handle;

        Display(long handle) {
            this.handle = handle;
        }
    }

    static class Config extends EGLConfig {
        final long handle;

        Config(long handle) {
            this.handle = handle;
        }
    }

    static class Surface extends EGLSurface {
        final long handle;

        Surface(long handle) {
            this.handle = handle;
        }
    }

    private static Object invoke(Object proxy, Method method, Object[] a) {
        switch (method.getName()) {
            // The native display argument is ignored here; the device's EGL uses it to pick the
            // display.
            case "eglGetDisplay":
                // The default display of Mesa's surfaceless platform, which needs no window system.
                // (LWJGL's eglGetPlatformDisplayEXT refuses a null native display, so the function
                // is called directly.)
                return new Display(JNI.invokePPP(EGL_PLATFORM_SURFACELESS_MESA, 0L, 0L,
                        EGL.getCapabilities().eglGetPlatformDisplayEXT));
            case "eglInitialize": {
                int[] major = new int[1];
                int[] minor = new int[1];
                boolean ok = org.lwjgl.egl.EGL10.eglInitialize(display(a[0]), major, minor);
                int[] version = (int[]) a[1];
                version[0] = major[0];
                version[1] = minor[0];
                return ok;
            }
            case "eglChooseConfig": {
                EGLConfig[] configs = (EGLConfig[]) a[2];
                int[] count = (int[]) a[4];
                PointerBuffer found = configs == null ? null : PointerBuffer.allocateDirect((Integer) a[3]);
                boolean ok = org.lwjgl.egl.EGL10.eglChooseConfig(display(a[0]), pbufferConfig((int[]) a[1]), found, count);
                for (int i = 0; configs != null && i < count[0]; i++) {
                    configs[i] = new Config(found.get(i));
                }
                return ok;
            }
            case "eglCreateContext": {
                // A failed call still gives a context with handle 0, not EGL_NO_CONTEXT as on a
                // device.
                long context = org.lwjgl.egl.EGL10.eglCreateContext(display(a[0]), ((Config) a[1]).handle,
                        context(a[2]), (int[]) a[3]);
                // The platform's own context class (loaded outside the sandbox, as EGL10.EGL_NO_CONTEXT).
                return ReflectionHelpers.callConstructor(EGL10.EGL_NO_CONTEXT.getClass(),
                        ClassParameter.from(long.class, context));
            }
            case "eglCreatePbufferSurface":
                // A failed call still gives a Surface with handle 0, where the device's EGL
                // returns EGL_NO_SURFACE.
                return new Surface(org.lwjgl.egl.EGL10.eglCreatePbufferSurface(display(a[0]), ((Config) a[1]).handle,
                        (int[]) a[2]));
            case "eglMakeCurrent": {
                boolean ok = org.lwjgl.egl.EGL10.eglMakeCurrent(display(a[0]), surface(a[1]), surface(a[2]),
                        context(a[3]));
                if (ok && context(a[3]) != 0) {
                    // GLES functions are looked up per thread once a context is current on it.
                    GLES.createCapabilities();
                }
                return ok;
            }
            case "eglGetError":
                return org.lwjgl.egl.EGL10.eglGetError();
            default:
                // EGL10 methods not listed above throw here, though the device's EGL implements
                // them.
                throw new UnsupportedOperationException("MesaEGL: " + method.getName());
        }
    }

    /**
     * Without an EGL_SURFACE_TYPE, EGL asks for window configs, which a device also offers for
     * pbuffers; Mesa's surfaceless platform has pbuffer configs only, so those are asked for.
     */
    private static int[] pbufferConfig(int[] attribs) {
        for (int i = 0; attribs[i] != EGL10.EGL_NONE; i += 2) {
            if (attribs[i] == EGL10.EGL_SURFACE_TYPE) {
                return attribs;
            }
        }
        int[] withType = new int[attribs.length + 2];
        withType[0] = EGL10.EGL_SURFACE_TYPE;
        withType[1] = EGL10.EGL_PBUFFER_BIT;
        System.arraycopy(attribs, 0, withType, 2, attribs.length);
        return withType;
    }

    private static long display(Object display) {
        return ((Display) display).handle;
    }

    private static long surface(Object surface) {
        return surface instanceof Surface ? ((Surface) surface).handle : 0L;
    }

    private static long context(Object context) {
        return context == null ? 0L : ReflectionHelpers.<Long>getField(context, "mEGLContext");
    }
}
