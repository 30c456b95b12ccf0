/*
 * Turns one step of a filter pipeline into a configured GPU filter and runs it on a bitmap. apply
 * picks a filter by the action type, reads its settings from the string map parms (and, for tone
 * curves, from curveChannelParams), loads any overlay images from baseDir, then pushes the
 * action's stored center, radius, scale, angle, intensity and adjustment into that filter before
 * handing it to the shared GPUFilterRunner. The setters can be called before or after apply: they
 * record a value for the next run and, when the current filter supports it, change that filter at
 * once. Results and failures come back through the ImageFilter.Callback, and the rendering flag is
 * cleared once the outcome has been reported.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Represents the internals of a specific Action in a Filter pipeline.
 */
class FilterAction {	
	
	static R1Logger logger = new R1Logger("FilterAction");
	
	/**
	 * Each constant selects one branch of the switch in apply; ImageTiledComposite and blade have
	 * no branch there and so reach the default, which reports OTHER.
	 */
	public enum FilterActionType {
		ImageComposite,
		ColorComposite,
		Level,		
		Contrast,
		Frame,
		Clean,
		Brightness,
		ApplyCurve,
		ImageTiledComposite,
		Greyscale,
		ColorBalanceCyanRed,
		ColorBalanceYellowBlue,
		ColorBalanceMagentaGreen,
		Sepia,
		Toon,
		Toon2,
		PreCalcCurve,
		CurveFilter,
		Saturation,
		ClaritySharp,
		ClarityUnsharp,
		Sketch,
		Bulge,
		Swirl,
		Emboss,
		Pinch,
		Stretch,
		PrewittEdgeDetection,
		blade,
		Sharpen,
		TiltShift
	}
	
	/**
	 * Holds one name per FilterActionType, 31 in all, in the same order, so the index of a name
	 * here equals the ordinal of its constant; keep both lists in step when adding a type.
	 * Spellings such as Toon and buldge are kept exactly as written.
	 */
	public static final List<String> FILTER_STRINGS = Arrays.asList(
			"imageComposite",
			"colorComposite",
			"level",		
			"contrast",
			"frame",
			"clean",
			"brightness",
			"applycurve",
			"imageTiledComposite",
			"greyscale",
			"colorBalanceCyanRed",
			"colorBalanceYellowBlue",
			"colorBalanceMagentaGreen",
			"sepia",
			"Toon",
			"toon2",
			"precalccurve",
			"curveFilter",
			"saturation",
			"clarity",
			"clarity2",
			"sketch",
			"buldge",
			"swirl",
			"emboss",
			"pinch",
			"stretch",
			"prewittEdgeDetection",
			"blade",
			"sharpen",
			"tiltshift"
	);

	protected FilterActionType mActionType;
	/**
	 * Named string settings read by apply; the keys depend on the type, e.g. amount,
	 * red/green/blue, image_name, blendmode and alpha. Values are parsed on each apply, so a
	 * missing or non-numeric value that the chosen type needs throws out of apply.
	 */
	public HashMap<String, String> parms;
	/**
	 * Integer strings for ApplyCurve, read in pairs as the x,y of four curve points; at least
	 * eight entries are needed and each is divided by 256.
	 */
	public ArrayList<String> curveChannelParams = new ArrayList<String>();
	/**
	 * Set at the start of apply and cleared after the callback has been told the result, so it
	 * reads true while a GPU run is pending.
	 */
	private boolean rendering = false;
	protected Context context;
	protected File baseDir;
	private CGPoint centerPoint;
	/**
	 * A negative radius means unset: apply pushes it into a RadialFilter only when it is zero or
	 * more, and reset makes it 0.25.
	 */
	private float radius;
	private float angle;
	private float intensity;
	private float scale;
	/**
	 * Same negative-means-unset rule as radius, checked before AdjustableFilter.setAdjustment is
	 * called.
	 */
	private float adjustment;
	/**
	 * min_adjustment and max_adjustment default to 0 and are filled in only by apply for Bulge,
	 * Swirl, Emboss and Pinch, from adjustment_min and adjustment_max; they are never cleared, so
	 * they keep the last values read. The percentage setters map their input into this range.
	 */
	private float min_adjustment;
	private float max_adjustment;
	/**
	 * The filter built by the latest apply, or null before the first one and while apply is
	 * choosing a new one; setters forward to it through whichever capability interfaces it
	 * implements.
	 */
	private GPUFilterDefinition filter;
	/**
	 * Creates a new FilterAction.
	 * The FilterAction is associated with the provided Context
	 *
	 * @param context The Android Context associated with the pipeline.
	 *
	 */
	public FilterAction(Context context) {
		// These defaults are stored directly rather than through the setters, so no percentage
		// mapping or adjustment scaling applies to them.
		this.context = context;
		parms = new HashMap<String, String>();
		centerPoint = new CGPoint(0.5f, 0.5f);
		angle = 1.0f;
		intensity = 1.0f;
		scale = 0.5f;
		radius = -1.0f;
		adjustment = -1.0f;
	}
	

