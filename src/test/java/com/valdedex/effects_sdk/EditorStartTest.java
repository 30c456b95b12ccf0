package com.valdedex.effects_sdk;

import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The host starts the SDK and opens the editor on a photo. */
public class EditorStartTest extends EditorTestSupport {

    @Test
    public void opensTheEditorOnThePhotoWithTheStickerPacks() {
        openEditor(photo(300, 300));

        // the photo is laid out scaled to fit the canvas, keeping its square shape, and centred
        int side = Math.min(editor.dragLayoutWidth, editor.dragLayoutHeight);
        assertEquals(side, editor.mImageView.getDragWidth());
        assertEquals(side, editor.mImageView.getDragHeight());
        assertEquals((editor.dragLayoutWidth - side) / 2, editor.mImageView.getLeftPosition());
        assertEquals((editor.dragLayoutHeight - side) / 2, editor.mImageView.getTopPosition());

        // the first tab is the stickers tab, listing the manifest's three sticker packs
        assertEquals(editor.getString(R.string.stickers),
                ((android.widget.TextView) editor.findViewById(R.id.title)).getText().toString());
        ViewGroup packs = editor.findViewById(R.id.layoutStickerButtons);
        assertEquals(3, packs.getChildCount());
        // The button's tag is the Pack object itself.
        assertSame(ManifestManager.getInstance().getPackById("stickers_free"), packs.getChildAt(0).getTag());
        assertTrue(editor.findViewById(R.id.stickers).isSelected());
    }
}
