/*
 * Describes one item of a content pack as read from JSON by Gson, with the @Expose fields carrying
 * the JSON data, plus a link back to the pack that owns it. Asset checks and the string key both
 * go through that pack, and setFilterActionsBaseDir points each filter action at the pack's asset
 * directory.
 */
package com.valdedex.effects_sdk;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class Item implements ButtonData {
    @Expose protected boolean adjustment_allowed;
    @Expose protected String background;
    @Expose protected List<String> assets = new ArrayList<>();
    @Expose protected String default_text;
    @Expose protected String font_color;
    @Expose protected String font_file;
    @Expose protected String font_name;
    @Expose protected int font_size;
    @Expose protected boolean needs_shadow = false;
    @Expose protected String name;
    @Expose protected String id;
    @Expose protected String size;
    @Expose protected String stroke_color;
    @Expose protected int stroke_width;
    @Expose protected List<BorderSlices> slices = new ArrayList<>();
    @Expose protected String thumb;
    @Expose protected String type;
    @Expose protected String url;
    @Expose protected List<FilterAction> actions;
    @Expose protected String custom_filter_group;


    /**
     * hasAllAssets, toString and setFilterActionsBaseDir all read this pack, so it must be set
     * before any of them is called.
     */
    protected Pack pack;
    protected boolean downloaded;

    public String getThumbUrl() {
        return thumb;
    }

    public boolean hasAllAssets() {
        return pack.hasAllAssets();
    }

    @Override
    public String toString() {
        // Key of the form productId_itemId; product p1 with item 7 gives p1_7.
        return String.format("%s_%s", pack.product_id, id);
    }

    public void setFilterActionsBaseDir()
    {
        // Does nothing when the JSON had no actions; otherwise every action gets the same base
        // directory from the asset manager.
        if (actions != null)
        {
            File baseDir = EffectsAssetManager.getInstance().getAssetBaseDir(pack);
            for (FilterAction action : actions)
            {
                action.setBaseDir(baseDir);
            }
        }
    }

    /**
     * As an inner class, each instance is tied to an enclosing Item; it holds one border slice's
     * anchor and image url.
     */
    class BorderSlices {
        @Expose protected String anchor;
        @Expose protected String url;

        public String getUrl() {
            return url;
        }

        public String getAnchor() {
            return anchor;
        }
    }
}
