/*
 * Stores one texel's size from the image size and binds it on each draw, so the edge kernel
 * samples neighbours one pixel away.
 */
package com.valdedex.effects_sdk;

/** White Prewitt edges of the luminance on black. */
class GPUImagePrewittEdgeDetectionFilter extends GPUFilterDefinition {

    private final float mTexelWidth;
    private final float mTexelHeight;

    GPUImagePrewittEdgeDetectionFilter(int width, int height) {
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    @Override
    public String getFragmentShaderName() {
        return "prewitt_edge_detection_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // For 1000x500 this is (0.001, 0.002). It replaces the renderer's earlier texelSize.
        setUniform(programHandle, "texelSize", mTexelWidth, mTexelHeight);
    }
}
