/*
 * Stores and reads the last seen MCC in one shared-preferences file, using the app context that
 * NotificationBootstrap holds, taken on first use.
 */
package com.torleren.virtual.softsim.notification.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.torleren.virtual.softsim.notification.NotificationBootstrap;

public class MccPreferences {

    private static Context context;

    @SuppressLint({"InlinedApi"})
    private static SharedPreferences getPreferences() {

        // NotificationBootstrap.appContext must be set before the first call, since the context is
        // copied from there only while still null.
        if (context == null)
            context = NotificationBootstrap.appContext;

        int flag = 0x0000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // MODE_MULTI_PROCESS is added only on API 11 and up.
            flag |= Context.MODE_MULTI_PROCESS;
        }

        return context.getSharedPreferences("preferences", flag | Context.MODE_APPEND);
    }

    public static String getLastMcc() {
        // Returned when no MCC has been saved yet.
        String defaultMcc = "460";
        return getPreferences().getString("last_mcc", defaultMcc);
    }

    public static void saveLastMcc(String mcc) {
        // apply writes asynchronously, but a following getLastMcc in this process already sees the
        // new value.
        getPreferences().edit().putString("last_mcc", mcc).apply();
    }

}
