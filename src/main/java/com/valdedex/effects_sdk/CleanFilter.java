/*
 * Draws the input through its shader with no uniforms or extra textures.
 */
package com.valdedex.effects_sdk;

/** Draws the image unchanged. */
class CleanFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        return "clean_fragment_shader.glsl";
    }
}
