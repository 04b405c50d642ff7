/*
 * One-shot receiver for the local SERVICE_READY broadcast. On delivery it marks the
 * SoftSimServiceImpl ready, notifies every registered callback, then unregisters itself through
 * the helper that registered it.
 */
package com.torleren.virtual.softsim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torleren.virtual.softsim.client.util.LocalBroadcastHelper;

final class ServiceReadyReceiver extends BroadcastReceiver {
    final SoftSimServiceImpl service;
    final LocalBroadcastHelper broadcastHelper;

    ServiceReadyReceiver(SoftSimServiceImpl service, LocalBroadcastHelper broadcastHelper) {
        this.service = service;
        this.broadcastHelper = broadcastHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(SoftSimServiceImpl.TAG, "onReceive()");
        // Set before notifying, so registerCallback, which checks this flag, notifies callbacks
        // added from now on right away.
        service.serviceReady = true;
        service.notifyAllServiceReady();
        broadcastHelper.unregister(this);
    }
}
