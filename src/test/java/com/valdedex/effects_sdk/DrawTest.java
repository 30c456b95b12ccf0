package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Brushes, the eraser and the colour picker draw on the photo; trash asks and clears, also
 * where the icon lies over the photo.
 */
public class DrawTest extends EditorTestSupport {

    @Test
    @Config(qualifiers = "xhdpi")
    public void drawsErasesAndClearsOnThePhoto() {
        openEditor(photo(640, 480));
        editor.findViewById(R.id.drawBackground).performClick();
        ViewGroup buttons = editor.findViewById(R.id.layoutDrawButtons);
        // As used below, 0 and 2 are brushes and 3 is the eraser.
        assertEquals(4, buttons.getChildCount());
        View colorPicker = editor.findViewById(R.id.colorPicker1);
        assertEquals(View.VISIBLE, colorPicker.getVisibility());

        // The tap below is placed by the picker's width, and the eraser's listener is taken as the
        // sign that the brushes' files are in.
        waitFor("the picker's layout and the brushes' files", () -> colorPicker.getWidth() > 0
                && buttons.getChildAt(3).hasOnClickListeners());

        // brush 32 dp (64 px at xhdpi), green from the picker's fourth swatch, a stroke along y 100
        buttons.getChildAt(2).performClick();
        // 3.5 / 8 of the width is the middle of the fourth of eight equal swatches.
        touch(colorPicker, MotionEvent.ACTION_DOWN, colorPicker.getWidth() * 3.5f / 8, 10);
        stroke(40, 100, 120, 100, 200, 100);
        assertEquals(Color.GREEN, pixel(120, 100));
        // A 64 px stroke along y 100 covers 68 to 132, so 128 is green and 140 is not.
        assertEquals(Color.GREEN, pixel(120, 128));
        assertEquals(Color.RED, pixel(120, 140));

        // the eraser clears the doodle back to the photo where it passes
        buttons.getChildAt(3).performClick();
        stroke(120, 20, 120, 100, 120, 180);
        assertEquals(Color.RED, pixel(120, 100));
        // The vertical eraser stroke at x 120 leaves (60, 100) untouched.
        assertEquals(Color.GREEN, pixel(60, 100));

        // a brush after the eraser paints again
        buttons.getChildAt(0).performClick();
        stroke(40, 150, 80, 150, 120, 150);
        // The brush keeps the green picked earlier.
        assertEquals(Color.GREEN, pixel(60, 150));

        // trash asks first, also on a tap at the icon's centre over the photo, where it draws
        // nothing: Cancel keeps the drawing, Clear clears it
        View trash = editor.trashLayout.getChildAt(0);
        // The trash icon's centre, in the photo's coordinates.
        int x = trash.getLeft() + trash.getWidth() / 2 - editor.mImageView.getLeftPosition();
        int y = trash.getTop() + trash.getHeight() / 2 - editor.mImageView.getTopPosition();
        assertTrue(y < editor.mImageView.getDragHeight());
        // A tap: all three points are the same.
        stroke(x, y, x, y, x, y);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.GREEN, pixel(60, 100));
        editor.trashLayout.setVisibility(View.GONE);
        // With the icon hidden, the photo under it shows with nothing drawn.
        assertEquals(Color.BLUE, pixel(x, y));
        editor.trashLayout.setVisibility(View.VISIBLE);
        editor.trashLayout.getChildAt(0).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Color.RED, pixel(60, 100));
        assertEquals(Color.RED, pixel(60, 150));
    }

    /** A finger drag through three points given in the photo's coordinates. */
    private void stroke(int x1, int y1, int x2, int y2, int x3, int y3) {
        int left = editor.mImageView.getLeftPosition();
        int top = editor.mImageView.getTopPosition();
        touch(editor.dragLayout, MotionEvent.ACTION_DOWN, left + x1, top + y1);
        touch(editor.dragLayout, MotionEvent.ACTION_MOVE, left + x2, top + y2);
        touch(editor.dragLayout, MotionEvent.ACTION_MOVE, left + x3, top + y3);
        touch(editor.dragLayout, MotionEvent.ACTION_UP, left + x3, top + y3);
    }

    /** The canvas's pixel at a point of the photo. */
    private int pixel(int x, int y) {
        Bitmap canvas = editor.dragLayout.createLayoutBitmap(editor.dragLayout.getWidth(),
                editor.dragLayout.getHeight());
        return canvas.getPixel(editor.mImageView.getLeftPosition() + x, editor.mImageView.getTopPosition() + y);
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.clear_drawing), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // The clear runs on the click, so the pixels are read only after the dialog has closed.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }
}
