/*
 * Plural resource ids for the day, hour and minute parts of the time-left text, passed to
 * getQuantityString.
 */
package com.torleren.virtual.softsim.notification;

public final class PluralRes {
    public static final int day = 2131230720;
    public static final int hour = 2131230721;
    public static final int minute = 2131230722;
}
