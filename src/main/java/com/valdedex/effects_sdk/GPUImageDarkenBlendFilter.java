package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Darken blend of the overlay onto the image, mixed in by alpha. */
class GPUImageDarkenBlendFilter extends GPUImageAlphaBlendFilter {

    /**
     * One value serves as both mix and alpha, so 1 lays the full darken result over the image.
     */
    GPUImageDarkenBlendFilter(Bitmap overlay, float alpha) {
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "darken_blend_fragment_shader.glsl";
    }
}
