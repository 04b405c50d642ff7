package com.torleren.virtual.softsim.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vendors.bridge.softsim.ISoftSimService;
import com.torleren.virtual.softsim.client.util.LocalBroadcastHelper;

import java.util.concurrent.CountDownLatch;

class SoftSimConnection implements ServiceConnection {
  final SoftSimClientService service;

  SoftSimConnection(SoftSimClientService service) {
    this.service = service;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder binder) {
    Log.i(SoftSimClientService.TAG, "onServiceConnected()");

    // This is called when the connection with the service has been established, giving us
    // the service object we can use to access the service. What we get back from the onBind()
    // method is an IBinder which we use to construct the ISoftSimService object.
    service.softSimService = ISoftSimService.Stub.asInterface(binder);
    if (null != service.softSimService) {
      // The constructor calls connect() on the new service, so the manufacturer is fetched once
      // per connection, before the callback is registered.
      service.callback = new SoftSimServiceCallback(service.cardRegistry, service.softSimService);
      try {
        service.softSimService.registerCallback(service.callback);
      } catch (RemoteException e) {
        Log.e(SoftSimClientService.TAG, "Unable to register callback for SoftSIM service", e);
      }

      // Reached even when registration failed, so the service is published and readiness is
      // signalled regardless.
      service.binder.setService(service.softSimService);

      // Signal after we successfully connected to the SoftSIM service
      SoftSimClientService.readySignal.countDown();

      // Send out a broadcast message indicating we have a SoftSIM service ready
      new LocalBroadcastHelper(service).sendBroadcast(
          "com.torleren.actions.SERVICE_READY");
      service.sendServiceReadyNotification(service);
    } else {
      Log.e(SoftSimClientService.TAG, "SoftSIM service bound to be null");
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    Log.i(SoftSimClientService.TAG, "onServiceDisconnected()");

    // This is called when the connection with the service has been unexpectedly disconnected --
    // that is, its process crashed or it was killed etc.
    service.softSimService = null;
    // The service, the callback and the binder's reference are all cleared together, so none of
    // them keeps pointing at the dead connection.
    service.callback = null;
    service.binder.setService(null);

    // A new signal, so waiters block until the service connects again
    SoftSimClientService.readySignal = new CountDownLatch(1);
  }
}
