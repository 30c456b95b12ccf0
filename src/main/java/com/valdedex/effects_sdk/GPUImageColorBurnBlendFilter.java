package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Colour burn blend of the overlay onto the image, mixed in by alpha. */
class GPUImageColorBurnBlendFilter extends GPUImageAlphaBlendFilter {

    /**
     * One value serves as both mix and alpha, so 0.5 mixes in half the burned colour and half the
     * overlay's alpha.
     */
    GPUImageColorBurnBlendFilter(Bitmap overlay, float alpha) {
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "color_burn_blend_fragment_shader.glsl";
    }
}
