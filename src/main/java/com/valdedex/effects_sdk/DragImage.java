package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.EnumSet;
import java.util.LinkedList;

/** This class is responsible for the actual handling of one draggable image layer
 */
class DragImage extends LayerView {

    /** Initial scale factor */
    public static final float START_SCALE = 1.0f;

    /** Initial rotation in degrees */
    public static final float START_ROTATION = 0.0f;

    /** Maximum scaling factor of the view */
    public static final float MAX_VIEW_SCALE_FACTOR = 10.0f;

    /** Maximum scaling factor of the drawable: This is introduced for images to prevent
     * the images to scale to huge dimensions. */
    public static final float MAX_SCALE_FACTOR = 6.0f;

    /** Minimum scaling factor */
    public static final float MIN_SCALE_FACTOR = .1f;

    /** The margin inside the overlay that is applied when validating a move of the image/text.
     */
    public static final int PARENT_MARGIN = 40;

    /** Flags set whenever the user has moved the draggable */
    protected boolean moved = false;

    /** Flags set whenever the user has scaled the draggable */
    protected boolean scaled = false;

    /** Flags set whenever the user has rotated the draggable */
    protected boolean rotated = false;

    /** Defines if the draggable is allowed to move */
    protected boolean movable = true;

    /** Defines if the draggable is allowed to scale */
    protected boolean scalable = true;

    /** Defines if the draggable is allowed to rotate */
    protected boolean rotatable = true;

    /** Defines that the image is selected and that the borders should be drawn */
    protected boolean selected = true;

    /** Defines if the border is supposed to be drawn */
    protected boolean showBorder = true;

    /** The layer this image belongs to */
    protected Layer layer ;

    /** The current top-left of the Window and the offset of the parent */
    protected int  left, top, parentOffsetX, parentOffsetY;

    /** Debug flag */
    protected static boolean debugging = false;

    /** The current width and height of the Window */
    protected int width, height;

    /** The minimum width and height of the Layer */
    protected int minWidth = 100, minHeight = 100;

    /** Paint for drawing the outline of the view */
    protected Paint mOutlinePaint;

    /** Red stroke paint */
    protected Paint mRedPaint;

    /** The transformation matrix of the view */
    protected Matrix  mMatrix = new Matrix() ;

    /** The intrinsic width of the drawable */
    protected int imageIntrinsicWidth;

    /** The intrinsic height of the drawable */
    protected int imageIntrinsicHeight;

    /** The initial width of the drawable */
    protected int initialWidth;

    /** The initial height of the drawable */
    protected int initialHeight;

    /** The drawable of the image (e.g. bitmap) */
    protected Drawable  mDrawable = null ;

    /** The name of this image layer */
    protected String name ;

    /** A managed scalefactor relating the drawable size to the current size of the view */
    protected float  mScaleFactor = 1.0f ;

    /** The individual scale factor of this image (it doesn't consider parent scaling or the managed
     * scale factor */
    protected float mScale = START_SCALE ;

    /** Additional X Scale factor of all child views */
    protected float mChildXScale = 1.0f ;

    /** Additional Y Scale factor of all child views */
    protected float mChildYScale = 1.0f ;

    /** The actual rotation of the image */
    protected float  mRotationDegrees = START_ROTATION ;

    /** The hitRect of the view, including scale and mMatrix */
    protected RectF hitRect = new RectF() ;

    /** The initial x scale factor of the view (usually when the image was not rescaled) */
    protected float initialXScale;

    /** The initial y scale factor of the view (usually when the image was not rescaled) */
    protected float initialYScale;

    /** The parent view (the overlay) */
    protected Parent parent;

    /** The points of the image region */
    protected float[] points = new float[8];

    /** The move image listener which triggers events after the image has moved */
    protected MoveImageListener moveImageListener ;

    /** The scale image listener which triggers events after the image has scaled */
    protected ScaleImageListener scaleImageListener ;

    /** The rotate image listener which triggers events after the image has rotated */
    protected RotateImageListener rotateImageListener ;

    /** A function to adjust the local coordinates to the global coordinate system */
    protected ParentOffsetFunction parentOffsetFunction = new ParentOffsetFunction();

    /** Stack of saved settings used to undo changes */
    protected LinkedList <DragSettings> settingsQueue = new LinkedList<DragSettings>();

    R1Logger logger = new R1Logger("DragImage");

    private DragLayout dragLayout;

    private static final float TOUCH_TOLERANCE = 4;
    private float mX, mY;

    public Path drawPath;
    public Paint drawPaint, canvasPaint;
    private int paintColor = 0xFFFF0000;
    private Canvas drawCanvas;
    private Bitmap canvasBitmap;
    private float brushSize, lastBrushSize;
    private boolean erase = false;
    private ColorPicker colorPicker;

