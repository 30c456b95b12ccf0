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

class DragImage extends LayerView {

  protected static boolean debugging = false;
  public static final float START_SCALE = 1.f;
  public static final float START_ROTATION = 0f;
  public static final float MAX_VIEW_SCALE_FACTOR = 10.0f;
  public static final float MAX_SCALE_FACTOR = 6.0f;
  public static final float MIN_SCALE_FACTOR = .1f;
  public static final int PARENT_MARGIN = 40;

  protected Layer layer;
  protected int left;
  protected int top;
  protected int width;
  protected int height;
  protected int minWidth = 100;
  protected int minHeight = 100;
  protected int parentOffsetX;
  protected int parentOffsetY;
  protected Matrix mMatrix = new Matrix();
  protected Drawable mDrawable = null;

  private DragLayout dragLayout;
  protected float mScaleFactor = START_SCALE;
  protected float mScale = 1.0f;
  protected float mChildXScale = 1.0f;
  protected float mChildYScale = 1.0f;
  protected float mRotationDegrees = START_ROTATION;

  protected int initialWidth;
  protected int initialHeight;
  protected float initialXScale;
  protected float initialYScale;

  protected int imageIntrinsicWidth;
  protected int imageIntrinsicHeight;

  protected float[] points = new float[8];
  protected RectF hitRect = new RectF();
  protected Parent parent;
  protected String name;
  protected boolean movable = true;
  protected boolean moved = false;
  protected boolean scalable = true;
  protected boolean scaled = false;
  protected boolean rotatable = true;
  protected boolean rotated = false;
  protected boolean selected = true;
  protected boolean showBorder = true;
  protected MoveImageListener moveImageListener;
  protected ScaleImageListener scaleImageListener;
  protected RotateImageListener rotateImageListener;
  protected Paint mOutlinePaint;
  protected Paint mRedPaint;
  protected ParentOffsetFunction parentOffsetFunction = new ParentOffsetFunction();
  protected LinkedList<DragSettings> settingsQueue = new LinkedList();
  R1Logger logger = new R1Logger("DragImage");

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

  class ParentOffsetFunction implements ApplyFunction {

    @Override
    public void apply(DragImage layer) {
      // Uses the enclosing DragImage's left and top, not those of the child layer being visited.
      layer.setParentOffsetX(left);
      layer.setParentOffsetY(top);
    }

    @Override
	public void apply(DragText layer) {
	  layer.setParentOffsetX(left);
	  layer.setParentOffsetY(top);
	}
  }

