package com.valdedex.effects_sdk;

/** A filter whose effect is centred on a point given as fractions of the image size. */
interface CenteredFilter {
    /**
     * Both values are fractions, so 0.5, 0.5 is the image centre.
     */
    void setCenter(double x, double y);
}
