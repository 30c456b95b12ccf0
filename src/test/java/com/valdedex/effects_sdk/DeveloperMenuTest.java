package com.valdedex.effects_sdk;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Ten taps on the title of a debug build open the developer menu, which runs the GPU benchmark. */
public class DeveloperMenuTest extends EditorTestSupport {

    /**
     * Each render is shown as a new bitmap, so identity tells one render from the next.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void tenTitleTapsInADebugBuildOpenTheMenuThatRunsTheGpuBenchmark() {
        ApplicationInfo info = app.getApplicationInfo();
        // The flag is set on the app's own ApplicationInfo, which the editor reads when the title
        // is tapped.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        openEditor(photo(120, 80));
        View title = editor.findViewById(R.id.title);
        // The dialog already up after opening; identity with it shows that no new dialog appeared.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();

        // nine taps open nothing; nor does the tenth in a release build
        for (int i = 0; i < 9; i++) {
            title.performClick();
        }
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        title.performClick();
        assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Debuggable again, the next tap opens the menu.
        title.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"GPU benchmark"}, shadowOf(menu).getItems());

        // the benchmark shows the photo in its dialog, then each filter's render in turn
        shadowOf(menu).clickOnItem(0);
        ImageView benchmark = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Bitmap photo = shown(benchmark);
        waitFor("the first render", () -> shown(benchmark) != photo);
        Bitmap first = shown(benchmark);
        waitFor("the next render", () -> shown(benchmark) != first);
        // it renders on until the GPU thread shuts down, as it does when the editor stops
        BusProvider.getInstance().post(new Events.EffectsShutDown());
    }
}
