package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/**
 * Hue blend: the overlay's hue with the image's saturation and luminosity, mixed in by alpha.
 */
class HueBlendFilter extends GPUImageAlphaBlendFilter {

    HueBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "hue_blend_fragment_shader.glsl";
    }
}
