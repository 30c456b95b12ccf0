package com.valdedex.effects_sdk;

/** Tones the image in warm browns through the classic sepia colour matrix. */
class SepiaFilter extends GPUFilterDefinition {

    @Override
    public String getFragmentShaderName() {
        // The shader takes no extra inputs, so no bind method is overridden.
        return "sepia_fragment_shader.glsl";
    }
}
