/*
 * Forces Engine's class initialisation through Class.forName, so its static setup runs once
 * however often load is called. A missing class becomes an unchecked RuntimeException.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

/**
 * Makes sure Engine is initialised, since its static block loads the native library.
 */
final class LibraryLoader {

    private LibraryLoader() {
    }

    static void load() {
        try {
            Class.forName(Engine.class.getName(), true, Engine.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
