package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/**
 * Lays the overlay bitmap (the second texture, stretched over the image) on the image by its own
 * alpha. The blend-mode filters extend it: they blend the overlay's colour with their formula
 * and then mix the result in the same way.
 */
class GPUImageAlphaBlendFilter extends GPUFilterDefinition {

    private final Bitmap mOverlay;
    private final float mMix;
    private final float mAlpha;
    /**
     * 0 means no texture is held.
     */
    private int mOverlayTexture;

    /**
     * @param mix   the overlay's share of the colour (1 lays it on fully)
     * @param alpha the overlay's share of the result's alpha (no effect on an opaque image)
     */
    GPUImageAlphaBlendFilter(Bitmap overlay, float mix, float alpha) {
        mOverlay = overlay;
        mMix = mix;
        mAlpha = alpha;
    }

    @Override
    public String getFragmentShaderName() {
        return "alpha_blend_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "mixturePercent", mMix);
        setUniform(programHandle, "alpha", mAlpha);
    }

    @Override
    public void bindAdditionalTextures(int programHandle) {
        // Uses unit 1 because unit 0 is the input image; passing the current handle frees the
        // previous upload when the filter is bound again.
        mOverlayTexture = bindTexture(programHandle, "inputImageTexture2", 1, mOverlay, mOverlayTexture);
    }

    @Override
    public void destroy() {
        // The handle is reset to 0 so that a second destroy or a later bind does not delete it
        // again.
        if (mOverlayTexture != 0) {
            TextureHandleManager.deleteTexture(mOverlayTexture);
            mOverlayTexture = 0;
        }
    }
}
