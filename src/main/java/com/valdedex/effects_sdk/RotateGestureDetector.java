package com.valdedex.effects_sdk;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation, in the manner of ScaleGestureDetector: it follows the angle of
 * the line through the first two pointers. As there, the previous angle and time only move on when
 * onRotate returns true, so rejected steps add up into the next delta.
 */
class RotateGestureDetector {

    /** Listener with empty defaults; onRotateBegin accepts the gesture. */
    static class SimpleOnRotateGestureListener {
        /** @return true to start following the gesture */
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        /** @return true if the delta was used, so the next one is measured from this event */
        public boolean onRotate(RotateGestureDetector detector) {
            // False by default, so deltas that are not handled keep adding up from the starting
            // angle.
            return false;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final SimpleOnRotateGestureListener listener;
    private boolean inProgress;
    private float prevAngle;
    private float degreesDelta;
    private long prevTime;
    private long timeDelta;

    RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Starts only when a second finger lands. A third finger does not restart a
                // gesture that is already running.
                if (!inProgress && event.getPointerCount() == 2) {
                    prevAngle = angle(event);
                    prevTime = event.getEventTime();
                    degreesDelta = 0;
                    timeDelta = 0;
                    // If onRotateBegin refuses, moves are ignored until a pointer goes down again
                    // with exactly two fingers on the screen.
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A third finger may join, but the angle is still measured between pointers 0 and
                // 1.
                if (inProgress && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    // atan2 gives -180..180, so the raw delta lies in -360..360; the wrap below
                    // brings it into (-180, 180].
                    degreesDelta = angle - prevAngle;
                    // take the short way round, e.g. from 170 to -170 degrees is 20, not -340
                    if (degreesDelta > 180) {
                        degreesDelta -= 360;
                    } else if (degreesDelta <= -180) {
                        degreesDelta += 360;
                    }
                    timeDelta = event.getEventTime() - prevTime;
                    if (listener.onRotate(this)) {
                        prevAngle = angle;
                        prevTime = event.getEventTime();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Any finger lifting ends the gesture, even with three down. It only restarts on a
            // later ACTION_POINTER_DOWN with exactly two pointers.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
        }
        // Always true, whether or not a rotation is in progress.
        return true;
    }

    /** Angle of the line from pointer 0 to pointer 1, counterclockwise on screen (y flipped). */
    private static float angle(MotionEvent event) {
        // Screen y grows downward, so y0 - y1 flips it. For example, pointer 1 straight above
        // pointer 0 gives +90 degrees.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1),
                event.getX(1) - event.getX(0)));
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /** @return milliseconds from the last accepted event to the current one */
    public long getTimeDelta() {
        return timeDelta;
    }

    /**
     * @return degrees the two fingers turned since the last accepted event, counterclockwise on
     * screen positive (DragImage.setAngle subtracts it, so the image follows the fingers)
     */
    public float getRotationDegreesDelta() {
        return degreesDelta;
    }
}