  protected void init() {
    super.init();

    mOutlinePaint = new Paint();
    mRedPaint = new Paint();
    mOutlinePaint.setStrokeWidth(UIHelper.toPx(getContext(), 1));
    mOutlinePaint.setColor(Color.parseColor("#f7d80a"));
    mOutlinePaint.setStyle(Paint.Style.STROKE);
    DashPathEffect dashPathEffect = new DashPathEffect(new float[]{10f, 5f}, 0);
    mOutlinePaint.setPathEffect(dashPathEffect);
    mRedPaint.setStrokeWidth(UIHelper.toPx(getContext(), 2));
    mRedPaint.setColor(0xffff0000);
    mRedPaint.setStyle(Paint.Style.STROKE);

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

  public DragImage(Context context) {
    super(context);
    init();
  }

  public DragImage(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DragImage(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public void pushSettings() {
    DragSettings settings = new DragSettings();
    settings.angle = mRotationDegrees;
    settings.scaleFactor = mScaleFactor;
    settings.xScale = mScale;
    settings.imageHeight = height;
    settings.imageWidth = width;
    settings.left = left;
    settings.top = top;
    settings.parentOffsetX = parentOffsetX;
    settings.parentOffsetY = parentOffsetY;

    settingsQueue.add(settings);
    // Every child layer keeps its own stack, so each push here must be matched by a pop on the
    // same tree to keep the children in step.
    applyFunctionToLayers(new ApplyFunction() {
      @Override
      public void apply(DragImage layer) {
        layer.pushSettings();
      }

	  @Override
	public void apply(DragText layer) {
    	layer.pushSettings();
	}
    });

  }

  public void popSettings() {
    if (settingsQueue.size() <= 0) {
      return;
    }

    // The queue is used as a stack: the most recent pushSettings is undone first. Only the x scale
    // is saved and restored; mChildXScale and mChildYScale are not part of the snapshot.
    DragSettings settings = settingsQueue.removeLast();
    mRotationDegrees = settings.angle;
    mScaleFactor = settings.scaleFactor;
    mScale = settings.xScale;
    height = settings.imageHeight;
    width = settings.imageWidth;
    left = settings.left;
    top = settings.top;
    parentOffsetX = settings.parentOffsetX;
    parentOffsetY = settings.parentOffsetY;

    invalidate();
    // restore the child layers too
    applyFunctionToLayers(new ApplyFunction() {
      @Override
      public void apply(DragImage layer) {
        layer.popSettings();
      }

	  @Override
	public void apply(DragText layer) {
    	layer.popSettings();
	}
    });
  }

  public void clearSettings() {
    if (settingsQueue.size() <= 0) {
      return;
    }
    int count = settingsQueue.size();
    // Removes all but the oldest snapshot, then popSettings restores that oldest one, so the view
    // returns to its first pushed state and the queue ends empty. A single entry is popped
    // directly.
    for (int i = count - 1; i > 0; i--) {
      settingsQueue.removeLast();
    }
    popSettings();
  }

  public void setMoveImageListener(MoveImageListener moveImageListener) {
    this.moveImageListener = moveImageListener;
  }

  public void setScaleImageListener(ScaleImageListener scaleImageListener) {
    this.scaleImageListener = scaleImageListener;
  }

  public void setRotateImageListener(RotateImageListener rotateImageListener) {
    this.rotateImageListener = rotateImageListener;
  }

  public boolean isShowBorder() {
    return showBorder;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getDragHeight() {
    return height;
  }

  public int getDragWidth() {
    return width;
  }

  public void setDragLayout(DragLayout dragL) {
    dragLayout = dragL;
  }

  public void setDragHeight(int height) {
    this.height = height;
    this.initialHeight = height;
    resetScale();
  }

  public void setDragWidth(int width) {
    this.width = width;
    this.initialWidth = width;
    resetScale();
  }

  public float getInitialXScale() {
    if (imageIntrinsicWidth == 0) {
      return 1.0f;
    } else {
      // Gives the ratio of the set width to the drawable's own width; for example, 300 / 600 gives
      // .5. Without a drawable the intrinsic width is 0, so 1 is returned to avoid dividing by
      // zero.
      return (float) initialWidth / (float) imageIntrinsicWidth;
    }
  }

  public float getInitialYScale() {
    if (imageIntrinsicHeight == 0) {
      return 1.0f;
    } else {
      return (float) initialHeight / (float) imageIntrinsicHeight;
    }
  }

  protected void resetScale() {
    initialXScale = getInitialXScale();
    initialYScale = getInitialYScale();
    // Scaling starts from the image-to-view ratio, so setScale keeps working in intrinsic pixels
    // while mScale, the view scale, restarts at 1.
    mScaleFactor = initialXScale;
    mScale = 1.0f;
  }

  public void setShowBorder(boolean showBorder) {
    this.showBorder = showBorder;
  }

  public Parent getParentView() {
    return parent;
  }

  public void setParentView(Parent parent) {
    this.parent = parent;
  }

  public int getParentOffsetX() {
    return parentOffsetX;
  }

  public void setParentOffsetX(int parentOffsetX) {
    this.parentOffsetX = parentOffsetX;
  }

  public int getParentOffsetY() {
    return parentOffsetY;
  }

  public void setParentOffsetY(int parentOffsetY) {
    this.parentOffsetY = parentOffsetY;
  }

  @Override
  public int getLeftPosition() {
    return left;
  }

  public void setLeftPosition(int left) {
    this.left = left;
  }

  @Override
  public int getTopPosition() {
    return top;
  }

  public void setTopPosition(int top) {
    this.top = top;
  }

  public boolean isMovable() {
    return movable;
  }

  public void setMovable(boolean movable) {
    this.movable = movable;
  }

  public boolean isMoved() {
    return moved;
  }

  public void setMoved(boolean moved) {
    this.moved = moved;
  }

  public boolean isRotatable() {
    return rotatable;
  }

  public void setRotatable(boolean rotatable) {
    this.rotatable = rotatable;
  }

  public int getImageWidth() {
    return imageIntrinsicWidth;
  }

  public int getImageHeight() {
    return imageIntrinsicHeight;
  }

  @Override
  public void getImageRect(RectF outRect) {
    outRect.set(0, 0, width, height);
  }

  public void getRect(RectF rect) {
    rect.set(left, top, left + width, top + height);
  }

  public void setRect(Rect rect) {
    rect.set(left, top, left + width, top + height);
  }

  public void center(final int parentWidth, final int parentHeight) {
    left = Math.max(0, parentWidth / 2 - width / 2);
    top = Math.max(0, parentHeight / 2 - height / 2);
    applyFunctionToLayers(new ApplyFunction() {
      @Override
      public void apply(DragImage layer) {
        layer.center(parentWidth, parentHeight);
      }

      @Override
      public void apply(DragText layer) {
        layer.center(parentWidth, parentHeight);
      }
    });
  }

  @Override
  public RectF calculateRegion() {
    // The full matrix of this layer is built first, and the parent's matrix is then appended with
    // postConcat, so the points end up in the parent's coordinate space. The parent's image scale
    // is left out.
    updateMatrix(MatrixSettings.ALL_SETTINGS);
    if (parent != null) {
      parent.setMatrix(mMatrix, MatrixSettings.NO_IMAGE_SCALE);
    }
    setupPoints();
    mMatrix.mapPoints(points);
    Path path = getPath();
    // The bounds of the rotated quad form an axis-aligned box. A touch inside that box but outside
    // the rotated image still counts as a hit.
    path.computeBounds(hitRect, true);
    return hitRect;
  }

  public RectF getBorderRect() {
    updateMatrix(MatrixSettings.ALL_SETTINGS);
    setupPoints();
    mMatrix.mapPoints(points);
    Path path = getPath();
    path.computeBounds(hitRect, true);
    return hitRect;
  }

  protected Path getPath() {
    Path path = new Path();
    path.moveTo(points[0], points[1]);
    path.lineTo(points[2], points[3]);
    path.lineTo(points[4], points[5]);
    path.lineTo(points[6], points[7]);
    path.lineTo(points[0], points[1]);
    return path;
  }

  /**
   * Corners are listed clockwise from the origin in untransformed coordinates. The intrinsic size
   * is used when a drawable exists, because the matrix already applies the image scale. Otherwise
   * the view's own width and height are used.
   */
  protected void setupPoints() {
    points[0] = 0.f;
    points[1] = 0.f;
    if (imageIntrinsicWidth != 0) {
      points[2] = imageIntrinsicWidth;
    } else {
      points[2] = width;
    }
    points[3] = 0.f;
    if (imageIntrinsicWidth != 0) {
      points[4] = imageIntrinsicWidth;
    } else {
      points[4] = width;
    }
    if (imageIntrinsicHeight != 0) {
      points[5] = imageIntrinsicHeight;
    } else {
      points[5] = height;
    }
    points[6] = 0.f;
    if (imageIntrinsicHeight != 0) {
      points[7] = imageIntrinsicHeight;
    } else {
      points[7] = height;
    }
  }

  public boolean containsPoint(int scrnX, int scrnY) {
    calculateRegion();
    return hitRect.contains(scrnX, scrnY);
  }

  //this function calculates the region moved by the delta values and returns true when it
  //still intersects the parent's region shrunk by PARENT_MARGIN
  public boolean isValidPosition(int x, int y, int dx, int dy) {
    // left and top are moved only for a trial calculation and are always restored before
    // returning, so this check never moves the view. It requires parent to be non-null.
    int oldLeft = left;
    int oldTop = top;
    left += dx;
    top += dy;
    RectF currentRect = calculateRegion();
    RectF parentRect = parent.calculateRegion();
    parentRect.left += PARENT_MARGIN;
    parentRect.top += PARENT_MARGIN;
    parentRect.right -= PARENT_MARGIN;
    parentRect.bottom -= PARENT_MARGIN;
    left = oldLeft;
    top = oldTop;
    return RectF.intersects(parentRect, currentRect);
  }

  public void setLayer(Layer layer) {
    this.layer = layer;
  }

  public boolean isRotated() {
    return rotated;
  }

  public void setRotated(boolean rotated) {
    this.rotated = rotated;
  }

  public boolean isScalable() {
    return scalable;
  }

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

  public void setSelected(boolean selected) {
    this.selected = selected;
    invalidate();
  }

  public Layer getLayer() {
    return layer;
  }

  public void addPosition(int dx, int dy) {
    left += dx;
    top += dy;
    // these children are relative to this parent
    // update them to the current relative position
    applyFunctionToLayers(parentOffsetFunction);
    moved = true;
    if (moveImageListener != null) {
      moveImageListener.onMove(dx, dy);
    }

    invalidate();
  }

  public void setPosition(int x, int y) {
    left = x;
    top = y;
    invalidate();
  }

  protected void updateMatrix(EnumSet<MatrixSettings.MatrixType> matrixSettings) {
    mMatrix.reset();
    if (matrixSettings.contains(MatrixSettings.MatrixType.SCALE)) {
      float currentXScale = mScale;
      float currentYScale = mScale;

      // IMAGE_SCALE replaces mScale with mScale times the initial scale, which maps intrinsic
      // pixels to the requested width and height.
      if (matrixSettings.contains(MatrixSettings.MatrixType.IMAGE_SCALE)) {
        currentXScale = getCurrentXScale();
        currentYScale = getCurrentYScale();
      }
      if (matrixSettings.contains(MatrixSettings.MatrixType.CHILD_SCALE)) {
        currentXScale *= mChildXScale;
        currentYScale *= mChildYScale;
      }
      // Scale is applied first, then translation, then rotation. Changing this order would rotate
      // or scale around the wrong origin.
      mMatrix.postScale(currentXScale, currentYScale);
    }

    if (matrixSettings.contains(MatrixSettings.MatrixType.TRANSLATE)) {
      mMatrix.postTranslate(left, top);
    }

    // Rotation is about the centre of the current width and height, after translation, so the
    // pivot is given in parent coordinates.
    if (mRotationDegrees != 0f) {
      if (matrixSettings.contains(MatrixSettings.MatrixType.ROTATE)) {
        float rotatedXPos = left + width / 2;
        float rotatedYPos = top + height / 2;
        mMatrix.postRotate(mRotationDegrees, rotatedXPos, rotatedYPos);
      }
    }
  }

  @Override
  public void setMatrix(Matrix matrix, EnumSet<MatrixSettings.MatrixType> matrixSettings) {
    updateMatrix(matrixSettings);
    matrix.postConcat(mMatrix);
  }


  @Override
  public void offsetRect(RectF rect) {
    rect.offset(left, top);
  }

  public float getCurrentXScale() {
    return mScale * initialXScale;
  }

  public float getCurrentYScale() {
    return mScale * initialYScale;
  }

  @Override
  public float getScale() {
    return mScale;
  }

  public void forceScale(float scale) {
    mScale = scale;
  }

  public float getParentScale() {
    return parent.getScale();
  }

  @Override
  public float getRotation() {
    return mRotationDegrees;
  }

  public float getParentRotation() {
    return parent.getRotation();
  }

  public Drawable getDrawable() {
    return mDrawable;
  }

  public void setImageBitmap(final Bitmap bm) {
    setImageDrawable(new BitmapDrawable(getResources(), bm));
  }

  public void setImageDrawable(Drawable drawable) {
    mDrawable = drawable;
    if (mDrawable != null) {
      imageIntrinsicHeight = mDrawable.getIntrinsicHeight();
      imageIntrinsicWidth = mDrawable.getIntrinsicWidth();
      // A width or height already set by the caller takes priority over the drawable's size. Only
      // the width also updates initialWidth.
      if (width == 0) {
        width = imageIntrinsicWidth;
        initialWidth = width;
      }
      if (height == 0) {
        height = imageIntrinsicHeight;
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

  public void freeBitmap() {
    Drawable drawable = getDrawable();
    if (drawable instanceof BitmapDrawable) {
      drawable.setCallback(null);
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      // After recycling, the drawable is cleared, so later draws and scale checks treat this view
      // as having no image.
      if (bitmap != null && !bitmap.isRecycled()) {
        bitmap.recycle();
        setImageDrawable(null);
      }
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(android.graphics.Canvas canvas) {
    if (mDrawable instanceof BitmapDrawable) {
      Bitmap bm = ((BitmapDrawable) mDrawable).getBitmap();
      if (bm != null) {
        // Drawing a recycled bitmap would throw an exception, so the image is dropped and this
        // frame is skipped.
        if (bm.isRecycled()) {
          // we set null, so all the stuff know this image is invalid
          setImageDrawable(null);
          return;
        }
      }

    }
    // CANVAS PRE-TRANSFORM
    canvas.save();
    // The image and background are drawn with the layer's own transform; the scale of child layers
    // must not be included here.
    updateMatrix(MatrixSettings.NO_CHILD_SCALE);
    canvas.concat(mMatrix);
    Drawable background = getBackground();

    if (background != null) {
      background.setBounds(0, 0, width, height);
      background.draw(canvas);
    }

    if (mDrawable != null) {
      mDrawable.draw(canvas);
    }

    canvas.restore();
    // CANVAS POST-TRANSFORM
    if (isSelected() && showBorder) {
      // The border is drawn after restore, in untransformed canvas space, using the mapped
      // bounding box.
      RectF drawRect = getBorderRect();
      canvas.drawRect(drawRect, mOutlinePaint);
    }

    // CANVAS CHILD TRANSFORM
    // draw child layers
    canvas.save();
    updateMatrix(MatrixSettings.CHILD_SCALE);
    canvas.concat(mMatrix);
    dispatchDraw(canvas);

    // draw the doodle bitmap if there is one
    if (canvasBitmap != null) {
      canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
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
    float pixelAmount =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
            getResources().getDisplayMetrics());
    brushSize = pixelAmount;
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

  public float getAngle() {
    return mRotationDegrees;
  }

  public void resetRotation() {
    mRotationDegrees = 0;
  }

  public void setAngle(float angleFactor) {
    if (!rotatable) {
      return;
    }
    // Subtracts the angle, so a positive input turns the opposite way. The % operator keeps the
    // sign, so the result stays within -360 to 360 rather than 0 to 360.
    mRotationDegrees -= angleFactor;
    mRotationDegrees %= 360;

    this.rotated = true;
  }

  public void setRotation(float rotation) {
    if (!rotatable) {
      return;
    }

    mRotationDegrees = rotation % 360;
    this.rotated = true;
  }

  public void setChildXScale(float scale) {
    mChildXScale = scale;
  }

  public void setChildYScale(float scale) {
    mChildYScale = scale;
  }

  public void setScale(float scaleFactor) {
    // clamp the new scale factor
    float newScale = mScaleFactor * scaleFactor;
    // The accumulated factor is clamped to between .1 and 6 times the intrinsic size; the width
    // and height derived from it never fall below minWidth and minHeight.
    newScale = Math.max(MIN_SCALE_FACTOR, Math.min(newScale, MAX_SCALE_FACTOR));
    int newWidth = Math.max(minWidth, (int) (imageIntrinsicWidth * newScale));
    int newHeight = Math.max(minHeight, (int) (imageIntrinsicHeight * newScale));

    // early exit
    if (newWidth == width || newHeight == height) {
      return;
    }

    // mScale is checked before it is multiplied, so a gesture that would push the view scale to
    // MAX_VIEW_SCALE_FACTOR or beyond is refused. Gestures that shrink the view are still allowed.
    if (newScale != mScaleFactor && !(mScale * scaleFactor >= MAX_VIEW_SCALE_FACTOR)) {
      mScaleFactor = newScale;
      mScale *= scaleFactor;
      mScale = Math.max(MIN_SCALE_FACTOR, Math.min(mScale, MAX_VIEW_SCALE_FACTOR));

      scaled = true;
      // Rounds odd sizes up to the next even number, so the difference from the old size splits
      // evenly between the two sides. For example, 101 becomes 102.
      newWidth += (newWidth % 2);
      newHeight += (newHeight % 2);

      int xDiff = newWidth - width;
      int yDiff = newHeight - height;

      // xDiff / 2 is integer division, so Math.round gets an already truncated value. Shifting
      // left and top by half the growth keeps the image centred where it was.
      int halfDiffX = Math.round(xDiff / 2);
      int halfDiffY = Math.round(yDiff / 2);
      left -= halfDiffX;
      top -= halfDiffY;
      width = newWidth;
      height = newHeight;
      setMeasuredDimension(width, height);
      invalidate();

      // Children store this view's left and top as their offset, so they must be refreshed after
      // left and top change.
      applyFunctionToLayers(parentOffsetFunction);
    }
  }
}
