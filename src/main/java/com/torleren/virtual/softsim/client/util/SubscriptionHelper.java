/*
 * Calls, by reflection, telephony methods that take a slot or subscription id: mapping a SIM slot
 * to its subscription id, reading a subscription's subscriber id, and renaming a subscription.
 * Each reflective failure is logged and becomes a fallback value (-1 or an empty string) or a
 * no-op, not an exception.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class SubscriptionHelper {
    private static final String logTag = SubscriptionHelper.class.getSimpleName();

    private final SubscriptionManager subscriptionManager;
    private final TelephonyManager telephonyManager;

    public SubscriptionHelper(Context context) {
        this.subscriptionManager = SubscriptionManager.from(context);
        this.telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getSubId(int slotId) {
        int[] subIds = new int[0];
        try {
            // The method is static, so the receiver is null; it returns an array of ids for the
            // slot.
            subIds = (int[]) SubscriptionManager.class
                    .getDeclaredMethod("getSubId", int.class)
                    .invoke(null, slotId);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(logTag, "Reflection failed", e);
        }

        // Gives -1 when reflection fails or the array is null or empty; otherwise the first id,
        // e.g. {3, 5} gives 3.
        return subIds != null && subIds.length > 0 ? subIds[0] : -1;
    }

    public String getSubscriberId(int subId) {
        String subscriberId = null;
        try {
            subscriberId = (String) TelephonyManager.class
                    .getDeclaredMethod("getSubscriberId", int.class)
                    .invoke(telephonyManager, subId);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(logTag, "Reflection failed", e);
        }
        // A null result and a failed call both become an empty string, so callers test for
        // emptiness, not null.
        return subscriberId != null ? subscriberId : "";
    }

    public void setDisplayName2(int subId, String displayName) {
        Log.i(logTag, String.format("setDisplayName(subId: %d, name: %s)", subId, displayName));

        try {
            // Arguments go name first, then subId, matching the looked-up signature; a failure
            // only logs, so callers get no signal.
            SubscriptionManager.class
                    .getDeclaredMethod("setDisplayName", String.class, int.class)
                    .invoke(subscriptionManager, displayName, subId);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(logTag, "Reflection failed with setDisplayName");
        }
    }
}
