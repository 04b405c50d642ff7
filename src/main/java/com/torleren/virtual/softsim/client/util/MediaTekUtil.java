/*
 * Reports whether the device hardware name contains the lowercase substring "mt", logging the name
 * first. The check is case-sensitive, so an uppercase name does not match.
 */
package com.torleren.virtual.softsim.client.util;

import android.os.Build;
import android.util.Log;

public class MediaTekUtil {

    private static boolean initialized = false;

    public static boolean isMediaTek(){
        String cpuBrandName=Build.HARDWARE;
        Log.i("BootUtil","CPU brand name is " + cpuBrandName);
        if (!cpuBrandName.contains("mt")) {
            return false;
        }

        return true;
    }
}
