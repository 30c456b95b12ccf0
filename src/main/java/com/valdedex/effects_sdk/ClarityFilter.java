/*
 * Holds a saturation and a sharpness fixed at construction, and binds both as float uniforms of
 * the clarity shader each time the renderer draws.
 */
package com.valdedex.effects_sdk;

/** Sharpens as GPUImageSharpenFilter, then scales saturation as SaturationFilter. */
class ClarityFilter extends GPUFilterDefinition {

    private final float mSaturation;
    private final float mSharpness;

    ClarityFilter(float saturation, float sharpness) {
        mSaturation = saturation;
        mSharpness = sharpness;
    }

    @Override
    public String getFragmentShaderName() {
        return "clarity_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // The names must match the shader's uniforms, since a misspelt one is silently ignored.
        setUniform(programHandle, "saturation", mSaturation);
        setUniform(programHandle, "sharpness", mSharpness);
    }
}
