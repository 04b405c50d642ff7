package com.android.vendors.bridge.softsim;

import com.android.vendors.bridge.softsim.ISoftSimServiceCallback;

interface ISoftSimService {
    int connect();
    int disconnect();
    int transmitApdu(int slot, int event, in byte[] data, int errCode);
    int sendRequest(int slot, int errCode, in byte[] response);
    int setMode(int rat);
    int setAllowedNames(in List<String> uids);
    int reset();
    int registerCallback(ISoftSimServiceCallback callback);
    int unregisterCallback(ISoftSimServiceCallback callback);
}
