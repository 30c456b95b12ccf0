package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Multiply blend of the overlay onto the image, mixed in by alpha. */
class GPUImageMultiplyBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageMultiplyBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "multiply_blend_fragment_shader.glsl";
    }
}
