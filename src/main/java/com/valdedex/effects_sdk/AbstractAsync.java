package com.valdedex.effects_sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A small AsyncTask: execute() runs onPreExecute on the calling (UI) thread, doBackground on a
 * new background thread, then onPostExecute on the main thread. Subclasses pass values between
 * the steps through the parameter list.
 */
abstract class AbstractAsync {
    /**
     * Params added before execute() are visible to doBackground, because Thread.start orders them.
     * The list itself is not synchronized.
     */
    private final List<Object> params = new ArrayList<Object>();

    public void addParam(Object param) {
        params.add(param);
    }

    public Object getParam(int index) {
        return params.get(index);
    }

    protected void onPreExecute() {
    }

    protected abstract void doBackground();

    protected void onPostExecute(Void result) {
    }

    /**
     * onPreExecute runs on the calling thread before the worker starts. Each call starts a new
     * thread, and onPostExecute always gets null.
     */
    public void execute() {
        onPreExecute();
        new Thread(new Runnable() {
            public void run() {
                doBackground();
                // This is posted only after doBackground returns. If doBackground throws,
                // onPostExecute never runs.
                R1PhotoEffectsSDK.getManager().runOnMainThread(new Runnable() {
                    public void run() {
                        onPostExecute(null);
                    }
                });
            }
        }).start();
    }
}
