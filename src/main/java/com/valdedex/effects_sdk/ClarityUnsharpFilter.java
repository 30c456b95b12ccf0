package com.valdedex.effects_sdk;

/**
 * Unsharp mask in two passes: a horizontal Gaussian blur, then the vertical blur of that, whose
 * difference from the image is added back times the intensity; the saturation is then scaled.
 */
class ClarityUnsharpFilter extends GPUImageMultiPassFilter implements IntensityFilter {

    private final float mTexelWidth;
    private final float mTexelHeight;
    private float mIntensity = 1f;
    private float mSaturation = 1f;
    private float mBlurSize = 1f;

    ClarityUnsharpFilter(int width, int height) {
        // This is float division, so a zero width or height gives an infinite texel size rather
        // than an exception.
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    @Override
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    void setSaturation(float saturation) {
        mSaturation = saturation;
    }

    /** Spacing of the blur's nine samples, in pixels. */
    void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
    }

    @Override
    public String getFragmentShaderName() {
        return getActiveStage() == 0 ? "gaussian_blur_fragment_shader.glsl" : "clarity_unsharp_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        if (getActiveStage() == 0) {
            // Stage 0 blurs along x only. Stage 1 blurs its output along y only, so together they
            // form a 2-D blur.
            setUniform(programHandle, "blurStep", mTexelWidth * mBlurSize, 0f);
        } else {
            setUniform(programHandle, "blurStep", 0f, mTexelHeight * mBlurSize);
        }
        // Intensity and saturation are bound in both stages, with the same names.
        setUniform(programHandle, "intensity", mIntensity);
        setUniform(programHandle, "saturation", mSaturation);
    }
}
