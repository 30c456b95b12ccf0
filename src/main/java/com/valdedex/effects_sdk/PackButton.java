package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

/**
 * The folder button of one pack in a tab row, tagged with its Pack. It is always clickable, so a
 * pack not yet owned still opens the store.
 */
class PackButton extends ProgressButton {

    private FrameLayout thumbFrame;

    public PackButton(Context context, Pack pack, View.OnClickListener listener) {
        // The pack is both the button data and the source of packId, which download events are
        // matched against.
        super(context, pack.name, pack.product_id, pack, listener);
        setTag(pack);
        // Set again after super, because the super constructor only attaches the listener once all
        // assets are present.
        setOnClickListener(listener);
        // Stays registered until freeBitmap.
        BusProvider.getInstance().register(this);
    }

    /**
     * The thumbnail sits in a FrameLayout so the corner badge can be layered over it.
     */
    @Override
    public void createImageView() {
        // Runs inside the super constructor. thumbFrame has no initializer, so this assignment
        // survives; adding one would reset it to null afterwards.
        imageView = new WeakReference<ImageView>(new ImageView(getContext()));
        thumbFrame = new FrameLayout(getContext());
        thumbFrame.addView(imageView.get());
        imageTextContainer.addView(thumbFrame);
    }

    /**
     * Shows the badge (paid or free) over the thumbnail's top right corner.
     */
    public void setCornerBitmap(Drawable drawable) {
        // Each call adds another badge view, and earlier badges stay.
        ImageView corner = new ImageView(getContext());
        corner.setImageDrawable(drawable);
        thumbFrame.addView(corner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Subscribe
    public void onPackBeginDownload(Events.PackBeginDownload event) {
        // Every registered button receives every event, so only the matching pack reacts.
        if (packId.equals(event.packId)) {
            startProgress();
        }
    }

    @Subscribe
    public void onPackDownloaded(Events.PackDownloaded event) {
        // A pack without a thumbnail has none to show, as in the constructor.
        if (packId.equals(event.packId) && buttonData.getThumbUrl() != null) {
            // Stops the spin that startProgress began before the real thumbnail replaces the
            // default one.
            imageView.get().clearAnimation();
            showThumb();
        }
    }

    public void freeBitmap() {
        if (imageBitmap != null) {
            // Unregistering matters: otherwise the bus keeps a reference to this button and goes
            // on delivering events to it.
            imageBitmap.recycle();
        }
        imageBitmap = null;
        BusProvider.getInstance().unregister(this);
    }
}
