/*
 * Turns touch input on a layered canvas into selecting, dragging, pinch-scaling and twist-rotating
 * image and text items. onTouchEvent feeds each event to the enabled scale and rotate detectors
 * and to the gesture detector first, then lets an optional external touch listener consume it, and
 * only then runs its own one-pointer drag handling. The scale and rotate callbacks clear the drag
 * targets and act on the base class's currentImage and currentText, while dragging moves
 * currentDragImage and currentDragText, which selectImage and selectText set. The scaling and
 * rotating flags are shared between the detector callbacks, onTouchEvent and the single-tap
 * handler.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

class DragLayout extends LayerView {

    /**
     * Minimum gap in milliseconds between detector events before a scale or rotate step is
     * applied, which throttles updates; onScale also accepts a gap of exactly 0.
     */
    public static final int SCALE_TIME_MS = 30;

    /**
     * Item that one-finger MOVE events shift; set on selection and cleared on UP, on CANCEL and
     * whenever a scale or rotate step runs.
     */
    protected DragImage currentDragImage;
    protected DragImage currentScaleImage;
    protected DragImage currentRotatingImage;

    protected DragText currentDragText;

    protected View.OnTouchListener touchListener;
    protected GestureDetector.OnDoubleTapListener doubleTapListener;

    /**
     * Last touch position with the left and top padding subtracted; each MOVE subtracts it from
     * the new position to get the drag delta.
     */
    protected float mLastTouchX;
    protected float mLastTouchY;
    protected static final int INVALID_POINTER_ID = -1;

    /**
     * Pointer whose movement drives dragging; INVALID_POINTER_ID between gestures.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;

    protected GestureDetector mGestureDetector;
    protected ScaleGestureDetector mScaleDetector;
    protected RotateGestureDetector rotateGestureDetector;

    /**
     * Set true by the scale and rotate begin callbacks and checked by onSingleTapUp so that a tap
     * ending a gesture does not deselect.
     */
    protected boolean scaling = false;
    protected boolean rotating = false;
    protected boolean enableRotating = true;
    protected boolean enableScaling = true;

    /**
     * True while the current event carries more than one pointer.
     */
    protected boolean twoFingersDown = false;

    public DragLayout(Context context) {
        super(context);
        init();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates the three detectors with the application context, after the base class setup; every
     * constructor calls it.
     */
    @Override
    protected void init() {
        super.init();
        mGestureDetector = new GestureDetector(getContext().getApplicationContext(), new DoubleTapListener());
        mScaleDetector = new ScaleGestureDetector(getContext().getApplicationContext(), new ScaleListener());
        rotateGestureDetector = new RotateGestureDetector(getContext().getApplicationContext(), new RotateListener());
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    /**
     * Besides the base class selection, makes the image the drag target so the following MOVE
     * events shift it; passing null clears both.
     */
    public void selectImage(DragImage dragImage) {
        super.selectImage(dragImage);
        currentDragImage = dragImage;
    }

    public void selectText(DragText dragText) {
        super.selectText(dragText);
        currentDragText = dragText;
    }

    @SuppressLint("InlinedApi")
    public boolean onTouchEvent(MotionEvent event) {

        // The detectors see every event before the external listener, so gestures keep tracking
        // even when the listener consumes the event.
        if (enableScaling)
            mScaleDetector.onTouchEvent(event);
        if (enableRotating)
            rotateGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        if (event.getPointerCount() > 1)
            twoFingersDown = true;
        else
            twoFingersDown = false;

        // A listener returning true stops all drag handling for this event.
        if (touchListener != null) {
            if (touchListener.onTouch(this, event))
                return true;
        }

        // Any multi-pointer event but a finger lifting leaves all handling below to the detectors,
        // so dragging stops while two fingers are down.
        if (twoFingersDown && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP)
            return false;

        // Both flags are cleared on each event, so only the detectors' isInProgress keeps the
        // method returning early while a pinch or twist runs.
        scaling = false;
        rotating = false;

        if (enableScaling) {
            if (mScaleDetector.isInProgress() || scaling)
                return true;
        }

        if (enableRotating) {
            if (rotateGestureDetector.isInProgress() || rotating)
                return true;
        }

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // Images are hit-tested first and text only when no image is hit; a newly hit item is
            // selected and moved to the top of its layer, while the already current item is just
            // reselected. A touch on empty space leaves the drag targets null, since UP and CANCEL
            // cleared them.
            case MotionEvent.ACTION_DOWN:
                final float x = event.getX();
                final float y = event.getY();
                mLastTouchX = x - getPaddingLeft();
                mLastTouchY = y - getPaddingTop();
                scaling = false;
                rotating = false;

                DragImage dragObject = getDragObject((int) mLastTouchX, (int) mLastTouchY);
                if (dragObject != null) {
                    if (dragObject != currentImage) {
                        selectImage(dragObject);
                        moveToTop(dragObject, dragObject.getLayer());
                    } else {
                        selectImage(dragObject);
                    }
                } else {
                    DragText dragText = getDragText((int) mLastTouchX, (int) mLastTouchY);
                    if (dragText != null) {
                        if (dragText != currentText) {
                            selectText(dragText);
                            moveToTop(dragText, dragText.getLayer());
                        } else {
                            selectText(dragText);
                        }
                    }
                }

                // The first pointer becomes the active one for dragging.
                mActivePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                // Adopts the first pointer when no pointer is active, for example after a CANCEL.
                if (mActivePointerId == INVALID_POINTER_ID)
                    mActivePointerId = event.getPointerId(0);

                final int pointerIndex = event.findPointerIndex(mActivePointerId);

                // The active pointer is not part of this event, so there is nothing to move.
                if (pointerIndex == -1)
                    break;

                final float x2 = event.getX(pointerIndex);
                final float y2 = event.getY(pointerIndex);
                final float positionX = x2 - getPaddingLeft();
                final float positionY = y2 - getPaddingTop();

                // For example, last (100, 50) and now (103.6, 49.2) give dX 3.6 and dY -0.8, which
                // round to 4 and -1.
                final float dX = positionX - mLastTouchX;
                final float dY = positionY - mLastTouchY;

                mLastTouchX = positionX;
                mLastTouchY = positionY;

                final int roundedDx = Math.round(dX);
                final int roundedDy = Math.round(dY);

                // Image and text are tried independently, so both move if both are set; a move
                // rejected by isValidPosition is lost, because the last touch position has already
                // been updated.
                if (currentDragImage != null && currentDragImage.isMovable()) {
                    if (currentDragImage.isValidPosition((int) positionX, (int) positionY, roundedDx, roundedDy)) {
                        currentDragImage.addPosition(roundedDx, roundedDy);
                        invalidate();
                    }
                }
                if (currentDragText != null && currentDragText.isMovable()) {
                    if (currentDragText.isValidPosition((int) positionX, (int) positionY, roundedDx, roundedDy)) {
                        currentDragText.addPosition(roundedDx, roundedDy);
                        invalidate();
                    }
                }

                break;

            // Ends the gesture exactly like ACTION_UP, dropping the drag targets and the active
            // pointer.
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                currentDragImage = null;
                currentDragText = null;
                rotating = false;
                scaling = false;
                mLastTouchX = mLastTouchY = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Index of the lifted pointer, taken from the pointer-index bits of the action.
                final int pointerIndexUp = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndexUp);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndexUp == 0 ? 1 : 0;
                    // The same padding offset as elsewhere, so the next MOVE delta does not jump.
                    mLastTouchX = event.getX(newPointerIndex) - getPaddingLeft();
                    mLastTouchY = event.getY(newPointerIndex) - getPaddingTop();
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }

            // Only the drag targets are cleared; the base class selection stays, so the item
            // remains selected after the finger lifts.
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                currentDragImage = null;
                currentDragText = null;
                rotating = false;
                scaling = false;
                mLastTouchX = mLastTouchY = 0;
                break;
        }

        return true;
    }

    /**
     * Turns pinch factors into scale steps on the current image and text.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        public boolean onScale(ScaleGestureDetector detector) {
            // A call inside the time window returns false; ScaleGestureDetector then keeps its
            // previous span, so the factor reported on the next accepted call covers the skipped
            // movement.
            if (detector.getTimeDelta() == 0 || detector.getTimeDelta() >= SCALE_TIME_MS) {
                // Factors below 0.01 are ignored.
                if (detector.getScaleFactor() < .01)
                    return false;

                // Clearing the drag targets keeps later MOVE events from dragging the item once a
                // pinch has acted on it.
                currentDragImage = null;
                currentDragText = null;

                boolean handled = false;

                // With nothing selected, the active layer's current image becomes the scale
                // target.
                if (currentImage == null) {
                    currentImage = getActiveLayerCurrentImage();
                }

                if (currentImage != null && currentImage.isScalable()) {
                    if (currentScaleImage != currentImage)
                        currentScaleImage = currentImage;

                    // The factor is relative to the last accepted event, for example 1.05 for a 5%
                    // spread of the fingers.
                    currentImage.setScale(detector.getScaleFactor());
                    requestLayout();
                    invalidate();
                    handled = true;
                }

                // Text is scaled by the same factor, so a selected image and text can both change
                // in one step.
                if (currentText != null && currentText.isScalable()) {
                    currentText.setScale(detector.getScaleFactor());
                    requestLayout();
                    invalidate();
                    handled = true;
                }

                return handled;
            }
            return false;
        }
    }

    /**
     * Applies the per-event rotation delta to the current image and text, with the same throttling
     * as scaling.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        public boolean onRotateBegin(RotateGestureDetector detector) {
            rotating = true;
            return super.onRotateBegin(detector);
        }

        public void onRotateEnd(RotateGestureDetector detector) {
            rotating = false;
        }

        public boolean onRotate(RotateGestureDetector detector) {

            // Unlike onScale, a time delta of 0 is also rejected here.
            if (detector.getTimeDelta() < SCALE_TIME_MS)
                return false;

            currentDragImage = null;
            currentDragText = null;

            boolean handled = false;
            if (currentImage == null)
                currentImage = getActiveLayerCurrentImage();

            if (currentImage != null && currentImage.isRotatable()) {
                if (currentRotatingImage != currentImage)
                    currentRotatingImage = currentImage;

                // setAngle subtracts the per-event rotation delta from the current angle.
                currentImage.setAngle(detector.getRotationDegreesDelta());
                requestLayout();
                invalidate();
                handled = true;
            }
            // Text takes the same delta, so a selected image and text can both rotate together.
            if (currentText != null && currentText.isRotatable()) {
                currentText.setAngle(detector.getRotationDegreesDelta());
                requestLayout();
                invalidate();
                handled = true;
            }

            return handled;
        }
    }

    /**
     * Forwards double taps to the external listener when one is set, else falls back to the
     * default handling.
     */
    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (doubleTapListener != null)
                return doubleTapListener.onDoubleTapEvent(e);
            else
                return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleTapListener != null)
                return doubleTapListener.onDoubleTap(e);
            else
                return super.onDoubleTap(e);
        }

        /**
         * Repeats the DOWN hit test and returns true when an item was hit; a tap on empty space
         * deselects image and text unless a scale or rotation flag is still set.
         */
        public boolean onSingleTapUp(MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();

            mLastTouchX = x - getPaddingLeft();
            mLastTouchY = y - getPaddingTop();

            DragImage dragObject = getDragObject((int) mLastTouchX, (int) mLastTouchY);
            if (dragObject != null) {
                if (dragObject != currentImage) {
                    selectImage(dragObject);
                    moveToTop(dragObject, dragObject.getLayer());
                } else {
                    selectImage(dragObject);
                }
                return true;
            } else {
                DragText dragText = getDragText((int) mLastTouchX, (int) mLastTouchY);
                if (dragText != null) {
                    if (dragText != currentText) {
                        selectText(dragText);
                        moveToTop(dragText, dragText.getLayer());
                    } else {
                        selectText(dragText);
                    }
                    return true;
                }

                if (currentImage != null) {
                    if (!scaling && !rotating) {
                        selectImage(null);
                        invalidate();
                    }
                }

                if (currentText != null) {
                    if (!scaling && !rotating) {
                        selectText(null);
                        invalidate();
                    }
                }
            }

            // Clears the flags so the next empty tap can deselect.
            scaling = false;
            rotating = false;

            return false;
        }
    }

    /**
     * Null outside a drag, since UP, CANCEL and every applied scale or rotate step clear it.
     */
    public DragImage getCurrentDragImage() {
        return currentDragImage;
    }
}
