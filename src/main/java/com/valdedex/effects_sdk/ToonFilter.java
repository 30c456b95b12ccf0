package com.valdedex.effects_sdk;

/**
 * Cartoon look: colours posterized to a number of levels, with black outlines where the Sobel
 * edge strength passes the threshold.
 */
class ToonFilter extends GPUFilterDefinition {

    private final float mTexelWidth;
    private final float mTexelHeight;
    /**
     * Default values: outlines start at an edge strength of 0.2, and there are 10 levels per
     * channel.
     */
    private float mThreshold = 0.2f;
    private float mQuantization = 10f;

    ToonFilter(int width, int height) {
        // The size of one pixel in texture coordinates; for example, a width of 800 gives 0.00125.
        // A width or height of 0 gives Infinity rather than an exception.
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    void setThreshold(float threshold) {
        mThreshold = threshold;
    }

    /** Number of levels per colour channel. */
    void setQuantization(float quantization) {
        mQuantization = quantization;
    }

    @Override
    public String getFragmentShaderName() {
        return "toon_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "texelSize", mTexelWidth, mTexelHeight);
        setUniform(programHandle, "threshold", mThreshold);
        // Read on every bind, so the setters take effect at the next bind.
        setUniform(programHandle, "quantizationLevels", mQuantization);
    }
}