	public void setBaseDir(File baseDir) {
		this.baseDir = baseDir;
	}
	
	/**
	 * This method is used internally to set the type of the object.
	 * 
	 * @param type
	 */
	public void setType(FilterActionType type) {
		mActionType = type;
	}
	
	/**
	 * This method is used internally to get the type of this object.
	 * 
	 * @return mActionType
	 */
	public FilterActionType getType() {
		return mActionType;
	}
	
	/** Sets the center of the effect if the Action conforms to the CenteredFilter
	 * interface.
	 *
	 * @param x The  x point around which the effect should be centered
	 * @param y The y point around which the effect should be centered
	 */
	public void setCenterPoint(float x, float y) {
		// The point is stored even when the current filter is not a CenteredFilter, so the next
		// apply still uses it.
		centerPoint = new CGPoint(x,y);
		if (filter instanceof CenteredFilter) {
			((CenteredFilter) filter).setCenter(x, y);
		}
		
	}
	
	/** Sets the radius of the effect if the Action conforms to the RadialFilter
	 * interface.  The value is scaled by the maximum adjustment when one is set.
	 *
	 * @param radius The radius around which the effect should apply
	 */
	public void setRadius(float radius) {
		// Without a max adjustment the radius is used as given; with one it is treated as a
		// fraction of it, e.g. 0.25 with max 2.0 gives 0.5.
		if(this.max_adjustment !=0.0f){
			radius = radius * this.max_adjustment;
		}
		// Stored whatever the filter type, so apply pushes the scaled value into the next filter
		// that implements RadialFilter.
		this.radius = radius;
		if (filter instanceof RadialFilter) {
			((RadialFilter)filter).setRadius(radius);
		}
	}
	
	/** Sets the angle of the effect if the Action conforms to the AngleFilter
	 * interface.  The value is given as a percentage and is only applied when it
	 * lies within the adjustment range (if a minimum adjustment is set).
	 *
	 * @param angle The angle of the effect, as a percentage
	 */
	public void setAngle(float angle){
		// The input is a percentage: 50 becomes 0.5, which is then scaled by max_adjustment when
		// set, e.g. to 1.0 with max 2.0.
		angle = angle/100;
		if(this.max_adjustment !=0.0f){
			angle = angle * this.max_adjustment;
		}
		if (filter instanceof AngleFilter) {
			// With min_adjustment 0 any angle passes; otherwise it must lie in [min, max], e.g.
			// with min 0.5 and max 2.0 an input of 50 gives 1.0 and is accepted, while 10 gives
			// 0.2 and is dropped. Dropped angles, and calls made while the filter is not an
			// AngleFilter (including null), leave the stored angle unchanged.
			if(this.min_adjustment==0.0f || (angle>=this.min_adjustment && angle<=this.max_adjustment)){
				((AngleFilter)filter).setAngle(angle);
				this.angle = angle;
			}
		}
	}
	
	public void setScale(float scale){
		// Maps a percentage linearly onto [min_adjustment, max_adjustment]: with min 0.2 and max
		// 1.0, an input of 50 gives 0.2 + 0.8 * 0.5 = 0.6. When both bounds are 0, every input
		// yields 0.
		scale = scale / 100;
		float range = max_adjustment - min_adjustment;
		scale = range * scale + min_adjustment;
		this.scale = scale;
		if (filter instanceof ScaleFilter) {
			((ScaleFilter)filter).setScale(scale);
		}
	}
	
