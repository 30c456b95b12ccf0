package com.valdedex.effects_sdk;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A one-image border, a border composed of corner slices, Normal, and the store for an empty pack. */
public class BordersTest extends EditorTestSupport {
    // the sample art (stubs/packs/files/borders_basic): the frame's band and each corner slice's colour
    static final int FRAME = 0xff285adc, NE = 0xffdc2828, NW = 0xff32aa46, SE = 0xfffad21e, SW = 0xff8c3cc8;
    /**
     * The photo's left half, as photo() paints it; it shows wherever no border art lies over it.
     */
    static final int RED = 0xffff0000;

    @Test
    public void addsFrameAndCornerBordersAndNormalClearsThem() {
        // the 320x250 photo fills the canvas width at (0, 9); its corners are (0, 9) and (319, 258)
        openEditor(photo(320, 250));
        editor.findViewById(R.id.bordersBackground).performClick();
        ViewGroup packs = editor.findViewById(R.id.borderButtons);
        packs.getChildAt(0).performClick();
        // The tray's content; its first child is the row of the chosen pack's borders.
        ViewGroup row = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.content)).getChildAt(0);
        assertEquals(View.VISIBLE, editor.slidingTray.getVisibility());
        assertEquals(3, row.getChildCount()); // Normal, frame, corners

        // the frame covers the photo at its position and size: its band at the edge, the photo inside
        row.getChildAt(1).performClick();
        assertEquals(1, editor.borderLayer.getChildren().size());
        DragImage frame = (DragImage) editor.borderLayer.getChildren().get(0);
        assertEquals(0, frame.getLeftPosition());
        assertEquals(9, frame.getTopPosition());
        assertEquals(320, frame.getDragWidth());
        assertEquals(250, frame.getDragHeight());
        // The photo is at (0, 9), so (8, 134) is 8 px in from its left edge at mid height and
        // (160, 252) is 6 px above its bottom at 258. (80, 134) is well inside, in the red half.
        assertEquals(FRAME, pixel(8, 134));
        assertEquals(FRAME, pixel(160, 252));
        assertEquals(RED, pixel(80, 134));
        // choosing the same border again keeps it as it is
        row.getChildAt(1).performClick();
        // The same view, not a new one with the same art.
        assertSame(frame, editor.borderLayer.getChildren().get(0));

        // the corner border replaces it: one bitmap with each slice's art in its own corner
        row.getChildAt(2).performClick();
        assertEquals(1, editor.borderLayer.getChildren().size());
        assertEquals("corners", editor.borderLayer.getChildren().get(0).getTag());
        // Each point is 6 px in from a photo corner: (6, 15) from (0, 9), and (313, 252) from
        // (319, 258).
        assertEquals(NW, pixel(6, 15));
        assertEquals(NE, pixel(313, 15));
        assertEquals(SE, pixel(313, 252));
        assertEquals(SW, pixel(6, 252));
        // Where the frame's band was, the corner border leaves the photo showing.
        assertEquals(RED, pixel(8, 134));
        assertEquals(RED, pixel(80, 134));

        // Normal clears the border; the frame can then be chosen again
        row.getChildAt(0).performClick();
        assertTrue(editor.borderLayer.getChildren().isEmpty());
        // The spot of the NW slice shows the photo again.
        assertEquals(RED, pixel(6, 15));
        row.getChildAt(1).performClick();
        assertEquals(FRAME, pixel(8, 134));

        // a pack with no borders opens the store for it
        packs.getChildAt(1).performClick();
        ShadowActivity.IntentForResult store = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(EffectsStoreActivity.class.getName(), store.intent.getComponent().getClassName());
        assertEquals("borders_more", store.intent.getStringExtra("extra_pack_id"));
        assertEquals(EffectsChooserActivity.DOWNLOAD_PACK_REQUEST, store.requestCode);

        // a paid pack without a price is left out of the row
        Pack more = ManifestManager.getInstance().getPackById("borders_more");
        more.paid = true;
        more.price = null;
        // Clicking the tab again fills the row anew from the changed manifest, so only the priced
        // pack remains.
        packs.removeAllViews();
        editor.findViewById(R.id.bordersBackground).performClick();
        assertEquals(1, packs.getChildCount());
    }

    /** The colour at (x, y) of the canvas as it renders. */
    private int pixel(int x, int y) {
        DragLayout d = editor.dragLayout;
        // Renders every layer of the whole canvas, so x and y are canvas coordinates, not the
        // photo's.
        return d.createLayoutBitmap(d.getWidth(), d.getHeight()).getPixel(x, y);
    }
}
