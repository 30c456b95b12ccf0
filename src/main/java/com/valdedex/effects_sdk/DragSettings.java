/*
 * Holds one item's position, size, parent offset, angle and scale values as plain package-visible
 * fields.
 */
package com.valdedex.effects_sdk;

class DragSettings {
    protected int left;
    protected int top;

    protected int imageWidth;
    protected int imageHeight;

    protected int parentOffsetX;
    protected int parentOffsetY;

    protected float angle;
    protected float scaleFactor;
    protected float xScale;
    protected float yScale;
}
