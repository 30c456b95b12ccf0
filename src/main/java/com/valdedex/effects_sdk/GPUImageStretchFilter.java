/*
 * Keeps a movable centre for the stretch shader and uploads it as the center uniform each time the
 * program's inputs are bound.
 */
package com.valdedex.effects_sdk;

/** Funhouse-mirror stretch: the middle around the centre swells, the edges are squeezed. */
class GPUImageStretchFilter extends GPUFilterDefinition implements CenteredFilter {

    /**
     * The default centre is 0.5, 0.5. The doubles passed to setCenter are narrowed to float.
     */
    private float mCenterX = 0.5f;
    private float mCenterY = 0.5f;

    @Override
    public void setCenter(double x, double y) {
        mCenterX = (float) x;
        mCenterY = (float) y;
    }

    @Override
    public String getFragmentShaderName() {
        return "stretch_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "center", mCenterX, mCenterY);
    }
}
