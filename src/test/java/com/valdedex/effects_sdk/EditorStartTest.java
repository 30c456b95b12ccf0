package com.valdedex.effects_sdk;

import android.view.ViewGroup;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 1: the host starts the SDK and opens the editor on a photo. */
public class EditorStartTest extends EditorTestSupport {

    @Test
    public void opensTheEditorOnThePhotoWithTheStickerPacks() {
        openEditor(photo(400, 200));

        // the photo is laid out scaled to the canvas width, keeping its 2:1 aspect, and centred
        int canvasWidth = editor.dragLayoutWidth;
        assertEquals(canvasWidth, editor.mImageView.getDragWidth());
        assertEquals(canvasWidth / 2, editor.mImageView.getDragHeight());
        assertEquals((editor.dragLayoutHeight - canvasWidth / 2) / 2, editor.mImageView.getTopPosition());

        // the first tab is the stickers tab, listing the manifest's three sticker packs
        assertEquals(editor.getString(R.string.stickers),
                ((android.widget.TextView) editor.findViewById(R.id.title)).getText().toString());
        ViewGroup packs = editor.findViewById(R.id.layoutStickerButtons);
        assertEquals(3, packs.getChildCount());
        assertSame(ManifestManager.getInstance().getPackById("stickers_free"), packs.getChildAt(0).getTag());
        assertTrue(editor.findViewById(R.id.stickers).isSelected());
    }
}
