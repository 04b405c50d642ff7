/*
 * Splits a millisecond duration into whole days, hours and minutes.
 */
package com.torleren.virtual.softsim.notification.util;

import java.util.concurrent.TimeUnit;

public class DurationUtils {
    public static int[] splitDuration(long duration) {
        // Zero and negative durations give {0, 0, 0}.
        if (!(duration > 0)) {
            return new int[]{0, 0, 0};
        }

        // Each unit is truncated and subtracted before the next. For example, 90061000 ms (1 d 1 h
        // 1 min 1 s) gives {1, 1, 1}, and the leftover seconds are dropped.
        long days = TimeUnit.MILLISECONDS.toDays(duration);
        duration -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);

        return new int[]{(int) days, (int) hours, (int) minutes};
    }
}
