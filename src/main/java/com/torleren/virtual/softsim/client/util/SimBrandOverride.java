/*
 * Wraps two hidden TelephonyManager methods reached through reflection. isMultiSimEnabled is read
 * once in the constructor, and setOperatorBrandOverride is called on each request. Every caught
 * reflection failure is logged and turned into false, so callers such as BrandOverrideTask see
 * only a boolean.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimBrandOverride {

    private static final String TAG = SimBrandOverride.class.getSimpleName();
    private final TelephonyManager telephonyManager;
    private final SubscriptionManager subscriptionManager;
    private final boolean multiSimEnabled;
    private final ContentResolver contentResolver;

    public SimBrandOverride(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriptionManager = SubscriptionManager.from(context);
        contentResolver = context.getContentResolver();

        boolean isMultiSim;
        try {
            // Falls back to false if the method is missing, inaccessible or throws.
            Method isMultiSimEnabled = TelephonyManager.class.getDeclaredMethod("isMultiSimEnabled");
            isMultiSim = (boolean) isMultiSimEnabled.invoke(telephonyManager);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Reflection failed", e);
            isMultiSim = false;
        }
        multiSimEnabled = isMultiSim;
    }

    public boolean setBrandOverride(int subId, String brandName) {
        boolean overridden;
        try {
            // The method is looked up again on every call. invoke wraps any exception the platform
            // method throws, such as a SecurityException, in InvocationTargetException, which is
            // caught below.
            Method setOperatorBrandOverride = TelephonyManager.class
                    .getDeclaredMethod("setOperatorBrandOverride", int.class,
                            String.class);
            overridden = (boolean) setOperatorBrandOverride.invoke(telephonyManager, subId, brandName);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "Permission denied with setOperatorBrandName()");
            overridden = false;
        }
        Log.i(TAG, String.format("setOperatorBrandName(subId: %d,name: %s) returns %b",
                subId, brandName, overridden));
        return overridden;
    }
}
