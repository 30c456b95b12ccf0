package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Exclusion blend of the overlay onto the image, mixed in by alpha. */
class GPUImageExclusionBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageExclusionBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "exclusion_blend_fragment_shader.glsl";
    }
}
