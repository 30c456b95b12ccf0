package com.valdedex.effects_sdk;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.EnumSet;

/**
 * The container a draggable belongs to: it supplies its own transform and bounds, so a child can
 * map its region into the coordinates of the outermost layout.
 */
interface Parent {
    /** Appends this container's transform, limited to the given steps, to the matrix. */
    void setMatrix(Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixSettings);

    /** @return the area the container covers, with all its transformations */
    RectF calculateRegion();

    float getScale();

    float getRotation();

    /** Sets the rect to the container's position and size. */
    void getRect(RectF rect);
}
