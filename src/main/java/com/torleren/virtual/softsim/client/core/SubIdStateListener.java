/*
 * A phone state listener bound to one slot and subscription that forwards each service-state
 * change as a broadcast to a receiver class in another package. The constructor writes subId into
 * PhoneStateListener's hidden mSubId field by reflection, so the listener targets that
 * subscription. SimStateReceiver creates one per slot and registers it for service-state events.
 * On each change, the hidden getDataRegState value is read by reflection and sent along with the
 * slot and subscription ids.
 */
package com.torleren.virtual.softsim.client.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SubIdStateListener extends PhoneStateListener {
    private static final String TAG = SubIdStateListener.class.getSimpleName();

    private final Context context;
    private final int slotId;
    private final int subId;

    public SubIdStateListener(Context context, int slotId, int subId) {
        Log.i(TAG, String.format("SoftSimPhoneStateListener(slotId: %d, subId: %d)", slotId, subId));
        this.context = context;
        this.slotId = slotId;
        this.subId = subId;

        // A negative subId leaves mSubId at whatever the superclass constructor set.
        if (subId >= 0) {
            try {
                Field f = PhoneStateListener.class.getDeclaredField("mSubId");
                f.setAccessible(true);
                // Writes a long value up to API 21 and an int after that. Any reflection failure
                // is only logged, and the listener keeps its default subscription.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    f.set(this, (long) subId);
                } else {
                    f.set(this, subId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Invocation exception", e);
            }
        }
    }

    /**
     * Uses the same explicit-target pattern as SimStateReceiver's notification. The serviceState
     * extra carries the raw data registration value.
     */
    private void sendServiceStateBroadcast(Context context, int slotId, int subId, int serviceState) {
        Log.i(TAG, String.format(
                "sendServiceStateChangeNotification(slotId: %d, subId: %d, serviceState: %d)",
                slotId, subId, serviceState));
        Intent intent = new Intent();
        try {
            intent.setClassName(context.createPackageContext("com.mobile.iroaming", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY), "com.torleren.masterbase.core.receiver.PhoneStateReceiver");
            intent.setAction("com.torleren.SERVICE_STATE_CHANGED");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("slot", slotId);
            intent.putExtra("subscription", subId);
            intent.putExtra("serviceState", serviceState);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Any reflection failure below is only logged, so no broadcast is sent for that change.
        super.onServiceStateChanged(serviceState);
        try {
            Method getDataRegState = ServiceState.class.getDeclaredMethod("getDataRegState");
            int dataRegState = (int) getDataRegState.invoke(serviceState);
            sendServiceStateBroadcast(context, slotId, subId, dataRegState);
        } catch (Exception e) {
            Log.e(TAG, "Invocation exception", e);
        }
    }
}
