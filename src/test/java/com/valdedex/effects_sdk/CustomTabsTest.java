/*
 * Tests of the host-set tab order. setCustomTabs with pack type names rebuilds the tab bar in that
 * order and opens the first named tab with its packs. hasValidCustomTabs holds only when at least
 * one name is given and every name is a known pack type.
 */
package com.valdedex.effects_sdk;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The host's tab order replaces the editor's tab bar. */
public class CustomTabsTest extends EditorTestSupport {

    @After
    public void dropCustomTabs() {
        // The setting stays on the manager returned by getManager, so an empty call clears it
        // before another test opens the editor.
        R1PhotoEffectsSDK.getManager().setCustomTabs();
    }

    @Test
    public void hostTabOrderReplacesTheTabBarAndPicksTheFirstTab() {
        R1PhotoEffectsSDK.getManager().setCustomTabs("drawpacks", "borderpacks", "stickerpacks");
        openEditor(photo(200, 200));

        ViewGroup tabs = editor.findViewById(R.id.tabsBackground);
        assertEquals(3, tabs.getChildCount());
        assertEquals(R.id.drawBackground, tabs.getChildAt(0).getId());
        assertEquals(R.id.bordersBackground, tabs.getChildAt(1).getId());
        assertEquals(R.id.stickersBackground, tabs.getChildAt(2).getId());

        // the first of them is open at start, with its packs
        assertTrue(editor.findViewById(R.id.draw).isSelected());
        assertFalse(editor.findViewById(R.id.stickers).isSelected());
        // DRAW_TAB is the switcher's child index for the draw tab, so the drawing tools are
        // already showing at start.
        assertEquals(EffectsChooserActivity.DRAW_TAB, editor.tabSwitcher.getDisplayedChild());
        assertEquals(editor.getString(R.string.drawTitle),
                ((TextView) editor.findViewById(R.id.title)).getText().toString());
        assertTrue(((ViewGroup) editor.findViewById(R.id.layoutDrawButtons)).getChildCount() > 0);
    }

    @Test
    public void customTabsAreValidOnlyWhenEveryNameIsAPackType() {
        R1PhotoEffectsSDK sdk = R1PhotoEffectsSDK.getManager();
        sdk.setCustomTabs("stickerpacks", "filterpacks", "borderpacks", "textpacks", "drawpacks");
        assertTrue(sdk.hasValidCustomTabs);
        sdk.setCustomTabs("stickerpacks", "fontpacks");
        assertFalse(sdk.hasValidCustomTabs);
        sdk.setCustomTabs();
        assertFalse(sdk.hasValidCustomTabs);
    }
}
