/*
 * Turns the image size into one texel's width and height. On each draw it binds that with the
 * intensity, so the 3x3 kernel samples neighbours one pixel apart.
 */
package com.valdedex.effects_sdk;

/** Embossed relief from a 3x3 convolution whose diagonal strength is the intensity (default 1). */
class GPUImageEmbossFilter extends GPUFilterDefinition implements IntensityFilter {

    private final float mTexelWidth;
    private final float mTexelHeight;
    private float mIntensity = 1f;

    GPUImageEmbossFilter(int width, int height) {
        // For a 400-pixel-wide image, 1/400 gives 0.0025. A width or height of 0 would give
        // infinity.
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    @Override
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public String getFragmentShaderName() {
        return "emboss_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // This overrides the texelSize that the renderer set just before, so the size given to the
        // constructor sets the step.
        setUniform(programHandle, "texelSize", mTexelWidth, mTexelHeight);
        setUniform(programHandle, "intensity", mIntensity);
    }
}
