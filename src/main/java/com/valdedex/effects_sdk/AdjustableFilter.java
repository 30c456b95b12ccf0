package com.valdedex.effects_sdk;

/** A filter with one general adjustment value. */
interface AdjustableFilter {
    /**
     * The units and range of the value are set by each implementing filter.
     */
    void setAdjustment(float adjustment);
}