	public void setIntensity(float intensity){
		// Same linear mapping as setScale: 100 gives max_adjustment and 0 gives min_adjustment.
		intensity = intensity / 100;
		float range = max_adjustment - min_adjustment;
		intensity = range * intensity + min_adjustment;
		this.intensity = intensity;
		if (filter instanceof IntensityFilter) {
			((IntensityFilter)filter).setIntensity(intensity);
		}
	}
	
	/** Tells whether this Action is currently being drawn.
	 *
	 * @return True or False depending on if this Action is currently being drawn
	 */
	public boolean isRendering() {
		return rendering;
	}
	
	
	/** Resets this FilterAction to the basic default values those belonging to the
	 * effect.
	 *
	 */
	public void reset() {
		// Writes the defaults, then replays them through the setters, which convert them again:
		// radius is multiplied by max_adjustment when set, angle goes in as 100 percent, scale as
		// 50 and intensity as 100 percent of the adjustment range. With both bounds 0 the stored
		// scale and intensity end as 0, the radius as 0.25, and the angle stays 1.0 unless an
		// AngleFilter accepts a scaled value.
		centerPoint = new CGPoint(0.5f,0.5f);
		radius = 0.25f;
		angle = 1.0f;
		intensity = 1.0f;
		scale = 0.5f;
		
		setCenterPoint((float)centerPoint.x, (float)centerPoint.y);
		setRadius(radius);
		setAngle(this.angle*100);
		setScale(this.scale*100);
		setIntensity(this.intensity*100);
		
	}

	public GPUFilterDefinition getFilter() {
		return filter;
	}

	public float getMaxAdjustment() {
		return max_adjustment;
	}

	public float getMinAdjustment() {
		return min_adjustment;
	}

	/**
	 * Only stored here; it reaches a filter on the next apply, and only when it is zero or more
	 * and that filter is an AdjustableFilter.
	 */
	public void setAdjustment(float adjustment) {
		this.adjustment =  adjustment;
	}

