package com.valdedex.effects_sdk;

/**
 * Miniature look in two passes: a horizontal Gaussian blur, then the vertical blur of that,
 * mixed in above and below a sharp horizontal band through the middle of the image.
 */
class GPUImageTiltShiftFilter extends GPUImageMultiPassFilter {

    private static final float BLUR_SIZE = 2f;

    private final float mTexelWidth;
    private final float mTexelHeight;

    GPUImageTiltShiftFilter(int width, int height) {
        mTexelWidth = 1f / width;
        mTexelHeight = 1f / height;
    }

    @Override
    public String getFragmentShaderName() {
        // The shader name changes with the stage, so the renderer rebuilds its program between the
        // two passes.
        return getActiveStage() == 0 ? "gaussian_blur_fragment_shader.glsl" : "tilt_shift_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        if (getActiveStage() == 0) {
            // Stage 0 steps two pixels sideways per tap: width 400 gives 0.005.
            setUniform(programHandle, "blurStep", mTexelWidth * BLUR_SIZE, 0f);
        } else {
            // Stage 1 steps vertically over the first pass's output.
            setUniform(programHandle, "blurStep", 0f, mTexelHeight * BLUR_SIZE);
        }
    }
}
