/*
 * Stores the swirl's centre, radius and twist angle, which are set through the three filter
 * interfaces. It uploads all of them as uniforms whenever the program's inputs are bound, so
 * values set later take effect at the next bind.
 */
package com.valdedex.effects_sdk;

/** Twists the image around the centre, most at the centre and not at all beyond the radius. */
class GPUImageSwirlFilter extends GPUFilterDefinition implements CenteredFilter, RadialFilter, AngleFilter {

    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;
    private float mRadius = 0.5f;
    private float mAngle = 1f;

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
    public void setAngle(float angle) {
        mAngle = angle;
    }

    @Override
    public String getFragmentShaderName() {
        return "swirl_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // These uniform names must match the swirl shader's declarations. The centre is sent as
        // two floats; radius and angle are sent as single floats.
        setUniform(programHandle, "center", mCenterX, mCenterY);
        setUniform(programHandle, "radius", mRadius);
        setUniform(programHandle, "angle", mAngle);
    }
}
