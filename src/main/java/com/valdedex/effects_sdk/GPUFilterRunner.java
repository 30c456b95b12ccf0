/*
 * Runs GPU filters off the main thread: run() puts requests in a priority queue, and one render
 * thread takes them one at a time. That thread first sets up an EGL pbuffer context, which it
 * owns, and records its name. GL work is refused on any thread with a different name. Multi-pass
 * filters render again for each stage, with the last output or an override bitmap as input. Each
 * result, or a failure when no bitmap was made, goes back to the request's callback on the main
 * thread. An EffectsShutDown bus event stops the loop, and the next getInstance builds a fresh
 * runner.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;
import android.util.Log;

import com.valdedex.viamenative.JNIBridge;
import com.squareup.otto.Subscribe;

import java.util.concurrent.PriorityBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GPUFilterRunner renders queued filter requests on a dedicated thread
 * with an offscreen (pbuffer) GL context and hands the output bitmaps back on the main thread.
 */
class GPUFilterRunner {

    interface Callback {
        void onRenderComplete( Bitmap bitmap );
        void onFail( String error );
    }

    /**
     * Enum ordering puts HIGH before NORMAL, and the queue hands out the smallest request first,
     * so HIGH requests are taken first.
     */
    enum Priority { HIGH, NORMAL }

    GPUImageRenderer mRenderer;
    /**
     * Set by the render loop and read by processFilterRequest and renderBitmap, which take their
     * input and size from it.
     */
    RenderRequest mCurrentRequest;
    private boolean mShutdown = false;
    
    EGL10 mEGL;
	EGLDisplay mEGLDisplay;
	EGLConfig mEGLConfig;
	EGLConfig[] mEGLConfigs;
	EGLContext mEGLContext;
	EGLSurface mEGLSurface;
	GL10 mGL;

    int mWidth;
    int mHeight;
    /**
     * Name of the thread that made the GL context current; GL calls are allowed only when the
     * calling thread has this name.
     */
    String mThreadOwner;

    /**
     * EGL10 has no constants for ES 2.0, so the EGL values for the ES2 renderable bit and the
     * client-version attribute are declared here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    PriorityBlockingQueue<RenderRequest> mRenderQueue;
    /** Numbers the requests: Date's milliseconds cannot order those queued within one. */
    private long mRequestCount;

    /**
     * Lazy singleton with no locking; the first call, and the first after a shutdown, starts a
     * render thread.
     */
    public static GPUFilterRunner getInstance() {
        // A runner that has been shut down is replaced, not reused, because its render loop has
        // already ended.
        if ( null == mInstance || mInstance.mShutdown ) {
            mInstance = new GPUFilterRunner( 1024, 1024 );
        }

        return mInstance;
    }



    private static GPUFilterRunner mInstance;

