package com.torleren.virtual.softsim.notification.util;

import com.google.gson.Gson;

/**
 * The first get() on each thread builds a fresh Gson, so threads never share an instance.
 */
class GsonThreadLocal extends ThreadLocal<Gson> {
    @Override
    protected Gson initialValue() {
        return new Gson();
    }
}
