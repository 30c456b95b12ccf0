package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valdedex.effects_sdk.Pack.TYPE;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Editor screen: all filters, borders, stickers, text.
 */

@SuppressLint("NewApi")
@TargetApi(8) public class EffectsChooserActivity extends Activity {
    static R1Logger logger = new R1Logger("EffectsChooserActivity");

    protected static String BITMAP_READY_BROADCAST = "r1_filter_ready";

    private Bitmap mEffectedBitmap;

    public final static int STICKER_TAB = 0, FILTER_TAB = 1, BORDER_TAB = 2, TEXT_TAB = 3;
    public final static int IMAGE_LEVEL = 1, STICKER_LEVEL = 2, BORDER_LEVEL = 3, TEXT_LEVEL = 4, PROGRESS_LEVEL = 5, TOP_LEVEL = 6;
    public final static int STICKER_HEIGHT = 200, STICKER_WIDTH = 200, FONT_SIZE = 30;
    public final static int SHADOW_RADIUS = 10;
    public static final int DOWNLOAD_PACK_REQUEST = 1000;

    private Bitmap mSourceBitmap;
    protected DragImage mImageView;
    protected DragImage mTextContainerView;
    protected ProgressBar mProgressBar;

    protected String normalText;
    protected Bitmap mDisplayBitmap, mScaledInput;
    protected ViewFlipper tabSwitcher;
    protected ViaSlidingDrawer slidingTray;
    protected HorizontalScrollView slidingTrayContent;

    protected final Map<String, LinearLayout> stickerLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> textLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> borderLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> filterLayouts = new HashMap<String, LinearLayout>();

    protected final Map<TYPE, Map<String, LinearLayout>> layoutMaps = new HashMap<TYPE, Map<String, LinearLayout>>();
    protected final Map<String, Typeface> fontCache = new HashMap<String, Typeface>();

    protected final StickerClickListener stickerClickListener = new StickerClickListener();
    protected final TextClickListener textClickListener = new TextClickListener();
    protected final BorderClickListener borderClickListener = new BorderClickListener();
    protected final FilterClickListener filterClickListener = new FilterClickListener();
    protected final StickerFolderClickListener stickerFolderClickListener = new StickerFolderClickListener();
    protected final BorderFolderClickListener borderFolderClickListener = new BorderFolderClickListener();
    protected final FilterFolderClickListener filterFolderClickListener = new FilterFolderClickListener();

    protected ImageView selectedTab;
    protected int imageSize = 1024;

    protected RelativeLayout trashLayout;
    protected SeekBar funHouseSeekBar;
    protected FilterTouchListener filterTouchListener;
    protected boolean showImageProgress = true;
    protected final String filterVersion = "v1";
    protected ViewGroup dragLayoutParent;
    protected int textCount;
    protected TextDoubleTapListener textDoubleTapListener;
    protected boolean mSavingBitmapFlag;
    protected int originalBitmapWidth;
    protected int originalBitmapHeight;
    protected int dragLayoutWidth;
    protected int dragLayoutHeight;
    protected int scaledImageHeight;
    protected int scaledImageWidth;
    protected Bitmap mThumbBitmap;
    protected float widthRatio;
    protected float heightRatio;
    protected float screenRatio;
    protected float imageRatio;
    protected PopupWindow stickerPopupWindow;
    private ProgressDialog mLoadingDialog;
    protected DragLayout dragLayout;

    protected Layer topLevel;
    protected Layer stickerLayer;
    protected Layer borderLayer;
    protected Layer textLayer;
    protected Layer textViewLayer;
    protected Layer imageLayer;
    protected Layer progressLevel;

    private ViewGroup layoutBorderButtons;
    private ViewGroup layoutTextButtons;
    private ViewGroup layoutFilterButtons;
    private ViewGroup layoutStickerButtons;

