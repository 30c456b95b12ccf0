package com.valdedex.effects_sdk;

/** Scales each colour's distance from mid grey: 1 leaves the image unchanged, 0 makes it grey. */
class GPUImageContrastFilter extends GPUFilterDefinition {

    private final float mContrast;

    /**
     * The amount is not clamped; values above 1 raise contrast, e.g. 2 doubles each colour's
     * distance from mid grey.
     */
    GPUImageContrastFilter(float amount) {
        mContrast = amount;
    }

    @Override
    public String getFragmentShaderName() {
        return "contrast_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "contrast", mContrast);
    }
}
