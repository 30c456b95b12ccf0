/*
 * Maintains a crop rectangle, held in the left, top, width and height fields the class inherits,
 * that the user resizes by dragging one of its four corners, and draws it as a rule-of-thirds grid
 * with a border and corner circles or icons. The view registers itself as the touch listener of
 * its DragLayout parent. ACTION_DOWN picks a corner into hitPoint. Each ACTION_MOVE turns the
 * rounded pointer delta into new edges according to the current SCALE_TYPE, commits them only if
 * isValid accepts the candidate, then redraws this view and the parent. The reScale, reSize and
 * forcePosition methods set the box from code, using the original size recorded by setDragWidth
 * and setDragHeight. A bounding rectangle must be given to setBoundingRect before any drag or
 * validity check, and the parent must be a DragLayout, because both are dereferenced or cast
 * without checks.
 */
package com.valdedex.effects_sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

class CropSquare extends DragImage implements View.OnTouchListener
{
	/**
	 * Default corner size when no top-left icon is set. getCornerSize and onDraw use it as the
	 * handle size, and onTouch doubles it to 40 as the half-extent of each corner hit square.
	 */
	public static final int CIRCLE_RADIUS = 20;
	protected Paint mWhiteBorderPaint;
	protected Paint mWhiteLinePaint; 
	protected Paint mRedLinePaint;
	/**
	 * Corner hit squares, rebuilt from the current box at the start of every onTouch call before
	 * any hit test reads them.
	 */
	protected RectF topLeftCircle = new RectF();
	protected RectF topRightCircle = new RectF();
	protected RectF bottomRightCircle = new RectF();
	protected RectF bottomLeftCircle = new RectF();
	enum CORNER
	{
		NONE,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_RIGHT,
		BOTTOM_LEFT
	}
	/**
	 * Corner grabbed by the last ACTION_DOWN. Every ACTION_MOVE dispatches on it, and NONE makes
	 * moves return false so the box is left alone.
	 */
	protected CORNER hitPoint = CORNER.NONE;
	
	/**
	 * Snap tolerance in pixels for ORIGINAL drags, added to half the corner size. When both width
	 * and height come within that distance of the bounding rectangle, the box is snapped onto it.
	 */
	public static final int EDGE_CLOSENESS = 2;
	/**
	 * Pointer position of the previous event. Each ACTION_MOVE takes its delta against these and
	 * then overwrites them, so deltas are step by step rather than measured from the drag start.
	 * UP and CANCEL reset them to 0.
	 */
	protected float mLastTouchX;
    protected float mLastTouchY;
    
    /**
     * Static, so it is shared by every instance. When true, onDraw also outlines the exact box
     * edges in red, without the half-corner inset the other lines use.
     */
    protected static boolean debugging = false;
    
    protected RectF boundingRect;
  
    /**
     * Size last passed to setDragWidth and setDragHeight. Both reScale overloads derive the new
     * box from these rather than from the current width and height.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Each constant carries mutable width, height and scale fields. Enum constants are single
     * shared objects, so values written by one CropSquare are seen by every other instance using
     * the same mode. In the drag code, CUSTOM resizes freely and SQUARE changes both sides by the
     * same amount. ORIGINAL keeps height equal to width divided by scale, and RATIO ties the sides
     * to the integer ratio width:height.
     */
    public static enum SCALE_TYPE
    {
    	ORIGINAL,
    	SQUARE,
    	CUSTOM,
    	RATIO;
    	
    	/**
    	 * Integer ratio terms that RATIO drags use as divisors. The integer reScale overload sets
    	 * them; a RATIO drag while either is 0 throws ArithmeticException from the integer
    	 * division.
    	 */
    	int width, height;
    	float scale;
    }
    
    /**
     * Starts as CUSTOM, so corner drags resize freely until another mode is chosen.
     */
    protected SCALE_TYPE scale_type = SCALE_TYPE.CUSTOM;
    
    public CropSquare(Context context)
    {
        super(context);
        init();
    }
    
