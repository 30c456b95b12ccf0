/*
 * Turns per-channel tone curves into a 256x1 lookup bitmap that the tone curve fragment shader
 * samples from texture unit 1. Control points come either from an ACV file or from one list
 * applied to red, green, blue or all three channels. bindAdditionalTextures builds the bitmap once
 * through createToneCurveBitmap, which passes each non-empty list through getPreparedSplineCurve,
 * splineCurve and secondDerivative to get a natural cubic spline sampled per level. Column i of
 * the bitmap holds the output red, green and blue for input level i, with the composite curve
 * applied on top of the channel curves. destroy releases the bitmap and texture, and a later bind
 * rebuilds both.
 */
package com.valdedex.effects_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 *
 * Tone curve filter definition: builds a 256x1 lookup bitmap from the
 * red, green, blue and RGB composite control points and binds it as
 * toneCurveTexture for the fragment shader.
 *
 */

class GPUImageToneCurveFilter extends GPUFilterDefinition
{
    /**
     * Control points per channel, in either 0..1 or 0..255 units; getPreparedSplineCurve sorts
     * these lists in place by x. An empty list leaves that channel at its input level.
     */
    ArrayList<CGPoint> redControlPoints = new ArrayList<CGPoint>();
    ArrayList<CGPoint> greenControlPoints = new ArrayList<CGPoint>();
    ArrayList<CGPoint> blueControlPoints = new ArrayList<CGPoint>();
    ArrayList<CGPoint> rgbCompositeControlPoints = new ArrayList<CGPoint>();
    /**
     * Built lazily on the first bind and kept until destroy; toneCurveTexture is 0 whenever no GL
     * texture is held.
     */
    private Bitmap toneCurveBitmap;
    private int toneCurveTexture;

    /**
     *
     * @param curvesFileName : ACV file ToneCurve to be applied
     */
    public GPUImageToneCurveFilter(String curvesFileName, Context context)
    {
        // The ACV reader supplies all four lists, replacing the empty defaults, including the
        // composite curve that the other constructor never fills.
        GPUImageACVFile acv = new GPUImageACVFile(curvesFileName, context);
        redControlPoints = acv.getRedCurvePoints();
        greenControlPoints = acv.getGreenCurvePoints();
        blueControlPoints = acv.getBlueCurvePoints();
        rgbCompositeControlPoints = acv.getRgbCompositeCurvePoints();
    }



    // type: 1 = red, 2 = green, 3 = blue, anything else = all three channels
    public GPUImageToneCurveFilter(int type, ArrayList<CGPoint> curvePoints)
    {
        // The composite list stays empty here, so only the chosen channel curves take effect; for
        // a type of 0, for example, the same points feed all three channels.
        if (type == 1)
            redControlPoints.addAll(curvePoints);
        else if (type == 2)
            greenControlPoints.addAll(curvePoints);
        else if (type == 3)
            blueControlPoints.addAll(curvePoints);
        else
        {
            redControlPoints.addAll(curvePoints);
            greenControlPoints.addAll(curvePoints);
            blueControlPoints.addAll(curvePoints);
        }
    }
    @Override
    public String getFragmentShaderName() {
        return "image_tone_curve_fragment_shader.glsl";
    }

    @Override
    public void bindAdditionalInputs(int programHandle)
    {
     }

