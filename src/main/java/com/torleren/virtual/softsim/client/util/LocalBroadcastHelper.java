/*
 * Wraps the process-local broadcast manager so callers work with bare action strings. Each
 * registration filters on one action, and each send carries an intent with only that action.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcastHelper {
    private final LocalBroadcastManager broadcastManager;

    public LocalBroadcastHelper(Context context) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void register(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        broadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Removes the receiver from every action it was registered under.
     */
    public void unregister(BroadcastReceiver receiver) {
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Returns false when no registered receiver matched the action.
     */
    public boolean sendBroadcast(String action) {
        Intent intent = new Intent(action);
        return broadcastManager.sendBroadcast(intent);
    }
}
