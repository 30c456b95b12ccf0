package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/** Overlay blend of the overlay onto the image, mixed in by alpha. */
class GPUImageOverlayBlendFilter extends GPUImageAlphaBlendFilter {

    GPUImageOverlayBlendFilter(Bitmap overlay, float alpha) {
        // Passes alpha as both of the parent's float arguments.
        super(overlay, alpha, alpha);
    }

    @Override
    public String getFragmentShaderName() {
        return "overlay_blend_fragment_shader.glsl";
    }
}
