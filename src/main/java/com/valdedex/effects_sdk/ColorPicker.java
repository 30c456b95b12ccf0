package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The draw tab's colour chooser: a row of solid swatches. A touch picks the swatch under the
 * finger; the picked swatch is drawn at full height, the others inset.
 */
class ColorPicker extends View {
    /**
     * The array order fixes each swatch's index and position. Index 0 is the starting pick.
     */
    private static final int[] COLORS = {Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN,
            Color.BLUE, 0xFF9C27B0, Color.BLACK, Color.WHITE};

    private final Paint paint = new Paint();
    private int selected = 0;
    private DragImage dragImage;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return the picked colour, red until another is picked */
    public int getSelectedColor() {
        return COLORS[selected];
    }

    /** The image that draws with the picked colour; it is redrawn after a pick. */
    public void setDragImage(DragImage dragImage) {
        this.dragImage = dragImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = (float) getWidth() / COLORS.length;
        float h = getHeight();
        for (int i = 0; i < COLORS.length; i++) {
            float inset = i == selected ? 0 : h / 4;
            paint.setColor(COLORS[i]);
            // Each swatch keeps a 2 px gap on each side. Unpicked swatches lose a quarter of the
            // height at the top and bottom.
            canvas.drawRect(i * w + 2, inset, (i + 1) * w - 2, h - inset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Moves keep picking, so dragging along the row changes the colour live. The width check
        // avoids dividing by zero before layout.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0) {
            // For example, width 800, 8 swatches and x 250 give 250*8/800 = 2, the third swatch. A
            // touch past either end is clamped.
            int index = (int) (event.getX() * COLORS.length / getWidth());
            index = Math.max(0, Math.min(COLORS.length - 1, index));
            if (index != selected) {
                selected = index;
                invalidate();
                if (dragImage != null) {
                    dragImage.invalidate();
                }
            }
        }
        // The event is always consumed, so this view keeps getting the rest of the gesture.
        return true;
    }
}
