package com.valdedex.effects_sdk;

/** Pinches the image toward the centre within the radius; a negative scale pushes it out. */
class GPUImagePinchFilter extends GPUFilterDefinition implements CenteredFilter, RadialFilter, ScaleFilter {

    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mRadius = 1f;
    private float mScale = 0.5f;

    @Override
    public void setCenter(double x, double y) {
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
        return "pinch_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "center", mCenterX, mCenterY);
        setUniform(programHandle, "radius", mRadius);
        setUniform(programHandle, "scale", mScale);
    }
}
