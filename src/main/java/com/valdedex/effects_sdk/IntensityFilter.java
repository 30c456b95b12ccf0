package com.valdedex.effects_sdk;

/** A filter with an adjustable intensity. */
interface IntensityFilter {
    /**
     * No range is enforced here; each implementation interprets the value.
     */
    void setIntensity(float intensity);
}
