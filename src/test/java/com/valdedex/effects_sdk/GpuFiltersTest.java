/*
 * Exercises the GPU filter layer under Robolectric's native graphics: FilterAction for every name
 * in FilterAction.FILTER_STRINGS, GPUImageToneCurveFilter's lookup bitmap, the mapping of
 * percentage setters onto adjustment ranges, and the priority order of GPUFilterRunner's queue.
 * setUp starts the SDK and paints a 64×48 checkerboard that every test filters. Helper files (PNG
 * overlays, lookup strips, .acv curves) go into a per-test temporary folder, which actions read
 * through setBaseDir. Results arrive through callbacks, so apply and render park them in
 * one-element arrays and poll EditorTestSupport.waitFor before asserting. Pixel checks allow 3 per
 * channel (2 in assertSimilar), so small rounding differences pass.
 */
package com.valdedex.effects_sdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.valdedex.effects_sdk.FilterAction.FilterActionType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The GPU filters' rules: every action type, the tone curve, the adjustment ranges, the queue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpuFiltersTest {
    /**
     * W and H size both the input and the comparison loops in assertSimilar, so a render of
     * another size is compared only over its top-left W by H pixels.
     */
    private static final int W = 64;
    private static final int H = 48;
    /** A pixel inside a flat light square, and the dark and light pixels either side of an edge. */
    private static final int[] FLAT = { 11, 3 };
    private static final int[] DARK_EDGE = { 7, 3 };
    private static final int[] LIGHT_EDGE = { 8, 3 };

    /**
     * JUnit gives each test method a fresh folder, so files written by one test are never seen by
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    /** 8 px squares: light ones flat (200, 190, 180), dark ones a gradient. */
    private final Bitmap in = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        // The application is kept because FilterAction and the .acv constructor of
        // GPUImageToneCurveFilter both take it.
        app = RuntimeEnvironment.getApplication();
        R1PhotoEffectsSDK.start(app, "test-token", "", "http://localhost/");
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // A pixel is light when its 8 px column index plus row index is odd: FLAT (11,3)
                // gives 1+0, light; DARK_EDGE (7,3) gives 0+0, dark at rgb(47,53,60); LIGHT_EDGE
                // (8,3) gives 1+0, light, so columns 7 and 8 form a hard dark-to-light edge.
                in.setPixel(x, y, (x / 8 + y / 8) % 2 == 1 ? Color.rgb(200, 190, 180) : Color.rgb(40 + x, 50 + y, 60));
            }
        }
    }

    @Test
    public void everyActionTypeRendersAsItsKindSays() throws IOException {
        // One flat colour, so a multiply with it gives the same product at every light pixel.
        Bitmap overlay = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.rgb(30, 200, 90));
        png("overlay", overlay);
        // A new ARGB_8888 bitmap starts fully transparent, so only the white top row covers the
        // photo and FLAT keeps its input colour.
        Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < W; x++) {
            frame.setPixel(x, 0, Color.WHITE);
        }
        png("frame", frame);
        // A 256 by 1 strip mapping level i to 255 - i; as a lookup it turns (200,190,180) into
        // (55,65,75).
        Bitmap inverse = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 256; i++) {
            inverse.setPixel(i, 0, Color.rgb(255 - i, 255 - i, 255 - i));
        }
        png("inverse", inverse);
        // Composite, red and green curves are identity pairs; the blue curve pairs output 255 with
        // input 0 and output 0 with input 255, so blue 180 becomes 75.
        acv("blueInverted", new int[] { 0, 0, 255, 255 }, new int[] { 0, 0, 255, 255 },
                new int[] { 0, 0, 255, 255 }, new int[] { 255, 0, 0, 255 });

        // The unfiltered FLAT colour, the expectation for kinds that must leave flat areas alone.
        int flat = at(in, FLAT);
        Map<String, String> parms = new HashMap<>();
        Map<String, BiConsumer<Bitmap, String>> kinds = new HashMap<>();
        // blends: multiply with the overlay colour; darken with pure red
        parms.put("imageComposite", "image_name=overlay,blendmode=1,alpha=1");
        // Multiply per channel: 200*30/255 is 23, 190*200/255 is 149, 180*90/255 is 63.
        kinds.put("imageComposite", (out, t) -> same(t, Color.rgb(200 * 30 / 255, 190 * 200 / 255, 180 * 90 / 255), at(out, FLAT)));
        parms.put("colorComposite", "red=255,green=0,blue=0,blendmode=4,alpha=1");
        // Darkening against (255,0,0) keeps the smaller channel each time: min(200,255),
        // min(190,0), min(180,0).
        kinds.put("colorComposite", (out, t) -> same(t, Color.rgb(200, 0, 0), at(out, FLAT)));
        // frame: the frame's white top row over the photo
        parms.put("frame", "image_name=frame");
        kinds.put("frame", (out, t) -> {
            // (20,0) lies on the frame's white row; FLAT at row 3 is under the transparent part.
            same(t, Color.WHITE, out.getPixel(20, 0));
            same(t, flat, at(out, FLAT));
        });
        kinds.put("clean", (out, t) -> assertSimilar(in, out));
        // tones: levels on red only (200 is above white), contrast, brightness
        parms.put("level", "black=40,mid=100,white=190,channel=1");
        // Only red is remapped; its 200 lies above white=190 and clips to 255, while green and
        // blue stay 190 and 180.
        kinds.put("level", (out, t) -> same(t, Color.rgb(255, 190, 180), at(out, FLAT)));
        parms.put("contrast", "amount=2");
        kinds.put("contrast", (out, t) -> same(t, Color.rgb(255, 252, 232), at(out, FLAT)));
        parms.put("brightness", "amount=0.2");
        kinds.put("brightness", (out, t) -> same(t, Color.rgb(251, 241, 231), at(out, FLAT)));
        // each colour balance shifts its own channel only
        parms.put("colorBalanceCyanRed", "amount=40");
        kinds.put("colorBalanceCyanRed", (out, t) -> same(t, Color.rgb(240, 190, 180), at(out, FLAT)));
        parms.put("colorBalanceMagentaGreen", "amount=40");
        kinds.put("colorBalanceMagentaGreen", (out, t) -> same(t, Color.rgb(200, 230, 180), at(out, FLAT)));
        parms.put("colorBalanceYellowBlue", "amount=40");
        kinds.put("colorBalanceYellowBlue", (out, t) -> same(t, Color.rgb(200, 190, 220), at(out, FLAT)));
        // colour: grey, sepia's warm tones, no saturation
        kinds.put("greyscale", (out, t) -> everyPixel(out, t, p -> red(p) == green(p) && green(p) == blue(p)));
        kinds.put("sepia", (out, t) -> everyPixel(out, t, p -> red(p) >= green(p) && green(p) >= blue(p)));
        parms.put("saturation", "amount=0");
        kinds.put("saturation", (out, t) -> everyPixel(out, t, p -> Math.abs(red(p) - blue(p)) <= 1));
        // curves: the blue channel raised through four points, an inverting lookup, an .acv file
        parms.put("applycurve", "CurveChannel=3");
        kinds.put("applycurve", (out, t) -> {
            int p = at(out, FLAT);
            assertTrue(t, red(p) == 200 && green(p) == 190 && blue(p) > 200);
        });
        parms.put("precalccurve", "filename=inverse");
        // The inverse strip predicts each channel as 255 minus its input.
        kinds.put("precalccurve", (out, t) -> same(t, Color.rgb(55, 65, 75), at(out, FLAT)));
        parms.put("curveFilter", "curveFile=blueInverted");
        kinds.put("curveFilter", (out, t) -> same(t, Color.rgb(200, 190, 75), at(out, FLAT)));
        // edges: black outlines, sketch lines, edge strength, emboss relief, sharpening
        BiConsumer<Bitmap, String> toon = (out, t) -> {
            // LIGHT_EDGE sits on the light side of the column 7/8 edge, so a black outline there
            // proves the edge was found, while FLAT stays light.
            same(t, Color.BLACK, at(out, LIGHT_EDGE));
            assertTrue(t, red(at(out, FLAT)) > 150);
        };
        kinds.put("Toon", toon);
        parms.put("toon2", "threshold=0.3,quantization=4");
        kinds.put("toon2", toon);
        kinds.put("sketch", (out, t) -> assertTrue(t, red(at(out, FLAT)) > 240 && red(at(out, LIGHT_EDGE)) < 60));
        kinds.put("prewittEdgeDetection", (out, t) -> assertTrue(t, red(at(out, FLAT)) < 10 && red(at(out, LIGHT_EDGE)) > 200));
        parms.put("emboss", "intensity=1");
        kinds.put("emboss", (out, t) -> {
            same(t, flat, at(out, FLAT));
            assertTrue(t, Math.abs(red(at(out, LIGHT_EDGE)) - 200) > 50);
        });
        BiConsumer<Bitmap, String> sharper = (out, t) -> {
            // DARK_EDGE's input red is 47, so sharpening must push it below 27 while the light
            // side rises from 200 to above 220.
            assertTrue(t, red(at(out, DARK_EDGE)) < red(at(in, DARK_EDGE)) - 20);
            assertTrue(t, red(at(out, LIGHT_EDGE)) > 220);
        };
        parms.put("sharpen", "sharpness=1");
        kinds.put("sharpen", sharper);
        parms.put("clarity", "saturation=0,sharpness=1");
        kinds.put("clarity", (out, t) -> {
            sharper.accept(out, t);
            everyPixel(out, t, p -> Math.abs(red(p) - blue(p)) <= 1);
        });
        parms.put("clarity2", "intensity=1,saturation=1,blurSize=1");
        kinds.put("clarity2", sharper);
        // tilt shift: the middle band sharp, the top blurred
        kinds.put("tiltshift", (out, t) -> {
            // (8, H/2) is in the middle band and must be unchanged; (8,1) is a light pixel next to
            // the dark column 7, so blurring it moves its red by more than 20.
            same(t, in.getPixel(8, H / 2), out.getPixel(8, H / 2));
            assertTrue(t, Math.abs(red(out.getPixel(8, 1)) - red(in.getPixel(8, 1))) > 20);
        });
        // distortions move pixels inside their radius and leave the corner
        BiConsumer<Bitmap, String> moved = (out, t) -> {
            same(t, in.getPixel(0, 0), out.getPixel(0, 0));
            int changed = 0;
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    changed += in.getPixel(x, y) == out.getPixel(x, y) ? 0 : 1;
                }
            }
            // More than a tenth of the image, 307 of 3072 pixels, must change, while the corner
            // outside the radius keeps its input.
            assertTrue(t + " moved " + changed, changed > W * H / 10);
        };
        parms.put("buldge", "radius=0.4,scale=0.5");
        parms.put("swirl", "radius=0.5,angle=1");
        parms.put("pinch", "radius=0.5,scale=0.5");
        for (String t : new String[] { "buldge", "swirl", "pinch", "stretch" }) {
            kinds.put(t, moved);
        }

        // Types without an entry in parms get an empty string, which action() skips; every type
        // that renders needs an entry in kinds, or kinds.get returns null and the accept call
        // throws.
        for (String type : FilterAction.FILTER_STRINGS) {
            FilterAction action = action(type, parms.getOrDefault(type, ""));
            if (type.equals("applycurve")) {
                // Eight values read as four (input, output) points: (0,0), (64,128), (192,230),
                // (256,256), which lift the middle of the blue channel.
                action.curveChannelParams.addAll(Arrays.asList("0", "0", "64", "128", "192", "230", "256", "256"));
            }
            Object result = apply(action);
            // These two type names are expected to report OTHER instead of a bitmap.
            if (type.equals("imageTiledComposite") || type.equals("blade")) {
                // no case in FilterAction.apply
                assertEquals(type, ImageFilter.ACTION_FAILURE_TYPE.OTHER, result);
            } else {
                assertTrue(type + " gave " + result, result instanceof Bitmap);
                kinds.get(type).accept((Bitmap) result, type);
            }
        }
    }

    @Test
    public void toneCurveLookupFromPointsAndFromAnAcvFile() throws IOException {
        // points on the red curve; green and blue have none and keep their level
        ArrayList<CGPoint> points = new ArrayList<>(Arrays.asList(new CGPoint(0, 0), new CGPoint(0.2, 0.4),
                new CGPoint(0.6, 0.8), new CGPoint(1, 1)));
        // Channel 1 with red points; the result is a 256 by 1 strip whose x is the input level and
        // whose colour is the output per channel.
        Bitmap lookup = new GPUImageToneCurveFilter(1, points).createToneCurveBitmap();
        assertEquals(256, lookup.getWidth());
        assertEquals(1, lookup.getHeight());
        // Point (0.2, 0.4) on the 0..255 scale: input 51 maps to 102; likewise (0.6, 0.8) maps 153
        // to 204.
        near("red", 102, red(lookup.getPixel(51, 0)));
        near("red", 204, red(lookup.getPixel(153, 0)));
        for (int i = 0; i < 256; i++) {
            assertEquals(i, green(lookup.getPixel(i, 0)));
            assertEquals(i, blue(lookup.getPixel(i, 0)));
            assertTrue(i == 0 || red(lookup.getPixel(i, 0)) >= red(lookup.getPixel(i - 1, 0)));
        }

        // .acv points are (output, input): the composite darkens the middle, red lifts the
        // blacks to 64 and the composite then takes them as it takes 64; green and blue have no
        // curve and follow the composite
        File file = acv("curves", new int[] { 0, 0, 64, 128, 255, 255 }, new int[] { 64, 0, 255, 255 });
        // The composite curve pairs output 64 with input 128, so green and blue at 128 read about
        // 64.
        lookup = new GPUImageToneCurveFilter(file.getPath(), app).createToneCurveBitmap();
        near("composite", 64, green(lookup.getPixel(128, 0)));
        near("composite", 64, blue(lookup.getPixel(128, 0)));
        assertEquals(255, green(lookup.getPixel(255, 0)));
        // Red lifts input 0 to 64 and the composite is applied after it, so red at 0 equals the
        // composite's value at 64, read here from the green channel.
        near("red", green(lookup.getPixel(64, 0)), red(lookup.getPixel(0, 0)));
        assertEquals(255, red(lookup.getPixel(255, 0)));
    }

    @Test
    public void percentagesMapOntoTheAdjustmentRange() {
        // the first apply reads the range; the setters then map onto it and the next apply keeps it
        FilterAction swirl = action("swirl", "adjustment_min=0.5,adjustment_max=2");
        // Without this first apply the range is not read, and the setter calls below would map
        // onto another range.
        apply(swirl);
        swirl.setAngle(75);     // 0.75 * max 2 = 1.5, inside [0.5, 2]
        swirl.setAngle(10);     // 0.2 is below the minimum: ignored
        swirl.setRadius(0.3f);  // scaled by max: 0.6
        GPUImageSwirlFilter expectedSwirl = new GPUImageSwirlFilter();
        expectedSwirl.setAngle(1.5f);
        expectedSwirl.setRadius(0.6f);
        assertSimilar(render(expectedSwirl), (Bitmap) apply(swirl));

        FilterAction bulge = action("buldge", "adjustment_min=0.2,adjustment_max=1");
        apply(bulge);
        bulge.setScale(50);     // 0.2 + 50% of 0.8 = 0.6
        GPUImageBulgeFilter expectedBulge = new GPUImageBulgeFilter();
        expectedBulge.setScale(0.6f);
        assertSimilar(render(expectedBulge), (Bitmap) apply(bulge));

        FilterAction emboss = action("emboss", "adjustment_min=1,adjustment_max=3");
        apply(emboss);
        emboss.setIntensity(50); // 1 + 50% of 2 = 2
        GPUImageEmbossFilter expectedEmboss = new GPUImageEmbossFilter(256, 256);
        expectedEmboss.setIntensity(2f);
        assertSimilar(render(expectedEmboss), (Bitmap) apply(emboss));
    }

    @Test
    public void runnerTakesHighBeforeNormalAndNormalInOrder() throws Exception {
        // hold the render thread on a first request while five more are queued
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocking inside bindAdditionalInputs holds the render thread while it is busy with this
        // request, so every later request waits in the queue.
        GPUFilterDefinition gate = new CleanFilter() {
            @Override
            public void bindAdditionalInputs(int programHandle) {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        List<String> order = new ArrayList<>();
        GPUFilterRunner runner = GPUFilterRunner.getInstance();
        runner.run(in, gate, record(order, "gate"));
        // Waiting until the gate is running means it is off the queue before the six others are
        // added, so all six compete for the same turn.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        String[] names = { "normal1", "normal2", "high1", "normal3", "high2", "normal4" };
        for (String name : names) {
            runner.run(in, new CleanFilter(), name.startsWith("high") ? GPUFilterRunner.Priority.HIGH
                    : GPUFilterRunner.Priority.NORMAL, record(order, name));
        }
        release.countDown();
        EditorTestSupport.waitFor("the renders", () -> order.size() == 1 + names.length);
        // Expected: the gate first, then HIGH requests in arrival order, then NORMAL requests in
        // arrival order.
        assertEquals(Arrays.asList("gate", "high1", "high2", "normal1", "normal2", "normal3", "normal4"), order);
    }

    /**
     * Failures are ignored, so a failed render never adds its name and the wait for the full count
     * is not satisfied.
     */
    private static GPUFilterRunner.Callback record(List<String> order, String name) {
        return new GPUFilterRunner.Callback() {
            @Override
            public void onRenderComplete(Bitmap bitmap) {
                order.add(name);
            }

            @Override
            public void onFail(String error) {
            }
        };
    }

    /** An action of the named type reading its files from the test folder, parms as "k=v,k=v". */
    private FilterAction action(String type, String parms) {
        FilterAction action = new FilterAction(app);
        // The type name's index in FILTER_STRINGS picks the enum constant by position; a name
        // missing from the list gives index -1 and values()[-1] throws
        // ArrayIndexOutOfBoundsException.
        action.setType(FilterActionType.values()[FilterAction.FILTER_STRINGS.indexOf(type)]);
        action.setBaseDir(folder.getRoot());
        // An empty parms string splits to one empty piece, which is skipped; every non-empty piece
        // must contain '=', or the [1] index throws.
        for (String kv : parms.split(",")) {
            if (!kv.isEmpty()) {
                action.parms.put(kv.split("=")[0], kv.split("=")[1]);
            }
        }
        return action;
    }

    /** Applies the action to the input at render size 256: the output bitmap or the failure. */
    private Object apply(FilterAction action) {
        // A one-element array lets the anonymous callback store the result; it holds either the
        // Bitmap or the failure type.
        Object[] result = new Object[1];
        action.apply(in, 256, null, new ImageFilter.Callback() {
            @Override
            public void onFilterDone(Bitmap bm, Object passback) {
                result[0] = bm;
            }

            @Override
            public void onFilterFailed(ImageFilter.ACTION_FAILURE_TYPE type) {
                result[0] = type;
            }
        });
        // Polls until either callback has filled the slot, named after the type so a hang shows
        // which action failed to answer.
        EditorTestSupport.waitFor(action.getType().name(), () -> result[0] != null);
        return result[0];
    }

    /**
     * Runs a hand-configured filter straight through the runner on the same input, giving the
     * expected picture for the percentage tests.
     */
    private Bitmap render(GPUFilterDefinition filter) {
        Bitmap[] out = new Bitmap[1];
        GPUFilterRunner.getInstance().run(in, filter, new GPUFilterRunner.Callback() {
            @Override
            public void onRenderComplete(Bitmap bitmap) {
                out[0] = bitmap;
            }

            @Override
            public void onFail(String error) {
            }
        });
        EditorTestSupport.waitFor("the render", () -> out[0] != null);
        return out[0];
    }

    private void png(String name, Bitmap bm) throws IOException {
        // Files carry a ".noindex" suffix while parms name them without it, as in
        // image_name=overlay.
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name + ".noindex"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Writes a Photoshop .acv file: composite, red, green, blue curves of (output, input) pairs. */
    private File acv(String name, int[]... curves) throws IOException {
        File file = new File(folder.getRoot(), name + ".noindex");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Layout: version 4, curve count, then per curve its point count and the values, each
            // a big-endian 16-bit short from DataOutputStream.
            out.writeShort(4);
            out.writeShort(curves.length);
            for (int[] curve : curves) {
                out.writeShort(curve.length / 2);
                for (int v : curve) {
                    out.writeShort(v);
                }
            }
        }
        return file;
    }

    private static int at(Bitmap bm, int[] xy) {
        return bm.getPixel(xy[0], xy[1]);
    }

    /**
     * Allows a difference of up to 3 levels.
     */
    private static void near(String what, int expected, int actual) {
        assertTrue(what + ": expected " + expected + " got " + actual, Math.abs(expected - actual) <= 3);
    }

    /** Colours within 3 in each channel. */
    private static void same(String what, int expected, int actual) {
        near(what + " red", red(expected), red(actual));
        near(what + " green", green(expected), green(actual));
        near(what + " blue", blue(expected), blue(actual));
    }

    private static void everyPixel(Bitmap bm, String what, IntPredicate test) {
        for (int y = 0; y < bm.getHeight(); y++) {
            for (int x = 0; x < bm.getWidth(); x++) {
                assertTrue(what + " at " + x + "," + y, test.test(bm.getPixel(x, y)));
            }
        }
    }

    /**
     * Compares only the W by H area pixel by pixel, with up to 2 levels of difference per colour
     * channel; alpha is not checked.
     */
    private static void assertSimilar(Bitmap expected, Bitmap actual) {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int e = expected.getPixel(x, y);
                int a = actual.getPixel(x, y);
                assertTrue("at " + x + "," + y, Math.abs(red(e) - red(a)) <= 2 && Math.abs(green(e) - green(a)) <= 2
                        && Math.abs(blue(e) - blue(a)) <= 2);
            }
        }
    }
}
