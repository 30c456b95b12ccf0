/*
 * Runs a photo effects editor: it takes a cached source or cropped bitmap, fits it into a
 * DragLayout, and lets the user add a filter, a border, stickers, text and freehand drawing from
 * five tabs whose pack buttons come from ManifestManager. Tab clicks fill that tab's row of pack
 * buttons. Opening a pack shows its items in a sliding tray, with rows cached per type, and item
 * listeners add views to named layers. Filters run through ImageFilter callbacks, one apply at a
 * time. Saving rescales everything to the source size, composes one bitmap, puts it in
 * BitmapLruCache and broadcasts that it is ready.
 */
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
import android.os.Build;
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
 * Main effects screen. Contains the filter, sticker, border, text and draw tabs.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.FROYO)
public class EffectsChooserActivity extends Activity {
    /**
     * Static, so one logger tag serves every instance of the screen.
     */
    static R1Logger logger = new R1Logger("EffectsChooserActivity");
    /**
     * Action of the local broadcast sent by finishSavingAndExit after the composed bitmap is
     * stored in the cache under "effected_bitmap"; the intent carries no extras, so the bitmap is
     * only reachable through the cache.
     */
    protected static String BITMAP_READY_BROADCAST = "r1_filter_ready";

    /**
     * Indices of the tabSwitcher ViewFlipper children passed to setDisplayedChild; each is one
     * more than the previous, so they run 0 to 4 and pick children by their position in the
     * effectschooser layout.
     */
    public static final int STICKER_TAB = 0;
    public static final int FILTER_TAB = STICKER_TAB + 1;
    public static final int BORDER_TAB = FILTER_TAB + 1;
    public static final int TEXT_TAB = BORDER_TAB + 1;
    public static final int DRAW_TAB = TEXT_TAB + 1;

    /**
     * Levels passed to createLayer for the layers of dragLayout, mImageView and
     * mTextContainerView; TEXT_LEVEL is used twice, once on dragLayout and once on
     * mTextContainerView.
     */
    public static final int IMAGE_LEVEL = 1;
    public static final int STICKER_LEVEL = 2;
    public static final int BORDER_LEVEL = 3;
    public static final int TEXT_LEVEL = 4;
    public static final int PROGRESS_LEVEL = 5;
    public static final int TOP_LEVEL = 6;
    public static final int DRAW_LEVEL = 7;

    /**
     * Size in pixels that a new sticker gets through setDragWidth and setDragHeight before
     * addSticker centres it.
     */
    public static final int STICKER_HEIGHT = 200;
    public static final int STICKER_WIDTH = 200;
    /**
     * FONT_SIZE is the sp size used when a text item has a font_size of 0, and also the size of
     * the editor field; SHADOW_RADIUS is the shadow blur for shadowed text and for the editor
     * field.
     */
    public static final int FONT_SIZE = 30;
    public static final int SHADOW_RADIUS = 10;

    /**
     * Request code for the store started by launchStore; onActivityResult only reacts to this code
     * together with RESULT_OK.
     */
    public static final int DOWNLOAD_PACK_REQUEST = 1000;

    /**
     * Localized label of the Normal entry; it also serves as the String tag that
     * FilterClickListener and BorderClickListener use to recognise the no-effect entry.
     */
    protected String normalText;
    /**
     * Bitmap currently shown: the fitted photo after loadScaledPhoto, then the latest filter
     * output, and during saving the full-size source or its filtered copy.
     */
    protected Bitmap mDisplayBitmap;
    /**
     * Unfiltered fitted photo. Every filter is applied to this bitmap, so filters never stack, and
     * the Normal entry puts it back on mImageView.
     */
    protected Bitmap mScaledInput;
    protected ImageView selectedTab;
    /**
     * Size passed to ImageFilter.apply for on-screen previews, and written as the layout width and
     * height of border views in createFilterString.
     */
    protected int imageSize = 1024;

    protected SeekBar funHouseSeekBar;
    protected FilterTouchListener filterTouchListener;

    /**
     * False while the seek bar or a touch drag is adjusting a filter; then the spinner is not
     * shown and applyFilter's callback leaves the active layer alone.
     */
    protected boolean showImageProgress = true;
    /**
     * Suffix written as ":v1" after every name in createFilterString.
     */
    protected final String filterVersion = "v1";
    protected ViewGroup dragLayoutParent;
    /**
     * Counter behind the names Text 0, Text 1 and so on given by addText; it only grows, so names
     * stay unique after deletions.
     */
    protected int textCount;
    protected TextDoubleTapListener textDoubleTapListener;
    /**
     * Set by the next button and never cleared in this class, so a second tap cannot start a
     * second save.
     */
    protected boolean mSavingBitmapFlag;
    /**
     * Pixel size of the source bitmap, read in loadScaledPhoto and used for the scale ratios
     * computed when saving.
     */
    protected int originalBitmapWidth;
    protected int originalBitmapHeight;
    /**
     * Measured size of dragLayoutParent, read in setup once layout has happened.
     */
    protected int dragLayoutWidth;
    protected int dragLayoutHeight;
    /**
     * Size of the photo as fitted inside the drag layout; saveFinalBitmap overwrites it with the
     * full source size before composing.
     */
    protected int scaledImageHeight;
    protected int scaledImageWidth;
    /**
     * Square thumbnail of the display bitmap, 64 dp on a side, used as the preview picture for the
     * Normal filter entry and for every FilterButton.
     */
    protected Bitmap mThumbBitmap;
    /**
     * Ratios of source size to fitted size, set during saving and used to move and scale text and
     * overlays onto the full-size image.
     */
    protected float widthRatio;
    protected float heightRatio;
    protected float screenRatio;
    protected float imageRatio;

    /**
     * The Layer fields below are handles to named layers created in onCreate: most live on
     * dragLayout, stickerLayer lives on mImageView and textViewLayer on mTextContainerView.
     */
    protected DragLayout dragLayout;
    protected Layer topLevel;

    /**
     * Because this layer belongs to mImageView, stickers are added with mImageView.addView rather
     * than dragLayout.addView.
     */
    protected Layer stickerLayer;

    protected Layer borderLayer;

    /**
     * textLayer is the dragLayout layer that holds mTextContainerView; textViewLayer is the layer
     * inside mTextContainerView that holds each DragText.
     */
    protected Layer textLayer;

    protected Layer textViewLayer;

    protected Layer imageLayer;

    /**
     * Holds both the spinner and the filter seek bar; topLevel holds the trash overlay and is made
     * visible only by the sticker, text and draw tabs.
     */
    protected Layer progressLevel;
    protected Layer drawLayer;
    /**
     * Text container that spans the layout and never moves; mImageView holds the photo and the
     * sticker layer and stays fixed unless activateImageManipulationLayer(true) frees it.
     */
    protected DragImage mTextContainerView;
    protected DragImage mImageView;
    protected ProgressBar mProgressBar;
    /**
     * Rows of pack buttons for each tab. The filter, sticker and border builders skip rebuilding
     * while their row has children, while the text and draw rows are rebuilt on every call.
     */
    private ViewGroup layoutBorderButtons;
    private ViewGroup layoutTextButtons;
    private ViewGroup layoutFilterButtons;
    private ViewGroup layoutStickerButtons;
    private ViewGroup layoutDrawButtons;
    private ColorPicker colorPicker;
    protected LinearLayout.LayoutParams itemParams;
    /**
     * Border view currently on borderLayer, or null; saveFinalBitmap stretches it over the
     * full-size image.
     */
    protected DragImage currentBorder;
    protected PopupWindow stickerPopupWindow;
    /**
     * Composed result. setDisplayBitmap never recycles it, because it has been handed to the
     * cache.
     */
    private Bitmap mEffectedBitmap;

    private ProgressDialog mLoadingDialog;
    protected RelativeLayout trashLayout;
    private Bitmap mSourceBitmap;

    /**
     * Items behind the chosen border, stickers and texts. createEffectsString reports them in that
     * order, and trashItem removes deleted ones; when a list becomes empty the trash icon hides.
     */
    private Item currentBorderItem;
    private List<Item> currentStickers = new ArrayList<Item>();
    private List<Item> currentTexts = new ArrayList<Item>();

    /**
     * The tab row and the sliding pack tray swap visibility: showSlidingTray shows the tray and
     * hides the tabs, and the drawer close listener does the reverse.
     */
    protected ViewFlipper tabSwitcher;
    protected ViaSlidingDrawer slidingTray;
    protected HorizontalScrollView slidingTrayContent;
    /**
     * Pixel size of a 64 dp thumbnail, computed in setup.
     */
    private int mThumbSize;
    /**
     * True when the intent flag says the crop step was skipped. It picks the cache key of the
     * input bitmap and makes cancelling send the bitmapeditcanceled broadcast.
     */
    protected boolean skippedCrop = false;
    /**
     * The filter in effect, or null for Normal; the seek bar, the touch listener, the save step
     * and both effect strings read it.
     */
    protected FilterButton mSelectedFilterButton;
    /**
     * True from the start of ImageFilter.apply until its callback runs on the UI thread. While it
     * is set, applyFilter returns at once, so a parameter change made meanwhile stays on the
     * filter but is not applied until the next call.
     */
    private boolean applyingFilter = false;
    /**
     * Pack ids bought through the store during this session; only their PackDownloaded events
     * rebuild the sticker row.
     */
    private List<String> downloadingStickerPacks = new ArrayList<String>();

    /**
     * Pack rows keyed by pack name, built once per pack and reused when the pack is opened again;
     * layoutMaps lets createPackContainer find the right map from the pack type.
     */
    protected final Map<String, LinearLayout> stickerLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> textLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> borderLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> filterLayouts = new HashMap<String, LinearLayout>();
    protected final Map<String, LinearLayout> drawLayouts = new HashMap<String, LinearLayout>();
    protected final Map<TYPE, Map<String, LinearLayout>> layoutMaps = new HashMap<TYPE, Map<String, LinearLayout>>();
    /**
     * Typefaces keyed by font_file, so each font file is loaded at most once per activity.
     */
    protected final Map<String, Typeface> fontCache = new HashMap<String, Typeface>();
    /**
     * Shared listener instances; each one works out its target from the clicked view's tag.
     */
    protected final StickerClickListener stickerClickListener = new StickerClickListener();
    protected final TextClickListener textClickListener = new TextClickListener();
    protected final BorderClickListener borderClickListener = new BorderClickListener();
    protected final FilterClickListener filterClickListener = new FilterClickListener();
    protected final DrawClickListener drawClickListener = new DrawClickListener();
    protected final StickerFolderClickListener stickerFolderClickListener = new StickerFolderClickListener();
    protected final BorderFolderClickListener borderFolderClickListener = new BorderFolderClickListener();
    protected final FilterFolderClickListener filterFolderClickListener = new FilterFolderClickListener();
    protected final DrawFolderClickListener drawFolderClickListener = new DrawFolderClickListener();
    private View filterButtonHolder;
    private View borderButtonHolder;
    private View stickerButtonHolder;
    private View textButtonHolder;
    private View drawButtonHolder;
    /**
     * Draw button currently shown as selected; DrawClickListener moves the selection.
     */
    private DrawButton drawButtonSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup and clearBitmaps use this application context, so without it the screen closes
        // before inflating anything.
        if (R1PhotoEffectsSDK.getManager().ApplicationContext == null) {
            logger.error("Application Context is null");
            finish();
            return;
        }

