/*
 * Gives each thread its own Gson, created and logged on that thread's first get.
 */
package com.torleren.virtual.softsim.client.util;

import android.util.Log;

import com.google.gson.Gson;

class GsonThreadLocal extends ThreadLocal<Gson> {

    @Override
    protected Gson initialValue() {
        Log.d(GsonHelper.logTag, "initialValue()");
        return new Gson();
    }
}
