package com.valdedex.effects_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hidden menu of debug builds (ten taps on the editor's title). Its one entry runs the GPU
 * benchmark on the photo being edited.
 */
class DeveloperMenu {
    static R1Logger logger = new R1Logger("DeveloperMenu");

    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Developer menu")
                .setItems(new CharSequence[] { "GPU benchmark" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runBenchmark(activity);
                    }
                })
                .show();
    }

    /**
     * The benchmark reads a file, so the photo is saved as a PNG in the cache directory first.
     */
    private static void runBenchmark(Activity activity) {
        // Only EffectsChooserActivity supplies a photo; any other activity, or one with no display
        // bitmap yet, gets a warning and no benchmark.
        Bitmap photo = activity instanceof EffectsChooserActivity
                ? ((EffectsChooserActivity) activity).mDisplayBitmap : null;
        if (photo == null) {
            logger.warn("No photo to benchmark");
            return;
        }
        // The file name is fixed, so each run overwrites the previous run's file.
        File file = new File(activity.getCacheDir(), "benchmark.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            logger.error("Cannot save the photo for the benchmark: " + e.getMessage());
            return;
        }
        // This runs only after try-with-resources has closed the stream, so the file is complete
        // when the benchmark reads it.
        new GPUFilterBenchmark().benchmark(activity, file.getAbsolutePath());
    }
}