    @Override
    public void destroy()
    {
        // Clearing both the bitmap and the handle lets a later bindAdditionalTextures rebuild and
        // upload them again from the control points.
        if (toneCurveBitmap != null)
        {
            toneCurveBitmap.recycle();
            toneCurveBitmap = null;
        }

        if (toneCurveTexture != 0) {
            TextureHandleManager.deleteTexture(toneCurveTexture);
        }
        toneCurveTexture = 0;
    }
    protected Bitmap createToneCurveBitmap()
    {
        ArrayList<Double> rPoints = null;
        ArrayList<Double> gPoints = null;
        ArrayList<Double> bPoints = null;
        ArrayList<Double> rgbPoints = null;

        // An empty list marks the channel unused and its prepared list stays null; the uses flags
        // guard every later read of those lists.
        boolean usesRedCurve = (redControlPoints.size() > 0);
        boolean usesGreenCurve = (greenControlPoints.size() > 0);
        boolean usesBlueCurve = (blueControlPoints.size() > 0);
        boolean usesRGBCompositeCurve = (rgbCompositeControlPoints.size() > 0);

        if (usesRedCurve)
        {
            rPoints = getPreparedSplineCurve(redControlPoints);
        }

        if (usesGreenCurve)
        {
            gPoints = getPreparedSplineCurve(greenControlPoints);
        }

        if (usesBlueCurve)
        {
            bPoints = getPreparedSplineCurve(blueControlPoints);
        }

        if (usesRGBCompositeCurve)
        {
            rgbPoints = getPreparedSplineCurve(rgbCompositeControlPoints);
        }

        // One row of 256 pixels, one column per 8-bit input level; alpha stays 255 throughout.
        Bitmap ret = ImageUtils.createBitmap(256, 1, Bitmap.Config.ARGB_8888);

        for (int currentCurveIndex = 0; currentCurveIndex < 256; ++currentCurveIndex)
        {
            int b=0;
            int g=0;
            int r=0;
            int a=255;
            // A channel whose curve is absent or shorter than this index keeps its level.
            if (usesRedCurve && rPoints.size() > currentCurveIndex)
            {
                // The prepared entry is y minus x for the spline point at this index, so adding
                // the index gives the curve output; for a spline point (10, 30) at index 10 the
                // entry is 20 and r becomes 30, clamped to 0..255.
                r = minMax((int) (currentCurveIndex + rPoints.get(currentCurveIndex).doubleValue()), 0, 255);
            }
            else
            {
                 r = currentCurveIndex;
            }

            if (usesGreenCurve && gPoints.size() > currentCurveIndex)
            {
                g = minMax((int) (currentCurveIndex + gPoints.get(currentCurveIndex).doubleValue()), 0, 255);
            }
            else
            {
                 g = currentCurveIndex;
            }

            if (usesBlueCurve && bPoints.size() > currentCurveIndex)
            {
                b = minMax((int) (currentCurveIndex + bPoints.get(currentCurveIndex).doubleValue()), 0, 255);
            }
            else
            {
                b = currentCurveIndex;
            }

            // The composite offset is read at the per-channel result and added to it, so it applies
            // after the channel curve.
            if (usesRGBCompositeCurve && rgbPoints.size() > r)
            {
                // Example: a channel result of 30 with a composite entry of -5 at index 30 gives
                // 25.
                r = minMax((int) (r + rgbPoints.get(r).doubleValue()), 0, 255);
            }


            if (usesRGBCompositeCurve && rgbPoints.size() > g)
            {
                g = minMax((int) (g + rgbPoints.get(g).doubleValue()), 0, 255);
            }


            if (usesRGBCompositeCurve && rgbPoints.size() > b)
            {
                b = minMax((int) (b + rgbPoints.get(b).doubleValue()), 0, 255);
            }



            // Color.argb packs the four levels into one int, and setPixel writes it to column
            // currentCurveIndex of the single row.
            ret.setPixel(currentCurveIndex,0, Color.argb(a,r,g,b));

        }
        return ret;

    }

    @Override
    public void bindAdditionalTextures(int programHandle)
    {
        // Bind curves texture

        int toneCurveTextureUniformLocation = GLES20.glGetUniformLocation(programHandle, "toneCurveTexture");
        // The tone curve texture will be the next texture to bind
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // The bitmap is built only once per filter lifetime, but the texture below is deleted and
        // uploaded again on every call.
        if (toneCurveBitmap == null)
        {
            toneCurveBitmap = createToneCurveBitmap();
        }

        if (toneCurveBitmap == null)
        {
            return;
        }
        // Releasing the previous handle before loading keeps only one texture alive for this
        // curve.
        if (toneCurveTexture != 0)
        {
            TextureHandleManager.deleteTexture(toneCurveTexture);
            toneCurveTexture = 0;
        }
        toneCurveTexture = sTextureHandleManager.loadTexture(toneCurveBitmap, false);
        // If the upload yields no handle, nothing is bound and the sampler uniform is left unset.
        if (toneCurveTexture == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, toneCurveTexture);
        // The sampler value 1 has to match the GL_TEXTURE1 unit activated above.
        GLES20.glUniform1i(toneCurveTextureUniformLocation, 1);

    }

    /**
     * Orders points by ascending x; equal x compares as 0, and since Collections.sort is stable
     * such points keep their relative order.
     */
    class CGPointComparator implements Comparator<CGPoint>
    {

