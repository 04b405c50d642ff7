/*
 * Android service that owns a SoftSimServiceImpl and returns it as the binder for every bind. When
 * created, it also binds SoftSimClientService with BIND_AUTO_CREATE, through a
 * SoftSimServiceConnection that refers back to this service. It unbinds that connection on
 * destroy.
 */
package com.torleren.virtual.softsim;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torleren.virtual.softsim.client.SoftSimClientService;

import java.util.concurrent.CountDownLatch;

/**
 * The public service that the caller app binds. It hosts SoftSimServiceImpl and binds the client
 * service in this process, whose binder SoftSimServiceConnection hands to the impl.
 */
public class SoftSimService extends Service {
    static final String TAG = SoftSimService.class.getSimpleName();

    /**
     * A one-count latch that is shared across all instances of this service.
     */
    static final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * This starts as the very same latch object as initLatch. It is not final, so it can later be
     * pointed at another latch.
     */
    static CountDownLatch readyLatch = initLatch;

    com.torleren.virtual.softsim.client.SoftSimService clientService;

    SoftSimServiceImpl serviceImpl;

    private final SoftSimServiceConnection connection = new SoftSimServiceConnection(this);

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        super.onCreate();
        serviceImpl = new SoftSimServiceImpl(this);
        bindService(new Intent(this, SoftSimClientService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        return serviceImpl;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        unbindService(connection);
        super.onDestroy();
    }
}
