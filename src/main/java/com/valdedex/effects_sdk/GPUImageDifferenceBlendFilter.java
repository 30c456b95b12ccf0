package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Difference blend of the overlay onto the image, mixed in by alpha. */
class GPUImageDifferenceBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageDifferenceBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "difference_blend_fragment_shader.glsl";
    }
}
