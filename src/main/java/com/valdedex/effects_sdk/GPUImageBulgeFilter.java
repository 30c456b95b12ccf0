/*
 * Keeps a centre, radius and scale that the three setters change between renders, and binds them
 * as uniforms on each draw. The defaults give a quarter-radius disc in the middle of the image.
 */
package com.valdedex.effects_sdk;

/** Magnifies a disc around the centre as through a lens; a larger scale bulges more. */
class GPUImageBulgeFilter extends GPUFilterDefinition implements CenteredFilter, RadialFilter, ScaleFilter {

    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mRadius = 0.25f;
    private float mScale = 0.5f;

    @Override
    public void setCenter(double x, double y) {
        // Narrowed to float for the uniform. The point is in fractions of the image, so (0.5, 0.5)
        // is the middle.
        mCenterX = (float) x;
        mCenterY = (float) y;
    }

    @Override
    public void setRadius(float radius) {
        mRadius = radius;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public String getFragmentShaderName() {
        return "bulge_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // Bound as a vec2 because two values are passed.
        setUniform(programHandle, "center", mCenterX, mCenterY);
        setUniform(programHandle, "radius", mRadius);
        setUniform(programHandle, "scale", mScale);
    }
}
