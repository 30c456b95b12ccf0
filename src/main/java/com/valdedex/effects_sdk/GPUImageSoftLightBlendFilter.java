package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Soft light blend of the overlay onto the image, mixed in by alpha. */
class GPUImageSoftLightBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageSoftLightBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "soft_light_blend_fragment_shader.glsl";
    }
}
