/*
 * Thin wrapper over android.util.Log: each method logs its message at one level, always under the
 * tag fixed at construction.
 */
package com.valdedex.effects_sdk;

import android.util.Log;

/**
 * Writes messages to the Android log under one tag.
 */
class R1Logger {
    private final String tag;

    public R1Logger(String tag) {
        this.tag = tag;
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }
}
