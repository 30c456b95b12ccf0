package com.valdedex.effects_sdk;

/** A filter whose effect reaches a radius, as a fraction of the image width. */
interface RadialFilter {
    /**
     * The radius is a fraction of the width; for example, 0.5 reaches half the image width.
     */
    void setRadius(float radius);
}
