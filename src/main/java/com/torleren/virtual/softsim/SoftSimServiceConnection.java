package com.torleren.virtual.softsim;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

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
        // Later waits use resetLatch until a new connection counts down whichever latch readyLatch
        // then points to.
        SoftSimService.readyLatch = SoftSimService.resetLatch;
    }
}
