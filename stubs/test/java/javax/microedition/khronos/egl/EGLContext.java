// Stand-in, on the test classpath, for the platform's javax.microedition.khronos.egl.EGLContext.
// Robolectric never loads javax.* classes into its sandbox, so the platform class (whose EGL is
// native) cannot be shadowed; this one, found first on the classpath, hands out the EGL10 of the
// GPU stand-in (com.valdedex.standin.gpu.MesaEGL) from the sandbox of the class that asks.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {

    public static EGL getEGL() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        try {
            // Per class loader here; the platform's is one.
            return (EGL) Class.forName("com.valdedex.standin.gpu.MesaEGL", true, caller.getClassLoader())
                    .getField("INSTANCE").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract GL getGL();
}