        @Override
        public int compare(CGPoint hp1, CGPoint hp2)
        {
            if (hp1.x < hp2.x)
            {
                return -1;
            }

            if (hp1.x > hp2.x)
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Returns, for each spline point, its signed vertical offset from the identity line, or null
     * for a null or empty list. Points are sorted in place, scaled to 0..255, splined, and padded
     * so the curve starts at x 0 and runs through 255.
     */
    protected ArrayList<Double> getPreparedSplineCurve(ArrayList<CGPoint> points)
    {
        if (points != null && points.size() > 0)
        {
            // Sort the array.
            Collections.sort(points, new CGPointComparator());

            // Convert from (0, 1) to (0, 255).
            ArrayList<CGPoint> convertedPoints = new ArrayList<CGPoint>();
            for (int i=0; i<points.size(); i++)
            {
                CGPoint point = points.get(i);
                CGPoint newPoint = null;
                double newX;
                // A coordinate above 1 is taken as already in 0..255, while 1 or below is scaled,
                // so 0.5 becomes 127.5 and 1 becomes 255.
                if (point.x > 1)
                    newX = point.x;
                else
                newX = (point.x) * 255.0;

                double newY;
                if (point.y > 1)
                    newY = point.y ;
                else
                newY = (point.y) * 255.0;

                newPoint = new CGPoint(newX, newY);

                convertedPoints.add(newPoint);
            }

            ArrayList<CGPoint> splinePoints = splineCurve(convertedPoints);

            /*
            If we have a first point like (0.3, 0) we'll be missing some points at the beginning
            that should be 0.
             */
            CGPoint firstSplinePoint = null;

            if (splinePoints.size() > 0)
            {
                firstSplinePoint = splinePoints.get(0);
            }

            if (firstSplinePoint != null && firstSplinePoint.x > 0)
            {
                // Each point goes to index 0, so counting down keeps x ascending; a first x of 3
                // inserts x 0..2 with y 0.
                for (double i = firstSplinePoint.x - 1; i >= 0; i--)
                {
                    CGPoint newCGPoint = new CGPoint(i, 0);
                    splinePoints.add(0, newCGPoint);
                }
            }

            // Insert points similarly at the end, if necessary.
            CGPoint lastSplinePoint = null;

            // End padding needs at least two spline points; a single point is left unpadded.
            if (splinePoints.size() > 1)
            {
                lastSplinePoint = splinePoints.get(splinePoints.size() - 1);
            }

            if (lastSplinePoint != null && lastSplinePoint.x < 255.0)
            {
                // A last x of 253 appends (254, 255) and (255, 255), pinning the tail to full
                // output.
                for (double i = lastSplinePoint.x + 1; i <= 255; i++)
                {
                    CGPoint newCGPoint = new CGPoint(i, 255);
                    splinePoints.add(newCGPoint);
                }
            }

            // Prepare the spline points.
            ArrayList<Double> preparedSplinePoints = new ArrayList<Double>();
            for (int i=0; i<splinePoints.size(); i++)
            {
                CGPoint newPoint = splinePoints.get(i);
                CGPoint origPoint = new CGPoint(newPoint.x, newPoint.x);

                // Both points share x, so this is |y - x|, and with the sign flip below the entry
                // equals newPoint.y - newPoint.x.
                double distance = Math.sqrt(Math.pow((origPoint.x - newPoint.x), 2.0) + Math.pow((origPoint.y - newPoint.y), 2.0));

                if (origPoint.y > newPoint.y)
                {
                    distance = -distance;
                }

                preparedSplinePoints.add(Double.valueOf(distance));
            }

            return preparedSplinePoints;
        }

        return null;
    }

    /**
     * Samples the natural cubic spline through the sorted, scaled points at each integer x of
     * every segment, clamping y to 0..255. For the two points (0, 0) and (255, 255) both second
     * derivatives are 0, so y equals x at x 0..254, and the appended last point completes 256
     * entries.
     */
    protected ArrayList<CGPoint> splineCurve(ArrayList<CGPoint> points)
    {
        ArrayList<Double> sdA = secondDerivative(points);

        int n = sdA.size();

        double[] sd = new double[n];

        // Copy the second derivatives into a primitive array.

        for (int i=0; i<n; i++)
        {
            sd[i] = sdA.get(i).doubleValue();
        }


        ArrayList<CGPoint> output = new ArrayList<CGPoint>();

        for (int i=0; i<n-1 ; i++)
        {
            CGPoint cur = points.get(i);
            CGPoint next = points.get(i+1);

            // Starting from the truncated x means a fractional cur.x such as 127.5 is sampled from
            // 127, giving a t slightly below 0.
            for (int x=(int)cur.x;  x<next.x; x++)
            {
                double t = (double)(x-cur.x)/(next.x-cur.x);

                double a = 1-t;
                double b = t;
                double h = next.x-cur.x;

                // Cubic spline interpolation: a linear blend of the two endpoints plus a
                // second-derivative correction that vanishes at t = 0 and t = 1.
                double y= a*cur.y + b*next.y + (h*h/6)*( (a*a*a-a)*sd[i]+(b*b*b-b)*sd[i+1] );

                if (y > 255.0)
                {
                    y = 255.0;
                }
                else if (y < 0.0)
                {
                    y = 0.0;
                }

                CGPoint newPoint = new CGPoint(x, y);
                output.add(newPoint);
            }
        }

        // generate nicer output

        if (output.size() > 0)
        {
            // Sampling stops before the last point's x, so that point is added; with 255 samples
            // (x 0..254) this gives 256 entries.
            output.add(points.get(points.size()-1));
        }

        return output;
    }

    /**
     * Solves a tridiagonal system for the second derivative at each point of a natural spline,
     * with both end values fixed at 0, and returns null for fewer than two points. Columns 0, 1
     * and 2 of each row hold the lower, main and upper diagonal.
     */
    protected ArrayList<Double> secondDerivative(ArrayList<CGPoint> points)
    {
        int n = points.size();

        if ((n <= 0) || (n == 1))
        {
            return null;
        }

        double[][] matrix = new double[n][3];
        double[] result = new double[n];

        matrix[0][1] = 1;
        // matrix[0][0] and matrix[0][2] are assumed to be 0.
        matrix[0][0] = 0;
        matrix[0][2] = 0;

        for (int i=1; i<n-1; i++)
        {
            CGPoint P1 = points.get(i-1);
            CGPoint P2 = points.get(i);
            CGPoint P3 = points.get(i+1);

            matrix[i][0] = (double)(P2.x-P1.x)/6;
            matrix[i][1] = (double)(P3.x-P1.x)/3;
            matrix[i][2] = (double)(P3.x-P2.x)/6;
            // The right-hand side is the change of slope at the middle point, so x values must
            // strictly increase or a zero gap divides by zero. For (0,0), (1,1), (2,0) the middle
            // row is 1/6, 2/3, 1/6 with a right side of -2.
            result[i] = (double)(P3.y-P2.y)/(P3.x-P2.x) - (double)(P2.y-P1.y)/(P2.x-P1.x);
        }

        // result[0] and result[n-1] are assumed to be 0.
        result[0] = 0;
        result[n-1] = 0;

        matrix[n-1][1]=1;
        // matrix[n-1][0] and matrix[n-1][2] are assumed to be 0.
        matrix[n-1][0]=0;
        matrix[n-1][2]=0;

        // solving pass1 (up->down)
        for (int i=1;i<n;i++)
        {
            // Eliminates the lower diagonal row by row; both boundary rows have a main diagonal of
            // 1, so the first divisor is 1.
            double k = matrix[i][0]/matrix[i-1][1];
            matrix[i][1] -= k*matrix[i-1][2];
            matrix[i][0] = 0;
            result[i] -= k*result[i-1];
        }
        // solving pass2 (down->up)
        for (int i=n-2;i>=0;i--)
        {
            // Eliminates the upper diagonal from the bottom up, leaving only the main diagonal.
            double k = matrix[i][2]/matrix[i+1][1];
            matrix[i][1] -= k*matrix[i+1][0];
            matrix[i][2] = 0;
            result[i] -= k*result[i+1];
        }

        double[] y2 = new double[n];
        for (int i=0;i<n;i++)
        {
            // For the three-point example this gives 0, -2 / (2/3) = -3 and 0.
            y2[i] = result[i]/matrix[i][1];
        }


        ArrayList<Double> output = new ArrayList<Double>();

        for (int i=0;i<n;i++)
        {
            output.add(Double.valueOf(y2[i]));
        }


        return output;
    }
}
