package com.torleren.virtual.softsim;

interface ISoftSimServiceCallback {
    void onServiceReady();
}
