/*
 * Sends onServiceReady calls over Binder to a remote callback. It writes the interface token into
 * a Parcel, sends transaction code 1 to the held binder, and rethrows any exception the remote
 * side reported.
 */
package com.torleren.virtual.softsim;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CallbackProxy implements ISoftSimServiceCallback {
    private IBinder binder;

    CallbackProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public void onServiceReady() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.torleren.virtual.softsim.ISoftSimServiceCallback");
            // Flag 0 makes this a blocking two-way call, so the reply carries any exception the
            // remote side wrote.
            binder.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
