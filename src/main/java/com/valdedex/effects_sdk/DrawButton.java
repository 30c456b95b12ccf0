/*
 * A selectable button that shows a draw item's image in a frame layout, with a blue border laid
 * over the image to mark selection. createImageView builds the image and the frame, and the
 * constructor then adds the border. The button registers on the event bus while its item still
 * lacks some assets.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

class DrawButton extends ProgressButton {

    private View drawSelectedBorder;
    private FrameLayout drawBorderFrameLayout;

    public DrawButton(Context context, Item drawItem, View.OnClickListener listener, Bitmap defaultBitmap) {
        super(context,drawItem.name,drawItem.pack.product_id, drawItem, listener);

        setTag(drawItem);

        // The border takes the default bitmap's size, so it outlines an image of exactly that
        // size.
        FrameLayout.LayoutParams drawSelectedParams = new FrameLayout.LayoutParams(defaultBitmap.getWidth(), defaultBitmap.getHeight());

        drawSelectedBorder = new View(getContext());
        drawSelectedBorder.setLayoutParams(drawSelectedParams);
        drawSelectedBorder.setBackgroundResource(R.drawable.blue_border);
        drawSelectedBorder.setVisibility(View.INVISIBLE);
        // drawBorderFrameLayout must already hold the frame built by createImageView at this
        // point. Because the border is added after the image, it draws on top of it.
        drawBorderFrameLayout.addView(drawSelectedBorder);

        if (!drawItem.hasAllAssets()) {
            BusProvider.getInstance().register(this);
        }
    }

    public void freeBitmap() {
        imageBitmap.recycle();
        imageBitmap = null;
    }

    @Override
    public void createImageView() {
        imageView = new WeakReference<ImageView>(new ImageView(getContext()));

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.get().setLayoutParams(imageParams);

        drawBorderFrameLayout = new FrameLayout(getContext());
        drawBorderFrameLayout.addView(imageView.get());

        imageTextContainer.addView(drawBorderFrameLayout);

    }

    @Override
    public void setSelected(boolean selected) {
        // Selection only toggles the border, and INVISIBLE keeps its place in the frame.
        drawSelectedBorder.setVisibility(selected?View.VISIBLE:View.INVISIBLE);
    }
}