    private GPUFilterRunner( int initialWidth, int initialHeight ) {
        mShutdown = false;
        mWidth = initialWidth;
        mHeight = initialHeight;
        mRenderQueue = new PriorityBlockingQueue<>();

        // The context is created inside this thread, so it is current only here; all rendering
        // must happen on this thread.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                initGLContext();
                mRenderer = new GPUImageRenderer();

                // This runnable holds the shutdown subscriber
                final Runnable subscriber = this;
                // The runnable registers itself on the main thread, so its @Subscribe method
                // receives the shutdown event.
                R1PhotoEffectsSDK.getManager().runOnMainThread( new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getInstance().register( subscriber );
                    }
                });

                // The flag is checked only between requests, and take() blocks while the queue is
                // empty.
                while ( !mShutdown ) {
                    try {
                        mCurrentRequest = mRenderQueue.take();

                        // Render size follows each input bitmap, so output matches input
                        // dimensions.
                        mRenderer.setRenderWidth( mCurrentRequest.inputBitmap.getWidth() );
                        mRenderer.setRenderHeight( mCurrentRequest.inputBitmap.getHeight() );

                        processFilterRequest();
                    } catch ( InterruptedException ignore ) {
                    }
                }
            }

            @Subscribe
            public void onEffectsShutdown( Events.EffectsShutDown event ) {
                BusProvider.getInstance().unregister( this );

                mShutdown = true;
            }
        });

        thread.start();
    }

    protected void processFilterRequest() {
        mRenderer.setInputBitmap( mCurrentRequest.inputBitmap );
        mRenderer.setFilter( mCurrentRequest.filter );

        // Without a current GL context, no rendering happens and the request gets no callback.
        if ( !Thread.currentThread().getName().equals( mThreadOwner ) ) {
            return;
        }

        // Surface setup is repeated for every request, so each filter is initialised against the
        // fixed pbuffer size set by getInstance.
        mRenderer.onSurfaceCreated( mGL, mEGLConfig );
        mRenderer.onSurfaceChanged( mGL, mWidth, mHeight );

        Bitmap bm = renderBitmap();

        // Each stage after the first renders again, taking the previous output as input unless the
        // filter supplies an override; reset() then returns the filter to its first stage so it
        // can be reused.
        if ( mCurrentRequest.filter instanceof GPUImageMultiPassFilter ) {
            GPUImageMultiPassFilter mpf = (GPUImageMultiPassFilter) mCurrentRequest.filter;

            while ( mpf.getActiveStage() < mpf.getMaxStage() ) {
                mpf.incrementStage();

                Bitmap override = mpf.getOverrideBitmap( bm );
                if (null != override) mRenderer.setInputBitmap( override );

                bm = renderBitmap();
            }

            mpf.reset();
            sendRenderComplete( mCurrentRequest, bm );
        } else {
            // Done. Send back to main thread.
            sendRenderComplete( mCurrentRequest, bm );
        }
    }

    private void sendRenderComplete( final RenderRequest req, final Bitmap bm ) {
        R1PhotoEffectsSDK.getManager().runOnMainThread( new Runnable() {
            @Override
            public void run() {
                // A bitmap that could not be made is reported as a failure.
                if ( bm == null ) req.callback.onFail( "No output bitmap" );
                else req.callback.onRenderComplete( bm );
            }
        });
    }    

    protected void initGLContext() {        
        int[] version = new int[2];
        int[] contextAttrs = new int[] {
            EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL10.EGL_NONE
        };
        int[] attribList = new int[] {
        	EGL10.EGL_WIDTH, mWidth,
        	EGL10.EGL_HEIGHT, mHeight,
        	EGL10.EGL_NONE
        };
        
        // EGL setup order matters: initialise the display, pick a config, create the context and
        // pbuffer, then make them current.
        mEGL = (EGL10)EGLContext.getEGL();
        mEGLDisplay = mEGL.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
        mEGL.eglInitialize( mEGLDisplay, version );
        mEGLConfig = chooseConfig();  
        
        mEGLContext = mEGL.eglCreateContext( mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttrs );
        // The offscreen pbuffer replaces a window surface, so rendering needs no view.
        mEGLSurface = mEGL.eglCreatePbufferSurface( mEGLDisplay, mEGLConfig, attribList );
        
        mEGL.eglMakeCurrent( mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext );
        mGL = (GL10) mEGLContext.getGL();  

        mThreadOwner = Thread.currentThread().getName();        
    }

    /**
     * Ordered by priority, then by creation order within the same priority, so requests with equal
     * priority run first-in first-out.
     */
    protected class RenderRequest implements Comparable<RenderRequest> {
        Bitmap inputBitmap;
        GPUFilterDefinition filter;
        /**
         * Assigned when the request is created, so the order follows the order of calls to run.
         */
        long order = mRequestCount++;
        Priority priority;
        Callback callback;

        RenderRequest( Bitmap inputBitmap, GPUFilterDefinition filter, Priority priority, Callback callback ) {
            this.inputBitmap = inputBitmap;
            this.filter = filter;
            this.callback = callback;
            this.priority = priority;
        }

        @Override
        public int compareTo( RenderRequest r1 ) {
            if ( this.priority == r1.priority ) {
                return Long.compare( this.order, r1.order );
            }

            // Different priorities ignore creation order entirely.
            return this.priority.compareTo( r1.priority );
        }
    }

    /**
     * Runs a filter using a Callback
     * @param bitmap Input bitmap to run the filter
     * @param filter Filter to run on the bitmap
     * @param callback Callback to receive the output bitmap
     */
    public void run( Bitmap bitmap, GPUFilterDefinition filter, Callback callback ) {
        run( bitmap, filter, Priority.NORMAL, callback );
    }

    /**
     * @see {@link #run(android.graphics.Bitmap, GPUFilterDefinition, Callback)}
     */
    public void run( Bitmap inputBitmap, GPUFilterDefinition filter, Priority priority, Callback callback ) {
        // The request is only queued; the callback fires later, on the main thread.
        mRenderQueue.add( new RenderRequest( inputBitmap, filter, priority, callback ) );
    }

    public Bitmap renderBitmap() {
        // Safe Checks
        if ( mRenderer == null ) return null;
        if ( !Thread.currentThread().getName().equals( mThreadOwner ) ) {
            return null;
        }

        // Heavy lifting
        mRenderer.onDrawFrame( mGL );

        // Once the frame is drawn, its pixels are read back through the native bridge into a new
        // ARGB_8888 bitmap the size of the input.
        Bitmap bitmap = null;

        try {
            // If allocation runs out of memory, bitmap stays null: nothing is read back and null is
            // returned.
            bitmap = ImageUtils.createBitmap( mCurrentRequest.inputBitmap.getWidth(),
                                              mCurrentRequest.inputBitmap.getHeight(),
                                              Bitmap.Config.ARGB_8888 );
        } catch ( OutOfMemoryError err ) {
            err.printStackTrace();
        }

		try {
			// If the native library is missing, the blank bitmap is still returned, and the link
			// error is logged.
			if ( bitmap != null ) JNIBridge.glReadPixelsToBitmap( bitmap );
		} catch ( UnsatisfiedLinkError er ) {
			Log.e( "Link error", "Unable to load Viame lib to apply filters." );
		}

        return bitmap;
    }

    /**
     * Asks for an ES2-renderable config with 8-bit RGBA channels and no depth or stencil buffer.
     */
    static int[] ConfigAttribList = new int[] { 	
        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
        EGL10.EGL_DEPTH_SIZE, 0,
        EGL10.EGL_STENCIL_SIZE, 0,
        EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_GREEN_SIZE, 8,
        EGL10.EGL_BLUE_SIZE, 8,
        EGL10.EGL_ALPHA_SIZE, 8,
        EGL10.EGL_NONE
    };
    
    private EGLConfig chooseConfig() {
		int[] num_conf = new int[1];
		// First call passes no array and only counts matching configs; the second call fills an
		// array of that size.
		mEGL.eglChooseConfig( mEGLDisplay, ConfigAttribList, null, 0, num_conf );
		
		int numConfig = num_conf[0];
		mEGLConfigs = new EGLConfig[numConfig];
		
		mEGL.eglChooseConfig( mEGLDisplay, ConfigAttribList, mEGLConfigs, numConfig, num_conf );
		
		// The first config EGL returned is used.
		return mEGLConfigs[0];		
	}
}
