package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/**
 * Maps each channel through a ready-made curve image, as the tone curve does: pixel x of its
 * middle row holds the output for input level x (256 pixels wide).
 */
class PreCalculatedCurveFilter extends GPUFilterDefinition {

    private final Bitmap mCurveImage;
    /**
     * Stays 0 until the first bind, and is set back to 0 after destroy.
     */
    private int mCurveTexture;

    PreCalculatedCurveFilter(Bitmap curveImage) {
        mCurveImage = curveImage;
    }

    @Override
    public String getFragmentShaderName() {
        return "image_tone_curve_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalTextures(int programHandle) {
        // The curve uses texture unit 1. The handle that comes back is stored and passed in again
        // on the next bind.
        mCurveTexture = bindTexture(programHandle, "toneCurveTexture", 1, mCurveImage, mCurveTexture);
    }

    @Override
    public void destroy() {
        // The guard keeps a filter that was never bound, or is destroyed twice, from queueing
        // handle 0 for deletion.
        if (mCurveTexture != 0) {
            TextureHandleManager.deleteTexture(mCurveTexture);
            mCurveTexture = 0;
        }
    }
}
