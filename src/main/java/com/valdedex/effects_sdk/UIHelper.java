/*
 * Static view helpers: dp-to-pixel conversion handed to ImageUtils, and showing the soft keyboard
 * for a given view.
 */
package com.valdedex.effects_sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Pixel conversion and soft keyboard helpers.
 */
class UIHelper {

    public static int toPx(Context context, float dp) {
        return ImageUtils.convertDpToPixel(dp, context);
    }

    public static void showKeyboard(Activity activity, View view) {
        // showSoftInput is meant for the focused view, so the view takes focus first and
        // SHOW_IMPLICIT then asks for its keyboard.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
