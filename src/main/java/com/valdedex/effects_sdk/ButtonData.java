package com.valdedex.effects_sdk;

/**
 * What a ProgressButton shows: a thumbnail, once its pack's files are there.
 */
interface ButtonData {
    String getThumbUrl();

    /**
     * While this is false, the thumbnail is not shown.
     */
    boolean hasAllAssets();
}
