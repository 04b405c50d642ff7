/*
 * Holds one drawable id as a compile-time constant, and Java copies that value into every class
 * that reads it.
 */
package com.torleren.virtual.softsim.notification;

/**
 * Resource ids of the app's drawables. Each value must equal the id of the same-named drawable in
 * the packaged resources.
 */
public final class AppResources {
    public static final int notification_icon = 2130837504;
}
