package com.valdedex.effects_sdk;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text items add styled texts, the popup edits their words, trash removes them. */
public class TextTest extends EditorTestSupport {

    @Test
    public void addsEditsRestylesAndTrashesAText() {
        openEditor(photo(400, 200));
        editor.findViewById(R.id.textBackground).performClick();
        ViewGroup buttons = editor.findViewById(R.id.layoutTextButtons);
        assertEquals(2, buttons.getChildCount());
        // The Caption button gets its listener only once its font file is loaded.
        waitFor("the font file", () -> buttons.getChildAt(1).hasOnClickListeners());

        // "Hello": DejaVu Sans from the pack, colour 0xffcc00, 32 sp, with a shadow
        buttons.getChildAt(0).performClick();
        DragText text = editor.dragLayout.getCurrentText();
        assertEquals("Hello", text.getText().toString());
        assertEquals(0xFFFFCC00, text.getCurrentTextColor());
        assertEquals(32f, text.getTextSize(), 0.01f);
        assertEquals(EffectsChooserActivity.SHADOW_RADIUS, text.getShadowRadius(), 0.01f);
        Paint dejaVu = new Paint();
        dejaVu.setTypeface(Typeface.createFromFile("stubs/packs/files/text_basic/DejaVuSans.ttf"));
        dejaVu.setTextSize(32f);
        // The typeface is checked by measuring the same word with the pack's font file.
        assertEquals(dejaVu.measureText("Hello"), text.getPaint().measureText("Hello"), 0.01f);
        assertEquals(1, editor.textViewLayer.getChildren().size());

        // the popup opens on the default words and sets the typed ones when it closes
        editWords("Hello", "Hi there");
        assertEquals("Hi there", text.getText().toString());

        // a double tap on the text opens the popup again
        waitFor("the text's layout", () -> text.getDragHeight() > 0);
        // A point inside the text's box, 20 px right of and 10 px below its corner. The wait above
        // makes sure the box has a height first.
        int x = text.getLeftPosition() + 20;
        int y = text.getTopPosition() + 10;
        // Two taps 100 ms apart make the double tap.
        tap(1000, x, y);
        tap(1100, x, y);
        editWords("Hi there", "Bye");
        assertEquals("Bye", text.getText().toString());

        // a pinch that doubles the text doubles its box's width too, so the words stay on one line
        int width = text.getDragWidth();
        // The 2 px tolerance allows for rounding of the width.
        text.setScale(2f);
        assertEquals(2 * width, text.getDragWidth(), 2);
        assertEquals(1, text.getLineCount());

        // with the text selected, "Caption" restyles it (white) instead of adding a text
        buttons.getChildAt(1).performClick();
        assertEquals(1, editor.textViewLayer.getChildren().size());
        assertEquals(Color.WHITE, text.getCurrentTextColor());

        // trash removes it
        View trash = editor.trashLayout.getChildAt(0);
        trash.performClick();
        assertTrue(editor.textViewLayer.getChildren().isEmpty());
        assertNull(editor.dragLayout.getCurrentText());
        assertEquals(View.GONE, editor.trashLayout.getVisibility());
    }

    @Test
    public void fallsBackOnABadColourAndSizeAndSkipsAFontThatDoesNotLoad() {
        openEditor(photo(400, 200));
        editor.findViewById(R.id.textBackground).performClick();
        ViewGroup buttons = editor.findViewById(R.id.layoutTextButtons);
        waitFor("the font file", () -> buttons.getChildAt(1).hasOnClickListeners());

        // an unreadable colour gives white, a size of 0 gives FONT_SIZE; no shadow unless asked
        Item caption = (Item) buttons.getChildAt(1).getTag();
        // Values the item cannot use, so the fallbacks are taken.
        caption.font_color = "yellowish";
        caption.font_size = 0;
        buttons.getChildAt(1).performClick();
        DragText text = editor.dragLayout.getCurrentText();
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(EffectsChooserActivity.FONT_SIZE, text.getTextSize(), 0.01f);
        assertEquals(0f, text.getShadowRadius(), 0f);
        shadowOf(app).getLatestPopupWindow().dismiss();

        // a tap beside the text deselects it; a font file that does not load adds no text
        tap(1000, 5, 5);
        assertNull(editor.dragLayout.getCurrentText());
        Item hello = (Item) buttons.getChildAt(0).getTag();
        hello.font_file = hello.font_file.replace("DejaVuSans.ttf", "missing.ttf");
        buttons.getChildAt(0).performClick();
        // Still one text, the caption added before. The font that did not load added nothing and
        // left nothing selected.
        assertEquals(1, editor.textViewLayer.getChildren().size());
        assertNull(editor.dragLayout.getCurrentText());
    }

    /** The latest popup shows the old words; types the new ones and closes it. */
    private void editWords(String shown, String typed) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText field = popup.getContentView().findViewById(R.id.textField);
        assertEquals(shown, field.getText().toString());
        // The words are taken when the popup closes, so they are typed before dismissing it.
        field.setText(typed);
        popup.dismiss();
    }

    /** A tap on the canvas at the given event time. */
    private void tap(long time, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The event time is time for ACTION_DOWN (0) and time + 10 for ACTION_UP (1).
            MotionEvent e = MotionEvent.obtain(time, time + 10 * action, action, x, y, 0);
            editor.dragLayout.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
