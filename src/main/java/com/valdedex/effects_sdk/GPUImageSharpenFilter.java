package com.valdedex.effects_sdk;

/** Sharpens against the four neighbouring pixels: 0 leaves the image unchanged, up to about 4. */
class GPUImageSharpenFilter extends GPUFilterDefinition {

    private final float mSharpness;

    GPUImageSharpenFilter(float sharpness) {
        mSharpness = sharpness;
    }

    @Override
    public String getFragmentShaderName() {
        return "sharpen_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        // Only sharpness is set; the neighbour distance comes from the renderer's texelSize for
        // the render size.
        setUniform(programHandle, "sharpness", mSharpness);
    }
}
