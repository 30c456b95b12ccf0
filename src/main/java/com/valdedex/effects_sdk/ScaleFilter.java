package com.valdedex.effects_sdk;

/** A filter with an adjustable strength of distortion. */
interface ScaleFilter {
    /**
     * The range and neutral value depend on the implementing filter.
     */
    void setScale(float scale);
}