        // If we used the BitmapEditActivity, then we skipped the crop step. Just use the
        // source bitmap.
        if (getIntent().hasExtra("entryactivity")) {
            skippedCrop = getIntent().getBooleanExtra("entryactivity", false);
        }

        // requestWindowFeature must run before setContentView, which follows below; Android throws
        // if a window feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        normalText = getString(R.string.normal);

        // Maps each pack type to its row cache, so createPackContainer can register a row from the
        // type alone.
        layoutMaps.put(Pack.TYPE.STICKER, stickerLayouts);
        layoutMaps.put(Pack.TYPE.FILTERS, filterLayouts);
        layoutMaps.put(Pack.TYPE.BORDER, borderLayouts);
        layoutMaps.put(Pack.TYPE.TEXT, textLayouts);
        layoutMaps.put(Pack.TYPE.DRAW, drawLayouts);

        // setup bitmaps
        setContentView(R.layout.effectschooser);

        // The input bitmap comes from the shared cache, not from the intent; if it is null,
        // loadScaledPhoto closes the screen.
        if (skippedCrop) {
            mSourceBitmap = BitmapLruCache.getInstance().getBitmap("source_bitmap");
        } else {
            mSourceBitmap = BitmapLruCache.getInstance().getBitmap("cropped_bitmap");
        }

        // Shared wrap-content parameters for the item buttons in text, draw and sticker rows.
        itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        filterTouchListener = new FilterTouchListener();
        textDoubleTapListener = new TextDoubleTapListener();

        layoutBorderButtons = (ViewGroup) this.findViewById(R.id.borderButtons);
        layoutTextButtons = (ViewGroup) this.findViewById(R.id.layoutTextButtons);
        layoutFilterButtons = (ViewGroup) this.findViewById(R.id.layoutFilterButtons);
        layoutStickerButtons = (ViewGroup) this.findViewById(R.id.layoutStickerButtons);
        layoutDrawButtons = (ViewGroup) findViewById(R.id.layoutDrawButtons);

