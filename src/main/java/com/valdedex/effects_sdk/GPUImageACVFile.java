package com.valdedex.effects_sdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a Photoshop .acv curves file: big-endian shorts giving the version, the number of curves,
 * then for each curve its number of points and their (output, input) levels. Curve 0 is the RGB
 * composite, then red, green and blue. Points are scaled to 0..1 as (input, output).
 */
class GPUImageACVFile {

    static R1Logger logger = new R1Logger("GPUImageACVFile");

    private final ArrayList<ArrayList<CGPoint>> mCurves = new ArrayList<ArrayList<CGPoint>>();

    /**
     * A file that cannot be read leaves its curves, or the missing ones, empty.
     */
    GPUImageACVFile(String path, Context context) {
        // The stream is closed when the block exits, on success or failure.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            // The version field is read only to move past it.
            in.readShort();
            // readShort is signed, so a count that is zero or negative reads no curves.
            int curveCount = in.readShort();
            for (int i = 0; i < curveCount; i++) {
                int pointCount = in.readShort();
                ArrayList<CGPoint> curve = new ArrayList<CGPoint>();
                for (int j = 0; j < pointCount; j++) {
                    int output = in.readShort();
                    int input = in.readShort();
                    // E.g. a stored pair (output 128, input 64) becomes the point (0.251, 0.502).
                    curve.add(new CGPoint(input / 255.0, output / 255.0));
                }
                // A curve is added only once all its points are read, so a truncated file drops
                // the partial curve and keeps the earlier ones.
                mCurves.add(curve);
            }
        } catch (IOException e) {
            logger.error("Cannot read curves file " + path + ": " + e.getMessage());
        }
    }

    ArrayList<CGPoint> getRgbCompositeCurvePoints() {
        return getCurve(0);
    }

    ArrayList<CGPoint> getRedCurvePoints() {
        return getCurve(1);
    }

    ArrayList<CGPoint> getGreenCurvePoints() {
        return getCurve(2);
    }

    ArrayList<CGPoint> getBlueCurvePoints() {
        return getCurve(3);
    }

    private ArrayList<CGPoint> getCurve(int index) {
        // A missing curve gets a new empty list each call, never a shared one.
        return index < mCurves.size() ? mCurves.get(index) : new ArrayList<CGPoint>();
    }
}
