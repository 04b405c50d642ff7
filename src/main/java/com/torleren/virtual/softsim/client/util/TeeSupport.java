/*
 * Reads the system property ro.mtk_trustonic_tee_support through the hidden
 * android.os.SystemProperties.get method.
 */
package com.torleren.virtual.softsim.client.util;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TeeSupport {
    private static final String TAG = TeeSupport.class.getSimpleName();

    public static boolean isTeeSupported() {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getDeclaredMethod("get", String.class);
            // A static method, so the receiver is null. Only the exact string "1" gives true; any
            // other value, a null result or a logged reflection failure gives false.
            String support = (String) method.invoke(null, "ro.mtk_trustonic_tee_support");
            return support != null && support.equals("1");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Unable to read tee support flag from system properties", e);
        }
        return false;
    }
}
