package com.valdedex.effects_sdk;

import com.google.gson.annotations.Expose;
import com.valdedex.effects_sdk.playstoreutil.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * One pack of the manifest (stickers, filters, borders, text styles or brushes) with its
 * purchase and download state. Only the @Expose fields are stored with the manifest.
 */
class Pack implements ButtonData {
    /**
     * Same order as ALL_PACK_TYPES: STICKER goes with "stickerpacks" and DRAW with "drawpacks".
     */
    enum TYPE { STICKER, FILTERS, BORDER, TEXT, DRAW }

    /**
     * The manifest keys of the pack lists, one per type.
     */
    static final String[] ALL_PACK_TYPES = { "stickerpacks", "filterpacks", "borderpacks", "textpacks", "drawpacks" };

    @Expose protected String product_id;
    @Expose protected String name;
    @Expose protected TYPE type;
    @Expose protected String thumb;
    @Expose protected String description;
    @Expose protected String showcase;
    @Expose protected String store_id;
    @Expose protected String price;
    @Expose protected boolean paid;
    @Expose protected boolean downloaded;
    @Expose protected boolean auto_download;
    @Expose protected boolean assetsDownloaded;
    @Expose protected List<Item> items = new ArrayList<>();

    protected Purchase purchase;
    protected boolean isPackDownloading;

    /**
     * Takes the descriptive fields and the items of the full pack from the server; the state
     * flags stay. The items then belong to this pack.
     */
    public void mergePacks(Pack full) {
        // product_id is not taken from full either, so the pack keeps its identity.
        name = full.name;
        type = full.type;
        thumb = full.thumb;
        description = full.description;
        showcase = full.showcase;
        store_id = full.store_id;
        price = full.price;
        // The list itself is taken over, not copied, so full and this pack share it afterwards.
        items = full.items;
        for (Item item : items) {
            // Each item now points back to this pack rather than to full.
            item.pack = this;
            item.setFilterActionsBaseDir();
        }
    }

    /**
     * Reads only the stored flag; the files on disk are not checked.
     */
    public boolean hasAllAssets() {
        return assetsDownloaded;
    }

    public String getThumbUrl() {
        return thumb;
    }
}
