package com.valdedex.effects_sdk;

/** Adds the brightness (-1 to 1; 0 leaves the image unchanged) to each colour. */
class BrightnessFilter extends GPUFilterDefinition {

    private final float mBrightness;

    BrightnessFilter(float brightness) {
        mBrightness = brightness;
    }

    @Override
    public String getFragmentShaderName() {
        return "brightness_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // The uniform name must match its declaration in brightness_fragment_shader.glsl.
        setUniform(programHandle, "brightness", mBrightness);
    }
}
