package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/**
 * Saturation blend: the overlay's saturation with the image's hue and luminosity, mixed in by
 * alpha.
 */
class SaturationBlendFilter extends GPUImageAlphaBlendFilter {

    SaturationBlendFilter(Bitmap overlay, float alpha) {
        // The one alpha is passed for both alpha parameters of the blend.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "saturation_blend_fragment_shader.glsl";
    }
}
