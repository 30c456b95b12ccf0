/*
 * Names the sketch fragment shader and gives it the size of one pixel in texture coordinates as
 * the texelSize uniform.
 */
package com.valdedex.effects_sdk;

/** Pencil sketch: dark Sobel edges of the luminance on white. */
class GPUImageSketchFilter extends GPUFilterDefinition {

    private final float mTexelWidth;
    private final float mTexelHeight;

    GPUImageSketchFilter(int width, int height) {
        // One pixel as a fraction of the width: a width of 1080 gives about 0.000926. A zero width
        // yields Infinity rather than an exception.
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    @Override
    public String getFragmentShaderName() {
        return "sketch_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "texelSize", mTexelWidth, mTexelHeight);
    }
}