        this.findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Like back, it closes the pack tray first.
                if (slidingTray.getVisibility() == View.VISIBLE) {
                    slidingTray.close();
                } else {
                    // Cancelling from the skipped-crop flow also broadcasts bitmapeditcanceled, so
                    // listeners of that flow learn it ended.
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
                // The button is disabled before the flag check, so it stays disabled; the flag
                // catches a tap that arrived before disabling took effect.
                findViewById(R.id.next_button).setEnabled(false);
                if (mSavingBitmapFlag) {
                    return;
                }
                mSavingBitmapFlag = true;
                saveFinalBitmap();
            }
        });

        dragLayoutParent = (ViewGroup) this.findViewById(R.id.dragLayoutParent);

        // mImageView holds the photo; all four flags off keep it fixed until
        // activateImageManipulationLayer(true) turns them on.
        mImageView = new DragImage(this);
        mImageView.setShowBorder(false);
        mImageView.setScalable(false);
        mImageView.setMovable(false);
        mImageView.setRotatable(false);
        mImageView.setName("mImageView");

        mImageView.setBackgroundResource(R.drawable.bg_white_border);
        // A second fixed DragImage that only carries the text layer, kept apart from the photo
        // view.
        mTextContainerView = new DragImage(this);
        mTextContainerView.setShowBorder(false);
        mTextContainerView.setScalable(false);
        mTextContainerView.setMovable(false);
        mTextContainerView.setRotatable(false);
        mTextContainerView.setName("mTextContainerView");

        dragLayout = (DragLayout) this.findViewById(R.id.imageLayout);
        // Layers are created before any views are added to them: stickers go into a layer owned by
        // mImageView, text into one owned by mTextContainerView, and the rest onto dragLayout.
        imageLayer = dragLayout.createLayer("image", IMAGE_LEVEL);

        borderLayer = dragLayout.createLayer("border", BORDER_LEVEL);
        stickerLayer = mImageView.createLayer("sticker", STICKER_LEVEL);
        textViewLayer = mTextContainerView.createLayer("text", TEXT_LEVEL);
        drawLayer = dragLayout.createLayer("draw", DRAW_LEVEL);

        textLayer = dragLayout.createLayer("text", TEXT_LEVEL);
        progressLevel = dragLayout.createLayer("progressLevel", PROGRESS_LEVEL);
        topLevel = dragLayout.createLayer("topLevel", TOP_LEVEL);

        trashLayout = new RelativeLayout(this);
        ImageView trashImage = new ImageView(this);
        trashImage.setImageResource(R.drawable.btn_trash);
        trashImage.setScaleType(ScaleType.FIT_XY);

        // mImageView gets a reference to dragLayout. Its sticker layer starts active, while
        // dragLayout starts on topLevel until onPacksReady calls one of the show methods.
        mImageView.setDragLayout(dragLayout);
        mImageView.setActiveLayer(stickerLayer);
        dragLayout.setActiveLayer(topLevel);

        dragLayout.addView(mImageView, imageLayer);
        dragLayout.addView(mTextContainerView, textLayer);

        FrameLayout.LayoutParams wrapContentLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.CENTER;

        // Indeterminate spinner shown during one-off filter applies, hidden until setUpApplyFilter
        // needs it.
        mProgressBar = new ProgressBar(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setBackgroundColor(getResources().getColor(
                R.color.transparent));
        mProgressBar.setProgressDrawable(getResources().getDrawable(
                R.drawable.progress_small));
        mProgressBar.setVisibility(View.GONE);

        mProgressBar.setLayoutParams(wrapContentLp);

        dragLayout.addView(mProgressBar, progressLevel);

        // Setup trash button
        RelativeLayout.LayoutParams trashParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // Places the trash icon in the bottom right corner of a full-size, otherwise empty
        // overlay.
        trashParams.rightMargin = 10;
        trashParams.bottomMargin = 2;
        trashParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        trashParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        FrameLayout.LayoutParams fullLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        fullLP.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // the full layout - invisible - but the height needed to be changed
        // relative to the imageview holding the full photo
        wrapContentLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        trashLayout.setLayoutParams(fullLP);
        trashImage.setLayoutParams(trashParams);

        trashLayout.addView(trashImage);
        trashImage.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                trashItem();
            }
        });

        // The trash overlay stays hidden until showStickers, showText or showDraw make topLevel
        // visible.
        dragLayout.addView(trashLayout, topLevel);
        topLevel.setVisible(false);

        // The colour picker and mImageView are linked in both directions; the picker is shown only
        // in the draw tab.
        colorPicker = (ColorPicker) findViewById(R.id.colorPicker1);
        colorPicker.setVisibility(View.GONE);
        colorPicker.setDragImage(mImageView);
        mImageView.setColorPicker(colorPicker);

        // Seek bar for a filter's scale, angle or intensity, with a range of 0 to 100;
        // setUpApplyFilter starts it at 50.
        funHouseSeekBar = new SeekBar(this);
        funHouseSeekBar.setVisibility(View.VISIBLE);
        funHouseSeekBar.setMax(100);

        wrapContentLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapContentLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wrapContentLp.leftMargin = 10;
        wrapContentLp.rightMargin = 10;
        wrapContentLp.topMargin = 30;
        funHouseSeekBar.setLayoutParams(wrapContentLp);
        dragLayout.addView(funHouseSeekBar, progressLevel);
        funHouseSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // A filter may have several adjustable values, but the bar drives only the first
                // one found in the order scale, angle, intensity. Each change reapplies the
                // filter, subject to the applyingFilter guard.
                if (mSelectedFilterButton == null) {
                    return;
                }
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

            // Hides the spinner while the thumb is dragged, so the intermediate applies do not
            // flash it.
            public void onStartTrackingTouch(SeekBar seekBar) {
                showImageProgress = false;

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                showImageProgress = true;
            }
        });

        // effects bottom bar related
        tabSwitcher = (ViewFlipper) this.findViewById(R.id.tabSwitcher);
        slidingTray = (ViaSlidingDrawer) this.findViewById(R.id.drawer);
        slidingTrayContent = (HorizontalScrollView) this.findViewById(R.id.content);

        filterButtonHolder = findViewById(R.id.filtersBackground);
        // Each tab holder is a ViewGroup whose first child is the tab icon. A click moves the
        // selected state to that icon, fills the tab's pack row if needed and switches the screen
        // with the matching show method.
        filterButtonHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addFilterButtons(ManifestManager.getInstance().getPacksByType(
                        "filterpacks"));
                showFilters();
            }
        });
        // Same pattern as the filter tab, for border packs.
        borderButtonHolder = findViewById(R.id.bordersBackground);
        borderButtonHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addBorderButtons(ManifestManager.getInstance().getPacksByType(
                        "borderpacks"));
                showBorders();
            }
        });
        // Same pattern, for sticker packs; the row is built only on the first click.
        stickerButtonHolder = findViewById(R.id.stickersBackground);
        stickerButtonHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                addStickerButtons(ManifestManager.getInstance().getPacksByType(
                        "stickerpacks"));
                showStickers();
            }
        });
        textButtonHolder = findViewById(R.id.textBackground);
        textButtonHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                // Unlike the filter, sticker and border rows, addTextButtons rebuilds the text row
                // on every tab click.
                addTextButtons(ManifestManager.getInstance().getPacksByType(
                        "textpacks"));
                showText();
            }
        });

        drawButtonHolder = findViewById(R.id.drawBackground);
        drawButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTab != null) {
                    selectedTab.setSelected(false);
                }
                final View insetButton = ((ViewGroup) v).getChildAt(0);
                insetButton.setSelected(true);
                selectedTab = (ImageView) insetButton;
                // The draw row is also rebuilt on every click of this tab.
                addDrawButtons(ManifestManager.getInstance().getPacksByType(
                        "drawpacks"));
                showDraw();
            }
        });

        // Reorders or limits the visible tabs to the configured list; this relies on the holder
        // fields assigned above.
        if (R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
            addCustomTabs();
        }

        // Closing the tray brings the tab row back. Opening only hides the tabs, because
        // showSlidingTray has already made the tray visible.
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

        // Cancelable loading dialog; cancelling still runs setup, so the photo is shown even
        // without pack buttons.
        mLoadingDialog = ProgressDialog.show(this, getResources()
            .getString(R.string.loading_effects), getResources().getString(R.string.loading_wait), true, true);
        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                logger.info("Dialog is cancelled. We need to setup the screen");
                setup();
            }
        });

        // If the manifest is already loaded the screen is built now. Otherwise a fresh load starts
        // and onPacksReady runs when the bus delivers PackListReady, which depends on the
        // registration made in onResume.
        if (ManifestManager.getInstance().ready()) {
            onPacksReady(null);
        } else {
            logger.warn("Seems like the manifest is not downloaded somehow. Will start the " +
                    "download process");
            ManifestManager.getInstance().cancelManifestRequest();
            ManifestManager.getInstance().loadAvailablePacks();
        }

        // This is a trick to launch a developer menu for debug builds
        ((TextView) findViewById(R.id.title)).setOnClickListener(new View.OnClickListener() {
            // Counts taps on the title for the life of the activity; from the tenth tap on, each
            // tap opens the developer menu on debug builds.
            private int taps;

            public void onClick(View view) {
                taps += 1;
                if ((taps > 9) && R1PhotoEffectsSDK.getManager().isDebugBuild()) {
                    DeveloperMenu.show(EffectsChooserActivity.this);
                }
            }
        });
    }

    /**
     * Rebuilds the tab bar in the order of the configured list: every tab is removed, then the
     * holder of each known tab name is added, and unknown names are skipped.
     */
    public void addCustomTabs() {
        if (R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
            LinearLayout tabLayout = (LinearLayout)findViewById(R.id.tabsBackground);
            tabLayout.removeAllViews();
            for (int i = 0; i < R1PhotoEffectsSDK.getManager().getCustomTabs().length; i++) {
                String tab = R1PhotoEffectsSDK.getManager().getCustomTabs()[i];
                if (tab.equals("stickerpacks")) {
                    tabLayout.addView(stickerButtonHolder);
                } else if (tab.equals("filterpacks")) {
                    tabLayout.addView(filterButtonHolder);
                } else if (tab.equals("borderpacks")) {
                    tabLayout.addView(borderButtonHolder);
                } else if (tab.equals("textpacks")) {
                    tabLayout.addView(textButtonHolder);
                } else if (tab.equals("drawpacks")) {
                    tabLayout.addView(drawButtonHolder);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no network and no manifest the packs cannot arrive, so the offline dialog replaces
        // the loading dialog; its Cancel button runs setup to show the photo alone.
        if (!NetworkManager.getInstance().hasActiveNetwork() &&
                !ManifestManager.getInstance().ready()) {
            showOfflineDialog();
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, matching the unregister in onPause, so pack events posted
        // while the screen is paused are not delivered to it.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info("On Destroy is called");
        // On API 11 and above a configuration change keeps the bitmaps; on older versions they are
        // always freed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!isChangingConfigurations()) {
                clearBitmaps();
            }
        } else {
            clearBitmaps();
        }
        System.gc();
        System.gc();
        System.gc();
    }

    public void clearBitmaps() {
        // Note - On 2.3 we do not handle rotations well, so we do not try and save the bitmap
        // during force rotations. However, if we are not changing configurations we probably
        // were finishing the activity and we would expect the bitmap to be freed.
        if (mSourceBitmap != null) {
            // On API 11 and above the cached "cropped_bitmap" entry is removed instead of
            // recycling here; below that the source bitmap is recycled directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                BitmapLruCache.getInstance().removeBitmap("cropped_bitmap");
            } else {
                logger.info("Recycling Source bitmap");
                mSourceBitmap.recycle();
            }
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
        // Row caches are emptied before the buttons are freed, so no freed row can be reused.
        filterLayouts.clear();
        stickerLayouts.clear();
        textLayouts.clear();
        borderLayouts.clear();
        if (layoutStickerButtons != null) {
            freePackButtons(layoutStickerButtons);
        }
        if (layoutFilterButtons != null) {
            freePackButtons(layoutFilterButtons);
        }

        if (layoutBorderButtons != null) {
            freePackButtons(layoutBorderButtons);
        }

        // Text rows hold ItemButtons rather than PackButtons, so they are freed with their own
        // loop.
        if (layoutTextButtons != null) {
            for (int i = 0; i < layoutTextButtons.getChildCount(); i++) {
                ((ItemButton)layoutTextButtons.getChildAt(i)).freeBitmap();
            }
            layoutTextButtons.removeAllViews();
        }
        if (mImageView != null) {
            mImageView.freeBitmap();
        }
        // The composite border is a shared singleton; its bitmap is released only while an
        // application context exists.
        if (CompositeBorder.getBorder() != null &&
            R1PhotoEffectsSDK.getManager().ApplicationContext != null) {
            CompositeBorder.getBorder().clearBorderBitmap();
        }
    }

    /** Frees the pack buttons of a row, which unregisters them from the bus, and removes them. */
    protected void freePackButtons(ViewGroup row) {
        // Every child is cast to PackButton, so this only suits rows built from createPackButton.
        for (int i = 0; i < row.getChildCount(); i++) {
            ((PackButton) row.getChildAt(i)).freeBitmap();
        }
        row.removeAllViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onPacksReady(Events.PackListReady e) {
        // Runs both directly from onCreate, with a null event, and from the bus. The loading
        // dialog is dismissed first, and setup is posted so it runs after layout.
        mLoadingDialog.dismiss();
        long start_time = System.currentTimeMillis();
        setup();

        ManifestManager mm = ManifestManager.getInstance();
        ImageView buttonView = null;
        // Without custom tabs the sticker tab opens first; with them, the first tab in the
        // configured list opens.
        if (!R1PhotoEffectsSDK.getManager().hasValidCustomTabs) {
            addStickerButtons(mm.getPacksByType("stickerpacks"));
            buttonView = (ImageView) findViewById(R.id.stickers);
            showStickers();
        } else {
            String tab = R1PhotoEffectsSDK.getManager().getCustomTabs()[0];
            if (tab.equals("stickerpacks")) {
                addStickerButtons(mm.getPacksByType("stickerpacks"));
                buttonView = (ImageView) findViewById(R.id.stickers);
                showStickers();
            } else if (tab.equals("filterpacks")) {
                addFilterButtons(mm.getPacksByType("filterpacks"));
                buttonView = (ImageView) findViewById(R.id.filters);
                showFilters();
            } else if (tab.equals("borderpacks")) {
                addBorderButtons(mm.getPacksByType("borderpacks"));
                buttonView = (ImageView) findViewById(R.id.borders);
                showBorders();
            } else if (tab.equals("textpacks")) {
                addTextButtons(mm.getPacksByType("textpacks"));
                buttonView = (ImageView) findViewById(R.id.text);
                showText();
            } else if (tab.equals("drawpacks")) {
                addDrawButtons(mm.getPacksByType("drawpacks"));
                buttonView = (ImageView) findViewById(R.id.draw);
                showDraw();
            }
        }
        long total_time = System.currentTimeMillis() - start_time;
        logger.info("Time taken to add buttons " + total_time);
        // The first tab's icon is marked selected, so the next tab click can clear it through
        // selectedTab.
        buttonView.setSelected(true);
        selectedTab = buttonView;
    }

    /**
     * Notification that a pack has been downloaded. Only sticker packs are handled.
     */
    @Subscribe
    public void onPackDownloaded(Events.PackDownloaded event) {
        // If this is a sticker pack and there is an open stickerbuttons window, update the buttons
        ManifestManager mm = ManifestManager.getInstance();
        Pack packToBeUpdated = mm.getPackById(event.packId);
        // Only packs whose purchase was started from this screen are handled, and the id is
        // removed so a repeated event for the same pack does nothing.
        if (packToBeUpdated != null && packToBeUpdated.type == Pack.TYPE.STICKER &&
                downloadingStickerPacks.contains(event.packId)) {
            downloadingStickerPacks.remove(event.packId);
            // addStickerButtons returns early while buttons exist, so the old ones are freed and
            // removed first.
            freePackButtons(layoutStickerButtons);
            addStickerButtons(mm.getPacksByType("stickerpacks"));
            if (null != stickerPopupWindow && stickerPopupWindow.isShowing()) {
                stickerPopupWindow.dismiss();
            }
        }
    }

    public void showOfflineDialog() {
        // Settings opens the system wireless settings without building the screen, and onStart
        // checks again when the user comes back; Cancel runs setup to show the photo without
        // packs.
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

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissed here so the loading dialog does not outlive the stopped activity.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        // This will allow the asset manager and other singletons a change to cleanup any async
        // operations
        BusProvider.getInstance().post(new Events.EffectsShutDown());
    }

    /**
     * Deletes the selected sticker if there is one, otherwise the selected text. The trash icon
     * hides when the matching list becomes empty.
     * Removes the selected item from the layer view and the view group
     */
    protected void trashItem() {
        // The Item tag is taken out of its list, so createEffectsString no longer reports a
        // deleted sticker or text.
        DragImage currentImage = dragLayout.getCurrentImage();
        if (currentImage != null) {
            Object tag = currentImage.getTag(R.id.item_key);
            if (tag != null && tag instanceof Item) {
                currentStickers.remove(tag);
                if (currentStickers.size() == 0) {
                    trashLayout.setVisibility(View.GONE);
                }
            }
            // The selection is cleared after removal, so the next trash tap does not act on the
            // removed view.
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
        // When the draw layer is active the trash icon also offers to clear the drawing, after the
        // selection handling above.
        if (dragLayout.getActiveLayer().getName().equals("draw")) {
            showClearDrawingDialog();
        }
    }

    public void showClearDrawingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear_drawing);
        builder.setMessage(R.string.clear_drawing_desc);
        // Only the positive button changes the drawing; Cancel leaves it as it is.
        builder.setPositiveButton(R.string.clear_drawing, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mImageView.clearDrawing();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void setTitle(final CharSequence title) {
        // Writes into the custom title view, because the window has no system title bar; posting
        // through runOnUiThread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.title)).setText(title);
            }
        });
    }

    protected void showFilters() {
        setTitle(this.getString(R.string.filters));
        topLevel.setVisible(false);

        // The filter tab works on the photo itself, so no sticker layer is active and no item
        // stays selected.
        activateImageManipulationLayer(false);
        dragLayout.setActiveLayer(imageLayer);
        mImageView.setActiveLayer(null);
        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        colorPicker.setVisibility(View.GONE);
        tabSwitcher.setDisplayedChild(FILTER_TAB);
        trashLayout.setVisibility(View.GONE);
        dragLayout.setDoubleTapListener(null);

        dragLayout.invalidate();

        // Returning to this tab restores the seek bar and touch listener for the filter already
        // chosen, with the same rules setUpApplyFilter uses.
        final ImageFilter currentFilter = mSelectedFilterButton == null ? null : mSelectedFilterButton.mFilter;

        if (currentFilter != null &&
                (currentFilter.hasScale() || currentFilter.hasAngle() || currentFilter
                        .hasIntensity())) {
            funHouseSeekBar.setVisibility(View.VISIBLE);
        } else {
            funHouseSeekBar.setVisibility(View.GONE);
        }

        // This has to come after activateImageManipulationLayer, which clears the touch listener.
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

        // The border layer becomes active; the trash icon and colour picker are hidden and double
        // taps are not handled.
        dragLayout.setActiveLayer(borderLayer);

        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        tabSwitcher.setDisplayedChild(BORDER_TAB);
        trashLayout.setVisibility(View.GONE);

        dragLayout.setDoubleTapListener(null);
        colorPicker.setVisibility(View.GONE);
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
        // The trash icon shows only once at least one sticker has been added.
        if (currentStickers != null && currentStickers.size() > 0) {
            trashLayout.setVisibility(View.VISIBLE);
        }
        tabSwitcher.setDisplayedChild(STICKER_TAB);

        dragLayout.setDoubleTapListener(null);
        dragLayout.invalidate();
        colorPicker.setVisibility(View.GONE);
    }

    protected void showText() {
        setTitle(this.getString(R.string.textTitle));

        // don't care if mImageView selected or not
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

        // The text layer becomes active, and double taps open the editor for the selected text
        // through textDoubleTapListener.
        dragLayout.setActiveLayer(textLayer);
        dragLayout.setDoubleTapListener(textDoubleTapListener);
        dragLayout.invalidate();
        colorPicker.setVisibility(View.GONE);
    }

    protected void showDraw() {
        logger.info("Show Draw called");
        setTitle(getString(R.string.drawTitle));
        funHouseSeekBar.setVisibility(View.GONE);
        topLevel.setVisible(true);
        activateImageManipulationLayer(false);
        // mImageView is selected again after activateImageManipulationLayer cleared the selection.
        // The trash icon is always visible in this tab, where it leads to the clear-drawing
        // dialog.
        dragLayout.selectImage(mImageView);

        dragLayout.setActiveLayer(drawLayer);

        tabSwitcher.setVisibility(View.VISIBLE);
        slidingTray.setVisibility(View.GONE);
        trashLayout.setVisibility(View.VISIBLE);
        tabSwitcher.setDisplayedChild(DRAW_TAB);
        dragLayout.setDoubleTapListener(null);
        dragLayout.invalidate();
        colorPicker.setVisibility(View.VISIBLE);
    }

    protected void activateImageManipulationLayer(boolean activate) {
        // true frees the photo to move, rotate and scale and selects it; false fixes it, clears
        // image and text selection and removes the filter touch listener, which is why callers set
        // a touch listener after calling this.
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
        // Posted to dragLayoutParent so it runs after layout, when the measured sizes are real;
        // before that they are 0 and loadScaledPhoto would return without loading anything.
        dragLayoutParent.post(new Runnable() {
            public void run() {
                long start_time = System.currentTimeMillis();

                dragLayoutWidth = dragLayoutParent.getMeasuredWidth();
                dragLayoutHeight = dragLayoutParent.getMeasuredHeight();

                // scale photo to fit view
                loadScaledPhoto(dragLayoutWidth, dragLayoutHeight);

                long total_time = System.currentTimeMillis() - start_time;
                logger.info("Time taken to setup " + total_time);

                ViewGroup.LayoutParams layoutParams = null;
                layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT);
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.width = dragLayoutWidth;
                layoutParams.height = dragLayoutHeight;

                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) funHouseSeekBar
                        .getLayoutParams();
                frameParams.bottomMargin = 5;

                mImageView.setDragWidth(scaledImageWidth);
                mImageView.setDragHeight(scaledImageHeight);
                // Centres the fitted photo. For a 1080x1200 area and a 1080x810 photo, xPos is 0
                // and yPos is (1200 - 810) / 2 = 195; Math.max keeps either offset from going
                // negative.
                int xPos = Math.max(0, (dragLayoutWidth - scaledImageWidth) / 2);
                int yPos = Math.max(0, (dragLayoutHeight - scaledImageHeight) / 2);
                mImageView.setPosition(xPos, yPos);
                logger.info("scaledImageWidth " + scaledImageWidth + "scaledImageHeight" + scaledImageHeight);
                // Runs only after the drag size and position above have been set on mImageView.
                mImageView.initDrawImageBitmap();

                // The text container covers the whole layout rather than just the photo.
                mTextContainerView.setDragWidth(dragLayoutWidth);
                mTextContainerView.setDragHeight(dragLayoutHeight);

                dragLayout.invalidate();

                // dragLayout is forced to the measured parent size.
                layoutParams = dragLayout.getLayoutParams();

                layoutParams.width = dragLayoutWidth;
                layoutParams.height = dragLayoutHeight;

                dragLayout.setLayoutParams(layoutParams);
                dragLayout.invalidate();

                // 64 dp converted to pixels, for example 128 px at a density of 2.
                mThumbSize = ImageUtils.convertDpToPixel(64f,
                        R1PhotoEffectsSDK.getManager().ApplicationContext);
                // A null display bitmap means loading failed or was skipped, so the screen closes;
                // otherwise the filter thumbnail is made from it.
                if (mDisplayBitmap == null) {
                    finish();
                } else {
                    mThumbBitmap = Bitmap.createScaledBitmap(mDisplayBitmap, mThumbSize, mThumbSize,
                            true);
                }
            }
        });
    }

    /***************************
     * START Item folder contents
     ****************************/
    protected void showSlidingTray(View trayContents) {
        // The tray holds one row at a time. The old row is detached before the new one is added,
        // which also lets a cached row be shown again, since a view can only have one parent.
        slidingTrayContent.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        slidingTrayContent.addView(trayContents, params);
        // The scroll position goes back to the start for each pack.
        slidingTrayContent.scrollTo(0, 0);

        tabSwitcher.setVisibility(View.GONE);
        slidingTray.setVisibility(View.VISIBLE);

        slidingTray.open();
    }

    /***************************
     * END Item folder contents
     ****************************/

    protected LinearLayout createPackContainer(Pack pack) {
        // Creates the horizontal row for one pack and registers it in its type's map under the
        // pack name before any items are added; pack.type must be one of the five types mapped in
        // onCreate.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.stickerTitleColor));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutMaps.get(pack.type).put(pack.name, linearLayout);
        // Border and filter rows start with a Normal entry: borders show the no-border icon with
        // an empty label, filters show the unfiltered thumbnail labelled Normal. Both the picture
        // and its container carry the normalText String tag, which the click listeners use to tell
        // it from items.
        if (pack.type == TYPE.BORDER || pack.type == TYPE.FILTERS) {
            String containerLabel = "";
            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(params);
            imageView.setTag(normalText);

            if (pack.type == TYPE.BORDER) {
                imageView.setImageResource(R.drawable.btn_no_borders);
            } else if (pack.type == TYPE.FILTERS) {
                imageView.setImageBitmap(mThumbBitmap);
                containerLabel = normalText;
            }
            
            ViewGroup imageTextContainer = createImageTextContainer(imageView, containerLabel);
            // since the text is used to display whether it is 'normal' or not, set the tag to be
            // the same
            imageTextContainer.setTag(normalText);
            if (pack.type == TYPE.BORDER) {
                imageTextContainer.setOnClickListener(borderClickListener);
            } else {
                imageTextContainer.setOnClickListener(filterClickListener);
            }
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(imageTextContainer, params);
        }
        return linearLayout;
    }

    /***************************
     * START Adding Buttons
     ****************************/
    protected void addFilterButtons(List<Pack> filterPacks) {
        // A null list leaves the row as it is.
        if (filterPacks == null) {
            return;
        }
        layoutFilterButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        // A row that is already built is kept, so pack buttons are made once; freePackButtons has
        // to empty the row before a rebuild.
        if (layoutFilterButtons.getChildCount() > 0) { // old views here!
            return;
        }
        layoutFilterButtons.removeAllViews();
        List<Pack> filterRedownload = new ArrayList<Pack>();
        for (Pack filterPack : filterPacks) {
            PackButton pb = createPackButton(filterPack, filterFolderClickListener);
            if (null != pb) {
                layoutFilterButtons.addView(pb);
            }
            // Packs missing assets are queued for download, except while a download is already
            // running, in which case that pack is not queued this time.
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

        // Each item gets its own ImageFilter, held by the button and also set as its tag;
        // FilterClickListener treats a non-String tag as meaning the view is a FilterButton.
        for (Item filterItem : filterPack.items) {
            ImageFilter currentFilter = new ImageFilter(filterItem);
            // With neither bitmap available, the row is returned without filter items;
            // createPackContainer has already put it into filterLayouts.
            if (mThumbBitmap == null && mDisplayBitmap == null) {
                return packContainer;
            }

            // Builds the thumbnail here when setup has not made it yet.
            if (mThumbBitmap == null) {
                mThumbBitmap = Bitmap.createScaledBitmap(mDisplayBitmap, mThumbSize, mThumbSize,
                        true);
            }
            FilterButton filterButton = new FilterButton(this, mThumbBitmap, filterItem, currentFilter,
                filterClickListener);
            filterButton.setTag(currentFilter);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            packContainer.addView(filterButton, params);
        }

        // Same map and key that createPackContainer already used, so this put repeats that
        // registration.
        filterLayouts.put(filterPack.name, packContainer);
        return packContainer;
    }

    protected String getFileFromPath(String path) {
        // Keeps the last segment after the final slash; a path without a slash is used whole.
        String[] strings = path.split("/");
        String filename = strings[strings.length - 1];
        // Reduces an asset path to a bare name for the effects string. "a/b/12_star_thumb.png"
        // becomes "star". Only a leading digit prefix is removed, so "big_star.png" becomes "big_star".
        return filename.replace("_thumb.png", "").replaceAll("^\\d+_", "")
                .replace(".png", "");
    }

    /**
     * The action for click on one item in a filter pack.
     */
    class FilterClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Object tag = v.getTag();
            // "Normal" restores the unfiltered scaled input and hides the filter controls. Nothing
            // happens if no filter was selected.
            // The "normal" entry is tagged with a String by createPackContainer; real filter
            // buttons are tagged with their ImageFilter, so the tag type tells the two apart.
            if (tag instanceof String) {
                if (mSelectedFilterButton != null) {
                    mSelectedFilterButton.setFilterSelected(false);
                    mSelectedFilterButton = null;
                    // mImageView gets mScaledInput back; mDisplayBitmap keeps the last filter
                    // output.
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

    protected PackButton createPackButton(Pack pack, View.OnClickListener clickListener) {
        PackButton packButton = new PackButton(this, pack, clickListener);
        // Paid packs without a price return null; the button rows skip them.
        if (pack.paid && (null == pack.price)) {
            // paid packs without a price are not shown
            return null;
        }

        // We only show price icon for paid packs if it is not already
        // purchased...
        // The order matters: the first matching case sets the corner badge, and a downloaded free
        // pack that is not downloading gets none.
        if (pack.paid && !pack.downloaded && pack.purchase == null) {
            // For example a free pack that is neither auto-downloaded nor downloaded gets the free
            // badge from the second case, and a paid, purchased but not downloaded pack fails the
            // first case and gets the free badge from the third.
            Drawable drawable = getResources().getDrawable(R.drawable.paid_icn);
            packButton.setCornerBitmap(drawable);
        } else if (!pack.paid && !pack.auto_download && !pack.downloaded) {
            Drawable drawable = getResources().getDrawable(R.drawable.free_icn);
            packButton.setCornerBitmap(drawable);
        } else if (pack.paid && !pack.downloaded) {
            Drawable drawable = getResources().getDrawable(R.drawable.free_icn);
            packButton.setCornerBitmap(drawable);
        } else if (pack.isPackDownloading) {
            Drawable drawable = getResources().getDrawable(R.drawable.free_icn);
            packButton.setCornerBitmap(drawable);
        }

        return packButton;
    }

    /**
     * Used for the item rows of text, sticker, border and draw packs.
     */
    protected ItemButton createItemButton(Item item, View.OnClickListener clickListener) {
        return new ItemButton(this, item, clickListener);
    }

    protected void addTextButtons(List<Pack> textPacks) {
        logger.info("text button size " + layoutTextButtons.getChildCount());
        // The text row is emptied on every call and then filled directly with the item buttons of
        // all text packs, with no pack folder step in between.
        this.layoutTextButtons.removeAllViews();
        if (textPacks == null) {
            return;
        }
        List<Pack> textReDownload = new ArrayList<Pack>();
        for (Pack textPack : textPacks) {
            List<Item> textItems = textPack.items;
            // Every text pack maps to the same shared row view.
            textLayouts.put(textPack.name, (LinearLayout) layoutTextButtons);
            for (Item item : textItems) {
                ItemButton itemButton = createItemButton(item, textClickListener);
                layoutTextButtons.addView(itemButton, itemParams);
            }
            if (!textPack.assetsDownloaded) {
                textReDownload.add(textPack);
            }
        }

        // Here the download-in-progress check is made once for the whole batch, after the loop,
        // rather than per pack.
        if (!textReDownload.isEmpty() && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
            // if there are items to be redownloaded, do it now!
            EffectsAssetManager.getInstance().queuePackDownloads(textReDownload);
        }
    }

    protected void addDrawButtons(List<Pack> drawPacks) {
        logger.info("text button size " + layoutDrawButtons.getChildCount());
        // for now, clear out the buttons and create them
        layoutDrawButtons.removeAllViews();
        List<Pack> drawReDownload = new ArrayList<Pack>();
        if (drawPacks != null) {
            for (Pack drawPack : drawPacks) {
                List<Item> drawItems = drawPack.items;
                // Every draw pack maps to the same shared draw row.
                drawLayouts.put(drawPack.name, (LinearLayout) layoutDrawButtons);
                for (Item item : drawItems) {

                    // Every draw button shows the bundled default_thumb picture, decoded once per
                    // item.
                    Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_thumb);

                    DrawButton drawButton = new DrawButton(this, item, drawClickListener, bm);
                    layoutDrawButtons.addView(drawButton, itemParams);
                }
                if (!drawPack.assetsDownloaded) {
                    // queue a download for assets that may not have been downloaded
                    drawReDownload.add(drawPack);
                }
            }
        }
        if (!drawReDownload.isEmpty() && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
            logger.info("Redownload size is " + drawReDownload.size());
            EffectsAssetManager.getInstance().queuePackDownloads(drawReDownload);
        }
    }

    /**
     * Display Draw buttons
     */
    protected LinearLayout addDrawButtonsInPack(Pack drawPack) {
        // Builds a row of item buttons for one draw pack; DrawFolderClickListener calls it when
        // drawLayouts has no row for that pack.
        LinearLayout drawLayout = createPackContainer(drawPack);
        for (Item item : drawPack.items) {
            drawLayout.addView(createItemButton(item, drawClickListener), itemParams);
        }
        stickerLayouts.put(drawPack.name, drawLayout);
        return drawLayout;
    }



    protected void addStickerButtons(List<Pack> stickerPacks) {
        layoutStickerButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        logger.info("layout sticker button count " + layoutStickerButtons.getChildCount());
        // A built row is kept; onPackDownloaded frees the row first so that a changed pack state
        // is shown.
        if (layoutStickerButtons.getChildCount() > 0) { // old views here!
            return;
        }

        this.layoutStickerButtons.removeAllViews();
        List<Pack> stickerReDownload = new ArrayList<Pack>();

        if (stickerPacks != null) {
            for (Pack stickerPack : stickerPacks) {
                // Packs that get no button are left out of the row but are still checked for
                // missing assets.
                View pb = createPackButton(stickerPack, stickerFolderClickListener);
                if (null == pb) {
                    logger.warn("Removing " + stickerPack.name + " from UI as it is not available");
                } else  {
                    layoutStickerButtons.addView(pb);
                }
                if (!stickerPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                    stickerReDownload.add(stickerPack);
                }
            }
        }

        logger.info("Redownload list size " + stickerReDownload.size());
        if (!stickerReDownload.isEmpty()) {
            EffectsAssetManager.getInstance().queuePackDownloads(stickerReDownload);
        }
    }

    /**
     * Display Sticker buttons
     */
    protected LinearLayout addStickersInPack(Pack stickerPack) {
        // Built only on demand by StickerFolderClickListener and cached under the pack name.
        LinearLayout stickerLayout = createPackContainer(stickerPack);
        for (Item item : stickerPack.items) {
            stickerLayout.addView(createItemButton(item, stickerClickListener), itemParams);
        }
        stickerLayouts.put(stickerPack.name, stickerLayout);
        return stickerLayout;
    }
    
    protected void addBorderButtons(List<Pack> borderPacks) {
        layoutBorderButtons.setBackgroundColor(getResources().getColor(R.color.transparent));
        if (layoutBorderButtons.getChildCount() > 0) { // old views here!
            return;
        }
        // Uses the same caching and download rules as addFilterButtons.
        if (borderPacks != null) {
            List<Pack> reDownloadBorder = new ArrayList<Pack>();
            layoutBorderButtons.removeAllViews();
            for (Pack borderPack : borderPacks) {
                PackButton pb = createPackButton(borderPack, borderFolderClickListener);
                if (null != pb) {
                    layoutBorderButtons.addView(pb);
                }
                if (!borderPack.assetsDownloaded && !EffectsAssetManager.getInstance().isDownloadInProgress()) {
                    reDownloadBorder.add(borderPack);
                }
            }
            logger.info("Re download borders " + reDownloadBorder.size());
            if (!reDownloadBorder.isEmpty()) {
                EffectsAssetManager.getInstance().queuePackDownloads(reDownloadBorder);
            }
        }
    }

    /**
     * Displays the border buttons
     */
    protected LinearLayout addBorderButtonsInPack(Pack borderPack) {
        // The row starts with the Normal entry from createPackContainer, so a pack with n items
        // yields n + 1 children; BorderFolderClickListener relies on this count.
        LinearLayout buttonContainer = createPackContainer(borderPack);
        for (Item item : borderPack.items) {
            buttonContainer.addView(createItemButton(item, borderClickListener), itemParams);
        }
        borderLayouts.put(borderPack.name, buttonContainer);
        return buttonContainer;
    }

    /***************************
     * END Adding Buttons
     ****************************/

    /***************************
     * START Adding to View Layer
     ****************************/
    protected void addSticker(DragImage sticker) {
        DragImage currentImage = mImageView.getCurrentImage();
        // An untouched selected sticker is swapped for the new one instead of adding a second
        // sticker. The mImageView check keeps the background from being replaced.
        // A freshly placed sticker that has not been moved or scaled has its picture swapped in
        // place, so tapping through a pack does not pile up stickers.
        if ((currentImage != null) && (currentImage != mImageView) && !currentImage.isMoved()
                && !currentImage.isScaled()) {
            // An untouched selected sticker is replaced instead of adding a new one; it takes the
            // new sticker's item too, so the effects and the trash count only what is shown
            currentStickers.remove(currentImage.getTag(R.id.item_key));
            currentImage.setTag(sticker.getTag());
            currentImage.setTag(R.id.item_key, sticker.getTag(R.id.item_key));
            currentImage.setImageDrawable(sticker.getDrawable());
            currentImage.invalidate();
            dragLayout.invalidate();
        } else {
            trashLayout.setVisibility(View.VISIBLE);
            int width = mImageView.getWidth();
            int height = mImageView.getHeight();
            mImageView.addView(sticker, stickerLayer);
            // Centering uses the container size read before the sticker was added.
            // The sticker starts at the center of the image view, at 200 x 200.
            sticker.center(width, height);
            // The new sticker becomes the selection, so the next sticker tap can replace it as
            // long as it is left untouched.
            dragLayout.selectImage(sticker);
            dragLayout.invalidate();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // On every focus change, gained or lost, a PackBeginDownload event is posted again for
        // each sticker pack that is still downloading.
        List<Pack> stickerPacks = ManifestManager.getInstance().getPacksByType("stickerpacks");
        if (stickerPacks != null) {
            for (Pack pack : stickerPacks) {
                if (pack.isPackDownloading) {
                    BusProvider.getInstance().post(new Events.PackBeginDownload(pack.product_id));
                }
            }
        }
    }

    protected void addText(DragText text) {
        // The counter is read and then incremented, so the first text is named Text 0.
        text.setName("Text " + (textCount++));
        trashLayout.setVisibility(View.VISIBLE);
        // Texts go into the layer inside mTextContainerView, and the new one is selected, which
        // the trash icon and the double tap editor then act on.
        mTextContainerView.addView(text, textViewLayer);
        dragLayout.selectText(text);
        dragLayout.invalidate();
    }

    public void addDrawLayer() {
    }

    protected void addBorder(String path, Bitmap bitmap) {
        // Builds a fixed border view sized and placed exactly over the fitted photo and tagged
        // with its path or item id. resetBorders runs first, so addBorder leaves at most one
        // border on the layer, and currentBorder then points at the new view.
        DragImage border = new DragImage(this);
        border.setTag(path);
        border.setImageBitmap(bitmap);
        border.setMovable(false);
        border.setScalable(false);
        border.setRotatable(false);
        border.setDragWidth(scaledImageWidth);
        border.setDragHeight(scaledImageHeight);
        border.setPosition(mImageView.getLeftPosition(), mImageView.getTopPosition());
        resetBorders();
        currentBorder = border;
        dragLayout.addView(border, borderLayer);
    }

    /***************************
     * END Adding to View Layer
     ****************************/
    @Override
    public void onBackPressed() {
        // Back first closes an open pack tray; only a second press leaves, sending the same cancel
        // broadcast as the back button when the crop step was skipped.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a store purchase the pack is marked as lacking assets and a download is started
        // through the bus; recording its id lets onPackDownloaded rebuild the sticker row when the
        // download ends.
        if (requestCode == EffectsChooserActivity.DOWNLOAD_PACK_REQUEST && resultCode == RESULT_OK) {
            String packId = data.getStringExtra(EffectsStoreActivity.EXTRA_PACK_ID);
            final Pack pack = ManifestManager.getInstance().getPackById(packId);
            pack.assetsDownloaded = false;
            BusProvider.getInstance().post(new Events.PackBeginDownload(pack.product_id));
            downloadingStickerPacks.add(packId);
        }
    }

    protected void loadScaledPhoto(final int width, final int height) {
        // Without a source bitmap there is nothing to edit, so the screen closes.
        if (mSourceBitmap == null) {
            finish();
            return;
        }

        int loadWidth = width;
        int loadHeight = height;
        // A zero size means layout has not happened yet; returning here leaves mDisplayBitmap
        // null, so setup then finishes the activity.
        if ((loadWidth == 0) || (loadHeight == 0)) {
            return;
        }

        originalBitmapHeight = mSourceBitmap.getHeight();
        originalBitmapWidth = mSourceBitmap.getWidth();

        // If the source cannot be scaled, the editor closes with RESULT_CANCELED instead of
        // showing an empty canvas.
        // Create bitmap the size of the view.
        mDisplayBitmap = ImageUtils.createScaledBitmap(mSourceBitmap, loadWidth, loadHeight);
        if (mDisplayBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Fits the picture inside the layout while keeping its aspect ratio. With a 4000x3000
        // source and a 1080x1200 area, the ratio is 1.33, so the result is 1080x810. A
        // 3000x4000 source gives 900x1200.
        // Aspect ratio of the source, e.g. 1600x1200 gives 1.333; the scaled size below keeps this
        // ratio so overlays line up with the photo when saved.
        float imageRatio = (float) originalBitmapWidth / originalBitmapHeight;

        // Wider than view
        if (imageRatio >= (float) loadWidth / loadHeight) {
            // At least as wide as the view, relative to its height: fill the view width. With a
            // 1080 wide view and ratio 1.333 the height becomes 810.
            scaledImageWidth = loadWidth;
            scaledImageHeight = (int) (loadWidth * (1 / imageRatio));
        }
        // Higher than view
        else {
            // Relatively higher than the view: fill the view height. With a 1200 high view and
            // ratio 0.75 the width becomes 900.
            scaledImageHeight = loadHeight;
            scaledImageWidth = (int) (loadHeight * imageRatio);
        }
        // Make sure that it does not extend out of the displayable area
        scaledImageWidth = Math.min(scaledImageWidth, loadWidth);
        scaledImageHeight = Math.min(scaledImageHeight, loadHeight);

        // The fitted photo is also kept as the unfiltered input; both fields point at the same
        // bitmap until a filter result replaces mDisplayBitmap.
        mScaledInput = mDisplayBitmap;
        mImageView.setImageBitmap(mDisplayBitmap);
        mImageView.bringToFront();
    }

    protected LinearLayout createImageTextContainer(ImageView imageView, String text) {
        LinearLayout imageTextContainer = new LinearLayout(this);
        LinearLayout.LayoutParams wrapContentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        wrapContentParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        imageTextContainer.setOrientation(LinearLayout.VERTICAL);
        imageTextContainer.setLayoutParams(wrapContentParams);
        // Padding of 9 dp at the sides and 6 dp at top and bottom, converted to pixels by
        // UIHelper.toPx.
        imageTextContainer.setPadding(UIHelper.toPx(this, 9.0f), UIHelper.toPx(this, 6.0f),
                UIHelper.toPx(this, 9.0f), UIHelper.toPx(this, 6.0f));
        imageTextContainer.addView(imageView);

        // A null label gives an image-only entry; the border Normal entry passes an empty string,
        // so it still gets a TextView.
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

    /**
     * Marks the chosen filter button as selected, applies the filter and shows the seekbar if needed.
     */
    protected void setUpApplyFilter(FilterButton filterButton) {
        // Tapping the filter that is already selected does nothing, so its adjusted values are not
        // reset.
        if (mSelectedFilterButton == filterButton) {
            return;
        }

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
        // Each new selection resets the filter's parameters; filters without scale, angle or
        // intensity hide the seek bar, and the others start it at the middle, 50 of 100.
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
        // Every apply starts from mScaledInput at imageSize, so the filter's parameters, not
        // earlier results, decide the output.
        if (applyingFilter)
            return;
        applyingFilter = true;
        // apply filter
        filterButton.mFilter.apply(mScaledInput, null, imageSize, new ImageFilter.Callback() {
            public void onFilterDone(Bitmap bm, Object passback) {
                // A null result leaves mDisplayBitmap as it was, so the last good picture is shown
                // again.
                if (bm != null) {
                    mDisplayBitmap = bm;
                    bm = null;
                    System.gc();
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyingFilter = false;
                        // apply filter on ui thread to avoid problems with the
                        // bitmap being used
                        mProgressBar.setVisibility(View.GONE);
                        mImageView.setImageBitmap(mDisplayBitmap);
                        // Re-activating the image layer is skipped while a drag or pinch is
                        // adjusting the filter, so the gesture keeps its target.
                        // showImageProgress is false during seek bar drags and touch moves, so the
                        // active layer is only reset for one-off applies.
                        if (showImageProgress) {
                            dragLayout.setActiveLayer(imageLayer);
                        }
                    }
                });
            }

            // On failure the flag and spinner are reset, so later applies can run; the picture
            // does not change.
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
        // Recycles the previous display bitmap unless it is the one kept as the final result.
        // The composed result is never recycled here, because it was passed on through the cache.
        if ((mDisplayBitmap != null) && (mDisplayBitmap != mEffectedBitmap)) {
            mDisplayBitmap.recycle();
            mDisplayBitmap = null;
        }
        mDisplayBitmap = bm;
    }

    protected StringBuilder createFilterString() {
        // Builds a fixed-order summary. With no filter, one border at a/01_gold.png and no
        // stickers, the result is FILTERS:[Normal:v1],BORDERS:[gold:v1],STICKERS:[],SCENES:[].
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("FILTERS").append(":[");

        if (mSelectedFilterButton == null) {
            stringBuilder.append("Normal").append(":").append(filterVersion);
        } else {
            stringBuilder.append(mSelectedFilterButton.mFilter.mName).append(":")
                    .append(filterVersion);
        }

        List<View> children = borderLayer.getChildren();
        stringBuilder.append("],");

        stringBuilder.append("BORDERS").append(":[");
        int childCount = 0;
        for (View child : children) {
            if (childCount > 0) {
                stringBuilder.append(",");
            }
            // Besides reading the tag, each border view's layout size is set to imageSize, 1024 by
            // default, as a side effect of building the string.
            LayoutParams lp = child.getLayoutParams();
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

    protected String createEffectsString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Joins the selected filter item's id and then the border, sticker and text items by their
        // toString, with commas only between entries; found records whether anything has been
        // written yet, and with nothing chosen the result is an empty string.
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
                found = true;
            }
        }
        if (currentTexts.size() > 0) {
            for (Item currentText : currentTexts) {

                if (found) {
                    stringBuilder.append(",");
                }
                stringBuilder.append(currentText.toString());
                found = true;
            }
        }

        return stringBuilder.toString();
    }
    
    protected void saveFinalBitmap() {
        // Runs the save as an AbstractAsync task. onPreExecute hides the editing controls and
        // remembers the photo's offset and scale, doBackground resizes views to the full source
        // size and starts the final filter, and either the filter callback or onPostExecute
        // composes and exits, chosen by the flag stored with addParam.
        final AbstractAsync task = new AbstractAsync() {
            ProgressDialog dialog;
            int oldLeftPos;
            int oldTopPos;
            float oldScale;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(EffectsChooserActivity.this);
                dialog.setMessage(getString(R.string.saving));
                dialog.show();
                // The on-screen offset is kept so text positions can later be made relative to the
                // photo's top-left corner.
                oldLeftPos = mImageView.getLeftPosition();
                oldTopPos = mImageView.getTopPosition();
                oldScale = mImageView.getScale();

                // hide all other layers
                trashLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                funHouseSeekBar.setVisibility(View.GONE);
                mImageView.setAllSelected(false);
                dragLayout.setAllSelected(false);
                mTextContainerView.setAllSelected(false);
                // The layout is hidden while views are resized to full size, so the enlarged views
                // are not shown in between.
                dragLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void doBackground() {
                // set up scale variables to make new pictures the correct scale
                // Ratio of original size to on-screen size, e.g. 3000 wide shown at 1000 gives
                // 3.0.
                widthRatio = (float) originalBitmapWidth / scaledImageWidth;
                heightRatio = (float) originalBitmapHeight / scaledImageHeight;
                // The full-size source replaces the fitted photo and the ratios are recomputed
                // from it; for a 3000x2250 source shown at 1080x810 both come out near 2.78.
                mDisplayBitmap = mSourceBitmap;
                if (null != mDisplayBitmap) {
                    mImageView.setImageBitmap(mDisplayBitmap);

                    widthRatio = (float) mDisplayBitmap.getWidth() / scaledImageWidth;
                    heightRatio = (float) mDisplayBitmap.getHeight() / scaledImageHeight;
                    // From here on scaledImageWidth and scaledImageHeight hold the full size,
                    // which finishSavingAndExit passes to createLayoutBitmap.
                    scaledImageWidth = mDisplayBitmap.getWidth();
                    scaledImageHeight = mDisplayBitmap.getHeight();
                    mImageView.setPosition(0, 0);
                    mImageView.setDragWidth(scaledImageWidth);
                    mImageView.setDragHeight(scaledImageHeight);
                    // The photo is pinned at 0,0 with its old scale, and the ratios are handed to
                    // mImageView for its children.
                    mImageView.forceScale(oldScale);
                    mImageView.setChildXScale(widthRatio);
                    mImageView.setChildYScale(heightRatio);

                    mTextContainerView.applyFunctionToLayers(new LayerView.ApplyFunction() {
                        public void apply(DragImage dragImage) {
                        }

                        // Each text is shifted so its position is relative to the photo rather
                        // than the layout, then multiplied by the ratios: a text at layout x 300
                        // over a photo at 90 becomes 210, and about 583 at a ratio of 2.78.
                        public void apply(final DragText dragText) {
                            dragText.addPosition(-oldLeftPos, -oldTopPos);
                            dragText.setPosition((int) (dragText.getLeftPosition() * widthRatio),
                                (int) (dragText.getTopPosition() * heightRatio));
                            dragText.setComposeWidth(scaledImageWidth);
                            dragText.setComposeHeight(scaledImageHeight);
                            // now need to update the text width and height so that it scales down to actual size
                            dragText.setXScale(dragText.getXScale() * widthRatio);
                            dragText.setYScale(dragText.getYScale() * heightRatio);
                            dragText.setTextScale(dragText.getTextScale() * heightRatio);
                            // updateScale is posted to the UI thread rather than called directly
                            // from doBackground.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dragText.updateScale();
                                }
                            });
                        }
                    });
                }

                // The filter string is stored with addParam ahead of the finish flag, which
                // onPostExecute reads back as getParam(1).
                StringBuilder filterString = createFilterString();
                addParam(filterString);
                
                // do borders
                if (currentBorder != null) {
                    currentBorder.setPosition(0, 0);
                    currentBorder.setDragWidth(scaledImageWidth);
                    currentBorder.setDragHeight(scaledImageHeight);
                }

                // This will be used later to combine the scaled down dragLayers and the final image
                mTextContainerView.setDragWidth(scaledImageWidth);
                mTextContainerView.setDragHeight(scaledImageHeight);
                // With a filter, false is stored and the filter callback finishes; without one,
                // true lets onPostExecute finish. This way composition runs once, and only after
                // any filtered bitmap exists.
                if (mSelectedFilterButton != null) {
                    addParam(false);
                    // The filter runs on the fitted input at the size of the larger full-size
                    // side, then its output is scaled to the exact full size; for 3000x2250 the
                    // filter size is 3000.
                    mSelectedFilterButton.mFilter.apply(mScaledInput, null, Math.max(scaledImageWidth, scaledImageHeight),
                            new ImageFilter.Callback() {
                        public void onFilterDone(Bitmap bm, Object passback) {
                            // The previous display bitmap is recycled only on the UI thread after
                            // the new one has been made, and never when the two are the same
                            // object.
                            final Bitmap previousScaledBitmap = mDisplayBitmap;
                            if (bm != null && mImageView != null) {
                                mDisplayBitmap = Bitmap.createScaledBitmap(bm, scaledImageWidth, scaledImageHeight,
                                    true);
                            }
                            if (bm != null) {
                                bm.recycle();
                            }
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
                                    // Composition runs after the filtered bitmap is on mImageView,
                                    // so the saved image includes the filter.
                                    finishSavingAndExit();
                                    dialog.dismiss();
                                }
                            });
                        }

                        // A failed final filter closes the screen with RESULT_CANCELED and no
                        // saved bitmap.
                        public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE type) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.dismiss();
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    });
                } else {
                    addParam(true);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Reads the flag set in the background step. It is true only when no
                        // filter is selected.
                        // Reads the flag stored by doBackground to tell whether this step or the
                        // filter callback finishes saving.
                        boolean executeFinish = (Boolean)getParam(1);
                        if (executeFinish) {
                            finishSavingAndExit();
                            dialog.dismiss();
                        }
                    }
                });

            }
        };
        task.execute();
    }

    private void showImageSaveError() {
        // Shown when composition fails; OK closes the screen without a result being set here.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.image_problem_title);
        builder.setMessage(R.string.image_problem);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Compose the final bitmap, publish it and finish the activity.
     */
    protected void finishSavingAndExit() {
        // Renders every layer (image, border, stickers, text) into one bitmap of the final size.
        mEffectedBitmap = dragLayout.createLayoutBitmap(scaledImageWidth, scaledImageHeight);
        // A null composition stops here, and the error dialog's OK button finishes the activity.
        if (mEffectedBitmap == null) {
           showImageSaveError();
           return;
        }
        Intent resultIntent = new Intent();
        // RESULT_OK carries no data; the bitmap is handed over through the cache and the
        // broadcast.
        setResult(RESULT_OK, resultIntent);

        // Runs only after the null check above, since postFlowComplete reads the composed bitmap's
        // width and height.
        postFlowComplete();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(EffectsChooserActivity.this);
        Intent intent = new Intent(BITMAP_READY_BROADCAST);
        // The bitmap is cached before the broadcast is sent, so receivers find it when they react.
        BitmapLruCache.getInstance().putBitmap("effected_bitmap",
                mEffectedBitmap);
        lbm.sendBroadcast(intent);
        finish();
    }

    /**
     * Notify the backend that the sdk has completed its session.
     */
    private void postFlowComplete() {
        // Sends the effects list from createEffectsString together with the final pixel width and
        // height as the flow_complete event.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("effects", createEffectsString());
        args.put("img_width", String.valueOf(mEffectedBitmap.getWidth()));
        args.put("img_height", String.valueOf(mEffectedBitmap.getHeight()));
        R1Net.getInstance().logevent("flow_complete", args);
    }
    
    protected void resetBackgroundImage() {
        // Clears mImageView's settings and any border, then fixes the photo in place again.
        mImageView.clearSettings();
        resetBorders();
        dragLayout.requestLayout();
        dragLayout.invalidate();
        activateImageManipulationLayer(false);
    }

    /**
     * Empties borderLayer but leaves currentBorder and currentBorderItem unchanged; callers that
     * want no border clear those themselves, as BorderClickListener does for Normal.
     */
    protected void resetBorders() {
        // clear out all borders
        dragLayout.removeAllViews(borderLayer);
        activateImageManipulationLayer(false);
    }

    /**
     * The action for click on one of the filter pack.
     */
    class FilterFolderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // A String tag looks up a row by that string; a Pack tag builds the pack's filter row
            // on first use and reuses it afterwards.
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

    /**
     * The action for click on one of the draw pack.
     */
    class DrawFolderClickListener implements OnClickListener {
        public void onClick(View v) {
            // Same lookup as the filter folder listener, using draw rows.
            Object tag = v.getTag();
            if ((tag != null) && (tag instanceof String)) {
                LinearLayout linearLayout = drawLayouts.get(tag);
                if (linearLayout != null) {
                    showSlidingTray(linearLayout);
                }
            } else if (tag != null && tag instanceof Pack) {
                Pack pack = (Pack) tag;
                LinearLayout linearLayout = drawLayouts.get(pack.name);
                if (linearLayout == null) {
                    linearLayout = addDrawButtonsInPack(pack);
                }
                showSlidingTray(linearLayout);
            }
        }
    }
    /**
     * The action for click on one of the Border pack.
     */
    class BorderFolderClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Object tag = v.getTag();
            // Only Pack tags are handled; clicks on views with any other tag are ignored.
            if (tag != null && tag instanceof Pack) {
                // Border pack click
                Pack pack = (Pack) tag;
                LinearLayout linearLayout = borderLayouts.get(pack.name);
                if (linearLayout == null) {
                    linearLayout = addBorderButtonsInPack(pack);
                }
                // A pack with no items opens the store instead of an empty tray.
                // (The row always starts with the Normal entry, so an empty pack has one child.)
                if (linearLayout != null && linearLayout.getChildCount() > 1) {
                    showSlidingTray(linearLayout);
                } else {
                    // If there are no children, then launch the pack store
                    launchStore(pack);
                }
            }
        }
    }

    /**
     * The action for click on one of the Sticker pack.
     */
    class StickerFolderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The tag must be a Pack. A fully downloaded pack opens its tray, a pack not yet
            // downloaded opens the store, and one downloaded but still fetching assets shows a
            // toast.
            Pack pack = (Pack) v.getTag();
            if(pack.downloaded && pack.assetsDownloaded) {
                logger.info("Sticker layout pack size " + stickerLayouts.size());
                LinearLayout linearLayout = stickerLayouts.get(pack.name);
                if (linearLayout == null) {
                    linearLayout = addStickersInPack(pack);
                }
                showSlidingTray(linearLayout);
            } else {
                if (!pack.downloaded) {
                    launchStore(pack);
                } else {
                    // pack is still downloading, show message and do nothing
                    Toast.makeText(EffectsChooserActivity.this,
                            getString(R.string.sticker_downloading), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class StickerClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The sticker picture is loaded from the pack's asset file; if it cannot be decoded,
            // nothing is added and the item is not recorded.
            Item item = (Item) v.getTag();
            EffectsAssetManager eam = EffectsAssetManager.getInstance();
            final File file = eam.assetFileFromUri(item.pack, Uri.parse(item.url));
            Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
            if (bm != null) {
                // The item is recorded before addSticker, which may remove the previous untouched
                // sticker's item when it reuses that view.
                currentStickers.add(item);
                DragImage sticker = new DragImage(EffectsChooserActivity.this);
                sticker.setImageBitmap(bm);
                sticker.setName(item.name);
                // The plain tag holds the file path, which createFilterString reads; the item_key
                // tag holds the Item, which trashItem and addSticker read.
                sticker.setTag(file.getAbsolutePath());
                sticker.setTag(R.id.item_key, item);
                sticker.setDragHeight(STICKER_HEIGHT);
                sticker.setDragWidth(STICKER_WIDTH);
                addSticker(sticker);
            }
        }
    }

    // Onclick listeners

    class BorderClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Object tag = v.getTag();
            // The Normal entry clears both border fields and removes the border view.
            if (tag instanceof String) {
                // normal text
                currentBorderItem = null;
                currentBorder = null;
                resetBorders();
            } else {
                Item item = (Item) tag;

                // Choosing the border that is already current does nothing.
                if (currentBorderItem != null) {
                    if (currentBorderItem.id.equals(item.id)) {
                        return;
                    }
                }
                // Items with slices are built as a composite from corner pieces; the item becomes
                // current only if createBorderComposite added a border tagged with its id.
                if (item.slices != null && item.slices.size() > 0) {
                    logger.info("Item slices are " + item.slices.size());
                    createBorderComposite(item);
                    // A slice that does not load adds no border, and the old one stays current.
                    if (currentBorder != null && item.id.equals(currentBorder.getTag())) {
                        currentBorderItem = item;
                    }
                    activateImageManipulationLayer(false);
                    return;
                }

                EffectsAssetManager eam = EffectsAssetManager.getInstance();
                final File file = eam.assetFileFromUri(item.pack, Uri.parse(item.url));
                // A single-image border is loaded from its asset file and placed over the photo;
                // the item is recorded before addBorder runs.
                Bitmap bm = ImageUtils.createBitmap(file.getAbsolutePath());
                currentBorderItem = item;
                addBorder(file.getAbsolutePath(), bm);
                activateImageManipulationLayer(false);
            }
        }
    }

    public void createBorderComposite(Item item) {
        EffectsAssetManager eam = EffectsAssetManager.getInstance();
        int scaledBorderSize = 0;
        // slices are scaled to a square of the larger image dimension
        scaledBorderSize = Math.max(scaledImageWidth, scaledImageHeight);
        CompositeBorder border = CompositeBorder.getBorder();
        // The shared CompositeBorder is initialised with the fitted photo size before any slice is
        // drawn.
        border.init(scaledImageWidth, scaledImageHeight);
        for (Item.BorderSlices slice : item.slices) {
            File file = eam.assetFileFromUri(item.pack, Uri.parse(slice.url));
            Bitmap bm = null;
            try {
                bm = ImageUtils.createBitmap(file.getAbsolutePath());
                if (bm != null) {
                    Bitmap resizedBitmap = null;
                    resizedBitmap = Bitmap
                            .createScaledBitmap(bm, scaledBorderSize, scaledBorderSize, false);
                    // draw the composite border at the correct location depending on the anchor
                    if (scaledImageWidth >= scaledImageHeight) {
                        if (slice.anchor.equals("ne")) {
                            border.draw(resizedBitmap, 0, 0);
                        } else if (slice.anchor.equals("sw")) {

                            border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth),
                                    -(scaledBorderSize - scaledImageHeight));

                        } else if (slice.anchor.equals("nw")) {
                            border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth), 0);
                        } else if (slice.anchor.equals("se")) {
                            border.draw(resizedBitmap, 0, -(scaledBorderSize - scaledImageHeight));
                        }
                    } else {
                        if (slice.anchor.equals("ne")) {
                            border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth), 0);
                        } else if (slice.anchor.equals("sw")) {
                            border.draw(resizedBitmap, 0, -(scaledBorderSize - scaledImageHeight));
                        } else if (slice.anchor.equals("nw")) {
                            border.draw(resizedBitmap, 0, 0);
                        } else if (slice.anchor.equals("se")) {
                            border.draw(resizedBitmap, -(scaledBorderSize - scaledImageWidth),
                                    -(scaledBorderSize - scaledImageHeight));
                        }
                    }

                    // Both slice bitmaps are recycled once drawn, so each one is held only while
                    // it is being drawn.
                    bm.recycle();
                    resizedBitmap.recycle();
                    bm = null;
                    resizedBitmap = null;
                } else {
                    // a slice bitmap is missing, so no border is added
                    return;
                }
            } catch (OutOfMemoryError err) {
                // Running out of memory on any slice ends the composite, and no border is added.
                System.gc();
                return;
            }
        }
        // The composite is tagged with the item id, which BorderClickListener compares to decide
        // whether the item became current.
        addBorder(item.id, border.getCompositeBitmap());
    }

    /**
     * A click listener for the item button held in the texts pack.
     */
    class TextClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Item textItem = (Item) v.getTag();
            String fontName = null;

            // add text
            String defaultText = null;
            defaultText = textItem.default_text;

            // A 0x colour prefix becomes #, so 0xFF0000 parses as #FF0000; a colour that
            // Color.parseColor rejects leaves the text white.
            String fontColor = textItem.font_color;
            if (fontColor.startsWith("0x")) {
                fontColor = fontColor.replace("0x", "#");
            }

            int color = Color.WHITE;
            try {
                color = Color.parseColor(fontColor);
            } catch (IllegalArgumentException e) {
                // okay, if we don't color or the color text is invalid, we just use white
            }

            // A font_size of 0 falls back to FONT_SIZE, 30 sp.
            int fontSize = textItem.font_size;
            if (fontSize == 0) {
                fontSize = FONT_SIZE;
            }

            fontName = textItem.font_file;
            // Typefaces are loaded from the pack's asset file once and cached by font_file; a font
            // that fails to load cancels the whole click.
            Typeface font = fontCache.get(fontName);
            if (font == null) {
                File fontFile = EffectsAssetManager.getInstance().assetFileFromUri(textItem.pack, Uri
                    .parse(fontName));

                try {
                    font = Typeface.createFromFile(fontFile);
                } catch (Exception e) {
                    logger.error("Invalid font file " + e.getLocalizedMessage());
                    return;
                }
                fontCache.put(fontName, font);
            }

            DragText currentText = dragLayout.getCurrentText();

            // With a text selected, the item only restyles it with its colour and font; the size,
            // shadow and wording stay as they are.
            if (currentText != null) {
                currentText.setTextColor(color);

                if (font != null) {
                    currentText.setTypeface(font);
                }
                dragLayout.invalidate();
            } else {
                // Otherwise a new text is made with the item's default text, size, optional
                // shadow, colour and font.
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

                int width;
                // left justify the text or it will be hard to edit the text
                width = mImageView.getWidth();

                editText.setDragWidth(width);

                // Placed 10 px in from the photo's left edge and one font size above its vertical
                // centre; for a photo at top 195 and 810 high with size 30, the top is 195 + 405 -
                // 30 = 570.
                editText.setPosition(mImageView.getLeftPosition() + 10,
                        mImageView.getTopPosition() + mImageView.getHeight() / 2 - fontSize);

                // The item is recorded so the trash icon and effects list see it, before addText
                // selects the new text.
                editText.setTag(R.id.item_key, textItem);
                currentTexts.add(textItem);
                addText(editText);
                editText.setParentView(mImageView);

                // Show the keyboard
                int[] location = new int[2];
                // The editor opens over the layout, inset by 20 px, with the initial flag set so
                // all the default text is preselected for replacing.
                dragLayout.getLocationOnScreen(location);
                showTextEditor(editText, 20, location[1] + 20, dragLayout.getWidth() - 40, dragLayout.getHeight() - 40,
                    true);
            }
        }
    }

    protected void showTextEditor(final DragText editText, int x, int y, int width, int height,
            final boolean initial) {
        // Edits a copy of the text in a focusable popup with fixed white, shadowed styling and the
        // text's typeface; the DragText itself changes only when the popup is dismissed.
        View view = getLayoutInflater().inflate(R.layout.text_edit_popup, null);
        final EditText textField = (EditText) view.findViewById(R.id.textField);

        textField.setText(editText.getText());

        textField.setMaxLines(Integer.MAX_VALUE);
        textField.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
        textField.setShadowLayer(SHADOW_RADIUS, 2, 2, Color.BLACK);
        textField.setTextColor(Color.WHITE);
        textField.setTypeface(editText.getTypeface());

        // A new text has everything selected so typing replaces the default; an existing text gets
        // the cursor at its end.
        if (initial) {
            textField.selectAll();
        } else {
            textField.setSelection(textField.getText().length());
        }

        // Show the dialog and move it into position
        final PopupWindow editTextWindow = new PopupWindow(view, width, height, true);

        editTextWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_black_transparent));

        editTextWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            // Dismissal copies the field back; new texts are measured with reMeasure and edited
            // ones with forceMeasure.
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

        // Any editor action closes the popup, and returning false lets the field's default
        // handling go on.
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                editTextWindow.dismiss();
                return false;
            }
        });

        editTextWindow.showAtLocation(dragLayout, Gravity.NO_GRAVITY, x, y);

        // The keyboard is requested only after the field is attached, by posting to its message
        // queue.
        textField.post(new Runnable() {
            public void run() {
                UIHelper.showKeyboard(EffectsChooserActivity.this, textField);
            }
        });
    }

    class DrawClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Moves the selected state to the clicked button; clicking the same button again
            // unselects and reselects it.
            if (drawButtonSelected == null) {
                drawButtonSelected = (DrawButton)v;
                drawButtonSelected.setSelected(true);
            } else {
                // Unselect old button and select new button
                drawButtonSelected.setSelected(false);
                drawButtonSelected = (DrawButton)v;
                drawButtonSelected.setSelected(true);
            }
            // Non-eraser items turn erase off and set the brush size from the item's size string,
            // so "12" gives 12; the eraser leaves the previous brush size in place.
            if (!((Item)tag).type.equals("eraser")) {
                mImageView.setErase(false);
                mImageView.setBrushSize(Integer.parseInt(((Item)tag).size));
            } else {
                mImageView.setErase(true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    class FilterTouchListener implements ScaleGestureDetector.OnScaleGestureListener,
            View.OnTouchListener {

        /**
         * Move events less than 100 ms after the last handled one are not applied, which limits
         * how often a drag reapplies the filter.
         */
        private static final long TOUCH_EVENT_DELTA_LIMIT = 100L;
        /**
         * Pinch steps shorter than 20 ms are ignored.
         */
        public static final int SCALE_TIME_MS = 20;
        protected ScaleGestureDetector mScaleDetector;
        /**
         * Pinch radius factor, starting at 0.4 and kept between 0.1 and 1.0 across gestures for
         * the life of the listener.
         */
        protected float mScaleFactor = .4f;
        protected boolean scaling = false;
        protected long lastTouchEventTime;

        /**
         * The detector is built once; every touch is fed to it before the single-finger handling.
         */
        FilterTouchListener() {
            // Register Gesture Detector always
            mScaleDetector = new ScaleGestureDetector(getApplicationContext(), this);
        }

        @SuppressLint("InlinedApi")
        public boolean onTouch(View view, MotionEvent event) {
            // With no filter chosen the touch is not consumed.
            if (mSelectedFilterButton == null) {
                return false;
            }

            mScaleDetector.onTouchEvent(event);
            // While a pinch is in progress every touch is consumed without moving the centre.
            if (scaling) {
                // don't care what's happening if we are scaling
                return true;
            }
            ImageFilter currentFilter = mSelectedFilterButton.mFilter;
            if (!currentFilter.hasCenterPoint() && !currentFilter.hasRadius()) {
                return false;
            }

            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    if (event.getEventTime() - lastTouchEventTime > TOUCH_EVENT_DELTA_LIMIT) {
                        lastTouchEventTime = event.getEventTime();
                        float x = event.getX();
                        float y = event.getY();
                        showImageProgress = false;
                        // Coordinates are made relative to the padded content; for centre point
                        // filters they are then divided by the view size, so x 540 on a 1080 wide
                        // view becomes 0.5, while radius-only filters receive pixels.
                        x = x - view.getPaddingLeft();
                        y = y - view.getPaddingTop();
                        if (currentFilter.hasCenterPoint()) {
                            x /= view.getWidth();
                            y /= view.getHeight();
                        }
                        currentFilter.setCenterPoint(x, y);
                        applyFilter(mSelectedFilterButton);
                        return true;
                    }
                // A move arriving within 100 ms of the last handled one has no break and falls
                // through to this case, so it also sets showImageProgress back to true.
                case MotionEvent.ACTION_UP:
                    showImageProgress = true;
                    break;
            }
            return false;
        }

        // Implements ScaleGestureDetector.OnScaleGestureListener
        public boolean onScale(ScaleGestureDetector detector) {

            // The factor multiplies across steps: 0.4 followed by a pinch of 1.5 gives 0.6, and
            // further pinching stops at 1.0.
            if (detector.getTimeDelta() < SCALE_TIME_MS || detector.getScaleFactor() < .01) {
                return false;
            }
            mScaleFactor *= detector.getScaleFactor();

            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 1.0f));
            if (mSelectedFilterButton != null && mSelectedFilterButton.mFilter.hasRadius()) {
                mSelectedFilterButton.mFilter.setRadius(mScaleFactor);
                // The spinner is suppressed for this apply, and the flag is restored as soon as
                // the call returns.
                showImageProgress = false;
                applyFilter(mSelectedFilterButton);
                showImageProgress = true;
                return true;
            }
            return false;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // scaling stays set for the length of the pinch, so onTouch ignores single-finger
            // moves in that time.
            scaling = true;
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    class TextDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // When the user double taps, allow them to edit.
            DragText currentText = dragLayout.getCurrentText();
            // A double tap anywhere opens the editor for the selected text; with no text selected
            // the default handling returns false.
            if (currentText != null) {

                // Show the keyboard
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

    class FilterHolder {
        String name;
        ViewGroup buttonHolder;
        ArrayList<ImageFilter> filters;
    }

    /**
     * Launches the pack store for the given pack.
     */
    public void launchStore(Pack pack) {
        // Opens the store for the pack's product_id; the result comes back to onActivityResult
        // under DOWNLOAD_PACK_REQUEST.
        Intent intent = new Intent(EffectsChooserActivity.this, EffectsStoreActivity.class);
        intent.putExtra(EffectsStoreActivity.EXTRA_PACK_ID, pack.product_id);
        startActivityForResult(intent, DOWNLOAD_PACK_REQUEST);
    }
}