	/**
	 * Builds a fresh filter for this action's type and runs it on bm at renderSize. Most branches
	 * create the filter and break to the shared setup after the switch; Frame below 200,
	 * ImageComposite, ColorComposite and every failure return early and report through callback
	 * themselves.
	 */
	public void apply(final Bitmap bm, final int renderSize,
			final RendererOptions rendererOptions, final ImageFilter.Callback callback) {

		if (bm == null) {
			callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
			rendering = false;
			return;
		}

		final int bitmapWidth = bm.getWidth();
		final int bitmapHeight = bm.getHeight();

		rendering = true;

		// Cleared first so that a failure in the switch leaves no earlier filter reachable through
		// the setters; each run destroys its own filter when it ends.
		filter = null;

		switch (mActionType) {
		case Frame:
			// Small renders skip the frame: below 200 the input bitmap is returned unchanged, so a
			// 150 preview gets no frame while a render of 200 or more does.
			if (renderSize < 200) {
				callback.onFilterDone(bm, null);
				rendering = false;
				return;
			} else {
				// The frame overlay is decoded at renderSize and blended with 1.0 for both numeric
				// arguments.
				Bitmap imageToFrame = getBitmapFromName(parms.get("image_name"), renderSize);
				if (imageToFrame == null) {
					callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
					rendering = false;
					return;
				}
				filter = new GPUImageAlphaBlendFilter(imageToFrame, 1.0f, 1.0f);
			}
		
			break;
		case ImageComposite:
			final Bitmap imageToBlend = getBitmapFromName(parms.get("image_name"), renderSize);
			if (imageToBlend == null) {
				callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
				rendering = false;
				return;
			}

			// Composites bypass the shared setup after the switch; imageComposite chooses the
			// blend filter and starts the run.
			imageComposite(bm, renderSize, rendererOptions, callback, imageToBlend);
			return;
			
		case Greyscale:
			filter = new GreyscaleFilter();
			break;
		case Sepia:
			filter = new SepiaFilter();
			break;
		case ColorComposite:
			int red = Integer.parseInt(parms.get("red"));
			int green = Integer.parseInt(parms.get("green"));
			int blue = Integer.parseInt(parms.get("blue"));
			// Alpha is fixed at 255, so the composite color is fully opaque; the channel values
			// come straight from parms.
			int color = Color.argb(255, red, green, blue);

			Bitmap colorImage = null;
			try {
				// A square renderSize by renderSize bitmap in ARGB_4444, filled with the color
				// below; running out of memory is logged as an event and then reported as
				// MISSING_BITMAP.
				colorImage = Bitmap.createBitmap(renderSize, renderSize, Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError err) {
				HashMap<String , String > args = new HashMap<String, String>();
				args.put("OutOfMemory","ColorComposite");
				R1Net.getInstance().logevent("out_of_memory",args);
			}
			
			if (colorImage == null) {
				callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.MISSING_BITMAP);
				rendering = false;
				return;
			}
			colorImage.eraseColor(color);

			imageComposite(bm, renderSize, rendererOptions, callback, colorImage);
			return;
		case Contrast:
			float amount = Float.parseFloat(parms.get("amount"));
			filter = new GPUImageContrastFilter(amount);
			break;
		case Clean:
			filter = new CleanFilter();
			break;
		case Brightness:
			float brightness = Float.parseFloat(parms.get("amount"));
			filter = new BrightnessFilter(brightness);
			break;
		case Level:
			int black = Integer.parseInt(parms.get("black"));
			int mid = Integer.parseInt(parms.get("mid"));
			int white = Integer.parseInt(parms.get("white"));
			int channel = Integer.parseInt(parms.get("channel"));
			filter = new LevelsFilter(black, mid, white, channel);
			break;
		case Toon2:
			// falls through: Toon2 is a Toon filter with explicit threshold and quantization
		case Toon:
			final ToonFilter toon = new ToonFilter(bitmapWidth, bitmapHeight);
			if (mActionType == FilterActionType.Toon2) {
				float threshold = Float.parseFloat(parms.get("threshold"));
				float quantization = Float.parseFloat(parms.get("quantization"));
				
				toon.setThreshold(threshold);
				toon.setQuantization(quantization);	
			}
			
			filter = toon;
			break;
		case ColorBalanceCyanRed:
			int cyanRedAmount = Integer.parseInt(parms.get("amount"));
			// The first argument selects the balance pair: cyan-red passes 1, magenta-green 2 and
			// yellow-blue 3, matching the case names.
			filter = new ColorBalanceFilter(1, cyanRedAmount);
			break;
		case ColorBalanceMagentaGreen:
			int magentaGreenAmount = Integer.parseInt(parms.get("amount"));
			filter = new ColorBalanceFilter(2, magentaGreenAmount);
			break;
		case ColorBalanceYellowBlue:
			int yellowBlueAmount = Integer.parseInt(parms.get("amount"));
			filter = new ColorBalanceFilter(3, yellowBlueAmount);
			break;
		case PreCalcCurve:
			final String filename = parms.get("filename");
			final Bitmap curveImage = getBitmapFromName(filename, renderSize);
			filter = new PreCalculatedCurveFilter(curveImage);
			break;
		case ApplyCurve:
			// The channel index comes from parms, while the four points come from
			// curveChannelParams, each coordinate scaled by 1/256.
			final int curveChannel = Integer.parseInt(parms.get("CurveChannel"));
			final CGPoint point0 =new CGPoint(getCurveChannelParam(0),getCurveChannelParam(1)); 
			final CGPoint point1 =new CGPoint(getCurveChannelParam(2),getCurveChannelParam(3)); 
			final CGPoint point2 =new CGPoint(getCurveChannelParam(4),getCurveChannelParam(5)); 
			final CGPoint point3 =new CGPoint(getCurveChannelParam(6),getCurveChannelParam(7)); 
			
			ArrayList<CGPoint> points = new ArrayList<CGPoint>();
			points.add(point0);
			points.add(point1);
			points.add(point2);
			points.add(point3);
	        
	        filter = new GPUImageToneCurveFilter(curveChannel, points);
			break;
		case CurveFilter:
			// Curve files sit in baseDir with the same .noindex suffix as the images; a missing
			// file fails with OTHER before any filter is made.
			final File curveFile = new File(baseDir, parms.get("curveFile") + ".noindex");
			if (!curveFile.exists()) {
				callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
				rendering = false;
				return;
			}
			
			filter = new GPUImageToneCurveFilter(curveFile.getAbsolutePath(), context);
			break;
		case Saturation:
			float saturation = Float.parseFloat(parms.get("amount"));
			filter = new SaturationFilter(saturation);			
			break;
		
		case ClaritySharp:
			float claritySaturation = Float.parseFloat(parms.get("saturation"));
			float sharpness = Float.parseFloat(parms.get("sharpness"));
			filter = new ClarityFilter(claritySaturation, sharpness);
			break;
		case ClarityUnsharp:
			// This local hides the intensity field, so the parsed parameter is what goes into cu;
			// the shared setup below still pushes the field if ClarityUnsharpFilter is an
			// IntensityFilter.
			final float intensity = Float.parseFloat(parms.get("intensity"));
			final float saturationValue = Float.parseFloat(parms.get("saturation"));
			final float blurSize = Float.parseFloat(parms.get("blurSize"));
			final ClarityUnsharpFilter cu = new ClarityUnsharpFilter(bitmapWidth, bitmapHeight);
		
			cu.setIntensity(intensity);
			cu.setSaturation(saturationValue);
			cu.setBlurSize(blurSize);
			filter = cu;
			break;
			
		case Sharpen:
			final float sharpnessArg = Float.parseFloat(parms.get("sharpness"));
			filter = new GPUImageSharpenFilter(sharpnessArg);
			break;
		case Sketch:
			filter = new GPUImageSketchFilter(bitmapWidth, bitmapHeight);
			break;
		case Bulge:
			// Each optional setting is applied only when its key is present, but centerY must be
			// present whenever centerX is. If the filter also implements the matching capability
			// interface, the shared setup after the switch overwrites the center and scale, and
			// the radius when it is not negative, with the action's stored values.
			filter = new GPUImageBulgeFilter();
			String centerX = parms.get("centerX");
			if (centerX != null) {
				float centerXValue = Float.parseFloat(centerX);  
				float centerYValue = Float.parseFloat(parms.get("centerY"));
				((GPUImageBulgeFilter) filter).setCenter(centerXValue, centerYValue);
			}
			
			String radiusString = parms.get("radius");
			if (radiusString != null) {
				float radiusValue = Float.parseFloat(radiusString);
				((GPUImageBulgeFilter) filter).setRadius(radiusValue);
			}
			
			String scaleString = parms.get("scale");
			if (scaleString != null) {
				float scaleValue = Float.parseFloat(scaleString);
				((GPUImageBulgeFilter) filter).setScale(scaleValue);
			}
			// The range read here drives the percentage setters from now on, until a later apply
			// reads new bounds.
			String adjustment_min = parms.get("adjustment_min");
			if (adjustment_min != null) {
				this.min_adjustment = Float.parseFloat(adjustment_min);
			}
			String adjustment_max = parms.get("adjustment_max");
			if (adjustment_max != null) {
				this.max_adjustment = Float.parseFloat(adjustment_max);
			}
			break;
		case Swirl:
			// Same pattern as Bulge, with angle in place of scale.
			filter = new GPUImageSwirlFilter();
			centerX = parms.get("centerX");
			if (centerX != null) {
				float centerXValue = Float.parseFloat(centerX);  
				float centerYValue = Float.parseFloat(parms.get("centerY"));
				((GPUImageSwirlFilter) filter).setCenter(centerXValue, centerYValue);
			}
			
			radiusString = parms.get("radius");
			if (radiusString != null) {
				float radiusValue = Float.parseFloat(radiusString);
				((GPUImageSwirlFilter) filter).setRadius(radiusValue);
			}
			
			String angleString = parms.get("angle");
			if (angleString != null) {
				float angleValue = Float.parseFloat(angleString);
				((GPUImageSwirlFilter) filter).setAngle(angleValue);
			}
			adjustment_min = parms.get("adjustment_min");
			if (adjustment_min != null) {
				this.min_adjustment = Float.parseFloat(adjustment_min);
			}
			adjustment_max = parms.get("adjustment_max");
			if (adjustment_max != null) {
				this.max_adjustment = Float.parseFloat(adjustment_max);
			}
			break;
		case Emboss:
			// Unlike the other size-aware filters, which take the bitmap's width and height,
			// Emboss is sized renderSize by renderSize.
			filter = new GPUImageEmbossFilter(renderSize ,renderSize );
			String intensityString = parms.get("intensity");
			if (intensityString != null) {
				float intensityValue = Float.parseFloat(intensityString);
				((GPUImageEmbossFilter) filter).setIntensity(intensityValue);
			}
			
			adjustment_min = parms.get("adjustment_min");
			if (adjustment_min != null) {
				this.min_adjustment = Float.parseFloat(adjustment_min);
			}
			adjustment_max = parms.get("adjustment_max");
			if (adjustment_max != null) {
				this.max_adjustment = Float.parseFloat(adjustment_max);
			}
			break;
		case Pinch:
			// Same optional settings and adjustment range as Bulge.
			filter = new GPUImagePinchFilter();
			
			centerX = parms.get("centerX");
			if (centerX != null) {
				float centerXValue = Float.parseFloat(centerX);  
				float centerYValue = Float.parseFloat(parms.get("centerY"));
				((GPUImagePinchFilter) filter).setCenter(centerXValue, centerYValue);
			}
			
			radiusString = parms.get("radius");
			if (radiusString != null) {
				float radiusValue = Float.parseFloat(radiusString);
				((GPUImagePinchFilter) filter).setRadius(radiusValue);
			}
			
			scaleString = parms.get("scale");
			if (scaleString != null) {
				float scaleValue = Float.parseFloat(scaleString);
				((GPUImagePinchFilter) filter).setScale(scaleValue);
			}
			adjustment_min = parms.get("adjustment_min");
			if (adjustment_min != null) {
				this.min_adjustment = Float.parseFloat(adjustment_min);
			}
			adjustment_max = parms.get("adjustment_max");
			if (adjustment_max != null) {
				this.max_adjustment = Float.parseFloat(adjustment_max);
			}
			break;
		case Stretch:
			// Only the center is read; Stretch reads no adjustment range, so any bounds from an
			// earlier run stay in effect.
			filter = new GPUImageStretchFilter();
			
			centerX = parms.get("centerX");
			if (centerX != null) {
				float centerXValue = Float.parseFloat(centerX);  
				float centerYValue = Float.parseFloat(parms.get("centerY"));
				((GPUImageStretchFilter) filter).setCenter(centerXValue, centerYValue);
			}
			break;
		case PrewittEdgeDetection:
			filter = new GPUImagePrewittEdgeDetectionFilter(bitmapWidth, bitmapHeight);
			break;
		case TiltShift:
			filter = new GPUImageTiltShiftFilter(bitmapWidth, bitmapHeight);
			break;
		default:
			callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
			rendering = false;
			return;
		}

		// Every branch that breaks has assigned filter, so this runs for all of them; copying the
		// action's stored values into the new filter lets settings made before this run, or
		// carried over from earlier runs, survive the rebuild.
		if (filter != null) {
			if (filter instanceof CenteredFilter) {
				CenteredFilter cf = (CenteredFilter)filter;
				cf.setCenter(centerPoint.x, centerPoint.y);
			}
			
			// Radius and adjustment are skipped while negative (unset); center, scale, angle and
			// intensity are always pushed when supported, so they replace any value a branch above
			// read from parms.
			if (radius >= 0.0f && filter instanceof RadialFilter) {
				RadialFilter rf = (RadialFilter)filter;
				rf.setRadius(radius);
			}
			
			if (filter instanceof ScaleFilter){
				ScaleFilter sf = (ScaleFilter)filter;
				sf.setScale(scale);
			}
			
			if (filter instanceof AngleFilter){
				AngleFilter af = (AngleFilter)filter;
				af.setAngle(angle);
			}
			
			if (filter instanceof IntensityFilter){
				IntensityFilter af = (IntensityFilter)filter;
				af.setIntensity(intensity);
			}
			
			
			
			if (adjustment >= 0.0f && filter instanceof AdjustableFilter) {
				AdjustableFilter af = (AdjustableFilter)filter;
				af.setAdjustment(adjustment);
			}

			applyGLFilter(bm, filter, renderSize, rendererOptions, callback);			
		}
	}
	
