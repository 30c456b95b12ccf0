package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Hard light blend of the overlay onto the image, mixed in by alpha. */
class GPUImageHardLightBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageHardLightBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "hard_light_blend_fragment_shader.glsl";
    }
}
