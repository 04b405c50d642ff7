package com.torleren.virtual.softsim.notification.util;

import com.google.gson.af;

/**
 * The first get() on each thread builds a fresh af, so threads never share an instance.
 */
class GsonThreadLocal extends ThreadLocal<af> {
    @Override
    protected af initialValue() {
        return new af();
    }
}