    /** Constructor to be used with UI builder.
     *
     * @param context  The Context the view is running in, through which it can access resources */
    public DragImage (Context context)
    {
        super (context) ;

        init () ;
    }

    /** Standard View constructor.
     *
     * @param context  The Context the view is running in, through which it can access resources
     * @param attrs the attributes of the XML tag that is inflating */
    public DragImage (Context context, AttributeSet attrs)
    {
        super (context, attrs) ;

        init () ;
    }

    /** Standard View constructor.
     *
     * @param context The Context the view is running in, through which it can access resources
     * @param attrs the attributes of the XML tag that is inflating
     * @param defStyle An attribute in the current theme that contains a reference to a style
     * resource that supplies default values for the view. Can be 0 to not look for defaults. */
    public DragImage (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle) ;

        init () ;
    }

    @Override
    protected void init ()
    {
        super.init();

        // setup paint objects
        mOutlinePaint = new Paint ();
        mRedPaint = new Paint () ;

        mOutlinePaint.setStrokeWidth (UIHelper.toPx(getContext(), 1));
        mOutlinePaint.setColor (Color.parseColor ("#f7d80a"));
        mOutlinePaint.setStyle  (Paint.Style.STROKE);

        DashPathEffect dpe = new DashPathEffect (new float [] {10, 5}, 0) ;
        mOutlinePaint.setPathEffect (dpe);

        mRedPaint.setStrokeWidth (UIHelper.toPx(getContext(), 2));
        mRedPaint.setColor (Color.RED);
        mRedPaint.setStyle  (Paint.Style.STROKE);

        drawPath = new Path();
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(MEDIUM_BRUSH_SIZE);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        canvasPaint = new Paint(Paint.DITHER_FLAG);

        setSelected(true);

    }

    /** Called when the image was to be modified in order to allow
     * the user to undo changes to the view */
    public void pushSettings ()
    {
        DragSettings s = new DragSettings() ;

        s.angle        = mRotationDegrees ;
        s.scaleFactor  = mScaleFactor ;
        s.xScale       = mScale ;
        s.imageHeight  = height ;
        s.imageWidth   = width ;
        s.left         = left ;
        s.top          = top ;
        s.parentOffsetX = parentOffsetX ;
        s.parentOffsetY = parentOffsetY ;

        settingsQueue.add (s) ;

        // The settings are pushed on child layers as well, so a later popSettings restores the
        // image and its children together.
        // Every child layer keeps its own stack, so each push here must be matched by a pop on the
        // same tree to keep the children in step.
        applyFunctionToLayers(new ApplyFunction() {

            @Override
            public void apply(DragImage i)
            {
                i.pushSettings();
            }

            @Override
            public void apply(DragText t)
            {
                t.pushSettings();
            }
        }) ;
    }

    /** Called, when the last changes done to the image are supposed to be undone */
    public void popSettings ()
    {
        if (settingsQueue.size () <= 0)
            return ;

        // The queue is used as a stack: the most recent pushSettings is undone first. Only the x scale
        // is saved and restored; mChildXScale and mChildYScale are not part of the snapshot.
        DragSettings s = settingsQueue.removeLast() ;

        mRotationDegrees       = s.angle ;
        mScaleFactor           = s.scaleFactor ;
        // Only mScale is restored. The child X and Y scale factors are not saved, so they survive
        // an undo.
        mScale                 = s.xScale ;
        height                 = s.imageHeight ;
        width                  = s.imageWidth ;
        left                   = s.left ;
        top                    = s.top ;
        parentOffsetX          = s.parentOffsetX ;
        parentOffsetY          = s.parentOffsetY ;

        invalidate();

        // restore the child layers too
        applyFunctionToLayers(new ApplyFunction() {

            @Override
            public void apply(DragImage i)
            {
                i.popSettings();
            }

            @Override
            public void apply(DragText t)
            {
                t.popSettings();
            }
        }) ;
    }

    /** Called, when all changes to the image are supposed to be undone */
    public void clearSettings ()
    {
        if (settingsQueue.size () <= 0)
            return ;

        final int count = settingsQueue.size () ;

        // Pops all but the oldest snapshot, with the child layers' ones, then popSettings restores that
        // oldest one, so the view and its children return to their first pushed state and the queues
        // end empty. A single entry is popped directly.
        for (int i = count - 1; i > 0; i --)
        {
            popSettings() ;
        }

        popSettings() ;
    }

    public void setMoveImageListener (MoveImageListener m)
    {
        moveImageListener = m ;
    }

    public void setScaleImageListener (ScaleImageListener s)
    {
        scaleImageListener = s ;
    }

    public void setRotateImageListener (RotateImageListener r)
    {
        rotateImageListener = r ;
    }

    /** @return if border will be drawn */
    public boolean isShowBorder ()
    {
        return showBorder ;
    }

    /** @return the name of the layer */
    public String getName ()
    {
        return name ;
    }

    /** Sets the name of the layer.
     * @param n the String to set */
    public void setName (String n)
    {
        name = n ;
    }

    /** @return the height in pixels */
    public int getDragHeight () {
        return height;
    }

    /** @return the width in pixels */
    public int getDragWidth () {
        return width;
    }

    public void setDragLayout(DragLayout dragL) {
        dragLayout = dragL;
    }

    /** Sets the height in pixels.
     * @param height the height to set */
    public void setDragHeight (int height) {
        // initialHeight is also set, so later calls to resetScale derive the Y ratio from this
        // height.
        this.height = height;
        this.initialHeight = height;
        resetScale();
    }

    /** Sets the width in pixels.
     * @param width the width to set */
    public void setDragWidth (int width) {
        this.width = width;
        this.initialWidth = width;
        resetScale();
    }

    /**
     * A drawable with zero intrinsic width (none set, or no size) falls back to START_SCALE. This
     * avoids a division by zero.
     */
    public float getInitialXScale(){
        if(imageIntrinsicWidth == 0){
            return START_SCALE;
        }
        // Gives the ratio of the set width to the drawable's own width; for example, 300 / 600 gives
        // .5. Without a drawable the intrinsic width is 0, so 1 is returned to avoid dividing by
        // zero.
        return ((float)initialWidth)/imageIntrinsicWidth;
    }

    public float getInitialYScale(){
        if(imageIntrinsicHeight==0){
            return START_SCALE;
        }
        return ((float)initialHeight)/imageIntrinsicHeight;
    }

    /**
     * The managed factor starts at the X ratio only. mScale goes back to 1, so width and height
     * changes discard any user scaling.
     */
    protected void resetScale(){
        initialXScale = getInitialXScale();
        initialYScale = getInitialYScale();
        // Scaling starts from the image-to-view ratio, so setScale keeps working in intrinsic pixels
        // while mScale, the view scale, restarts at 1.
        mScaleFactor = initialXScale;
        mScale = START_SCALE;
    }

    /** Sets the property defining if the border should be visible.
     * @param showBorder if <code>true</code>, the border is rendered, o/w not shown */
    public void setShowBorder (boolean showBorder)
    {
        this.showBorder = showBorder ;
    }

    /** @return the Views parent view (the overlay)
     */
    public Parent getParentView ()
    {
        return parent;
    }

    /** @param parentView of this view to set (the parent view the layer is related to) */
    public void setParentView (Parent parentView)
    {
        this.parent = parentView;
    }

    /** Returns the managed offset of this view in X direction to keep
     * co-ordination with text objects */
    public int getParentOffsetX ()
    {
        return parentOffsetX ;
    }

    /** Sets the managed offset of this view in X direction to keep
     * co-ordination with text objects
     * @param parentOffsetX the value to set */
    public void setParentOffsetX (int parentOffsetX)
    {
        this.parentOffsetX = parentOffsetX ;
    }

    /** Returns the managed offset of this view in Y direction to keep
     * co-ordination with text objects */
    public int getParentOffsetY ()
    {
        return parentOffsetY ;
    }

    /** Sets the managed offset of this view in Y direction to keep
     * co-ordination with text objects
     * @param parentOffsetY the value to set */
    public void setParentOffsetY (int parentOffsetY)
    {
        this.parentOffsetY = parentOffsetY ;
    }

    /**@return the left */
    @Override
    public int getLeftPosition() {
        return left;
    }

    /** Sets the left in pixels
     * @param left the left to set */
    public void setLeftPosition(int left) {
        this.left = left;
    }

    /**@return the top*/
    @Override
    public int getTopPosition() {
        return top;
    }

    /** Sets the top in pixels
     * @param top the top  to set
     */
    public void setTopPosition(int top) {
        this.top = top;
    }

    /**@return if the object is allowed to move */
    public boolean isMovable ()
    {
        return movable;
    }

    /** Movable property.
     * @param movable set to <code>true</code> to move, else <code>false</code> */
    public void setMovable (boolean movable)
    {
        this.movable = movable;
    }

    /** @return if the object has certainly moved */
    public boolean isMoved ()
    {
        return moved ;
    }

    /** Sets the moved flag.
     * @param moved flag to set */
    public void setMoved (boolean moved)
    {
        this.moved = moved ;
    }

    /** @return if the object can be rotated */
    public boolean isRotatable ()
    {
        return rotatable;
    }

    /** Rotatable property.
     * @param rotatable set to <code>true</code> to rotate, else <code>false</code> */
    public void setRotatable (boolean rotatable)
    {
        this.rotatable = rotatable;
    }

    public int getImageWidth () {
        return imageIntrinsicWidth ;
    }

    public int getImageHeight () {
        return imageIntrinsicHeight ;
    }

    @Override
    public void getImageRect (RectF imageRect)
    {
        imageRect.set (0, 0, width, height) ;
    }

    @Override
    public void getRect (RectF rect)
    {
        rect.set (left, top, left + width, top + height) ;
    }

    /** Sets a rect with the actual position of the view (left, top, width, height). */
    public void getRect (Rect r)
    {
        r.set(left, top, left + width, top + height) ;
    }

    /** Centers this view in x/y axis taking in to account the current widhth and height.
     * @param w Parent width
     * @param h Parent height */
    public void center (final int w, final int h)
    {
        // The result is clamped at 0, so a view larger than the parent is pinned to the top-left
        // instead of getting a negative position.
        left = Math.max (0, (w / 2) - (width / 2)) ;
        top = Math.max (0, (h / 2) - (height / 2)) ;
        applyFunctionToLayers(new ApplyFunction() {

            @Override
            public void apply(DragImage i)
            {
                i.center (w, h);
            }

            @Override
            public void apply (DragText t)
            {
                t.center (w, h);
            }
        }) ;
    }

    /** Calculates the region with all current transformations. This is the affected area by this
     * view. Transformations include the scale/translation/rotation.
     */
    @Override
    public RectF calculateRegion ()
    {
        // The full matrix of this layer is built first, and the parent's matrix is then appended with
        // postConcat, so the points end up in the parent's coordinate space. The parent's image scale
        // is left out.
        updateMatrix(MatrixSettings.ALL_SETTINGS);

        if(parent!=null){
            // The parent contributes its transform without its image scale.
            parent.setMatrix (mMatrix, MatrixSettings.NO_IMAGE_SCALE);
        }

        setupPoints ();

        mMatrix.mapPoints (points);

        Path p = getPath () ;

        // The bounds of the rotated quad form an axis-aligned box. A touch inside that box but outside
        // the rotated image still counts as a hit.
        p.computeBounds (hitRect, true);

        return hitRect ;
    }

    /** Returns the region of this view, incl. rotation and scaling . */
    public RectF getBorderRect ()
    {
        // Unlike calculateRegion, the parent's transform is not applied here. The rect is in this
        // view's drawing space and is used for the border in onDraw.
        updateMatrix(MatrixSettings.ALL_SETTINGS);

        setupPoints ();

        mMatrix.mapPoints (points);

        Path p = getPath () ;

        p.computeBounds (hitRect, true);

        return hitRect ;
    }

    protected Path getPath ()
    {
        Path p = new Path () ;
        p.moveTo (points [0], points [1]);
        p.lineTo (points [2], points [3]);
        p.lineTo (points [4], points [5]);
        p.lineTo (points [6], points [7]);
        p.lineTo (points [0], points [1]);

        return p ;
    }

    /**
     * Corners are listed clockwise from the origin in untransformed coordinates. The intrinsic size
     * is used when a drawable exists, because the matrix already applies the image scale. Otherwise
     * the view's own width and height are used.
     */
    protected void setupPoints ()
    {
        points [0] = 0 ;
        points [1] = 0 ;

        if (imageIntrinsicWidth != 0) {
            points [2] = imageIntrinsicWidth ;
        }
        else {
            points [2] = width ;
        }

        points [3] = 0 ;

        if (imageIntrinsicWidth != 0) {
            points [4] = imageIntrinsicWidth ;
        }
        else {
            points [4] = width ;
        }

        if (imageIntrinsicHeight != 0) {
            points [5] = imageIntrinsicHeight ;
        }
        else {
            points [5] = height ;
        }

        points [6] = 0 ;

        if (imageIntrinsicHeight != 0) {
            points [7] = imageIntrinsicHeight ;
        }
        else {
            points [7] = height ;
        }
    }

    /** Checks for a given screen coordinate, if the view is within its bounds.
     * @param scrnX Screen coordinate X
     * @param scrnY Screen coordinate Y
     * @return Returns true if the point is within the bounds, false otherwise
     */
    public boolean containsPoint (int scrnX, int scrnY) {

        calculateRegion() ;
        return hitRect.contains (scrnX, scrnY) ;
    }

    /** Determines, if the next move operation for this image layer is valid taking
     * into account the overlay margin. Returns true if the image within the margins, o/w false
     * is returned to prevent the image from moving beyond that.
     * @param x the screen x coordinate of the touch event
     * @param y the screen y coordinate of the touch event
     * @param dx the x translation
     * @param dy the y translation
     * @return true if valid, otherwise false
     */
    //this function calculates the region moved by the delta values and returns true when it
    //still intersects the parent's region shrunk by PARENT_MARGIN
    public boolean isValidPosition (int x, int y, int dx, int dy)
    {
        // left and top are moved only for a trial calculation and are always restored before
        // returning, so this check never moves the view. It requires parent to be non-null.
        // The move is applied only to compute the trial region, then undone. A concurrent draw
        // between these steps would see the trial position.
        int oldLeft = left;
        int oldTop = top;

        // temporarily update the position of the image
        left += dx;
        top += dy;

        RectF me = calculateRegion ();
        // A null parent throws here. This method assumes setParentView has been called.
        RectF parentRect = parent.calculateRegion();

        // apply negative values to simulate a margin that it's not possible to go out of
        parentRect.left += PARENT_MARGIN;
        parentRect.top += PARENT_MARGIN;
        parentRect.right -= PARENT_MARGIN;
        parentRect.bottom -= PARENT_MARGIN;

        // restore to the initial position of the image again
        left = oldLeft;
        top = oldTop;

        // The move is valid as long as any part of the image overlaps the inset overlay. The image
        // does not have to be fully inside it.
        if (!RectF.intersects(parentRect, me)) {
            return false;
        }

        return true;
    }

    /** Sets the layer this image belongs to
     * @param layer the layer to set
     */
    public void setLayer (Layer layer)
    {
        this.layer = layer;
    }

    public boolean isRotated ()
    {
        return rotated;
    }

    public void setRotated (boolean rotated)
    {
        this.rotated = rotated;
    }

    public boolean isScalable() {
        return scalable;
    }

    /** Scalable property.
     * @param scalable set to <code>true</code> to scale, else <code>false</code> */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public boolean isSelected() {
        return selected;
    }

    /** Selected property.
     * @param selected set to <code>true</code> to select, else <code>false</code> */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        // initiates a repaint if state of selection changed
        invalidate();
    }

    public Layer getLayer() {
        return layer;
    }

    /** Moves the view by the given offset and updates the offsets of the child layers.
     * @param dx the x translation
     * @param dy the y translation */
    public void addPosition (int dx, int dy)
    {
        left += dx ;
        top += dy ;

        // The offsets are pushed to the children before listeners are told about the move, so the
        // children already match when a listener runs.
        // these children are relative to this parent
        // update them to the current relative position
        applyFunctionToLayers(parentOffsetFunction);

        moved = true ;

        if (moveImageListener != null)
        {
            moveImageListener.onMove (dx, dy) ;
        }

        invalidate() ;
    }

    /** Sets the position of the view.
     * @param x the left to set
     * @param y the top to set */
    public void setPosition (int x, int y)
    {
        left = x ;
        top = y ;
        invalidate() ;
    }

    /** Rebuilds the matrix from the transformations selected in the given settings. */
    protected void updateMatrix (EnumSet<MatrixSettings.MatrixType> matrixSettings)
    {
        mMatrix.reset () ;

        // The order of operations is scale, then translate, then rotate around the center after
        // translation. Changing this order moves the pivot.
        if (matrixSettings.contains (MatrixSettings.MatrixType.SCALE))
        {
            float currentXScale = mScale ;
            float currentYScale = mScale ;

            if (matrixSettings.contains (MatrixSettings.MatrixType.IMAGE_SCALE))
            {
                // IMAGE_SCALE replaces mScale with mScale times the initial scale, which maps intrinsic
                // pixels to the requested width and height.
                currentXScale = getCurrentXScale () ;
                currentYScale = getCurrentYScale () ;
            }

            if (matrixSettings.contains (MatrixSettings.MatrixType.CHILD_SCALE))
            {
                currentXScale *= mChildXScale ;
                currentYScale *= mChildYScale ;
            }

            mMatrix.postScale (currentXScale, currentYScale) ;
        }

        if (matrixSettings.contains (MatrixSettings.MatrixType.TRANSLATE))
        {
            mMatrix.postTranslate (left, top) ;
        }

        // Rotation is about the centre of the current width and height, after translation, so the
        // pivot is given in parent coordinates.
        if (mRotationDegrees != 0 && matrixSettings.contains (MatrixSettings.MatrixType.ROTATE))
        {
            // width / 2 is integer division, so the pivot of an odd-sized view is off by half a
            // pixel.
            float rotatedXPos = left + width / 2 ;
            float rotatedYPos = top + height / 2 ;
            mMatrix.postRotate (mRotationDegrees, rotatedXPos, rotatedYPos) ;
        }
    }

    @Override
    public void setMatrix (Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixSettings)
    {
        updateMatrix (matrixSettings) ;
        // The receiving matrix gets this view's transform appended, so callers build up transforms
        // from the innermost one outward.
        matrix.postConcat (mMatrix) ;
    }

    @Override
    public void offsetRect (RectF rect)
    {
        rect.offset (left, top) ;
    }

    public float getCurrentXScale ()
    {
        return mScale * initialXScale ;
    }

    public float getCurrentYScale ()
    {
        return mScale * initialYScale ;
    }

    /** Returns the scale factor (not considering rotation) of this view (not including the parents). */
    @Override
    public float getScale ()
    {
        return  mScale ;
    }

    @Override
    public float getRotation ()
    {
        return mRotationDegrees ;
    }

    /** Sets the scale (not to be confused with the scale factor).
     * @param scale scale to be set */
    public void forceScale (float scale)
    {
        mScale = scale ;
    }

    public float getParentScale ()
    {
        return parent.getScale () ;
    }

    public float getParentRotation ()
    {
        return parent.getRotation () ;
    }

    /** @return the drawable or null if no drawable could be retrieved */
    public Drawable getDrawable ()
    {
        return  mDrawable ;
    }

    /** Requests an image with a specific bitmap.
     * @param bm the bitmap for rendering the drawing */
    public void setImageBitmap (Bitmap bm)
    {
        setImageDrawable (new BitmapDrawable (getResources(), bm));
    }

    /** Call with a Drawable to show. It will recalculate the actual width and height.
     * @param drawable the drawable to set */
    @SuppressWarnings("deprecation")
    public void setImageDrawable (Drawable drawable)
    {
        this.mDrawable = drawable ;

        if (mDrawable != null)
        {
            this.imageIntrinsicHeight = mDrawable.getIntrinsicHeight () ;
            this.imageIntrinsicWidth = mDrawable.getIntrinsicWidth () ;

            // A width or height already set by the caller takes priority over the drawable's size. Each
            // also updates initialWidth or initialHeight.
            if (width == 0) {
                width = imageIntrinsicWidth;
                initialWidth = width;
            }
            if (height == 0) {
                height = imageIntrinsicHeight;
                initialHeight = height;
            }
            // Bounds use the intrinsic size; scaling to the on-screen size happens through the matrix in
            // onDraw.
            mDrawable.setBounds(0, 0, imageIntrinsicWidth, imageIntrinsicHeight);
            resetScale();
        }
    }

    public Bitmap getImageBitmap() {
        return ((BitmapDrawable) mDrawable).getBitmap();
    }

    /**
     * Frees the bitmap, if the view contains a bitmap drawable
     */
    public void freeBitmap()
    {
        // take the bitmap source from this view to destroy it manually
        final Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable) {
            // The callback is detached before recycling, so the drawable holds no reference back
            // to this view.
            drawable.setCallback(null);

            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            if (bitmap != null) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    // The drawable is cleared only when this call did the recycling. A bitmap that
                    // was already recycled is left attached, and onDraw drops it later.
                    // After recycling, the drawable is cleared, so later draws and scale checks treat this view
                    // as having no image.
                    setImageDrawable (null);
                }
            }
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size is always the drag size, whatever the parent's measure specs ask for.
        setMeasuredDimension (width, height);
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        // skip drawing and drop the drawable if its bitmap has already been recycled
        if (mDrawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable)mDrawable).getBitmap();
            if (bitmap != null)
            {
                // Drawing a recycled bitmap throws, so the drawable is dropped and nothing is
                // drawn this frame.
                if (bitmap.isRecycled())
                {
                    // we set null, so all the stuff know this image is invalid
                    setImageDrawable (null);
                    return ;
                }
            }
        }

        // CANVAS PRE-TRANSFORM
        canvas.save() ;

        // The image and background are drawn with the layer's own transform; the scale of child layers
        // must not be included here.
        // The drawable is drawn with image scale, translation and rotation, but without the child
        // scale. Child views use only the child scale below.
        updateMatrix(MatrixSettings.NO_CHILD_SCALE);
        canvas.concat(mMatrix);

        // draw whatever comes originally from a background drawable
        Drawable background = getBackground();

        if (background != null)
        {
            background.setBounds (0, 0, width, height) ;
            background.draw(canvas) ;
        }

        // draw the actual drawable for the user
        if (mDrawable!=null) {
            mDrawable.draw(canvas);
        }

        // restore the canvas to the old state and draw the outline
        canvas.restore();
        // CANVAS POST-TRANSFORM

        // The border is drawn after restore, in untransformed canvas space, using the mapped
        // bounding box.
        if(isSelected() && showBorder) {
            final RectF borderRect = getBorderRect();
            canvas.drawRect(borderRect, mOutlinePaint);
        }

        // CANVAS CHILD TRANSFORM
        // draw child layers
        canvas.save();

        // CHILD_SCALE alone gives a pure child scale without translation. Children position
        // themselves using their parent offsets.
        updateMatrix(MatrixSettings.CHILD_SCALE);
        canvas.concat(mMatrix);
        dispatchDraw(canvas);

        // draw the doodle bitmap if there is one
        if (canvasBitmap != null) {
            canvas.drawBitmap(canvasBitmap, left, top, canvasPaint);
        }

        // draw run every time onDraw is called but draw only when doodling
        if (dragLayout != null && dragLayout.getActiveLayer() != null && dragLayout.getActiveLayer().getName().equals("draw")) {
            if (canvasBitmap != null) {
                // The current stroke is committed to the doodle bitmap on every redraw while drawing. This
                // happens after the bitmap has been drawn, so the stroke appears on the next frame.
                drawCanvas.drawPath(drawPath, drawPaint);
            }
        }

        canvas.restore();
    }

    public void initDrawImageBitmap() {
        // The doodle bitmap matches the image's pixel size and needs mDrawable to be a BitmapDrawable.
        // It is drawn with the child transform.
        canvasBitmap =
            Bitmap.createBitmap(
                getImageBitmap().getWidth()
                , getImageBitmap()
                .getHeight()
                , Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    private boolean isValid = true;

    public void setColorPicker(ColorPicker colorPicker) {
        this.colorPicker = colorPicker;
    }

    public void setBrushSize(float newSize) {
        // The brush size is given in dp and converted to pixels for the current display.
        brushSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
                getResources().getDisplayMetrics());
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    private int MEDIUM_BRUSH_SIZE = 16;

    public void setErase(boolean isErase) {
        // set erase true or false
        erase = isErase;
        if (erase) {

            // CLEAR mode turns stroked pixels transparent, which erases them from the doodle bitmap.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            drawPaint.setMaskFilter(null);
            drawPaint.setAlpha(255);

        } else {
            drawPaint.setXfermode(null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();

        if(drawPaint != null && colorPicker != null) {
            drawPaint.setColor(colorPicker.getSelectedColor());
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (dragLayout != null && dragLayout.getActiveLayer() != null) {
                    if (dragLayout.getActiveLayer().getName().equals("draw")) {
                        touch_start(touchX, touchY);
                        // The colour picker is hidden while a stroke is in progress and shown again on
                        // ACTION_UP. This assumes a picker has been set.
                        colorPicker.setVisibility(View.INVISIBLE);
                        dragLayout.invalidate();
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragLayout != null && dragLayout.getActiveLayer() != null) {
                    if (dragLayout.getActiveLayer().getName().equals("draw")) {
                        touch_up();
                        dragLayout.invalidate();
                        colorPicker.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragLayout != null && dragLayout.getActiveLayer() != null) {
                    if (dragLayout.getActiveLayer().getName().equals("draw")) {
                        touch_move(touchX, touchY);
                        dragLayout.invalidate();
                        return true;
                    }
                }
                break;
            }
            default:
                if (dragLayout != null && dragLayout.getActiveLayer() != null) {
                    if (dragLayout.getActiveLayer().getName().equals("draw")) {
                        // While drawing, other actions such as cancel are not handled here and are not passed
                        // to the superclass.
                        return false;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void touch_start(float x, float y) {
        drawPath.reset();
        drawPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    public void clearDrawing() {
        drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        //erases all positive alpha channels
        canvasBitmap.eraseColor(0x00000000);
        dragLayout.invalidate();
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Movements smaller than 4 px on both axes are ignored, which keeps the quadratic smoothing
        // from adding tiny segments.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The curve ends at the midpoint between the previous point and the new one, with the
            // previous point as the control point, which gives a smooth path.
            drawPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);

            // erase immediately
            if (erase) {
                // The eraser commits each segment as it goes and restarts the path, so erasing shows at
                // once rather than on lift.
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                drawPath.moveTo(mX, mY);
            }

            dragLayout.invalidate();
            mX = x;
            mY = y;
        }
    }

    private void touch_up() {
        if (!erase) {
            // Finishes the stroke at the last point that passed the tolerance check, not at the final
            // touch position.
            drawPath.lineTo(mX, mY);
            drawCanvas.drawPath(drawPath, drawPaint);
        }
        drawPath.reset();
    }

    /** @return returns the angle in degree */
    public float getAngle ()
    {
        return mRotationDegrees ;
    }

    /** Resets the rotation angle */
    public void resetRotation ()
    {
        mRotationDegrees = 0;
    }

    /** Sets the degree of rotation */
    public void setAngle (float degree)
    {
        if (!rotatable) {
            return;
        }

        // The degree is subtracted, so positive input turns the other way from setRotation. The %
        // operator keeps Java's sign, so the result stays within (-360, 360).
        mRotationDegrees -= degree;
        mRotationDegrees %= 360;

        rotated = true ;
    }

    public void setRotation (float degree)
    {
        if (!rotatable) {
            return;
        }

        // Unlike setAngle, this sets an absolute angle, for example 370 becomes 10.
        mRotationDegrees = degree % 360;

        rotated = true ;
    }

    public void setChildXScale (float childXScale)
    {
        mChildXScale = childXScale ;
    }

    public void setChildYScale (float childYScale)
    {
        mChildYScale = childYScale ;
    }

    /** Change the scale factor of this view
     * force a measure & draw call
     * @param scaleFactor the scale to set
     */
    public void setScale (float scaleFactor)
    {

        // The requested factor is relative: it multiplies the current managed scale factor. For
        // example, 1.5 × 2.0 gives 3.0, which stays because it lies inside [0.1, 6.0]. A result of
        // 8.0 would be clamped to 6.0.
        float newScale = mScaleFactor * scaleFactor;

        // don't let the object to scale too large or too small

        // First enforce a limit for the overall scale factor
        newScale = Math.max (MIN_SCALE_FACTOR, Math.min (newScale, MAX_SCALE_FACTOR)) ;
        // The accumulated factor is clamped to between .1 and 6 times the intrinsic size; the width
        // and height derived from it never fall below minWidth and minHeight.

        int newWidth    = (int)(newScale * imageIntrinsicWidth) ;
        int newHeight   = (int)(newScale * imageIntrinsicHeight) ;

        // Second enforce a limit for the minimum size
        newWidth    = Math.max (minWidth, newWidth) ;
        newHeight   = Math.max (minHeight, newHeight) ;

        // The scale is dropped if either dimension is unchanged. This also happens once a
        // dimension is pinned at minWidth or minHeight, so both axes must change for the scale to
        // apply.
        if (newWidth == width || newHeight == height)
        {
            // Ignore the scale
            return ;
        }

        // The view scale limit is checked against the unclamped product. A step that would reach
        // MAX_VIEW_SCALE_FACTOR is rejected outright instead of being clamped.
        // mScale is checked before it is multiplied, so a gesture that would push the view scale to
        // MAX_VIEW_SCALE_FACTOR or beyond is refused. Gestures that shrink the view are still allowed.
        if (newScale == mScaleFactor || mScale * scaleFactor >= MAX_VIEW_SCALE_FACTOR) {
           // return in case we reached the limit
           return ;
        }

         mScaleFactor = newScale;
         mScale *= scaleFactor ;

        // again, don't let the object scale too large or too small
        mScale = Math.max (MIN_SCALE_FACTOR, Math.min (mScale, MAX_VIEW_SCALE_FACTOR));

        scaled = true;

        // Rounds odd sizes up to the next even number, so the difference from the old size splits
        // evenly between the two sides. For example, 101 becomes 102.
        newWidth += newWidth % 2 ;
        newHeight += newHeight % 2 ;

        // difference is negative, if scaling down and positive if scaling up
        int xDiff = newWidth - width;
        int yDiff = newHeight - height;

        // The division is done in integers before Math.round, so Math.round has no effect here.
        // This is still exact, because both sizes were made even.
        // xDiff / 2 is integer division, so Math.round gets an already truncated value. Shifting
        // left and top by half the growth keeps the image centred where it was.
        int halfDiffX = Math.round(xDiff / 2);
        int halfDiffY = Math.round(yDiff / 2);

        // scale symmetrically around the center point and set new left and top coordinates
        left -= halfDiffX;
        top  -= halfDiffY;

        width = newWidth ;
        height = newHeight ;

        setMeasuredDimension (width, height);
        invalidate() ;

        // apply function to all image layers containing a Drawable and text
        // Children store this view's left and top as their offset, so they must be refreshed after
        // left and top change.
        applyFunctionToLayers(parentOffsetFunction);
    }

    /**
     * The inner class reads the outer view's current left and top each time it runs, so a single
     * shared instance stays current.
     */
    class ParentOffsetFunction implements ApplyFunction {

        @Override
        public void apply(DragImage di) {
            // Uses the enclosing DragImage's left and top, not those of the child layer being visited.
            di.setParentOffsetX(left);
            di.setParentOffsetY(top);
        }

        @Override
        public void apply(DragText dt) {
            dt.setParentOffsetX(left);
            dt.setParentOffsetY(top);
        }
    }



}
