package com.valdedex.effects_sdk;

/**
 * Photoshop-style levels on one channel: input levels (0..255) at or below black become 0, at or
 * above white become 1, and the mid level becomes one half (a gamma curve in between).
 */
class LevelsFilter extends GPUFilterDefinition {

    private final float mBlack;
    private final float mWhite;
    private final float mGamma;
    private final float[] mChannels = { 1f, 1f, 1f };

    /**
     * @param channel 1 red, 2 green, 3 blue, anything else all three
     */
    LevelsFilter(int black, int mid, int white, int channel) {
        // Levels are normalised to 0..1 for the shader.
        mBlack = black / 255f;
        mWhite = white / 255f;
        // This is where mid sits between black and white, clamped to 0.01..0.99 so the logarithm
        // stays finite and non-zero. For example, black 0, mid 64, white 255 gives 0.251, and
        // gamma = ln 0.5 / ln 0.251 ≈ 0.50.
        float midPosition = Math.min(Math.max((mid - black) / (float) (white - black), 0.01f), 0.99f);
        mGamma = (float) (Math.log(0.5) / Math.log(midPosition));
        if (channel >= 1 && channel <= 3) {
            // The mask is 1 only for the chosen channel, so the others are left out.
            mChannels[0] = mChannels[1] = mChannels[2] = 0f;
            mChannels[channel - 1] = 1f;
        }
    }

    @Override
    public String getFragmentShaderName() {
        return "levels_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "black", mBlack);
        setUniform(programHandle, "white", mWhite);
        setUniform(programHandle, "gamma", mGamma);
        // These uniform names must match the ones in levels_fragment_shader.glsl.
        setUniform(programHandle, "channels", mChannels);
    }
}
