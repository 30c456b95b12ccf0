package com.valdedex.effects_sdk;

/** A 2-D point, as iOS's CGPoint. */
class CGPoint {
    /**
     * The fields are mutable, so a shared instance changes for every holder.
     */
    double x;
    double y;

    CGPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
