package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

/**
 * A filter drawn in stages 0..getMaxStage(), one pass each. By default each later pass keeps the
 * original input and gets the previous pass's output as the texture "passTexture" (unit 2), so a
 * blur pass can be combined with the original image.
 */
abstract class GPUImageMultiPassFilter extends GPUFilterDefinition {

    private int mStage;
    private Bitmap mPassOutput;
    private int mPassTexture;

    int getActiveStage() {
        return mStage;
    }

    /** The last stage; two passes unless a filter says otherwise. */
    int getMaxStage() {
        return 1;
    }

    void incrementStage() {
        mStage++;
    }

    /**
     * @return the input for the coming pass, or null to keep the current one
     */
    Bitmap getOverrideBitmap(Bitmap previousOutput) {
        // Keeps the previous pass's output for bindAdditionalTextures; returning null leaves the
        // original image as the next pass's input.
        mPassOutput = previousOutput;
        return null;
    }

    void reset() {
        // Clearing the output means the first pass of a new run binds no passTexture.
        mStage = 0;
        mPassOutput = null;
    }

    @Override
    public void bindAdditionalTextures(int programHandle) {
        if (mPassOutput != null) {
            // The handle from the last bind is passed in and the result kept, so destroy can free
            // it.
            mPassTexture = bindTexture(programHandle, "passTexture", 2, mPassOutput, mPassTexture);
        }
    }

    @Override
    public void destroy() {
        // Zero means no handle, so a second destroy does nothing.
        if (mPassTexture != 0) {
            TextureHandleManager.deleteTexture(mPassTexture);
            mPassTexture = 0;
        }
    }
}
