package com.valdedex.effects_sdk;

/** Replaces each colour with its luminance. */
class GreyscaleFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        // Needs no uniforms beyond the input texture the renderer binds.
        return "greyscale_fragment_shader.glsl";
    }
}
