package com.valdedex.effects_sdk;

/** A filter with an adjustable angle. */
interface AngleFilter {
    /**
     * The units of the angle are set by each implementing filter.
     */
    void setAngle(float angle);
}
