package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A labelled thumbnail button. While its pack's files are missing it shows a spinning default
 * thumbnail; the click listener is attached once the thumbnail is there. Data without a thumbnail
 * (filter items) shows nothing and gets no listener here.
 */
abstract class ProgressButton extends LinearLayout {
    static R1Logger logger = new R1Logger("ProgressButton");

    protected String packId;
    protected ButtonData buttonData;
    protected View.OnClickListener clickListener;
    protected Bitmap imageBitmap;
    /**
     * imageTextContainer holds the view strongly, so get() stays non-null while the view is
     * attached.
     */
    protected WeakReference<ImageView> imageView;
    protected ViewGroup imageTextContainer;

    public ProgressButton(Context context, String label, String packId, ButtonData data,
                          View.OnClickListener listener) {
        super(context);
        this.packId = packId;
        this.buttonData = data;
        this.clickListener = listener;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Must be set before createImageView, which adds its view into this container.
        imageTextContainer = container;
        addView(container);
        // Subclasses may override this; it runs before their own field initializers.
        createImageView();

        if (label != null && label.length() > 0) {
            TextView text = new TextView(context);
            text.setText(label);
            text.setTextColor(getResources().getColor(R.color.stickerTextColor));
            container.addView(text);
        }

        // Without a thumbnail URL there is no image, no spinner and no click listener.
        if (data.getThumbUrl() != null) {
            if (data.hasAllAssets()) {
                showThumb();
                // The button only becomes clickable once its thumbnail is shown; PackButton sets
                // the listener itself so it is always clickable.
                setOnClickListener(listener);
            } else {
                startProgress();
            }
        }
    }

    /**
     * Adds the thumbnail view to imageTextContainer.
     */
    public void createImageView() {
        imageView = new WeakReference<ImageView>(new ImageView(getContext()));
        imageTextContainer.addView(imageView.get());
    }

    /**
     * Shows the thumbnail from the pack's asset directory.
     */
    protected void showThumb() {
        // The thumbnail URL is mapped to a file in the pack's asset directory, and the bitmap is
        // decoded from that local file.
        imageBitmap = ImageUtils.createBitmap(EffectsAssetManager.getInstance()
                .assetFileFromUri(packId, Uri.parse(buttonData.getThumbUrl())).getAbsolutePath());
        imageView.get().setImageBitmap(imageBitmap);
    }

    /**
     * Spins the default thumbnail until clearAnimation() is called on the image view.
     */
    protected void startProgress() {
        // The pivot is at the centre of the view (0.5 of its own width and height), so it spins in
        // place, one turn per second, without end.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        // The default thumbnail is what spins until showThumb replaces it.
        imageView.get().setImageResource(R.drawable.default_thumb);
        imageView.get().startAnimation(spin);
    }
}
