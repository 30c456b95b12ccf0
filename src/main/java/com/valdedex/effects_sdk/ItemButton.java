/*
 * Builds a progress button for one pack item and updates it when that item's pack finishes
 * downloading. The constructor subscribes to the event bus only while assets are missing.
 * onPackDownloaded then restores the click listener, loads the thumbnail from the downloaded asset
 * file with a per-type fallback, and unsubscribes. freeBitmap releases the thumbnail bitmap.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.io.File;

class ItemButton extends ProgressButton {
    public ItemButton(final Context context, final Item buttonData, final View.OnClickListener listener) {
        // Only filter packs show the item name as a label; every other pack type passes an empty
        // string.
        super(context, buttonData.pack.type == Pack.TYPE.FILTERS ? buttonData.name : "", buttonData.pack.product_id, buttonData, listener);
        setTag(buttonData);
        if (buttonData.font_file != null)
        {
            File font_asset = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(buttonData.font_file));
            // File.length is also 0 for a missing file, so an absent or empty font file marks the
            // whole pack as not downloaded.
            if (font_asset.length() == 0 ) {
                logger.info("Font file to be downloaded" + buttonData.font_file);
                buttonData.pack.assetsDownloaded = false;
            }



        }
        if (!buttonData.hasAllAssets()) {
            BusProvider.getInstance().register(this);
        }

    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onPackDownloaded(Events.PackDownloaded event) {
        // Events for other packs are ignored and the button stays subscribed.
        if (packId.equals(event.packId)) {
            setOnClickListener(clickListener);

            if (buttonData.getThumbUrl() != null) {
                File thumbIcon = EffectsAssetManager.getInstance().assetFileFromUri(packId, Uri.parse(buttonData.getThumbUrl()));
                imageBitmap = ImageUtils.createBitmap(thumbIcon.getAbsolutePath());
                if (imageBitmap == null) {
                    // A thumbnail that fails to decode falls back to a bundled drawable chosen by
                    // pack type, with the draw drawable used for any other type.
                    if (((Item) buttonData).pack.type == Pack.TYPE.FILTERS)
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_filter);
                    else if (((Item) buttonData).pack.type == Pack.TYPE.STICKER)
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb_dark);
                    else if (((Item) buttonData).pack.type == Pack.TYPE.BORDER)
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_border);
                    else if (((Item) buttonData).pack.type == Pack.TYPE.TEXT)
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_text);
                    else {
                        imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_draw);
                    }
                }
                imageView.get().clearAnimation();
                imageView.get().setImageBitmap(imageBitmap);

            }
            // Unsubscribing after the first matching event means later download events for the
            // same pack no longer reach this button.
            BusProvider.getInstance().unregister(this);
        }
    }

    public void freeBitmap() {
        // Recycles the bitmap and nulls the field, so a repeated call does nothing further.
        if (imageBitmap != null)
            imageBitmap.recycle();
        imageBitmap = null;
    }
}