    protected LinearLayout.LayoutParams itemParams;
    protected DragImage currentBorder;
    protected FilterButton mSelectedFilterButton;
    private Item currentBorderItem;
    private List<Item> currentStickers = new ArrayList<Item>();
    private List<Item> currentTexts = new ArrayList<Item>();
    private int mThumbSize;
    protected boolean skippedCrop = false;
    private boolean applyingFilter = false;
    private List<String> downloadingStickerPacks = new ArrayList<String>();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("entryactivity")) {
            skippedCrop = getIntent().getBooleanExtra("entryactivity", false);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        normalText = getString(R.string.normal);
        layoutMaps.put(Pack.TYPE.STICKER, stickerLayouts);
        layoutMaps.put(Pack.TYPE.FILTERS, filterLayouts);
        layoutMaps.put(Pack.TYPE.BORDER, borderLayouts);
        layoutMaps.put(Pack.TYPE.TEXT, textLayouts);

        setContentView(R.layout.effectschooser);
        if (skippedCrop) {
            mSourceBitmap = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        } else {
            mSourceBitmap = BitmapLruCache.getInstance().getBitmap("cropped_bitmap");
        }
        itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        filterTouchListener = new FilterTouchListener();
        textDoubleTapListener = new TextDoubleTapListener();
        layoutBorderButtons = (ViewGroup) this.findViewById(R.id.borderButtons);
        layoutTextButtons = (ViewGroup) this.findViewById(R.id.layoutTextButtons);
        layoutFilterButtons = (ViewGroup) this.findViewById(R.id.layoutFilterButtons);
        layoutStickerButtons = (ViewGroup) this.findViewById(R.id.layoutStickerButtons);
        this.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if (null != stickerPopupWindow && stickerPopupWindow.isShowing()) {
                    stickerPopupWindow.dismiss();
                } else {
                    setResult(RESULT_CANCELED);
                    if (skippedCrop) {
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EffectsChooserActivity.this);
                        Intent intent = new Intent("bitmapeditcanceled");
                        lbm.sendBroadcast(intent);
                    }
                    finish();
                }
            }
        });
        this.findViewById(R.id.next_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Disables the button before checking the flag. The flag makes sure a second tap
                // that was already dispatched cannot start a second save.
                findViewById(R.id.next_button).setEnabled(false);
                // can only save once
                if (mSavingBitmapFlag) {
                    return;
                }
                mSavingBitmapFlag = true;
                saveFinalBitmap();
            }
        });

        dragLayoutParent = (ViewGroup) this.findViewById(R.id.dragLayoutParent);
        mImageView = new DragImage(this);
        mImageView.setShowBorder(false);
        mImageView.setScalable(false);
        mImageView.setMovable(false);
        mImageView.setRotatable(false);
        mImageView.setName("mImageView");
        mImageView.setBackgroundResource(R.drawable.bg_white_border);

        mTextContainerView = new DragImage(this);
        mTextContainerView.setShowBorder(false);
        mTextContainerView.setScalable(false);
        mTextContainerView.setMovable(false);
        mTextContainerView.setRotatable(false);
        mTextContainerView.setName("mTextContainerView");

        dragLayout = (DragLayout) this.findViewById(R.id.imageLayout);
        imageLayer = dragLayout.createLayer("image", IMAGE_LEVEL);
        borderLayer = dragLayout.createLayer("border", BORDER_LEVEL);
        // Stickers live inside the image view's own layer, so they move and scale with the image.
        // Text lives in a separate full-size container.
        stickerLayer = mImageView.createLayer("sticker", STICKER_LEVEL);
        textViewLayer = mTextContainerView.createLayer("text", TEXT_LEVEL);
        textLayer = dragLayout.createLayer("text", TEXT_LEVEL);
        progressLevel = dragLayout.createLayer("progressLevel", PROGRESS_LEVEL);
        topLevel = dragLayout.createLayer("topLevel", TOP_LEVEL);

        mImageView.setActiveLayer(stickerLayer);
        dragLayout.setActiveLayer(topLevel);

        dragLayout.addView(mImageView, imageLayer);
        dragLayout.addView(mTextContainerView, textLayer);
        FrameLayout.LayoutParams wrapContentLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.CENTER;

        mProgressBar = new ProgressBar(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        mProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_small));
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setLayoutParams(wrapContentLp);
        dragLayout.addView(mProgressBar, progressLevel);

        trashLayout = new RelativeLayout(this);
        ImageView trashImage = new ImageView(this);
        trashImage.setImageResource(R.drawable.btn_trash);
        trashImage.setScaleType(ScaleType.FIT_XY);

        RelativeLayout.LayoutParams trashParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        trashParams.rightMargin = 10;
        trashParams.bottomMargin = 2;
        trashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        trashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        FrameLayout.LayoutParams fullLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        fullLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wrapContentLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        trashLayout.setLayoutParams(fullLP);
        trashImage.setLayoutParams(trashParams);
        trashLayout.addView(trashImage);
        trashImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                trashItem();
            }
        });
        dragLayout.addView(trashLayout, topLevel);
        // The trash overlay sits on the top layer, which is visible only on the sticker and text
        // tabs.
        topLevel.setVisible(false);

        funHouseSeekBar = new SeekBar(this);
        funHouseSeekBar.setVisibility(View.GONE);
        funHouseSeekBar.setMax(100);
        wrapContentLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wrapContentLp.leftMargin = 10;
        wrapContentLp.rightMargin = 10;
        wrapContentLp.topMargin = 30;
        funHouseSeekBar.setLayoutParams(wrapContentLp);
        dragLayout.addView(funHouseSeekBar, progressLevel);

        funHouseSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSelectedFilterButton == null) return;
                ImageFilter currentFilter = mSelectedFilterButton.mFilter;
                if (currentFilter.hasScale()) {
                    currentFilter.setScale(progress);
                } else if (currentFilter.hasAngle()) {
                    currentFilter.setAngle(progress);
                } else if (currentFilter.hasIntensity()) {
                    currentFilter.setIntensity(progress);
                }
                applyFilter(mSelectedFilterButton);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                showImageProgress = false;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                showImageProgress = true;
            }
        });

        tabSwitcher = (ViewFlipper) this.findViewById(R.id.tabSwitcher);
        slidingTray = (ViaSlidingDrawer) this.findViewById(R.id.drawer);
        slidingTrayContent = (HorizontalScrollView) this.findViewById(R.id.content);

        ImageView buttonView = (ImageView) this.findViewById(R.id.stickers);
        buttonView.setSelected(true);
        selectedTab = buttonView;

        View buttonHolder = this.findViewById(R.id.filtersBackground);
        buttonHolder.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addFilterButtons(ManifestManager.getInstance().getPacksByType("filterpacks"));
                showFilters();
            }

        });
        buttonHolder = this.findViewById(R.id.bordersBackground);
        buttonHolder.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addBorderButtons(ManifestManager.getInstance().getPacksByType("borderpacks"));
                showBorders();
            }
        });
        buttonHolder = this.findViewById(R.id.stickersBackground);
        buttonHolder.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                showStickers();
            }
        });
        buttonHolder = this.findViewById(R.id.textBackground);
        buttonHolder.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addTextButtons(ManifestManager.getInstance().getPacksByType("textpacks"));
                showText();
            }
        });

        // When the tray closes, the tab bar comes back. Only one of the two is shown at a time.
        slidingTray.setOnDrawerCloseListener(new ViaSlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                tabSwitcher.setVisibility(View.VISIBLE);
                slidingTray.setVisibility(View.GONE);
            }
        });
        slidingTray.setOnDrawerOpenListener(new ViaSlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                tabSwitcher.setVisibility(View.GONE);
            }
        });

        showStickers();

        mLoadingDialog = ProgressDialog.show(this, getResources()
            .getString(R.string.loading_effects), getResources().getString(R.string.loading_wait), true, true);
        // Cancelling the loading dialog still lays out the photo, so the editor stays usable
        // without the pack list.
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                logger.info("Dialog is cancelled. We need to setup the screen");
                setup();
            }
        });
        // If the manifest is already loaded, the bus event is simulated directly. Otherwise a
        // fresh load is started, and onPacksReady runs when it posts.
        if (ManifestManager.getInstance().ready()) {
            onPacksReady(null);
        } else {
            logger.warn("Seems like the manifest is not downloaded somehow. Will start the download process");
            ManifestManager.getInstance().cancelManifestRequest();
            ManifestManager.getInstance().loadAvailablePacks();
        }
        ((TextView) findViewById(R.id.title)).setOnClickListener(new View.OnClickListener() {
            private int taps;

            public void onClick(View view) {
                taps += 1;
                // A hidden developer menu opens from the tenth tap on the title onward, and only
                // in debug builds.
                if ((taps > 9) && R1PhotoEffectsSDK.getManager().isDebugBuild()) {
                    DeveloperMenu.show(EffectsChooserActivity.this);
                }
            }
        });
    }

    @Override public void onStart() {
        super.onStart();
        // With no network and no manifest, waiting for packs is pointless. The offline dialog is
        // offered instead, and its Cancel button still lays out the photo.
        if (!NetworkManager.getInstance().hasActiveNetwork() && !ManifestManager.getInstance().ready()) {
            showOfflineDialog();
            mLoadingDialog.dismiss();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Bus events are received only between resume and pause. A pack that finishes while the
        // screen is hidden does not trigger onPackDownloaded.
        BusProvider.getInstance().register(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        logger.info("On Destroy is called");
        // The source bitmap is recycled and its cache entry is dropped, so a later editor cannot
        // pick up a recycled bitmap. The "cropped_bitmap" entry is not removed here.
        if (mSourceBitmap != null) {
            logger.info("Recycling Source bitmap");
            mSourceBitmap.recycle();
            BitmapLruCache.getInstance().removeBitmap("source_bitmap");
            mSourceBitmap = null;
        }
        if (mDisplayBitmap != null) {
            logger.info("Recycling Display bitmap");
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        if (mScaledInput != null) {
            logger.info("Recycling Scaled bitmap");
            mScaledInput.recycle();
            mScaledInput = null;
        }
        if (mThumbBitmap != null) {
            logger.info("Recycling Thumb bitmap");
            mThumbBitmap.recycle();
            mThumbBitmap = null;
        }
        filterLayouts.clear();
        stickerLayouts.clear();
        textLayouts.clear();
        borderLayouts.clear();
        layoutFilterButtons.removeAllViews();
        layoutTextButtons.removeAllViews();
        layoutBorderButtons.removeAllViews();
        layoutStickerButtons.removeAllViews();
        mImageView.freeBitmap();
        System.gc();
        System.gc();
        System.gc();
    }

    @Override protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe public void onPacksReady(Events.PackListReady e) {
        mLoadingDialog.dismiss();
        long start_time = System.currentTimeMillis();
        setup();
        ManifestManager mm = ManifestManager.getInstance();
        addStickerButtons(mm.getPacksByType("stickerpacks"));
        long total_time = System.currentTimeMillis() - start_time;
        logger.info("Time taken to add buttons " + total_time);
    }

    @Subscribe public void onPackDownloaded(Events.PackDownloaded event) {
        ManifestManager mm = ManifestManager.getInstance();
        Pack packToBeUpdated = mm.getPackById(event.packId);
        // Only reacts to sticker packs that were bought from this screen. The button row is
        // rebuilt, and the pack popup closes so it does not show stale state.
        if (packToBeUpdated.type == Pack.TYPE.STICKER && downloadingStickerPacks.contains(event.packId)) {
            downloadingStickerPacks.remove(event.packId);
            addStickerButtons(mm.getPacksByType("stickerpacks"));
            if (null != stickerPopupWindow && stickerPopupWindow.isShowing()) {
                stickerPopupWindow.dismiss();
            }
        }
    }

    public void showOfflineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.no_network_message);
        builder.setTitle(R.string.no_network_title);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setup();
            }
        });
        builder.show();
    }

    @Override protected void onStop() {
        super.onStop();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        BusProvider.getInstance().post(new Events.EffectsShutDown());
    }

    /**
     * Deletes the selected sticker if there is one, otherwise the selected text. The trash icon
     * hides when the matching list becomes empty.
     */
    protected void trashItem() {
        DragImage currentImage = dragLayout.getCurrentImage();
        if (currentImage != null) {
            Object tag = currentImage.getTag(R.id.item_key);
            if (tag != null && tag instanceof Item) {
                currentStickers.remove(tag);
                if (currentStickers.size() == 0) {
                    trashLayout.setVisibility(View.GONE);
                }
            }
            mImageView.removeView(currentImage, stickerLayer);
            dragLayout.selectImage(null);
            dragLayout.invalidate();
        } else {
            DragText currentText = dragLayout.getCurrentText();
            if (currentText != null) {
                Object tag = currentText.getTag(R.id.item_key);
                if (tag != null && tag instanceof Item) {
                    currentTexts.remove(tag);
                    if (currentTexts.size() == 0) {
                        trashLayout.setVisibility(View.GONE);
                    }
                }
                mTextContainerView.removeView(currentText, textViewLayer);
                dragLayout.selectText(null);
                dragLayout.invalidate();
            }
        }
    }

    public void setTitle(final CharSequence title) {
        runOnUiThread(new Runnable() {

            public void run() {
                ((TextView) findViewById(R.id.title)).setText(title);
            }
        });
    }

    /**
     * Filters act on the whole image, so no sticker layer is active. The slider and touch handler
     * appear only if the selected filter has adjustable parameters.
     */
    protected void showFilters() {
        setTitle(this.getString(R.string.filters));
        topLevel.setVisible(false);
        activateImageManipulationLayer(false);
        dragLayout.setActiveLayer(imageLayer);
        mImageView.setActiveLayer(null);
        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        tabSwitcher.setDisplayedChild(FILTER_TAB);
        trashLayout.setVisibility(View.GONE);
        dragLayout.setDoubleTapListener(null);
        dragLayout.invalidate();
        final ImageFilter currentFilter = mSelectedFilterButton == null ? null : mSelectedFilterButton.mFilter;
        if (currentFilter != null
                && (currentFilter.hasScale() || currentFilter.hasAngle() || currentFilter.hasIntensity())) {
            funHouseSeekBar.setVisibility(View.VISIBLE);
        } else {
            funHouseSeekBar.setVisibility(View.GONE);
        }
        if (currentFilter != null && (currentFilter.hasCenterPoint() || currentFilter.hasRadius())) {
            dragLayout.setOnTouchListener(filterTouchListener);
        } else {
            dragLayout.setOnTouchListener(null);
        }
    }

    protected void showBorders() {
        setTitle(this.getString(R.string.borders));
        activateImageManipulationLayer(false);
        funHouseSeekBar.setVisibility(View.GONE);
        topLevel.setVisible(false);
        dragLayout.setActiveLayer(borderLayer);
        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        tabSwitcher.setDisplayedChild(BORDER_TAB);
        trashLayout.setVisibility(View.GONE);
        dragLayout.setDoubleTapListener(null);
        dragLayout.invalidate();
    }

    protected void showStickers() {
        setTitle(this.getString(R.string.stickers));
        funHouseSeekBar.setVisibility(View.GONE);
        topLevel.setVisible(true);
        activateImageManipulationLayer(false);
        dragLayout.setActiveLayer(imageLayer);
        mImageView.setActiveLayer(stickerLayer);
        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        trashLayout.setVisibility(View.GONE);
        if (currentStickers != null && currentStickers.size() > 0) {
            trashLayout.setVisibility(View.VISIBLE);
        }
        tabSwitcher.setDisplayedChild(STICKER_TAB);
        dragLayout.setDoubleTapListener(null);
        dragLayout.invalidate();
    }

    /**
     * Double tap is turned on only on the text tab, where it reopens the editor for the selected
     * text.
     */
    protected void showText() {
        setTitle(this.getString(R.string.textTitle));
        activateImageManipulationLayer(false);
        funHouseSeekBar.setVisibility(View.GONE);
        topLevel.setVisible(true);
        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        tabSwitcher.setDisplayedChild(TEXT_TAB);
        trashLayout.setVisibility(View.GONE);
        if (currentTexts != null && currentTexts.size() > 0) {
            trashLayout.setVisibility(View.VISIBLE);
        }
        dragLayout.setActiveLayer(textLayer);
        dragLayout.setDoubleTapListener(textDoubleTapListener);
        dragLayout.invalidate();
    }

    /**
     * Unlocking the background saves its settings first, then makes only the image draggable.
     * Locking also clears any sticker or text selection and the filter touch handler.
     */
    protected void activateImageManipulationLayer(boolean activate) {
        if (activate) {
            mImageView.pushSettings();
            mImageView.setMovable(true);
            mImageView.setRotatable(true);
            mImageView.setScalable(true);
            mImageView.setAllSelected(false);
            mImageView.setActiveLayer(null);
            dragLayout.selectImage(mImageView);
            dragLayout.setActiveLayer(imageLayer);
            dragLayout.invalidate();
        } else {
            mImageView.setMovable(false);
            mImageView.setRotatable(false);
            mImageView.setScalable(false);
            mImageView.setAllSelected(false);
            dragLayout.selectImage(null);
            dragLayout.selectText(null);
            dragLayout.setOnTouchListener(null);
            dragLayout.invalidate();
        }
    }

    protected void setup() {
        // Posted so that it runs after the layout pass, when dragLayoutParent has real measured
        // sizes.
        dragLayoutParent.post(new Runnable() {
            public void run() {
                long start_time = System.currentTimeMillis();
                dragLayoutWidth = dragLayoutParent.getMeasuredWidth();
                dragLayoutHeight = dragLayoutParent.getMeasuredHeight();
                loadScaledPhoto(dragLayoutWidth, dragLayoutHeight);
                long total_time = System.currentTimeMillis() - start_time;

                logger.info("Time taken to setup " + total_time);

                LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.width = dragLayoutWidth;
                layoutParams.height = dragLayoutHeight;
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) funHouseSeekBar.getLayoutParams();
                frameParams.bottomMargin = 5;
                mImageView.setDragWidth(scaledImageWidth);
                mImageView.setDragHeight(scaledImageHeight);

                // Centers the image in the drag area. A 900 px wide image in a 1080 px area gets
                // xPos = (1080 - 900) / 2 = 90. The value is never negative.
                int xPos = Math.max(0, (dragLayoutWidth - scaledImageWidth) / 2);
                int yPos = Math.max(0, (dragLayoutHeight - scaledImageHeight) / 2);
                mImageView.setPosition(xPos, yPos);

                mTextContainerView.setDragWidth(dragLayoutWidth);
                mTextContainerView.setDragHeight(dragLayoutHeight);
                dragLayout.invalidate();

                layoutParams = dragLayout.getLayoutParams();
                layoutParams.width = dragLayoutWidth;
                layoutParams.height = dragLayoutHeight;
                dragLayout.setLayoutParams(layoutParams);
                dragLayout.invalidate();
                // The filter thumbnails are 64 dp squares, for example 128 px at density 2. They
                // are built from the display bitmap, so setup must run before any filter buttons
                // are made.
                mThumbSize = ImageUtils.convertDpToPixel(64, EffectsChooserActivity.this);
                mThumbBitmap = Bitmap.createScaledBitmap(mDisplayBitmap, mThumbSize, mThumbSize, true);
            }
        });
    }

    protected void showSlidingTray(View trayContents) {
        slidingTrayContent.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        slidingTrayContent.addView(trayContents, params);
        slidingTrayContent.scrollTo(0, 0);
        tabSwitcher.setVisibility(View.GONE);
        slidingTray.setVisibility(View.VISIBLE);
        slidingTray.open();
    }

    protected LinearLayout createPackContainer(Pack pack) {

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.stickerTitleColor));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Registers the row under its pack name, so the same row is reused when the folder is
        // opened again.
        layoutMaps.get(pack.type).put(pack.name, linearLayout);
        // Border and filter rows start with a "Normal" entry tagged with normalText. Clicking it
        // removes the border or filter.
        if (pack.type == TYPE.BORDER || pack.type == TYPE.FILTERS) {

            String containerLabel = "";

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            imageView.setTag(normalText);
            if (pack.type == TYPE.BORDER) {

                imageView.setImageResource(R.drawable.btn_no_borders);
            } else if (pack.type == TYPE.FILTERS) {
                imageView.setImageBitmap(mThumbBitmap);
                containerLabel = normalText;
            }
            ViewGroup imageTextContainer = createImageTextContainer(imageView, containerLabel);

            imageTextContainer.setTag(normalText);
            if (pack.type == TYPE.BORDER) {
                imageTextContainer.setOnClickListener(borderFolderClickListener);
                imageTextContainer.setTag(normalText);
            } else {
                imageTextContainer.setOnClickListener(filterClickListener);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linearLayout.addView(imageTextContainer, params);
        }

        return linearLayout;
    }

    protected void addFilterButtons(List<Pack> filterPacks) {
        if (filterPacks == null) {
            return;
        }
        layoutFilterButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The rows are built once. Later tab switches reuse the existing buttons and do not queue
        // downloads again.
        if (layoutFilterButtons.getChildCount() > 0) {

            return;
        }
        layoutFilterButtons.removeAllViews();
        List<Pack> filterRedownload = new ArrayList<Pack>();
        for (Pack filterPack : filterPacks) {
            layoutFilterButtons.addView(createPackButton(filterPack, filterFolderClickListener));
            // Asset downloads are queued only when no other download is in progress. Otherwise the
            // pack waits for a later rebuild.
            if (!filterPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                filterRedownload.add(filterPack);
            }

        }
        logger.info("Filter download list " + filterRedownload.size());
        if (!filterRedownload.isEmpty()) {
            EffectsAssetManager.getInstance().queuePackDownloads(filterRedownload);
        }
    }

    protected LinearLayout addButtonsInFilterPack(Pack filterPack) {

        LinearLayout packContainer = createPackContainer(filterPack);
        List<Pack> reDownloadFilterPackList = new ArrayList<Pack>();
        reDownloadFilterPackList.clear();
        for (Item filterItem : filterPack.items) {
            ImageFilter currentFilter = new ImageFilter(filterItem);
            FilterButton filterButton = new FilterButton(this, mThumbBitmap, filterItem, currentFilter,
                filterClickListener);
            filterButton.setTag(currentFilter);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            packContainer.addView(filterButton, params);
        }
        filterLayouts.put(filterPack.name, packContainer);
        return packContainer;
    }

    protected String getFileFromPath(String path) {
        String[] strings = path.split("/");
        String filename = strings[strings.length - 1];
        // Reduces an asset path to a bare name for the effects string. "a/b/12_star_thumb.png"
        // becomes "star". Because every underscore is removed, "big_star.png" becomes "bigstar".
        return filename.replace("_thumb.png", "").replaceAll("\\d*_", "").replace(".png", "");
    }

    protected PackButton createPackButton(Pack pack, View.OnClickListener clickListener) {
        PackButton packButton = new PackButton(this, pack, clickListener);
        // Paid packs without a price are left out of the UI
        if (pack.paid && (null == pack.price)) {
            return null;
        }
        // We only show price icon for paid packs if it is not already
        // purchased...
        if (pack.paid && !pack.downloaded && pack.purchase == null) {
            Drawable drawable1 = this.getResources().getDrawable(R.drawable.paid_icn);
            packButton.setCornerBitmap(drawable1);
        } else if (!pack.paid && !pack.auto_download && !pack.downloaded) {
            Drawable drawable1 = this.getResources().getDrawable(R.drawable.free_icn);
            packButton.setCornerBitmap(drawable1);
        } else if (pack.paid && !pack.downloaded) {
            Drawable drawable1 = this.getResources().getDrawable(R.drawable.free_icn);
            packButton.setCornerBitmap(drawable1);
        }
        return packButton;
    }

    protected ItemButton createItemButton(Item item, View.OnClickListener clickListener) {
        ItemButton itemButton = new ItemButton(this, item, clickListener);
        return itemButton;

    }

    protected void addTextButtons(List<Pack> textPacks) {

        logger.info("text button size " + layoutTextButtons.getChildCount());
        if (this.layoutTextButtons.getChildCount() > 0) {
            return;
        }

        this.layoutTextButtons.removeAllViews();
        List<Pack> textReDownload = new ArrayList<Pack>();
        for (Pack textPack : textPacks) {

            List<Item> textItems = textPack.items;
            // Every text pack maps to the single shared button row, and all text items from all
            // packs are listed there.
            textLayouts.put(textPack.name, (LinearLayout) layoutTextButtons);

            for (Item item : textItems) {
                this.layoutTextButtons.addView(createItemButton(item, textClickListener), itemParams);
            }

            if (!textPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                textReDownload.add(textPack);
            }
        }

        if (!textReDownload.isEmpty()) {
            EffectsAssetManager.getInstance().queuePackDownloads(textReDownload);
        }

    }

    protected void addStickerButtons(List<Pack> stickerPacks) {
        layoutStickerButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        logger.info("layout sticker button count " + layoutStickerButtons.getChildCount());
        if (layoutStickerButtons.getChildCount() > 0) {
            return;
        }
        this.layoutStickerButtons.removeAllViews();

        List<Pack> stickerReDownload = new ArrayList<Pack>();
        for (Pack stickerPack : stickerPacks) {
            View pb = createPackButton(stickerPack, stickerFolderClickListener);
            if (null == pb) {
                logger.warn("Removing " + stickerPack.name + " from UI as it is not available");
            } else {
                layoutStickerButtons.addView(pb);
            }
            if (!stickerPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                stickerReDownload.add(stickerPack);
            }
        }

        logger.info("Redownload list size " + stickerReDownload.size());
        if (!stickerReDownload.isEmpty()) {
            EffectsAssetManager.getInstance().queuePackDownloads(stickerReDownload);
        }
    }

    protected LinearLayout addStickersInPack(Pack stickerPack) {

        LinearLayout stickerLayout = createPackContainer(stickerPack);

        for (Item item : stickerPack.items) {
            stickerLayout.addView(createItemButton(item, stickerClickListener), itemParams);
        }

        stickerLayouts.put(stickerPack.name, stickerLayout);
        return stickerLayout;
    }

    protected void addBorderButtons(List<Pack> borderPacks) {
        layoutBorderButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        if (layoutBorderButtons.getChildCount() > 0) {
            return;
        }
        List<Pack> reDownloadBorder = new ArrayList<Pack>();
        layoutBorderButtons.removeAllViews();
        for (Pack borderPack : borderPacks) {
            layoutBorderButtons.addView(createPackButton(borderPack, borderFolderClickListener));
            if (!borderPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                reDownloadBorder.add(borderPack);
            }
        }
        logger.info("Re download borders " + reDownloadBorder.size());
        if (!reDownloadBorder.isEmpty()) {
            EffectsAssetManager.getInstance().queuePackDownloads(reDownloadBorder);
        }
    }

    protected LinearLayout addBorderButtonsInPack(Pack borderPack) {
        LinearLayout buttonContainer = createPackContainer(borderPack);
        for (Item item : borderPack.items) {
            buttonContainer.addView(createItemButton(item, borderClickListener), itemParams);
        }
        borderLayouts.put(borderPack.name, buttonContainer);
        return buttonContainer;
    }

    protected void addSticker(DragImage sticker) {
        DragImage currentImage = mImageView.getCurrentImage();
        // An untouched selected sticker is swapped for the new one instead of adding a second
        // sticker. The mImageView check keeps the background from being replaced.
        if ((currentImage != null) && (currentImage != mImageView) && !currentImage.isMoved()
                && !currentImage.isScaled()) {
            // An untouched selected sticker is replaced instead of adding a new one
            currentImage.setImageDrawable(sticker.getDrawable());
            currentImage.invalidate();
            dragLayout.invalidate();
        } else {
            trashLayout.setVisibility(View.VISIBLE);
            int width = mImageView.getWidth();
            int height = mImageView.getHeight();
            mImageView.addView(sticker, stickerLayer);
            // Centering uses the container size read before the sticker was added.
            sticker.center(width, height);
            dragLayout.selectImage(sticker);
            dragLayout.invalidate();
        }
    }

    protected void addText(DragText text) {
        text.setName("Text " + (textCount++));
        trashLayout.setVisibility(View.VISIBLE);
        mTextContainerView.addView(text, textViewLayer);
        dragLayout.selectText(text);
        dragLayout.invalidate();
    }

    protected void addBorder(String path, Bitmap bitmap) {

        DragImage border = new DragImage(this);
        border.setTag(path);
        border.setImageBitmap(bitmap);
        border.setMovable(false);
        border.setScalable(false);
        border.setRotatable(false);
        border.setDragWidth(scaledImageWidth);
        border.setDragHeight(scaledImageHeight);
        // The border is aligned with the image's current top-left and sized to the scaled image.
        // Any earlier border is removed first, so there is at most one border.
        border.setPosition(mImageView.getLeftPosition(), mImageView.getTopPosition());
        resetBorders();
        currentBorder = border;
        dragLayout.addView(border, borderLayer);
    }

    @Override public void onBackPressed() {
        // Back first closes the open tray and only then leaves the editor. When cropping was
        // skipped, cancellation is also broadcast to the caller.
        if (slidingTray.getVisibility() == View.VISIBLE) {
            slidingTray.close();
        } else {
            if (skippedCrop) {
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent("bitmapeditcanceled");
                lbm.sendBroadcast(intent);
            }
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Callback for {@link EffectsStoreActivity}. Starts downloading the pack chosen in the store.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks the pack's assets as not downloaded before the download starts, so the folder
        // click shows the "downloading" toast until assets arrive. The pack id is remembered for
        // onPackDownloaded.
        if (requestCode == EffectsChooserActivity.DOWNLOAD_PACK_REQUEST && resultCode == RESULT_OK) {
            String packId = data.getStringExtra("extra_pack_id");
            final Pack pack = ManifestManager.getInstance().getPackById(packId);
            pack.assetsDownloaded = false;
            Runnable r = new Runnable() {

                @Override public void run() {
                    logger.info("Thread in dispatcher " + Thread.currentThread().getName());
                    EffectsAssetManager.getInstance().downloadPack(pack);

                }
            };
            R1ThreadManager.getInstance().runOnDispatcher(r);
            BusProvider.getInstance().post(new Events.PackBeginDownload(pack.product_id));
            downloadingStickerPacks.add(packId);
        }
    }

    protected void loadScaledPhoto(final int width, final int height) {
        if (mSourceBitmap != null) {

            int loadWidth = width;
            int loadHeight = height;

            Bitmap bm = null;

            // Layout has not been measured yet. Scaling is skipped and the scaled fields keep
            // their previous values.
            if ((loadWidth == 0) || (loadHeight == 0)) {
                return;
            }

            originalBitmapHeight = mSourceBitmap.getHeight();
            originalBitmapWidth = mSourceBitmap.getWidth();

            // If the source cannot be scaled, the editor closes with RESULT_CANCELED instead of
            // showing an empty canvas.
            bm = ImageUtils.createScaledBitmap(mSourceBitmap, loadWidth, loadHeight);
            if (null == bm) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Fits the picture inside the layout while keeping its aspect ratio. With a 4000x3000
            // source and a 1080x1200 area, the ratio is 1.33, so the result is 1080x810. A
            // 3000x4000 source gives 900x1200.
            float imageRatio = (float) originalBitmapWidth / originalBitmapHeight;

            if (imageRatio >= 1) {
                scaledImageWidth = loadWidth;
                scaledImageHeight = (int) (loadWidth * (1 / imageRatio));
            }

            else {

                scaledImageHeight = loadHeight;
                scaledImageWidth = (int) (loadHeight * imageRatio);
            }

            // Make sure that it does not extend out of the displayable area
            scaledImageWidth = Math.min(scaledImageWidth, loadWidth);
            scaledImageHeight = Math.min(scaledImageHeight, loadHeight);
            mScaledInput = bm;
            setDisplayBitmap(bm);
        }

    }

    protected LinearLayout createImageTextContainer(ImageView imageView, String text) {
        LinearLayout imageTextContainer = new LinearLayout(this);
        LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        wrapContentParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        imageTextContainer.setOrientation(LinearLayout.VERTICAL);
        imageTextContainer.setLayoutParams(wrapContentParams);
        imageTextContainer.setPadding(UIHelper.toPx(this, 9), UIHelper.toPx(this, 6), UIHelper.toPx(this, 9),
            UIHelper.toPx(this, 6));
        imageTextContainer.addView(imageView);

        if (text != null) {
            TextView tv = new TextView(this);
            tv.setId(R.id.image_view_text);
            tv.setLayoutParams(wrapContentParams);
            tv.setTextColor(this.getResources().getColor(R.color.stickerTextColor));
            tv.setTypeface(null, Typeface.BOLD);
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            imageTextContainer.addView(tv);
        }

        return imageTextContainer;
    }

    protected void setUpApplyFilter(FilterButton filterButton) {
        // Clicking the already selected filter does nothing. Reselecting would reset its
        // parameters and re-run it.
        if (mSelectedFilterButton == filterButton) return;
        if (showImageProgress) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.bringToFront();
        }
        if (mSelectedFilterButton != null) {
            mSelectedFilterButton.setFilterSelected(false);
        }
        mSelectedFilterButton = filterButton;
        mSelectedFilterButton.setFilterSelected(true);
        ImageFilter newFilter = mSelectedFilterButton.mFilter;
        // A newly chosen filter always starts from its defaults. The slider is put back to the
        // midpoint (50 of 100) to match.
        newFilter.reset();
        if (!newFilter.hasScale() && !newFilter.hasAngle() && !newFilter.hasIntensity()) {
            funHouseSeekBar.setVisibility(View.GONE);
        } else {
            funHouseSeekBar.setProgress(50);
            funHouseSeekBar.setVisibility(View.VISIBLE);
        }

        if (!newFilter.hasCenterPoint() && !newFilter.hasRadius()) {
            dragLayout.setOnTouchListener(null);
        } else {
            dragLayout.setOnTouchListener(filterTouchListener);
        }
        dragLayout.invalidate();
        applyFilter(filterButton);
    }

    protected void applyFilter(FilterButton filterButton) {
        // Only one filter pass runs at a time. Requests that arrive while a pass is running are
        // dropped, not queued, so a rapid slider or drag shows the last pass that was started, not
        // the last value set. Both callbacks clear the flag on the UI thread.
        if (applyingFilter) return;
        applyingFilter = true;
        filterButton.mFilter.apply(mScaledInput, null, imageSize, new ImageFilter.Callback() {
            public void onFilterDone(final Bitmap bm, Object passback) {
                try {
                    // Scales the filter output to a square imageSize by imageSize bitmap (1024 by
                    // 1024 by default). The intermediate result is recycled only after the copy
                    // has been made.
                    mDisplayBitmap = Bitmap.createScaledBitmap(bm, imageSize, imageSize, true);
                    if (mDisplayBitmap != null) {
                        bm.recycle();
                    }
                } catch (OutOfMemoryError err) {
                    logger.error("Display bitmap out of memory " + mDisplayBitmap);
                    HashMap<String, String> args = new HashMap<String, String>();
                    args.put("OutOfMemory", "applyFilter");
                    R1Net.getInstance().logevent("out_of_memory", args);
                    System.gc();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyingFilter = false;
                        mProgressBar.setVisibility(View.GONE);

                        if (mDisplayBitmap != null) {
                            mImageView.setImageBitmap(mDisplayBitmap);
                        } else {
                            mImageView.setImageBitmap(bm);
                        }

                        // Re-activating the image layer is skipped while a drag or pinch is
                        // adjusting the filter, so the gesture keeps its target.
                        if (showImageProgress) {
                            dragLayout.setActiveLayer(imageLayer);
                        }

                    }
                });
            }

            public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE type) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyingFilter = false;
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    protected void setDisplayBitmap(Bitmap bm) {
        // The scaled input stays untouched because "Normal" and every new filter pass read from
        // it. The display bitmap therefore always gets its own copy.
        if (bm.equals(mScaledInput)) {
            // make a copy so we don't modify the original
            bm = bm.copy(bm.getConfig(), true);
        }
        mImageView.setImageBitmap(null);
        // Recycles the previous display bitmap unless it is the one kept as the final result.
        if ((mDisplayBitmap != null) && (mDisplayBitmap != mEffectedBitmap)) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        // A bitmap that is already imageSize by imageSize is used as is. Any other size is
        // rescaled to the layout area, and the argument is recycled.
        if ((bm.getWidth() == imageSize) && (bm.getHeight() == imageSize)) {
            mDisplayBitmap = bm;
        } else {
            mDisplayBitmap = ImageUtils.createScaledBitmap(bm, dragLayoutWidth, dragLayoutHeight);
            bm.recycle();
            bm = null;
        }
        mImageView.setImageBitmap(mDisplayBitmap);
        mImageView.bringToFront();
    }

    protected StringBuilder createFilterString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("FILTERS").append(":[");

        // With no filter, the string holds the literal "Normal". The result looks like
        // FILTERS:[name:v1],BORDERS:[...],STICKERS:[...],SCENES:[].
        if (mSelectedFilterButton == null) {
            stringBuilder.append("Normal").append(":").append(filterVersion);
        } else {
            stringBuilder.append(mSelectedFilterButton.mFilter.mName).append(":").append(filterVersion);
        }

        List<View> children = borderLayer.getChildren();
        stringBuilder.append("],");

        stringBuilder.append("BORDERS").append(":[");
        int childCount = 0;
        for (View child : children) {
            if (childCount > 0) {
                stringBuilder.append(",");
            }
            LayoutParams lp = child.getLayoutParams();
            // Border views are also resized to imageSize here, which changes their layout while
            // the string is being built.
            lp.width = imageSize;
            lp.height = imageSize;
            Object tag = child.getTag();
            if ((tag != null) && (tag instanceof String)) {
                String path = (String) tag;
                String filename = getFileFromPath(path);
                stringBuilder.append(filename).append(":").append(filterVersion);
            }
            childCount++;
        }
        stringBuilder.append("],");

        stringBuilder.append("STICKERS").append(":[");
        children = stickerLayer.getChildren();
        childCount = 0;
        for (View child : children) {
            if (childCount > 0) {
                stringBuilder.append(",");
            }
            Object tag = child.getTag();
            if ((tag != null) && (tag instanceof String)) {
                String path = (String) tag;
                String filename = getFileFromPath(path);
                stringBuilder.append(filename).append(":").append(filterVersion);
            }
            childCount++;
        }
        stringBuilder.append("],");

        stringBuilder.append("SCENES").append(":[]");
        return stringBuilder;
    }

    /**
     * Lists the filter item id, then the border, stickers and texts, joined by commas. It is empty
     * if nothing was applied.
     */
    protected String createEffectsString() {
        StringBuilder stringBuilder = new StringBuilder();
        boolean found = false;
        if (null != mSelectedFilterButton) {
            stringBuilder.append(mSelectedFilterButton.mFilterItem.id);
            found = true;
        }
        if (null != currentBorderItem) {
            if (found) {
                stringBuilder.append(",");
            }
            stringBuilder.append(currentBorderItem.toString());
            found = true;
        }
        if (currentStickers.size() > 0) {
            for (Item currentSticker : currentStickers) {
                if (found) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(currentSticker.toString());
            }
            found = true;
        }
        if (currentTexts.size() > 0) {
            for (Item currentText : currentTexts) {
                if (found) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(currentText.toString());
            }
        }
        return stringBuilder.toString();
    }

    protected void saveFinalBitmap() {

        new AbstractAsync() {
            int oldLeftPos;
            int oldTopPos;
            float oldScale;
            ProgressDialog dialog;

            protected void onPreExecute() {
                dialog = new ProgressDialog(EffectsChooserActivity.this);
                dialog.setMessage(getString(R.string.saving));
                dialog.show();
                oldLeftPos = mImageView.getLeftPosition();
                oldTopPos = mImageView.getTopPosition();
                oldScale = mImageView.getScale();
                trashLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                funHouseSeekBar.setVisibility(View.GONE);
                mImageView.setAllSelected(false);
                dragLayout.setAllSelected(false);
                mTextContainerView.setAllSelected(false);
                dragLayout.setVisibility(View.INVISIBLE);
            }

            protected void doBackground() {
                // set up scale variables to make new pictures the correct scale
                widthRatio = (float) originalBitmapWidth / scaledImageWidth;
                heightRatio = (float) originalBitmapHeight / scaledImageHeight;
                Bitmap oldBitmap = mDisplayBitmap;
                // From here on, the image view shows the full-size source. The final bitmap is
                // composed at the source's resolution, not the screen's.
                mDisplayBitmap = mSourceBitmap;
                if (null != mDisplayBitmap) {
                    if (oldBitmap != null) {
                        oldBitmap.recycle();
                        oldBitmap = null;
                    }
                    mImageView.setImageBitmap(mDisplayBitmap);
                    widthRatio = (float) mDisplayBitmap.getWidth() / scaledImageWidth;
                    heightRatio = (float) mDisplayBitmap.getHeight() / scaledImageHeight;
                    scaledImageWidth = mDisplayBitmap.getWidth();
                    scaledImageHeight = mDisplayBitmap.getHeight();
                    mImageView.setPosition(0, 0);
                    mImageView.setDragWidth(scaledImageWidth);
                    mImageView.setDragHeight(scaledImageHeight);
                    // Keeps the user's zoom while stickers are scaled by the ratios, so they land
                    // in the same relative place on the large image.
                    mImageView.forceScale(oldScale);
                    mImageView.setChildXScale(widthRatio);
                    mImageView.setChildYScale(heightRatio);
                    mTextContainerView.applyFunctionToLayers(new LayerView.ApplyFunction() {
                        public void apply(final DragText dragText) {
                            // Text is positioned relative to the drag layout, so the image offset
                            // is removed first. The result is then multiplied up to source
                            // coordinates in the same way as stickers.
                            dragText.addPosition(-oldLeftPos, -oldTopPos);
                            dragText.setPosition((int) (dragText.getLeftPosition() * widthRatio),
                                (int) (dragText.getTopPosition() * heightRatio));
                            dragText.setComposeWidth(scaledImageWidth);
                            dragText.setComposeHeight(scaledImageHeight);
                            dragText.setXScale(dragText.getXScale() * widthRatio);
                            dragText.setYScale(dragText.getYScale() * heightRatio);
                            dragText.setTextScale(dragText.getTextScale() * heightRatio);
                            // updateScale touches views, so it is posted to the UI thread, while
                            // the rest runs in the background step.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dragText.updateScale();
                                }
                            });
                        }

                        public void apply(DragImage dragImage) {
                        }
                    });

                }
                StringBuilder filterString = createFilterString();
                // Parameter 0 is the filter description string. Parameter 1 tells onPostExecute
                // whether it must finish. It is false when a filter is pending, because the filter
                // callback finishes instead.
                addParam(filterString);
                if (currentBorder != null) {
                    currentBorder.setPosition(0, 0);
                    currentBorder.setDragWidth(scaledImageWidth);
                    currentBorder.setDragHeight(scaledImageHeight);
                }
                mTextContainerView.setDragWidth(scaledImageWidth);
                mTextContainerView.setDragHeight(scaledImageHeight);

                if (mSelectedFilterButton != null) {
                    // Finishing happens in the filter callback instead of onPostExecute
                    addParam(false);
                    // Re-runs the selected filter on the scaled input at the final size, then
                    // stretches the result to the source dimensions.
                    mSelectedFilterButton.mFilter.apply(mScaledInput, null, Math.max(scaledImageWidth, scaledImageHeight),
                        new ImageFilter.Callback() {
                            public void onFilterDone(Bitmap bm, Object passback) {
                                final Bitmap previousScaledBitmap = mDisplayBitmap;
                                if (bm != null && mImageView != null) {
                                    mDisplayBitmap = Bitmap.createScaledBitmap(bm, scaledImageWidth, scaledImageHeight,
                                        true);
                                }
                                bm.recycle();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (mDisplayBitmap != null) {
                                            if (previousScaledBitmap != null &&
                                                    previousScaledBitmap != mDisplayBitmap) {
                                                logger.info("recycling previously scaled bitmap");
                                                previousScaledBitmap.recycle();
                                            }
                                            mImageView.setImageBitmap(mDisplayBitmap);
                                        }
                                        finishSavingAndExit();
                                        dialog.dismiss();
                                    }
                                });
                            }
                            public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE type) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        // A failed final filter pass cancels the whole edit and
                                        // nothing is returned.
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                });
                            }
                        }
                    );
                } else {
                    addParam(true);
                }
            }

            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads the flag set in the background step. It is true only when no
                        // filter is selected.
                        boolean executeFinish = (Boolean)getParam(1);
                        if (executeFinish) {
                            finishSavingAndExit();
                            dialog.dismiss();
                        }
                    }
                });
            }

        }.execute();
    }

    protected void finishSavingAndExit() {
        // Renders every layer (image, border, stickers, text) into one bitmap of the final size.
        // The source is recycled only after this step.
        mEffectedBitmap = dragLayout.createLayoutBitmap(scaledImageWidth, scaledImageHeight);
        if (mSourceBitmap != null) {
            mSourceBitmap.recycle();
        }
        mSourceBitmap = null;

        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);

        // Must run after mEffectedBitmap is created, because it reports that bitmap's width and
        // height.
        postFlowComplete();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EffectsChooserActivity.this);
        Intent intent = new Intent(BITMAP_READY_BROADCAST);
        // The result is handed over through the shared cache under "effected_bitmap" before the
        // broadcast, so receivers find it already stored when they react.
        BitmapLruCache.getInstance().putBitmap("effected_bitmap", mEffectedBitmap);
        lbm.sendBroadcast(intent);

        finish();
    }

    private void postFlowComplete() {
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("effects", createEffectsString());
        args.put("img_width", String.valueOf(mEffectedBitmap.getWidth()));
        args.put("img_height", String.valueOf(mEffectedBitmap.getHeight()));
        R1Net.getInstance().logevent("flow_complete", args);
    }

    protected void resetBackgroundImage() {
        mImageView.clearSettings();
        resetBorders();
        dragLayout.requestLayout();
        dragLayout.invalidate();
        activateImageManipulationLayer(false);
    }

    protected void showTextEditor(final DragText editText, int x, int y, int width, int height, final boolean initial) {
        View view = getLayoutInflater().inflate(R.layout.text_edit_popup, null);
        final EditText textField = (EditText) view.findViewById(R.id.textField);
        textField.setText(editText.getText());
        // Lets the text wrap across any number of lines.
        textField.setMaxLines(Integer.MAX_VALUE);
        textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
        textField.setShadowLayer(SHADOW_RADIUS, 2, 2, Color.BLACK);
        textField.setTextColor(Color.WHITE);
        textField.setTypeface(editText.getTypeface());
        // New text starts fully selected so typing replaces the default. When editing existing
        // text, the cursor goes to the end.
        if (initial) {
            textField.selectAll();
        } else {
            textField.setSelection(textField.getText().length());
        }
        final PopupWindow editTextWindow = new PopupWindow(view, width, height, true);
        editTextWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_black_transparent));
        // The edited text is committed when the popup closes, whether it closed through the editor
        // action or by touching outside.
        editTextWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {

                editText.setText(textField.getText().toString());
                if (initial) {
                    editText.reMeasure();
                } else {
                    editText.forceMeasure();
                }
                dragLayout.invalidate();
            }
        });

        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                editTextWindow.dismiss();
                return false;
            }
        });
        editTextWindow.showAtLocation(dragLayout, Gravity.NO_GRAVITY, x, y);
        // Posted so the keyboard is requested after the popup's field is attached.
        textField.post(new Runnable() {
            public void run() {
                UIHelper.showKeyboard(EffectsChooserActivity.this, textField);
            }
        });
    }

    // Onclick listeners

    class BorderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Object tag = v.getTag();
            // String tags come from the "Normal" entry and clear the border. Item tags select a
            // border.
            if (tag instanceof String) {
                // normal text
                currentBorderItem = null;
                currentBorder = null;
                resetBorders();
            } else {
                Item item = (Item) tag;

                if (currentBorderItem != null) {
                    // Selecting the current border again does nothing, which avoids decoding the
                    // file a second time.
                    if (currentBorderItem.id.equals(item.id)) {
                        return;
                    }
                }

                EffectsAssetManager eam = EffectsAssetManager.getInstance();
                final File file = eam.assetFileFromUri(item.pack, Uri.parse(item.url));
                Bitmap bm = null;
                try{
                    // If decoding runs out of memory, it is logged and the click is ignored,
                    // leaving the current border in place.
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                }catch(OutOfMemoryError err){
                    logger.error("Bitmap size exceeds the VM "+err.getMessage()+"Size "+bm);
                    HashMap<String,String> args = new HashMap<String, String>();
                    args.put("OutOfMemory","borderClick");
                    R1Net.getInstance().logevent("out_of_memory", args);
                    System.gc();
                    return;
                }

                currentBorderItem = item;
                addBorder(file.getAbsolutePath(), bm);
                activateImageManipulationLayer(false);
            }
        }
    }

    class FilterClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Object tag = v.getTag();
            // "Normal" restores the unfiltered scaled input and hides the filter controls. Nothing
            // happens if no filter was selected.
            if (tag instanceof String) {
                if (mSelectedFilterButton != null) {
                    mSelectedFilterButton.setFilterSelected(false);
                    mSelectedFilterButton = null;
                    mImageView.setImageBitmap(mScaledInput);
                    mImageView.invalidate();
                    funHouseSeekBar.setVisibility(View.GONE);
                    dragLayout.setOnTouchListener(null);
                    dragLayout.invalidate();
                }
            } else {
                setUpApplyFilter((FilterButton) v);
            }
        }

    }

    protected void resetBorders() {
        dragLayout.removeAllViews(borderLayer);
        activateImageManipulationLayer(false);
    }

    class FilterFolderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                // Normal no filters option
                LinearLayout linearLayout = filterLayouts.get(tag);
                if (null != linearLayout) {
                    EffectsChooserActivity.this.showSlidingTray(linearLayout);
                }
            } else if (tag != null && tag instanceof Pack) {
                Pack pack = (Pack) tag;
                LinearLayout linearLayout = filterLayouts.get(pack.name);
                if (linearLayout == null) {
                    linearLayout = addButtonsInFilterPack(pack);
                }
                showSlidingTray(linearLayout);
            }
        }

    }

    class StickerFolderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Pack pack = (Pack) v.getTag();
            // A pack opens only when both the purchase and its assets are present. An unbought
            // pack opens the store, and a bought pack whose assets are missing shows a toast.
            if(pack.downloaded && pack.assetsDownloaded) {
                logger.info("Sticker layout pack size " + stickerLayouts.size());
                LinearLayout linearLayout = stickerLayouts.get(pack.name);
                if (linearLayout == null) {
                linearLayout = addStickersInPack(pack);
            }
            showSlidingTray(linearLayout);
            }else if( !pack.downloaded ){
                launchStore(pack);
            }else{
                Toast.makeText(EffectsChooserActivity.this,"Sticker pack is downloading...",Toast.LENGTH_SHORT).show();
            }
        }

    }

    class StickerClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Item item = (Item) v.getTag();
            EffectsAssetManager eam = EffectsAssetManager.getInstance();
            final File file = eam.assetFileFromUri(item.pack, Uri.parse(item.url));
            // A sticker whose file cannot be decoded is silently skipped and is not added to the
            // current stickers.
            final Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bm != null) {
                currentStickers.add(item);
                DragImage sticker = new DragImage(EffectsChooserActivity.this);
                sticker.setImageBitmap(bm);
                sticker.setName(item.name);
                sticker.setTag(file.getAbsolutePath());
                // The sticker is tagged twice. The plain tag holds the file path read by
                // createFilterString, and the keyed tag holds the Item read by trashItem.
                sticker.setTag(R.id.item_key, item);
                sticker.setDragHeight(STICKER_HEIGHT);
                sticker.setDragWidth(STICKER_WIDTH);
                addSticker(sticker);
            }
        }
    }

    class BorderFolderClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                // Normal text click
                String path = (String) tag;
                if (normalText.equalsIgnoreCase(path)) {
                    resetBackgroundImage();
                } else {
                    LinearLayout linearLayout = borderLayouts.get(path);
                    if (linearLayout != null) {
                        showSlidingTray(linearLayout);
                    }
                }
            } else if (tag != null && tag instanceof Pack) {
                // Border pack click
                Pack pack = (Pack) tag;
                LinearLayout linearLayout = borderLayouts.get(pack.name);
                if (linearLayout == null) {
                    linearLayout = addBorderButtonsInPack(pack);
                }
                // An empty pack row is treated as not owned and opens the store.
                if (linearLayout != null && linearLayout.getChildCount() > 0) {
                    showSlidingTray(linearLayout);
                } else {
                    launchStore(pack);
                }
            }
        }
    }

    class TextClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Item textItem = (Item) v.getTag();
            String fontName = null;
            String defaultText = null;
            defaultText = textItem.default_text;
            String fontColor = textItem.font_color;
            // Accepts colors written as "0xRRGGBB" by rewriting them to "#RRGGBB". Unparsable
            // colors fall back to white.
            if (fontColor.startsWith("0x")) {
                fontColor = fontColor.replace("0x", "#");
            }
            int color = Color.WHITE;
            try {
                color = Color.parseColor(fontColor);
            } catch (IllegalArgumentException e) {
                // unparsable color, keep white
            }
            int fontSize = textItem.font_size;
            // A font size of 0 means unset and uses FONT_SIZE (30 sp).
            if (fontSize == 0) {
                fontSize = FONT_SIZE;
            }
            fontName = textItem.font_file;
            // Typefaces are loaded once per font file name and reused for later clicks.
            Typeface font = fontCache.get(fontName);
            if (font == null) {
                File fontFile = EffectsAssetManager.getInstance().assetFileFromUri(textItem.pack, Uri
                    .parse(fontName));

                try {
                    font = Typeface.createFromFile(fontFile);
                } catch (Exception e) {
                    logger.error("Invalid font\u00cafile " + e.getLocalizedMessage());
                    Toast.makeText(EffectsChooserActivity.this.getApplicationContext(), "Font not available. Please try again later", Toast.LENGTH_SHORT).show();
                    return;
                }
                fontCache.put(fontName, font);

            }

            DragText currentText = dragLayout.getCurrentText();
            // If text is selected, only its color and font change. Otherwise a new text item is
            // created and the editor opens.
            if (currentText != null) {
                currentText.setTextColor(color);
                if (font != null) {
                    currentText.setTypeface(font);
                }
                dragLayout.invalidate();
            } else {
                DragText editText = new DragText(EffectsChooserActivity.this);
                editText.setText(defaultText);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                if (textItem.needs_shadow) {
                    editText.setShadowLayer(SHADOW_RADIUS, 2, 2, Color.BLACK);
                }
                editText.setTextColor(color);
                if (font != null) {
                    editText.setTypeface(font);
                }

                int width = mImageView.getWidth();
                editText.setDragWidth(width);
                // The new text is placed 10 px in from the image's left edge and one font size
                // above its vertical middle.
                editText.setPosition(mImageView.getLeftPosition() + 10, mImageView.getTopPosition() + (mImageView.getHeight()/2) - fontSize);
                editText.setTag(R.id.item_key, textItem);

                currentTexts.add(textItem);
                addText(editText);

                editText.setParentView(mImageView);

                int[] location = new int[2];
                dragLayout.getLocationOnScreen(location);
                showTextEditor(editText, 20, location[1] + 20, dragLayout.getWidth() - 40, dragLayout.getHeight() - 40,
                    true);
            }
        }
    }

    class FilterHolder {
        String name;
        ViewGroup buttonHolder;
        ArrayList<ImageFilter> filters;
    }

    @TargetApi(8) class FilterTouchListener implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener {

        private static final long TOUCH_EVENT_DELTA_LIMIT = 100L;

        public static final int SCALE_TIME_MS = 20;

        protected ScaleGestureDetector mScaleDetector;
        protected float mScaleFactor = .4f;
        protected boolean scaling = false;

        protected long lastTouchEventTime;

        FilterTouchListener() {
            mScaleDetector = new ScaleGestureDetector(getApplicationContext(), this);
        }

        /**
         * Consumes touches only while a filter with a center point or radius is selected. The
         * scale detector sees every event first, so a pinch is never also read as a drag.
         */
        @SuppressLint("InlinedApi") public boolean onTouch(final View view, final MotionEvent event) {
            if (mSelectedFilterButton == null) return false;
            mScaleDetector.onTouchEvent(event);

            if (scaling) return true;

            ImageFilter currentFilter = mSelectedFilterButton.mFilter;
            if (!currentFilter.hasCenterPoint() && !currentFilter.hasRadius()) return false;

            int action = event.getAction();
            // A move updates the filter at most once every TOUCH_EVENT_DELTA_LIMIT (100 ms). A
            // move that arrives sooner has no break, so it falls through to the ACTION_UP case,
            // turns the progress spinner back on and returns false.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    if (event.getEventTime() - lastTouchEventTime > TOUCH_EVENT_DELTA_LIMIT) {
                        lastTouchEventTime = event.getEventTime();
                        float x = event.getX();
                        float y = event.getY();
                        showImageProgress = false;
                        // Converts the touch from the layout's own coordinates to a position
                        // inside its padded content.
                        x = x - view.getLeft() - view.getPaddingLeft();
                        y = y - view.getTop() - view.getPaddingTop();
                        // Center-point filters take a position as a fraction of the view. For
                        // example, x = 540 in a 1080 px wide view becomes 0.5. Radius-only filters
                        // receive the raw pixel offsets.
                        if (currentFilter.hasCenterPoint()) {
                            x /= (float) view.getWidth();
                            y /= (float) view.getHeight();
                        }
                        currentFilter.setCenterPoint(x, y);
                        applyFilter(mSelectedFilterButton);
                        return true;
                    }
                case MotionEvent.ACTION_UP:
                    showImageProgress = true;
                    break;
            }
            return false;
        }

        // Implements ScaleGestureDetector.OnScaleGestureListener
        public boolean onScale(ScaleGestureDetector detector) {

            // Ignores scale steps less than 20 ms apart and near-zero factors, so the filter is
            // not re-run for every tiny pinch update.
            if (detector.getTimeDelta() < SCALE_TIME_MS || detector.getScaleFactor() < 0.01) return false;

            // The factor builds up over the gesture and across gestures, starting at 0.4. For
            // example, 0.4 times a pinch of 1.5 gives 0.6.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 1.0f));
            if ((mSelectedFilterButton == null) || !mSelectedFilterButton.mFilter.hasRadius()) return false;
            mSelectedFilterButton.mFilter.setRadius(mScaleFactor);
            // Hides the spinner for this apply, then restores it. The apply runs asynchronously,
            // so the flag is already true again when its callback checks it.
            showImageProgress = false;
            applyFilter(mSelectedFilterButton);
            showImageProgress = true;
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    class TextDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override public boolean onDoubleTap(MotionEvent e) {
            DragText currentText = dragLayout.getCurrentText();
            if (currentText != null) {
                int[] location = new int[2];
                dragLayout.getLocationOnScreen(location);
                showTextEditor(currentText, 20, location[1] + 20, dragLayout.getWidth() - 40,
                    dragLayout.getHeight() - 40, false);
                return true;
            } else {
                return super.onDoubleTap(e);
            }
        }
    }

    public void launchStore(Pack pack) {
        Intent intent = new Intent(EffectsChooserActivity.this, EffectsStoreActivity.class);
        intent.putExtra("extra_pack_id", pack.product_id);
        startActivityForResult(intent, DOWNLOAD_PACK_REQUEST);
    }
}
