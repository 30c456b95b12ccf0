package com.valdedex.effects_sdk;

/** Scales colourfulness around each pixel's luminance: 0 is grey, 1 unchanged, 2 twice as vivid. */
class SaturationFilter extends GPUFilterDefinition {

    private final float mSaturation;

    SaturationFilter(float saturation) {
        mSaturation = saturation;
    }

    @Override
    public String getFragmentShaderName() {
        return "saturation_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // Sent on every bind; the value is fixed for the filter's life because mSaturation is
        // final.
        setUniform(programHandle, "saturation", mSaturation);
    }
}