	/**
	 * Loads baseDir/name.noindex as ARGB_8888 without dithering or density scaling, passing
	 * renderSize as both requested dimensions to ImageUtils. Returns null when the file cannot be
	 * read or memory runs out; Frame and ImageComposite report that as MISSING_BITMAP. A null name
	 * becomes the file null.noindex.
	 */
	private Bitmap getBitmapFromName(String imageFileName, int renderSize) {
		Bitmap bm = null;
		File imageFile = new File(baseDir, imageFileName + ".noindex");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inScaled = false;
		InputStream inputStream = null;
		try {
			inputStream = new BufferedInputStream(new FileInputStream(imageFile));
			bm = ImageUtils.decodeStream(inputStream, options, renderSize, renderSize);
		} catch (IOException e) {
			logger.error("Error in getting bitmap: " + e.getMessage());
		}
		catch (OutOfMemoryError err)
		{
		
			logger.error("Outof memory error "+err.getMessage() +"bitmap"+bm);
			HashMap<String , String > args = new HashMap<String, String>();
			args.put("OutOfMemory","getBitmapFromName");
			R1Net.getInstance().logevent("out_of_memory",args);
			// After running out of memory, any partial result is dropped and a collection is
			// requested before null is returned.
			System.gc();
			bm = null;
		} finally {
			// The stream is closed on every path; an error while closing is ignored because
			// decoding has already finished.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return bm;
	}
	
	/**
	 * Converts a stored integer to a curve coordinate: 128 gives 0.5, 64 gives 0.25 and 256 gives
	 * 1.0. Throws if the position is past the end of the list or the entry is not an integer.
	 */
	private float getCurveChannelParam(int position) {
		String param = curveChannelParams.get(position);
		int original = Integer.parseInt(param);
		return (float) (original/256.0);
	}

	/**
	 * Hands the filter to the shared runner; renders larger than 256 get HIGH priority, so 512
	 * runs as HIGH while 256 runs as NORMAL.
	 */
	protected void applyGLFilter(Bitmap bm, final GPUFilterDefinition gpufilter, int renderSize, RendererOptions rendererOptions, final ImageFilter.Callback callback) {
		GPUFilterRunner.Priority priority = GPUFilterRunner.Priority.NORMAL;
		if (renderSize > 256) {
			priority = GPUFilterRunner.Priority.HIGH;
		}
		
		GPUFilterRunner.getInstance().run(bm, gpufilter, priority, new GPUFilterRunner.Callback() {
			
			@Override
			public void onRenderComplete(Bitmap output) {
				// Both outcomes destroy the filter before reporting, so a GPUFilterDefinition
				// serves a single run and apply builds a new one each time.
				gpufilter.destroy();
				callback.onFilterDone(output, null);
				
				rendering = false;

			}

			@Override
			public void onFail(String reason) {
				gpufilter.destroy();
				callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
				rendering = false;
			}
		});
	}
	/**
	 * Blend modes are chosen by the numeric "blendmode" parameter, and alpha sets the blend
	 * strength. A mode not listed here fails with OTHER.
	 */
	protected void imageComposite(final Bitmap bm, int renderSize,
			RendererOptions rendererOptions, final ImageFilter.Callback callback, final Bitmap imageToBlend) {

		// Both values are required; a missing or non-numeric blendmode or alpha throws before any
		// filter is made.
		int blendmode = Integer.parseInt(parms.get("blendmode"));
		float alpha = Float.parseFloat(parms.get("alpha"));
		// Codes 2, 5 and 6 have no case and fail like any other unlisted code. Mode 0 passes alpha
		// as both numeric arguments of the alpha blend, where the Frame branch passes 1.0 for
		// both.
		switch (blendmode) {
		case 0:
			applyGLFilter(bm, new GPUImageAlphaBlendFilter(imageToBlend, alpha, alpha), renderSize, rendererOptions,  callback);
			break;
		case 1:
			applyGLFilter(bm, new GPUImageMultiplyBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 3:
			applyGLFilter(bm, new GPUImageOverlayBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 4:
			applyGLFilter(bm, new GPUImageDarkenBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 7:
			applyGLFilter(bm, new GPUImageColorBurnBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 8:
			applyGLFilter(bm, new GPUImageSoftLightBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 9:
			applyGLFilter(bm, new GPUImageHardLightBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 10:
			applyGLFilter(bm, new GPUImageDifferenceBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 11:
			applyGLFilter(bm, new GPUImageExclusionBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		case 12:
			applyGLFilter(bm, new HueBlendFilter(imageToBlend, alpha), renderSize, rendererOptions, callback);
			break;
		case 13:
			applyGLFilter(bm, new SaturationBlendFilter(imageToBlend, alpha), renderSize, rendererOptions,  callback);
			break;
		default:
			// rendering is cleared here directly, since no GPU run was started that would clear
			// it.
			callback.onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE.OTHER);
			rendering = false;
		}
	}
}
