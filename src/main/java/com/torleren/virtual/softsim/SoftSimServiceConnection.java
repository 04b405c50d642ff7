package com.torleren.virtual.softsim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

final class SoftSimServiceConnection implements ServiceConnection {
    final SoftSimService service;

    SoftSimServiceConnection(SoftSimService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i(SoftSimService.TAG, "onServiceConnected()");
        // The cast holds only when the bound service returns its client SoftSimService binder
        // directly, in this process.
        service.clientService = (com.torleren.virtual.softsim.client.SoftSimService) binder;
        service.serviceImpl.setClientService(service.clientService);
        // Releases callers blocked in awaitClientService.
        SoftSimService.readyLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(SoftSimService.TAG, "onServiceDisconnected()");
        service.clientService = null;
        service.serviceImpl.setClientService(null);
        // A new latch, so later waits block until a new connection counts it down.
        SoftSimService.readyLatch = new CountDownLatch(1);
    }
}
