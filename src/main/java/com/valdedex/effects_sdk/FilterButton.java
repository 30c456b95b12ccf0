/*
 * Shows a filtered thumbnail of one item as a button and keeps it hidden until the filter has
 * produced that thumbnail. The first draw starts the filter on the stored bitmap, exactly once.
 * When the filter finishes, the result replaces the image, the text container and button become
 * visible, and the click listener is attached. If the filter fails, the button stays hidden and
 * only a warning is logged. createImageView puts the image in a frame layout, and the constructor
 * adds a border view to that frame, which setFilterSelected shows or hides.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

class FilterButton extends ProgressButton {

    static R1Logger logger = new R1Logger( "FilterButton" );

    protected Item mFilterItem;
    protected ImageFilter mFilter;
    /**
     * Guards onDraw so the filter is applied only on the first draw, even though the view is
     * redrawn many times.
     */
    private boolean mRenderStarted;

    private FrameLayout filterBorderFrameLayout;
    private View filterSelectedBorder;

    public FilterButton( final Context context, final Bitmap bm, final Item item,
                         ImageFilter filter, View.OnClickListener listener ) {
        super( context, filter.mName, item.pack.product_id, item, listener );

        this.imageTextContainer.setVisibility( View.INVISIBLE );

        this.imageBitmap = bm;

        this.mFilterItem = item;
        this.mFilter = filter;

        this.setWillNotDraw( false );

        // The border takes the thumbnail's pixel size, so it outlines exactly the image stacked
        // under it in the same frame.
        FrameLayout.LayoutParams filterSelectedParams = new FrameLayout.LayoutParams(
                imageBitmap.getWidth(), imageBitmap.getHeight()
        );

        this.filterSelectedBorder = new View( getContext() );
        this.filterSelectedBorder.setLayoutParams( filterSelectedParams );
        this.filterSelectedBorder.setBackgroundResource( R.drawable.blue_border );
        this.filterSelectedBorder.setVisibility( View.INVISIBLE );

        // filterBorderFrameLayout must already exist here, so createImageView has to run before
        // this line or the call fails on null.
        this.filterBorderFrameLayout.addView( this.filterSelectedBorder );
    }

    @Override
    public void onDraw( Canvas canvas ) {

        if ( !mRenderStarted ) {
            // The button is hidden while the filter runs, so a half-made thumbnail is never shown.
            this.setVisibility( View.GONE );

            mFilter.apply( imageBitmap, null, imageBitmap.getWidth(), new ImageFilter.Callback() {
                @Override
                public void onFilterFailed( ImageFilter.ACTION_FAILURE_TYPE error ) {
                    logger.warn( "Filter failed for " + mFilterItem.name + " removing button" +
                                         "with type " + error );
                }

                @Override
                public void onFilterDone( Bitmap bitmap, Object tag ) {
                    // The listener is attached only once the filtered image exists, so the button
                    // responds to taps only after the thumbnail is ready.
                    setOnClickListener( FilterButton.this.clickListener );

                    imageView.get().clearAnimation();

                    imageView.get().setImageBitmap( bitmap );
                    imageTextContainer.setVisibility( View.VISIBLE );
                    setVisibility( View.VISIBLE );
                }
            });

            mRenderStarted = true;
        }

        super.onDraw( canvas );
    }

    /**
     * After this, imageBitmap is null, so it must not be called before the first draw has started
     * the filter.
     */
    public void freeBitmap() {
        imageBitmap.recycle();
        imageBitmap = null;
    }

    @Override
    public void createImageView() {
        this.imageView = new WeakReference<>( new ImageView( getContext() ) );

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );

        this.imageView.get().setLayoutParams( imageParams );

        // The frame layout holds the image and, later, the selection border on top of it.
        this.filterBorderFrameLayout = new FrameLayout( getContext() );
        this.filterBorderFrameLayout.addView( this.imageView.get() );

        this.imageTextContainer.addView( this.filterBorderFrameLayout );
    }

    public void setFilterSelected( boolean selected ) {
        this.filterSelectedBorder.setVisibility( selected ? View.VISIBLE : View.INVISIBLE );
    }
}
