/*
 * A TextView that keeps its own position, size, scale and rotation in fields and draws itself
 * through a matrix built from them, instead of relying on normal layout placement. Gestures call
 * addPosition, setAngle and setScale; setScale goes through calcScale, which resizes the text,
 * re-measures and lays the view out at once. onMeasure picks one of three measuring modes
 * depending on whether width and height are zero, and reMeasure and forceMeasure zero them to
 * choose a mode. updateMatrix builds the transform shared by onDraw, calculateRegion and
 * getBorderRect, while pushSettings and popSettings save and restore the geometry as a stack. The
 * points, hitRect and mMatrix fields are rewritten by each call that uses them, so a returned
 * rectangle holds only until the next such call.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.LinkedList;

class DragText extends TextView {
    public static final float START_SCALE = 1.0f;
    public static final float START_ROTATION = 0.0f;
    /**
     * Bounds that setScale clamps each of the three scale factors into, so 0.5 to 8 times the size
     * at scale 1.
     */
    public static final float MAX_SCALE_FACTOR = 8.0f;
    public static final float MIN_SCALE_FACTOR = 0.5f;

    /**
     * Floors for the scaled size in calcScale; minHeight also floors the height in the second
     * onMeasure branch.
     */
    protected int minWidth = 100;
    protected int minHeight = 80;

    public static final int PARENT_MARGIN = 40;

    protected String name;
    protected int height;
    protected int width;
    protected int left;
    protected int top;
    protected int composeWidth;
    protected int composeHeight;

    /**
     * Used for clipping and bounds in onMeasure, calcScale and calculateRegion when non-null;
     * isValidPosition casts it to DragImage, so it must be one there.
     */
    protected Parent parent;
    protected int parentOffsetX;
    protected int parentOffsetY;

    protected float mXScale = START_SCALE;
    protected float mYScale = START_SCALE;
    protected float mTextScale = START_SCALE;
    protected float mRotationDegrees = START_ROTATION;
    /**
     * Set by addPosition, calcScale and setAngle respectively; they are cleared only through their
     * setters.
     */
    protected boolean moved = false;
    protected boolean scaled = false;
    protected boolean rotated = false;
    protected boolean movable = true;
    protected boolean scalable = true;
    protected boolean rotatable = true;
    protected boolean selected = true;
    protected boolean showBorder = true;
    /**
     * Four corners as x,y pairs, clockwise from the top-left, filled by setupPoints and then
     * mapped in place by mMatrix.
     */
    protected float[] points = new float[8];
    /**
     * Shared result buffer: calculateRegion and getBorderRect return this same object, and
     * containsPoint and isValidPosition overwrite it.
     */
    protected RectF hitRect = new RectF();
    private DisplayMetrics displayMetrics;
    protected Paint mOutlinePaint;
    protected Paint mRedPaint;
    protected Matrix mMatrix = new Matrix();
    protected Layer layer;
    /**
     * Width at scale 1, the base that calcScale multiplies by the x scale; set by setDragWidth or
     * on the first full measure.
     */
    protected int initialWidth;
    /**
     * Height at scale 1, the base that calcScale multiplies by the y scale.
     */
    protected int singleLineHeight;
    protected RectF windowRect = new RectF();
    /**
     * Text size in pixels at scale 1, captured on the first full measure and falling back to 30 if
     * it reads as zero.
     */
    protected float initialTextSize;
    /**
     * Used as a stack: add appends and removeLast takes the newest snapshot.
     */
    protected LinkedList<DragSettings> settingsQueue = new LinkedList<>();

    public DragText(Context context) {
        super(context);
        init();
    }

    public DragText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    /**
     * Every constructor calls this, so the paints and display metrics exist before the first
     * measure or draw; the outline paint strokes 10 pixels on and 5 off.
     */
    protected void init() {
        displayMetrics = getResources().getDisplayMetrics();

        mRedPaint = new Paint();
        mRedPaint.setStrokeWidth(UIHelper.toPx(getContext(), 2.0f));
        mRedPaint.setColor(Color.RED);
        mRedPaint.setStyle(Paint.Style.STROKE);

        // Yellow dotted rectangle
        mOutlinePaint = new Paint();
        mOutlinePaint.setStrokeWidth(UIHelper.toPx(getContext(), 1.0f));
        mOutlinePaint.setColor(Color.parseColor("#f7d80a"));
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10, 5}, 0);
        mOutlinePaint.setPathEffect(dashPathEffect);

        setSelected(true);
    }

    /**
     * Snapshots angle, scales, size, position and parent offsets; mTextScale and the text size are
     * not saved, so a pop does not restore them.
     */
    public void pushSettings() {
        DragSettings settings = new DragSettings();

        settings.angle = mRotationDegrees;
        settings.xScale = mXScale;
        settings.yScale = mYScale;
        settings.imageHeight = height;
        settings.imageWidth = width;
        settings.left = left;
        settings.top = top;
        settings.parentOffsetX = parentOffsetX;
        settings.parentOffsetY = parentOffsetY;

        settingsQueue.add(settings);
    }

    public void popSettings() {

        // Popping an empty stack does nothing.
        if (settingsQueue.size() <= 0)
            return;

        DragSettings settings = settingsQueue.removeLast();

        mRotationDegrees = settings.angle;
        mXScale = settings.xScale;
        mYScale = settings.yScale;
        height = settings.imageHeight;
        width = settings.imageWidth;
        left = settings.left;
        top = settings.top;
        parentOffsetX = settings.parentOffsetX;
        parentOffsetY = settings.parentOffsetY;

        invalidate();
    }

    public void clearSettings() {

        if (settingsQueue.size() <= 0)
            return;

        // Drops every entry except the oldest, then pops it, so the geometry returns to the first
        // snapshot and the stack ends empty; with three entries the loop removes two (i = 2, 1).
        for (int i = settingsQueue.size() - 1; i > 0; i--) {
            settingsQueue.removeLast();
        }

        popSettings();
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getDragHeight() {
        return height;
    }

    public int getDragWidth() {
        return width;
    }

    public float getXScale() {
        return mXScale;
    }

    public void setXScale(float xScale) {
        this.mXScale = xScale;
    }

    public float getYScale() {
        return mYScale;
    }

    public void setYScale(float yScale) {
        this.mYScale = yScale;
    }

    public float getTextScale() {
        return mTextScale;
    }

    public void setTextScale(float textScale) {
        this.mTextScale = textScale;
    }

    /**
     * Reapplies the current scales in composite mode, so setComposeWidth and setComposeHeight must
     * be set first or the measure is bounded by zero.
     */
    public void updateScale() {
        calcScale(mXScale, mYScale, mTextScale, false);
    }


    /**
     * Also becomes the scale-1 base height and resets all scales, so later scaling starts from
     * this value.
     */
    public void setDragHeight(int height) {
        this.height = height;
        this.singleLineHeight = this.height;
        resetScale();
    }

    /**
     * Also becomes the scale-1 base width; since onMeasure skips its full branch while width is
     * non-zero, this size wins over the text's natural width.
     */
    public void setDragWidth(int width) {
        this.width = width;
        this.initialWidth = width;
        resetScale();
    }

    public void setComposeHeight(int height) {
        this.composeHeight = height;
    }

    public void setComposeWidth(int width) {
        this.composeWidth = width;
    }

    private void resetScale() {
        mXScale = START_SCALE;
        mYScale = START_SCALE;
        mTextScale = START_SCALE;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public Parent getParentView() {
        return parent;
    }

    public void setParentView(Parent parent) {
        this.parent = parent;
    }

    public int getParentOffsetX() {
        return parentOffsetX;
    }

    public void setParentOffsetX(int parentOffsetX) {
        this.parentOffsetX = parentOffsetX;
    }

    public int getParentOffsetY() {
        return parentOffsetY;
    }

    public void setParentOffsetY(int parentOffsetY) {
        this.parentOffsetY = parentOffsetY;
    }

    public int getLeftPosition() {
        return left;
    }

    public void setLeftPosition(int left) {
        this.left = left;
    }

    public int getTopPosition() {
        return top;
    }

    public void setTopPosition(int top) {
        this.top = top;
    }

    public boolean isMovable() {
        return movable;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public boolean isMoved() {
        return moved;
    }

    public void setMoved(boolean moved) {
        this.moved = moved;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    /**
     * Integer division; parent width 1080 and width 301 give left = 540 - 150 = 390. No invalidate
     * is issued.
     */
    public void center(int parentWidth, int parentHeight) {
        left = parentWidth / 2 - width / 2;
        top = parentHeight / 2 - height / 2;
    }

    /**
     * Returns the axis-aligned bounds of the translated and rotated box, after the parent's
     * setMatrix has been applied to mMatrix with NO_IMAGE_SCALE.
     */
    public RectF calculateRegion() {
        updateMatrix(MatrixSettings.ALL_SETTINGS);
        if (parent != null)
            parent.setMatrix(mMatrix, MatrixSettings.NO_IMAGE_SCALE);

        setupPoints();
        mMatrix.mapPoints(points);

        Path path = getPath();
        path.computeBounds(hitRect, true);

        return hitRect;
    }

    /**
     * Same bounds but without translation, so at zero rotation this is (0, 0, width, height); with
     * rotation it is the rotated box's bounds around its own center at the origin.
     */
    public RectF getBorderRect() {
        updateMatrix(MatrixSettings.NO_TRANSLATE);

        setupPoints();
        mMatrix.mapPoints(points);

        Path path = getPath();
        path.computeBounds(hitRect, true);

        return hitRect;
    }

    /**
     * Closes the four mapped corners into a quadrilateral so computeBounds yields its bounding
     * box.
     */
    private Path getPath() {
        Path path = new Path();

        path.moveTo(points[0], points[1]);
        path.lineTo(points[2], points[3]);
        path.lineTo(points[4], points[5]);
        path.lineTo(points[6], points[7]);
        path.lineTo(points[0], points[1]);

        return path;
    }

    private void setupPoints() {
        points[0] = 0;
        points[1] = 0;
        points[2] = width;
        points[3] = 0;
        points[4] = width;
        points[5] = height;
        points[6] = 0;
        points[7] = height;
    }


    /**
     * Tests the unrotated box at left/top, so rotation is ignored for hit testing here.
     */
    public boolean containsPoint(int scrnX, int scrnY) {
        hitRect.set(left, top, left + width, top + height);
        return hitRect.contains(scrnX, scrnY);
    }

    /**
     * Tries the shifted box, restores left/top, and reports whether it still overlaps the parent's
     * rectangle; hitRect is left holding the shifted box.
     */
    public boolean isValidPosition(int x, int y, int dx, int dy) {
        int oldLeft = left;
        int oldTop = top;

        left += dx;
        top += dy;

        hitRect.set(left, top, left + width, top + height);

        RectF parentRect = new RectF();
        DragImage dragImage = (DragImage) parent;
        dragImage.getRect(parentRect);
        left = oldLeft;
        top = oldTop;
        return RectF.intersects(parentRect, hitRect);
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isScalable() {
        return scalable;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The view's own selected field drives the dashed border in onDraw; the superclass selected
     * state is not set here.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public Layer getLayer() {
        return layer;
    }

    /**
     * Relative move that marks the view as moved; setPosition below is absolute and leaves the
     * flag alone.
     */
    public void addPosition(int dx, int dy) {
        left += dx;
        top += dy;
        moved = true;
        invalidate();
    }

    public void setPosition(int x, int y) {
        left = x;
        top = y;
        invalidate();
    }

    protected void updateMatrix(EnumSet<MatrixSettings.MatrixType> matrixSettings) {
        // Reset so each call builds from identity; translation is applied before rotation so the
        // rotation pivot can be given in parent coordinates.
        mMatrix.reset();
        if (matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE))
            mMatrix.postTranslate(left, top);

        // Rotation is skipped at 0 degrees. The pivot is the view center, in parent coordinates
        // only when translated; without TRANSLATE, as with getBorderRect, the box sits at the origin.
        if (mRotationDegrees != START_ROTATION && matrixSettings.contains(MatrixSettings.MatrixType.ROTATE)) {
            boolean translated = matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE);
            // width / 2 is integer division: left 100, width 201 gives a pivot x of 200.
            float rotatedXPos = (translated ? left : 0) + width / 2;
            float rotatedYPos = (translated ? top : 0) + height / 2;

            // Rotate about the center of the view
            mMatrix.postRotate(mRotationDegrees, rotatedXPos, rotatedYPos);
        }
    }

    public float getRotation() {
        return mRotationDegrees;
    }


    /**
     * Clamps the position to non-negative and zeroes both sizes, so the next onMeasure takes its
     * full first branch and resets scale and rotation.
     */
    public void reMeasure() {
        left = Math.max(0, left);
        top = Math.max(0, top);
        height = 0;
        width = 0;

        requestLayout();
        invalidate();
    }

    /**
     * Zeroing only the height keeps the current width and routes onMeasure to its second branch,
     * which re-wraps the text.
     */
    public void forceMeasure() {
        height = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // First pass measures unconstrained to find the natural single-line size; the second pass
        // bounds width by initialWidth and height by the screen, so longer text wraps.
        if (width == 0) {

            int unspecifiedWidth;
            int unspecifiedHeight;

            int computedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int computedHeight = MeasureSpec.getSize(heightMeasureSpec);

            unspecifiedWidth = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.UNSPECIFIED);
            unspecifiedHeight = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.UNSPECIFIED);

            super.onMeasure(unspecifiedWidth, unspecifiedHeight);

            singleLineHeight = getMeasuredHeight();

            // Only the first full measure sets initialWidth, so a width from setDragWidth or an
            // earlier measure is kept.
            if (initialWidth == 0) {
                initialWidth = getMeasuredWidth();
            }

            width = initialWidth;
            computedWidth = width;
            computedHeight = Math.min(computedHeight, displayMetrics.heightPixels);

            int atMostWidth = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.AT_MOST);
            int atMostHeight = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.AT_MOST);

            super.onMeasure(atMostWidth, atMostHeight);

            height = getMeasuredHeight();

            if (initialTextSize == 0.0f)
                initialTextSize = getTextSize();

            if (parent != null)
                parent.getRect(windowRect);

            // Fallbacks when the measure produced zero, so calcScale never multiplies a zero base.
            if (initialTextSize == 0.0f)
                initialTextSize = 30f;
            if (singleLineHeight == 0)
                singleLineHeight = 80;

            resetScale();
            resetRotation();
        } else if (height == 0) {
            int computedHeight = MeasureSpec.getSize(heightMeasureSpec);

            int unspecifiedWidth;
            int unspecifiedHeight;

            // Measure with the current width as the upper bound
            int computedWidth = width;

            unspecifiedWidth = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.AT_MOST);
            unspecifiedHeight = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.UNSPECIFIED);

            super.onMeasure(unspecifiedWidth, unspecifiedHeight);
            computedHeight = Math.min(computedHeight, displayMetrics.heightPixels);

            // Measure to the max size
            int atMostWidth = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.AT_MOST);
            int atMostHeight = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.AT_MOST);

            super.onMeasure(atMostWidth, atMostHeight);

            height = getMeasuredHeight();
            height = Math.max(minHeight, Math.min(height, displayMetrics.heightPixels));

        } else {
            // Both sizes known: measure exactly at them so the text lays out in the stored box.
            int widthSpec = MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background, text and border are all drawn in local coordinates 0..width by 0..height,
        // and the matrix moves and rotates them; restore undoes the matrix for whatever draws
        // next.
        canvas.save();
        updateMatrix(MatrixSettings.ALL_SETTINGS);

        canvas.concat(mMatrix);

        Drawable background = getBackground();
        if (background != null) {
            // The background is given the stored size, not the view's laid-out size.
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        super.onDraw(canvas);
        if (isSelected() && showBorder) {
            RectF drawRect = new RectF(0, 0, width, height);
            canvas.drawRect(drawRect, mOutlinePaint);
        }
        canvas.restore();

    }

    public float getAngle() {
        return mRotationDegrees;
    }

    public void resetRotation() {
        mRotationDegrees = START_ROTATION;
    }

    /**
     * Subtracts the gesture delta. Java % keeps the
     * sign, so the angle stays within (-360, 360), e.g. -370 becomes -10.
     */
    public void setAngle(float angleFactor) {
        if (!rotatable)
            return;

        //Cap the angle between 360 degrees
        mRotationDegrees -= angleFactor;
        mRotationDegrees = mRotationDegrees % 360;
        // Marks rotation even when the net angle is unchanged.
        rotated = true;
    }

    /**
     * Each factor is multiplied and clamped independently: mXScale 6 times 1.5 gives 9, clamped to
     * 8.
     */
    public void setScale(float scaleFactor) {

        float newXScale = mXScale * scaleFactor;
        float newYScale = mYScale * scaleFactor;
        float newTextScale = mTextScale * scaleFactor;

        // Cap the scaling factor
        newXScale = Math.max(MIN_SCALE_FACTOR, Math.min(newXScale, MAX_SCALE_FACTOR));
        newYScale = Math.max(MIN_SCALE_FACTOR, Math.min(newYScale, MAX_SCALE_FACTOR));
        newTextScale = Math.max(MIN_SCALE_FACTOR, Math.min(newTextScale, MAX_SCALE_FACTOR));

        calcScale(newXScale, newYScale, newTextScale, true);

    }

    protected void calcScale(float newXScale, float newYScale, float newTextScale, boolean useScreenSettings) {
        // Keep the scaled size at least minWidth x minHeight
        int newWidth = Math.max(minWidth, Math.round(initialWidth * newXScale));
        int newHeight = Math.max(minHeight, Math.round(singleLineHeight * newYScale));
        scaled = true;
        //Even pixels only
        newWidth += newWidth % 2;
        newHeight += newHeight % 2;
        newHeight *= getLineCount();

        mXScale = newXScale;
        mYScale = newYScale;
        mTextScale = newTextScale;

        // Text size follows the text scale in pixels: base 30 at scale 1.5 gives 45.
        float newTextSize = Math.round(initialTextSize * mTextScale);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

        //Used for screen display
        if (useScreenSettings) {
            width = newWidth;
            int atMostWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int atMostHeight = MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST);
            super.onMeasure(atMostWidth, atMostHeight);
        } else {//Used for composites
            int atMostWidth = MeasureSpec.makeMeasureSpec(composeWidth, MeasureSpec.AT_MOST);
            int atMostHeight = MeasureSpec.makeMeasureSpec(composeHeight, MeasureSpec.AT_MOST);
            super.onMeasure(atMostWidth, atMostHeight);
            width = getMeasuredWidth();
        }

        height = getMeasuredHeight();

        setMeasuredDimension(width, height);
        // TextView clips its text to its laid-out size: take the new size now, since the saved
        // picture is composed before the next layout pass
        layout(getLeft(), getTop(), getLeft() + width, getTop() + height);

        if (parent != null)
            parent.getRect(windowRect);

        // When the resized box no longer overlaps the parent's rectangle, it is moved back to the
        // origin so it stays reachable.
        if (parent != null && !windowRect.intersects(left, top, left + width, top + height)) {
            top = 0;
            left = 0;
        }

        requestLayout();
        invalidate();
    }
}
