package com.valdedex.effects_sdk;

/**
 * Shifts the colour balance along one axis by amount/255: mode 1 cyan-red, 2 magenta-green,
 * 3 yellow-blue; a positive amount moves toward red, green or blue.
 */
class ColorBalanceFilter extends GPUFilterDefinition {

    private final float[] mShift = new float[3];

    ColorBalanceFilter(int mode, int amount) {
        // A mode outside 1..3 is clamped to the nearest end, and only that one channel is
        // non-zero. For example, amount 51 gives a shift of 0.2.
        mShift[minMax(mode, 1, 3) - 1] = amount / 255f;
    }

    @Override
    public String getFragmentShaderName() {
        return "color_balance_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle) {
        setUniform(programHandle, "shift", mShift);
    }
}
