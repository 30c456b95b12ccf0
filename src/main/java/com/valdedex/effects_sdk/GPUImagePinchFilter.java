package com.valdedex.effects_sdk;

/**
 * Pinches the image toward the centre within the radius; a negative scale pushes it out. It takes
 * the bulge's centre, radius and scale.
 */
class GPUImagePinchFilter extends GPUImageBulgeFilter {

    GPUImagePinchFilter() {
        // Starts with radius 1, replacing whatever the bulge constructor set.
        setRadius(1f);
    }

    @Override
    public String getFragmentShaderName() {
        return "pinch_fragment_shader.glsl";
    }
}
