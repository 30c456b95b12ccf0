/*
 * Chains an item's filter actions asynchronously. apply shrinks the source to the render size,
 * then runAction starts each action from the success callback of the action before it. The last
 * output, or the first failure, is posted to the main thread. The setters pass one value to every
 * action, and the has queries use the action types to report which controls apply. With a null
 * action list, every query returns false, every setter does nothing and apply fails with OTHER.
 */
package com.valdedex.effects_sdk;

import android.graphics.Bitmap;

import com.valdedex.effects_sdk.FilterAction.FilterActionType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A user-facing filter: an item's FilterActions run in order, each on the previous output.
 * The adjustable values (scale, angle, intensity as percentages, centre point and radius) go to
 * every action; which ones the filter has follows from the actions' types.
 */
class ImageFilter {

    interface Callback {
        void onFilterDone(Bitmap bm, Object passback);
        void onFilterFailed(ACTION_FAILURE_TYPE type);
    }

    enum ACTION_FAILURE_TYPE { MISSING_BITMAP, OTHER }

    /**
     * These sets drive the has queries, and one type can be in several of them; for example, Swirl
     * counts for angle, centre point and radius.
     */
    private static final EnumSet<FilterActionType> SCALE_TYPES =
            EnumSet.of(FilterActionType.Bulge, FilterActionType.Pinch);
    private static final EnumSet<FilterActionType> ANGLE_TYPES = EnumSet.of(FilterActionType.Swirl);
    private static final EnumSet<FilterActionType> INTENSITY_TYPES =
            EnumSet.of(FilterActionType.ClarityUnsharp, FilterActionType.Emboss);
    private static final EnumSet<FilterActionType> CENTERED_TYPES = EnumSet.of(FilterActionType.Bulge,
            FilterActionType.Pinch, FilterActionType.Swirl, FilterActionType.Stretch);
    private static final EnumSet<FilterActionType> RADIAL_TYPES =
            EnumSet.of(FilterActionType.Bulge, FilterActionType.Pinch, FilterActionType.Swirl);

    String mName;
    private final List<FilterAction> mActions;

    ImageFilter(Item item) {
        mName = item.name;
        // The item's list is held by reference, so this filter and the item share the same actions
        // and their settings.
        mActions = item.actions;
    }

    boolean hasScale() {
        return hasActionOf(SCALE_TYPES);
    }

    boolean hasAngle() {
        return hasActionOf(ANGLE_TYPES);
    }

    boolean hasIntensity() {
        return hasActionOf(INTENSITY_TYPES);
    }

    boolean hasCenterPoint() {
        return hasActionOf(CENTERED_TYPES);
    }

    boolean hasRadius() {
        return hasActionOf(RADIAL_TYPES);
    }

    void setScale(int percent) {
        // Every action receives the percentage whatever its type; only the has queries distinguish
        // between types.
        for (FilterAction action : actions()) {
            action.setScale(percent);
        }
    }

    void setAngle(int percent) {
        for (FilterAction action : actions()) {
            action.setAngle(percent);
        }
    }

    void setIntensity(int percent) {
        for (FilterAction action : actions()) {
            action.setIntensity(percent);
        }
    }

    void setCenterPoint(float x, float y) {
        for (FilterAction action : actions()) {
            action.setCenterPoint(x, y);
        }
    }

    void setRadius(float radius) {
        for (FilterAction action : actions()) {
            action.setRadius(radius);
        }
    }

    void reset() {
        for (FilterAction action : actions()) {
            action.reset();
        }
    }

    /**
     * Scales src down to fit renderSize if it is larger, runs the actions and calls back on the
     * main thread. Without actions it fails with OTHER.
     */
    void apply(Bitmap src, RendererOptions opts, int renderSize, Callback cb) {
        if (mActions == null) {
            fail(cb, ACTION_FAILURE_TYPE.OTHER);
            return;
        }
        Bitmap input = src;
        // The source is only ever shrunk. For example, a 4000x3000 source with renderSize 1000
        // gives factor 0.25 and a 1000x750 copy. A smaller source goes through untouched, and a
        // null one is passed to the first action as is.
        if (src != null && Math.max(src.getWidth(), src.getHeight()) > renderSize) {
            float factor = renderSize / (float) Math.max(src.getWidth(), src.getHeight());
            // Math.max(1, ...) stops a very thin image from rounding to a zero side, which
            // Bitmap.createScaledBitmap rejects.
            input = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * factor)),
                    Math.max(1, Math.round(src.getHeight() * factor)), true);
        }
        runAction(0, input, opts, renderSize, cb);
    }

    private void runAction(final int index, final Bitmap bm, final RendererOptions opts, final int renderSize,
                           final Callback cb) {
        // Past the last action, the latest bitmap goes to the caller on the main thread with a
        // null passback. With an empty list, that bitmap is the scaled input.
        if (index == mActions.size()) {
            R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    cb.onFilterDone(bm, null);
                }
            });
            return;
        }
        // The next action starts only from this action's success callback, so the actions run
        // strictly in order, each on its predecessor's output. A failure ends the chain, and the
        // remaining actions never run.
        mActions.get(index).apply(bm, renderSize, opts, new Callback() {
            @Override
            public void onFilterDone(Bitmap output, Object passback) {
                runAction(index + 1, output, opts, renderSize, cb);
            }

            @Override
            public void onFilterFailed(ACTION_FAILURE_TYPE type) {
                fail(cb, type);
            }
        });
    }

    /**
     * Failures are posted to the main thread just as successes are, so both outcomes reach the
     * caller on the same thread.
     */
    private static void fail(final Callback cb, final ACTION_FAILURE_TYPE type) {
        R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                cb.onFilterFailed(type);
            }
        });
    }

    private boolean hasActionOf(EnumSet<FilterActionType> types) {
        for (FilterAction action : actions()) {
            if (types.contains(action.getType())) {
                return true;
            }
        }
        return false;
    }

    private List<FilterAction> actions() {
        // Gives the queries and setters a list they can loop over even when the item had no
        // actions.
        return mActions == null ? Collections.<FilterAction>emptyList() : mActions;
    }
}