    public CropSquare(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
    
    public CropSquare(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    protected Drawable top_left_icon;
    protected Drawable top_right_icon;
    protected Drawable bottom_left_icon;
    protected Drawable bottom_right_icon;
    /**
     * Icon sizes come from each icon's intrinsic width, which is also used as its height, so icons
     * are laid out as squares; 0 means no icon. Only top_left_size changes the hit area, the
     * corner size and the grid inset. The other three only place their own icon and set the inset
     * of the border side drawn with it.
     */
    protected int top_left_size;
    protected int top_right_size;
    protected int bottom_left_size;
    protected int bottom_right_size;
    
    /**
     * Runs after the parent's init from every constructor. It builds the three paints and turns
     * off the inherited rotatable, scalable and showBorder flags. It also sets a 150 by 150
     * minimum, which isValid enforces and the ORIGINAL and RATIO drags clamp to.
     */
    @Override
    protected void init()
    {
        super.init();
        mWhiteBorderPaint = new Paint();
        mWhiteBorderPaint.setColor(0xFFFFFFFF);
        mWhiteBorderPaint.setStrokeWidth(2);
        mWhiteLinePaint = new Paint();
        mWhiteLinePaint.setColor(0xFFFFFFFF);
        mWhiteLinePaint.setStrokeWidth(1);
        mRedLinePaint = new Paint();
        mRedLinePaint.setColor(0xFFFF0000);
        mRedLinePaint.setStrokeWidth(1);
        rotatable = false;
        scalable = false;
        showBorder = false;
        
        minWidth = 150;
        minHeight = 150;
    }
    
    /**
     * Each icon setter stores the drawable and its intrinsic width; passing null throws
     * NullPointerException at the getIntrinsicWidth call. Setting the top-left icon also changes
     * the corner size used for hit testing, centring and the grid.
     */
    public void setBottomLeftIcon(Drawable bottom_left_icon) {
		this.bottom_left_icon = bottom_left_icon;
		bottom_left_size = bottom_left_icon.getIntrinsicWidth();
	}

	public void setBottomRightIcon(Drawable bottom_right_icon) {
		this.bottom_right_icon = bottom_right_icon;
		bottom_right_size = bottom_right_icon.getIntrinsicWidth();
	}

	public void setTopLeftIcon(Drawable top_left_icon) {
		this.top_left_icon = top_left_icon;
		top_left_size = top_left_icon.getIntrinsicWidth();
	}

	public void setTopRightIcon(Drawable top_right_icon) {
		this.top_right_icon = top_right_icon;
		top_right_size = top_right_icon.getIntrinsicWidth();
	}

	/**
	 * Sizes the box to the ratio widthScale:heightScale from the recorded original size, keeping
	 * the side with the larger ratio term (height on ties) at its original length. For 16:9 and
	 * originalWidth 1000, the factor is 1000/16 = 62 by integer division, giving 1000 by 558. For
	 * 3:4 and originalHeight 800, the factor is 200, giving 600 by 800. A zero in the divisor used
	 * by the chosen branch throws ArithmeticException.
	 */
	public void reScale(SCALE_TYPE type, int screenWidth, int screenHeight, int imageWidth, int imageHeight, int widthScale, int heightScale)
    {
        scale_type = type;
        scale_type.width = widthScale;
        scale_type.height = heightScale;
        // The float ratio is stored as well, so a later ORIGINAL drag on this constant keeps
        // height equal to width divided by it.
        scale_type.scale = (float)widthScale/(float)heightScale;
    	int tmpWidth, tmpHeight;
    	if(widthScale > heightScale)
    	{
    		int heightScaleFactor = originalWidth/widthScale;
    		tmpWidth = originalWidth;
    		tmpHeight = heightScaleFactor * heightScale;
    	}
    	else
    	{
    		int widthScaleFactor = originalHeight/heightScale;
        	tmpWidth = widthScaleFactor * widthScale;
        	tmpHeight = originalHeight; 
    	}
    	// Each side is clamped on its own, so the ratio can be lost when the computed box is
    	// larger than the image.
    	width = Math.min(imageWidth, tmpWidth);
    	height = Math.min(imageHeight, tmpHeight);

	    int tmp = getCornerSize();
	    int lHalfSize = tmp/2;
        // Centres the box on the screen but lets it start at most half a corner size past the left
        // or top edge. With screen width 1080 and width 1000, left is 40. With width 1200, (1080 -
        // 1200)/2 = -60 is raised to -10 for the default corner size 20.
        left = Math.max(-lHalfSize, (screenWidth - width)/2);
        top = Math.max(-lHalfSize, (screenHeight - height)/2);
        // Redraws this view and the parent. The cast throws ClassCastException unless the parent
        // is a DragLayout.
        invalidate();
        ((DragLayout)parent).invalidate();
    }
   
	/**
	 * Sizes the box as the recorded original size times scale, truncated to int, then clamps each
	 * side to the image and centres it as the ratio overload does. An original of 800 by 600 with
	 * scale 0.5 becomes 400 by 300. The scale is also stored on the constant, where ORIGINAL drags
	 * read it as the width-to-height ratio.
	 */
	public void reScale(SCALE_TYPE type, int screenWidth, int screenHeight, int imageWidth, int imageHeight, float scale)
    {
        scale_type = type;
        scale_type.scale = scale;
    	
    	int tmpWidth = (int)((float)originalWidth*scale);
    	int tmpHeight = (int)((float)originalHeight*scale);
    	
    	width = Math.min(imageWidth, tmpWidth);
    	height = Math.min(imageHeight, tmpHeight);

	    int tmp = getCornerSize();
	    int lHalfSize = tmp/2;
        left = Math.max(-lHalfSize, (screenWidth - width)/2);
        top = Math.max(-lHalfSize, (screenHeight - height)/2);
        invalidate();
        ((DragLayout)parent).invalidate();
    }
	
	/**
	 * Takes the new size as given, with no clamping to the image and no minimum-size check, and
	 * centres it like reScale. The size recorded by setDragWidth and setDragHeight is left
	 * unchanged.
	 */
	public void reSize(SCALE_TYPE type, int screenWidth, int screenHeight, int newWidth, int newHeight)
    {
        scale_type = type;
    	width = newWidth; 
    	height = newHeight;

	    int tmp = getCornerSize();
	    int lHalfSize = tmp/2;
        left = Math.max(-lHalfSize, (screenWidth - width)/2);
        top = Math.max(-lHalfSize, (screenHeight - height)/2);
        invalidate();
        ((DragLayout)parent).invalidate();
    }
    
    /**
     * Places the box exactly as given, with no centring, no minimum-size check and no bounding
     * check. A box placed outside the bounding rectangle makes isValid reject every corner drag
     * that would keep it outside.
     */
    public void forcePosition(int left, int top, int width, int height)
    {
    	this.width = width; 
    	this.height = height;
       	this.left = left;
       	this.top = top;
        invalidate();
        ((DragLayout)parent).invalidate();
    }

	public SCALE_TYPE getScaleType() {
		return scale_type;
	}

	public void setScaleType(SCALE_TYPE scale_type) {
		this.scale_type = scale_type;
	}
	
	/**
	 * Writes only to the shared scale field of the current mode constant; it neither resizes nor
	 * redraws the box.
	 */
	@Override
	public void setScale(float scale) {
		scale_type.scale = scale;
	}

	/**
	 * Keeps a reference to the caller's RectF, so later changes to that object move the limits
	 * used by isValid, isValidPosition and ORIGINAL snapping. It must be set before any of those
	 * run, since they dereference it unchecked.
	 */
	public void setBoundingRect(RectF boundingRect) {
		this.boundingRect = boundingRect;
	}

	/**
	 * Records the size as the original for reScale, in addition to the parent's handling.
	 */
	@Override
	public void setDragWidth(int width)
	{
		super.setDragWidth(width);
		originalWidth = width;
	}
	
	@Override
	public void setDragHeight(int height)
	{
		super.setDragHeight(height);
		originalHeight = height;
	}
	
	/**
	 * When attached to a DragLayout, registers this view as that layout's touch listener, which is
	 * how onTouch receives corner drags.
	 */
	@Override
	public void setParentView(Parent v)
	{
		super.setParentView(v);
		if (v instanceof DragLayout)
		{
			((DragLayout)v).setTouchListener(this);
		}
	}

	/**
	 * Resizes the box from corner drags. ACTION_DOWN records the pointer and the corner under it.
	 * Each ACTION_MOVE rounds the delta since the previous event and applies it by corner and
	 * mode, but only when isValid accepts the resulting box. A rejected step leaves the box
	 * unchanged, and the next step is measured from the newest pointer position.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int right = left + width;
		int bottom = top + height;
		// The hit half-extent is twice the corner size: 40 with no top-left icon, or twice the
		// icon width. Each hit square is therefore 2*tmp wide and centred on its corner, reaching
		// both inside and outside the box.
		int tmp = 2*CIRCLE_RADIUS;
		if(top_left_size != 0)
			tmp = 2*top_left_size;
		// smaller corner hit areas once the box is at its minimum size
		if((width <= minWidth) || (height <= minHeight))
		{
			// At the minimum size in either dimension the squares shrink to half, for example from
			// 40 to 20, leaving more of the small box outside every hit square.
			tmp = tmp/2;
		}
		topLeftCircle.set(left - tmp, top - tmp, 
			left + tmp, top + tmp);
		topRightCircle.set(right - tmp, top - tmp, 
			right + tmp, top + tmp);
		bottomRightCircle.set(right - tmp, bottom - tmp, 
			right + tmp, bottom + tmp);
		bottomLeftCircle.set(left - tmp, bottom - tmp, 
			left + tmp, bottom + tmp);
		final int action = ev.getAction();
	    // Masking with ACTION_MASK strips the pointer-index bits, so multi-touch actions compare
	    // equal to their base constants.
	    switch (action & MotionEvent.ACTION_MASK) {

	    	case MotionEvent.ACTION_DOWN: {
	            final float x = ev.getX();
	            final float y = ev.getY();
                // hitPoint is reset before testing, so a touch outside every corner leaves NONE
                // and later moves of that gesture are ignored.
                hitPoint = CORNER.NONE;
                mLastTouchX = x;
                mLastTouchY = y;

	    		boolean hit = false;
	    		
	    		// Corners are tested in the order top-left, top-right, bottom-right, bottom-left.
	    		// Where squares overlap, as on a small box with a large icon, the first match
	    		// wins.
	    		if(topLeftCircle.contains(x, y))
	    		{
	    			hit = true;
	                hitPoint = CORNER.TOP_LEFT;
	    		}
	    		else if(topRightCircle.contains(x, y))
	    		{
	    			hit = true;
	                hitPoint = CORNER.TOP_RIGHT;
	    		}
	    		else if(bottomRightCircle.contains(x, y))
	    		{
	    			hit = true;
	                hitPoint = CORNER.BOTTOM_RIGHT;
	    		}
	    		else if(bottomLeftCircle.contains(x, y))
	    		{
	    			hit = true;
	                hitPoint = CORNER.BOTTOM_LEFT;
	    		}

	    		// Returns true only on a corner hit; otherwise this listener does not consume the
	    		// event.
	    		return hit;
	        }

	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL: 
	        {
	             // hitPoint is not cleared here; the next ACTION_DOWN resets it.
	             mLastTouchY = 0;
	             mLastTouchX = 0;

	             return false;
	        } 

	        case MotionEvent.ACTION_POINTER_DOWN:
	            // Not applicable 
	            break;

	        case MotionEvent.ACTION_MOVE:

	            final float x = ev.getX();
	            final float y = ev.getY();
	            // The last position is updated before the move is checked, so a rejected step is
	            // not retried on the next event.
	            final float dx = x - mLastTouchX;
	            final float dy = y - mLastTouchY;
	            mLastTouchX = x;
	            mLastTouchY = y;
	            // Rounded to whole pixels because the box edges are ints. A sub-pixel move such as
	            // 0.4 rounds to 0 and changes nothing in CUSTOM mode.
	            int ix = Math.round(dx);
	            int iy = Math.round(dy);
	            
	            switch(hitPoint)
	            {
	            default:
					mLastTouchY = 0;
		            mLastTouchX = 0;
		            return false;
	            case NONE:
	            	return false;
	            case TOP_LEFT:
	            	// Top-left drags keep the bottom-right corner fixed in every mode, apart from
	            	// the ORIGINAL snap below.
	            	switch(scale_type)
	            	{
	            	case CUSTOM:
	            		// Both axes are accepted or rejected together, so a drag that fails on one
	            		// axis does not move the other.
	            		if(isValid(left + ix, top + iy, width - ix, height - iy))
		            	{
		            		left += ix;
		            		top += iy;
		            		width -= ix;
		            		height -= iy;
		            	}
	            		break;
	            	case ORIGINAL:
	            		int lTmp, lTmp2;
	            		// A scale above 1 means wider than tall, so width drives and height
	            		// follows; otherwise height drives and width follows. With scale 2, width
	            		// 400, height 200 and ix = -20, width becomes 420, height 420/2 = 210, and
	            		// top moves up by 10 to keep the bottom edge in place.
	            		if(scale_type.scale > 1f)
	            		{
	            			// The candidate top is chosen so that its bottom edge equals the
	            			// current one.
	            			lTmp = (int)((float)(width - ix)/scale_type.scale);
	            			lTmp2 = top + height - lTmp;
		            		if(isValid(left + ix, lTmp2, width - ix, lTmp))
			            	{
		            			left += ix;
		            			width -= ix;
		            			width = Math.max(minWidth, width);
				            	int oldHeight = height;
		            			height = (int)((float)width/scale_type.scale);
		            			top += (oldHeight - height);
				            }
	            		}
	            		else
	            		{
	            			lTmp = (int)((float)(height - iy)*scale_type.scale);
		            		lTmp2 = left + width - lTmp;
		            		if(isValid(lTmp2, top + iy, lTmp, height - iy))
			            	{
			            		top += iy;
			            		height -= iy;
			            		height = Math.max(minHeight, height);
				            	int oldWidth = width;
			            		width = (int)((float)height*scale_type.scale);
			            		left += oldWidth - width;
			            	}
	            		}
	            		
	            		// snap to the bounding rectangle when close to its size
	            	    int tmp3 = getCornerSize();
	            	    int lHalfSize = tmp3/2;
            		    // With the default corner size 20 the tolerance is 2 + 10 = 12 pixels. The
            		    // snap is checked after every ORIGINAL move, accepted or not, and copies
            		    // the bounding rectangle even when that breaks the ratio.
            		    if((Math.abs(width - boundingRect.width()) < EDGE_CLOSENESS + lHalfSize) && (Math.abs(height - boundingRect.height()) < EDGE_CLOSENESS + lHalfSize))
		            	{
		            		top = (int)boundingRect.top;
		            		left = (int)boundingRect.left;
		            		width = (int)boundingRect.width();
		            		height = (int)boundingRect.height();
		            	}
	            		
	            		break;
	            	case SQUARE:
	            		// Only the sign of ix chooses grow or shrink; the step is the larger of
	            		// |ix| and |iy|. With ix = 3 and iy = -7 the step is 7, so left and top
	            		// move in by 7 and both sides shrink by 7. Width and height always change
	            		// by the same amount, which keeps their difference.
	            		int maxDelta = Math.max(Math.abs(ix), Math.abs(iy));
	            		int tmpWidth, tmpHeight;
	            		// A purely vertical move (ix of 0) returns true without changing or
	            		// redrawing the box.
	            		if(ix == 0)
	            			return true;
	            		else if(ix > 0)
	            		{
	            			tmpWidth = maxDelta;
	            			tmpHeight = maxDelta;
	            		}
	            		else
	            		{
	            			tmpWidth = -maxDelta;
	            			tmpHeight = -maxDelta;
	            		}
	            		if(isValid(left + tmpWidth, top + tmpHeight, width - tmpWidth, height - tmpHeight))
		            	{
		            		left += tmpWidth;
		            		top += tmpHeight;
		            		width -= tmpWidth;
		            		height -= tmpHeight;
		            	}
	            		break;
	            	case RATIO:
	            		
	            		// The axis with the larger move drives; ties go to the height branch.
	            		if(Math.abs(ix) > Math.abs(iy))
	            		{
	            			tmpWidth = Math.max(minWidth, width - ix);
	            			// Integer division rounds the height down to a multiple of the ratio's
	            			// height term: for 16:9 and width 330, 330/16 = 20, so the height is
	            			// 180. The width itself is not rounded, so the ratio holds only
	            			// approximately.
	            			tmpHeight = (tmpWidth/scale_type.width)*scale_type.height;
	            			lTmp2 = top + height - tmpHeight;
		            		if(isValid(left + ix, lTmp2, width - ix, tmpHeight))
			            	{
			            		left += ix;
				            	width -= ix;
		            			width = Math.max(minWidth, width);
		            			tmpHeight = (width/scale_type.width)*scale_type.height;
		            			int oldHeight = height;
		            			height = tmpHeight;
		            			top += (oldHeight - height);
			            	}
	            		}
	            		else
	            		{
	            			lTmp2 = Math.max(minHeight, height - iy);
	            			// The candidate height is rounded down to a multiple of the height
	            			// term, and the width is derived from it. For 4:3 and height 301,
	            			// 301/3 = 100 gives 300 high and 400 wide, with left placed so the
	            			// right edge stays put.
	            			tmpHeight = (lTmp2/scale_type.height)*scale_type.height;
	            			tmpWidth = (tmpHeight/scale_type.height)*scale_type.width;
		            		lTmp = left + width - tmpWidth;
		            		if(isValid(lTmp, top + iy, tmpWidth, height - iy))
			            	{
		            			top += iy;
			            		height -= iy;
		            			height = Math.max(minHeight, height);
			            		int oldWidth = width;
			            		// The committed height keeps its unrounded value, while the width
			            		// is derived from it by integer division. Left moves by the width
			            		// change so the right edge stays fixed.
			            		width = (height/scale_type.height)*scale_type.width;
			            		left += oldWidth - width;
			            	}
	            		}	
	            		break;
	            	}

	            	// Every top-left move redraws the box and reports the event as consumed,
	            	// whether or not the step was applied.
	            	invalidate();
	            	((DragLayout)parent).invalidate();
			       return true;
	            case TOP_RIGHT:
	            	// Top-right drags keep the bottom-left corner fixed in every mode, apart from
	            	// the ORIGINAL snap.
	            	switch(scale_type)
	            	{
	            	case CUSTOM:
		            	if(isValid(left, top + iy, width + ix, height - iy))
		            	{
		            		top += iy;
		            		width += ix;
		            		height -= iy;
		            	}
		            	break;
	            	case ORIGINAL:
	            		int tmpWidth, tmpHeight, tmpHeight2;
	            		if(scale_type.scale > 1f)
	            		{
	            			// Width drives: the candidate height is width/scale, with top chosen
	            			// to keep the bottom edge in place.
	            			tmpHeight = (int)((float)(width + ix)/scale_type.scale);
	            			tmpHeight2 = top + height - tmpHeight;
		            		if(isValid(left, tmpHeight2, width + ix, tmpHeight))
			            	{
		            			width += ix;
		            			width = Math.max(minWidth, width);
			            		int oldHeight = height;
		            			height = (int)((float)width/scale_type.scale);
		            			top += (oldHeight - height);
				            }
	            		}
	            		else
	            		{
	            			// Height drives: left is not adjusted, so the derived width change
	            			// shows at the right edge.
	            			tmpWidth = (int)((float)(height - iy)*scale_type.scale);
		            		if(isValid(left, top + iy, tmpWidth, height - iy))
			            	{
			            		top += iy;
				            	height -= iy;
				            	height = Math.max(minHeight, height);
			            		width = (int)((float)height*scale_type.scale);
			            	}
	            		}
	            		
	            		int tmp3 = getCornerSize();
	            	    int lHalfSize = tmp3/2;
            		    if((Math.abs(width - boundingRect.width()) < EDGE_CLOSENESS + lHalfSize) && (Math.abs(height - boundingRect.height()) < EDGE_CLOSENESS + lHalfSize))
		            	{
		            		top = (int)boundingRect.top;
		            		left = (int)boundingRect.left;
		            		width = (int)boundingRect.width();
		            		height = (int)boundingRect.height();
		            	}
	            		
	            		break;
	            	case SQUARE:
	            		// Same step rule as the top-left square case, but moving right grows the
	            		// box, with top rising by the step. Moving left shrinks it, and an ix of 0
	            		// returns without change.
	            		int maxDelta = Math.max(Math.abs(ix), Math.abs(iy));
	            		if(ix == 0)
	            			return true;
	            		else if(ix > 0)
	            		{
	            			tmpHeight = -maxDelta;
	            			tmpWidth = maxDelta;
	            		}
	            		else
	            		{
	            			tmpHeight = maxDelta;
	            			tmpWidth = -maxDelta;
	            		}
		            	if(isValid(left, top + tmpHeight, width + tmpWidth, height - tmpHeight))
		            	{
			            	top += tmpHeight;
		            		width += tmpWidth;
		            		height -= tmpHeight;
				            	
		            	}
		            	
		            	break;
	            	case RATIO:
	            		// Same rounding as the top-left RATIO case, but left never moves, so only
	            		// the top and right edges shift.
	            		if(Math.abs(ix) > Math.abs(iy))
	            		{
	            			int lTmp = Math.max(minWidth, width + ix);
	            			tmpHeight = (lTmp/scale_type.width)*scale_type.height;	
	            			tmpHeight2 = top + height - tmpHeight;	
		            		if(isValid(left, tmpHeight2, width + ix, tmpHeight))
			            	{
		            			width += ix;
		            			width = Math.max(minWidth, width);
		            			int oldHeight = height;
		            			tmpHeight = (width/scale_type.width)*scale_type.height;	
		            			height = tmpHeight;
		            			top += (oldHeight - height);
			            	}
	            		}
	            		else 
	            		{
	            			int lTmp = Math.max(minHeight, height - iy);
	            			tmpHeight = (lTmp/scale_type.height)*scale_type.height;
	            			tmpWidth = (tmpHeight/scale_type.height)*scale_type.width;
		            		if(isValid(left, top + iy, tmpWidth, height - iy))
			            	{
			            		top += iy;
		            			height -= iy;
		            			height = Math.max(minHeight, height);
		            			// Rounding the height to a multiple of the term before deriving
		            			// the width gives the same width as (height/term) times the width
		            			// term, because the integer quotient is unchanged.
		            			tmpHeight = (height/scale_type.height)*scale_type.height;
			            		width = (tmpHeight/scale_type.height)*scale_type.width;
			            	}
	            		}	
	            			
	            		break;
	            	}
	            	invalidate();
	            	((DragLayout)parent).invalidate();
			       return true;
	            case BOTTOM_RIGHT:
	            	
	            	// Bottom-right drags keep the top-left corner fixed in every mode, apart from
	            	// the ORIGINAL snap, so only width and height change.
	            	switch(scale_type)
	            	{
	            	case CUSTOM:
		            	if(isValid(left, top, width + ix, height + iy))
		            	{
		            		width += ix;
		            		height += iy;
		            	}
	            		break;
	            	case ORIGINAL:
	            		int tmpWidth, tmpHeight;
	            		// Neither left nor top changes here; the derived side is recomputed from
	            		// the driving one.
	            		if(scale_type.scale > 1f)
	            		{
	            			tmpHeight = (int)((float)(width + ix)/scale_type.scale);
	            			if(isValid(left, top, width + ix, tmpHeight))
			            	{
			            		width += ix;
			            		width = Math.max(minWidth, width);
				            	height = (int)((float)width/scale_type.scale);
				            }
	            		}
	            		else
	            		{
	            			tmpWidth = (int)((float)(height + iy)*scale_type.scale);
	            			if(isValid(left, top, tmpWidth, height + iy))
			            	{
			            		height += iy;
			            		height = Math.max(minHeight, height);
				            	width = (int)((float)height*scale_type.scale);
				            }
	            		}
	            		
	            		int tmp3 = getCornerSize();
	            	    int lHalfSize = tmp3/2;
            		    if((Math.abs(width - boundingRect.width()) < EDGE_CLOSENESS + lHalfSize) && (Math.abs(height - boundingRect.height()) < EDGE_CLOSENESS + lHalfSize))
		            	{
		            		top = (int)boundingRect.top;
		            		left = (int)boundingRect.left;
		            		width = (int)boundingRect.width();
		            		height = (int)boundingRect.height();
		            	}
	            		
	            		break;
	            	case SQUARE:
	            		int delta;
	            		// Unlike the other corners, the sign comes from whichever axis moved more,
	            		// with ties going to iy. For example, ix = 5 and iy = -8 give a step of
	            		// -8, shrinking both sides by 8. No movement gives a step of 0.
	            		if(Math.abs(ix) > Math.abs(iy))
	            		{
	            			delta = Math.abs(ix);
	            			delta *= ix > 0? 1 : -1;
	            		}
	            		else
	            		{
	            			delta = Math.abs(iy);
	            			delta *= iy > 0? 1 : -1;
	            		}
		            	tmpHeight = delta;
		            	tmpWidth = delta;
		            	if(isValid(left, top, width + tmpWidth, height + tmpHeight))
		            	{
		            		width += tmpWidth;
		            		height += tmpHeight;
		            	}
		            	break;
	            	case RATIO:
	            		if(Math.abs(ix) > Math.abs(iy))
	            		{
	            			// The width candidate is clamped to the minimum before the height is
	            			// derived, but the check uses the unclamped width, so isValid rejects
	            			// a drag below the minimum.
	            			tmpWidth = Math.max(minWidth, width + ix);
	            			tmpHeight = (tmpWidth/scale_type.width)*scale_type.height;
		            		if(isValid(left, top, width + ix, tmpHeight))
			            	{
		            			width += ix;
		            			width = Math.max(minWidth, width);
		            			tmpHeight = (width/scale_type.width)*scale_type.height;
		            			height = tmpHeight;
			            	}
	            		}
	            		else
	            		{
	            			tmpHeight = Math.max(minHeight, height + iy);
	            			tmpWidth = (tmpHeight/scale_type.height)*scale_type.width;
		            		if(isValid(left, top, tmpWidth, height + iy))
			            	{
		            			height += iy;
			            		height = Math.max(minHeight, height);
			            		tmpHeight = (height/scale_type.height)*scale_type.height;
			            		width = (tmpHeight/scale_type.height)*scale_type.width;
			            	}
	            		}	
	            		
	            		break;
	            	}
	            	invalidate();
	            	((DragLayout)parent).invalidate();
			       return true;
	            case BOTTOM_LEFT:
	            	// Bottom-left drags keep the top-right corner fixed in every mode, apart from
	            	// the ORIGINAL snap.
	            	switch(scale_type)
	            	{
	            	case CUSTOM:
	            		if(isValid(left + ix, top, width - ix, height + iy))
		            	{
		            		left += ix;
		            		width -= ix;
		            		height += iy;
		            	}
	            		break;
	            	case ORIGINAL:
	            		int tmpWidth, tmpHeight, tmpWidth2;
	            		if(scale_type.scale > 1f)
	            		{
	            			// Width drives and top stays, so the height change shows at the bottom
	            			// edge.
	            			tmpHeight = (int)((float)(width - ix)/scale_type.scale);
	            			if(isValid(left + ix, top, width - ix, tmpHeight))
			            	{
			            		left += ix;
				            	width -= ix;
				            	width = Math.max(minWidth, width);
		            			tmpHeight = (int)((float)width/scale_type.scale);
		            			height = tmpHeight;
			            	}
	            		}
	            		else
	            		{
	            			// Height drives; the candidate left is set so the right edge stays in
	            			// place for the derived width.
	            			tmpWidth = (int)((float)(height + iy)*scale_type.scale);
		            		tmpWidth2 = left + width - tmpWidth;
		            		if(isValid(tmpWidth2, top, tmpWidth, height + iy))
			            	{
				            	height += iy;
				            	height = Math.max(minHeight, height);
			            		int oldWidth = width;
			            		width = (int)((float)height*scale_type.scale);
			            		left += oldWidth - width;
			            	}
	            		}
	            		
	            	    int lHalfSize = getCornerSize()/2;
            		    if((Math.abs(width - boundingRect.width()) < EDGE_CLOSENESS + lHalfSize) && (Math.abs(height - boundingRect.height()) < EDGE_CLOSENESS + lHalfSize))
		            	{
		            		top = (int)boundingRect.top;
		            		left = (int)boundingRect.left;
		            		width = (int)boundingRect.width();
		            		height = (int)boundingRect.height();
		            	}
	            		
	            		break;
	            	case SQUARE:
	            		// Moving right shrinks the box: left moves in by the step and both sides
	            		// lose it. Moving left grows it, and an ix of 0 returns without change.
	            		int maxDelta = Math.max(Math.abs(ix), Math.abs(iy));

		            	if(ix == 0)
	            			return true;
	            		else if(ix > 0)
	            		{
	            			tmpHeight = -maxDelta;
	            			tmpWidth = maxDelta;
	            		}
	            		else
	            		{
	            			tmpHeight = maxDelta;
	            			tmpWidth = -maxDelta;
	            		}
	            		if(isValid(left + tmpWidth, top, width - tmpWidth, height + tmpHeight))
		            	{
			            	left += tmpWidth;
			            	width -= tmpWidth;
			            	height += tmpHeight;
		            	}
	            		break;
	            	case RATIO:
	            		if(Math.abs(ix) > Math.abs(iy))
	            		{
	            			// Horizontal moves change left and width, and the height is recomputed
	            			// below the fixed top.
	            			tmpWidth = Math.max(minWidth, width - ix);
	            			tmpHeight = (tmpWidth/scale_type.width)*scale_type.height;
	            			if(isValid(left + ix, top, width - ix, tmpHeight))
			            	{
			            		left += ix;
				            	width -= ix;
		            			width = Math.max(minWidth, width);
		            			tmpHeight = (width/scale_type.width)*scale_type.height;
		            			height = tmpHeight;
			            	}
	            		}
	            		else
	            		{
	            			// Vertical moves keep the top; the width is derived from the new
	            			// height, and left shifts so the right edge stays fixed.
	            			tmpHeight = Math.max(minHeight, height + iy);
	            			tmpWidth = (tmpHeight/scale_type.height)*scale_type.width;
		            		tmpWidth2 = left + width - tmpWidth;
		            		if(isValid(tmpWidth2, top, tmpWidth, height + iy))
			            	{
			            		height += iy;
			            		height = Math.max(minHeight, height);
			            		int oldWidth = width;
			            		width = (height/scale_type.height)*scale_type.width;
			            		left += oldWidth - width;
			            	}
	            		}	
	            		
	            		break;
	            	}
	            	invalidate();
	            	((DragLayout)parent).invalidate();
			       return true;
	            }
	        }
	        // Reached for ACTION_POINTER_DOWN and any action not handled above.
	        return false;
	}
     
    /**
     * Accepts a candidate box only if it is at least minWidth by minHeight and lies inside the
     * bounding rectangle; its edges may touch the bounds. As a side effect, the inherited hitRect
     * is left holding the candidate.
     */
    protected boolean isValid(int left, int top, int width, int height)
    {
    	hitRect.set(left, top, left + width, top + height);

    	if(width < minWidth)
    		return false;
    	if(height < minHeight)
    		return false;
    	if(!boundingRect.contains(hitRect))
    		return false;
    	return true;
    }
    
    /**
     * Checks only whether the box, translated by dx and dy, stays inside the bounding rectangle.
     * The size limits are not checked, and x and y are not read.
     */
    @Override
    public boolean isValidPosition(int x, int y, int dx, int dy)
    {
    	// left and top are shifted and then restored, so the box itself is unchanged when this
    	// returns; hitRect keeps the shifted box.
    	int oldLeft = left;
    	int oldTop = top;
    	
    	left+=dx;
    	top+=dy;
    	hitRect.set(left, top, left + width, top + height);
    	left = oldLeft;
    	top = oldTop;
    	return boundingRect.contains(hitRect);
    }
    /**
     * The corner size is the top-left icon's width, or CIRCLE_RADIUS when no top-left icon was
     * set. Half of it is the inset used by centring, snapping and drawing.
     */
    public int getCornerSize()
    {
    	return top_left_size==0?CIRCLE_RADIUS:top_left_size;
    }
    /**
     * Draws the grid, the border, a corner circle for each missing icon, and the icons last so
     * they sit over the lines. Lines are inset by half a corner size, which runs them through the
     * centres of icons placed inside the box corners.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
    	if(debugging)
    	{
    		canvas.drawLine(left, top, left + width, top, mRedLinePaint);
    		canvas.drawLine(left + width, top, left + width, top + height, mRedLinePaint);
    		canvas.drawLine(left + width, top + height, left, top + height, mRedLinePaint);
    		canvas.drawLine(left, top + height, left, top, mRedLinePaint);
    	}
    	int circleSize = top_left_size==0?CIRCLE_RADIUS:top_left_size;
    	int modifiedWidth = width;
        int modifiedHeight = height;
        int right = left + modifiedWidth;
        int bottom = top + modifiedHeight;
    	
        // rule-of-thirds grid lines
        int halfsize = circleSize/2;
        // Grid lines split the inset area into thirds. For width 320 and corner size 20, the inset
        // area runs from left + 10 to left + 310 and col_width is 100, so the lines fall at left +
        // 110 and left + 210.
        int col_width = (modifiedWidth - circleSize)/3;
        int col_position1 = left + col_width;
        int col_position2 = left + 2*col_width;
        canvas.drawLine(halfsize + col_position1, top + halfsize, halfsize + col_position1, bottom - halfsize, mWhiteLinePaint);
        canvas.drawLine(halfsize + col_position2, top + halfsize, halfsize + col_position2, bottom - halfsize, mWhiteLinePaint);
        int col_height = (modifiedHeight - circleSize)/3;
        col_position1 = top + col_height;
        col_position2 = top + 2*col_height;
        
        canvas.drawLine(left + halfsize, halfsize + col_position1, right - halfsize, halfsize + col_position1, mWhiteLinePaint);
        canvas.drawLine(left + halfsize, halfsize + col_position2, right - halfsize, halfsize + col_position2, mWhiteLinePaint);
        
        // Each corner block draws one border side: top here, then right, bottom and left. halfsize
        // is set only when that corner has an icon, so a corner without one uses the value left by
        // the previous block.
        if(top_left_icon != null)
        {
        	halfsize = top_left_size/2;
	        top_left_icon.setBounds(left, top, left+top_left_size, top+top_left_size);
	        canvas.drawLine(left + halfsize, top + halfsize, right - halfsize, top + halfsize, mWhiteBorderPaint);
        }
        else
	    {
        	canvas.drawLine(left + halfsize, top + halfsize, right - halfsize, top + halfsize, mWhiteBorderPaint);
    		// Without an icon, the corner gets a circle of radius circleSize centred exactly on
    		// the box corner, drawn in the default fill style of a new Paint.
    		canvas.drawCircle(left, top, circleSize, mWhiteLinePaint);
	    }
	    if(top_right_icon != null)
	    {
	    	halfsize = top_right_size/2;
	        top_right_icon.setBounds(right - top_right_size, top, right, top + top_right_size);
	        canvas.drawLine(right - halfsize, top + halfsize, right - halfsize, bottom - halfsize, mWhiteBorderPaint);
	    }
	    else
	    {
	        canvas.drawLine(right - halfsize, top + halfsize, right - halfsize, bottom - halfsize, mWhiteBorderPaint);
			canvas.drawCircle(right, top, circleSize, mWhiteLinePaint);
	    }
	    if(bottom_right_icon != null)
	    {
	    	halfsize = bottom_right_size/2;
	        bottom_right_icon.setBounds(right - bottom_right_size, bottom - bottom_right_size, right, bottom);
	        canvas.drawLine(right - halfsize, bottom - halfsize, left + halfsize, bottom - halfsize, mWhiteBorderPaint);
	    }
	    else
	    {
	        canvas.drawLine(right - halfsize, bottom - halfsize, left + halfsize, bottom - halfsize, mWhiteBorderPaint);
			canvas.drawCircle(right, bottom, circleSize, mWhiteLinePaint);
	    }
	    if(bottom_left_icon != null)
	    {
	    	halfsize = bottom_left_size/2;
	        bottom_left_icon.setBounds(left, bottom - bottom_left_size, left + bottom_left_size, bottom);
	        canvas.drawLine(left + halfsize, bottom - halfsize, left + halfsize, top + halfsize, mWhiteBorderPaint);
	    }
	    else
	    {
	        canvas.drawLine(left + halfsize, bottom - halfsize, left + halfsize, top + halfsize, mWhiteBorderPaint);
			canvas.drawCircle(left, bottom, circleSize, mWhiteLinePaint);
	    }
	    
        // Icons are drawn after every line so they cover the border ends; their bounds were set in
        // the blocks above.
        if(top_left_icon != null) top_left_icon.draw(canvas);
        if(top_right_icon != null) top_right_icon.draw(canvas);
        if(bottom_right_icon != null) bottom_right_icon.draw(canvas);
        if(bottom_left_icon != null) bottom_left_icon.draw(canvas);
    }
    
    /**
     * Removes from the canvas clip the inset crop rectangle and a disc at each of its corners, so
     * drawing done after this call lands only outside them. The clips stay on the canvas until the
     * caller restores it.
     */
    public void clipSquare(Canvas canvas)
    {
    	Path path = new Path();
  
    	int circleSize = top_left_size==0?CIRCLE_RADIUS:top_left_size;
    	int modifiedWidth = width;
        int modifiedHeight = height;
        int right = left + modifiedWidth;
        int bottom = top + modifiedHeight;
    	
        int halfsize = circleSize/2;
        int clipLeft = halfsize + left;
        int clipTop = halfsize + top;
        int clipRight = right - halfsize;
        int clipBottom = bottom - halfsize;

        // Discs have radius halfsize - 1 and are centred on the inset corners where the border
        // lines meet. The three quarters of each disc that lie outside the rectangle are also kept
        // free of later drawing.
        path.addCircle(clipLeft, clipTop, halfsize - 1, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        // The path is reset after each clip so the next shape is clipped on its own.
        path.reset();
        
        path.addCircle(clipRight, clipTop, halfsize - 1, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        path.reset();
        
        path.addCircle(clipRight, clipBottom, halfsize - 1, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        path.reset();
        
        path.addCircle(clipLeft, clipBottom, halfsize - 1, Path.Direction.CW);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        path.reset();
        
        // The rectangle is traced from its inset corners and closed back at its start, then its
        // interior is excluded last.
        path.moveTo(clipLeft, clipTop);
        path.lineTo(clipRight, clipTop);
        path.lineTo(clipRight, clipBottom);
        path.lineTo(clipLeft, clipBottom);
        path.lineTo(clipLeft, clipTop);
        canvas.clipPath(path, Region.Op.DIFFERENCE);

    }
}
