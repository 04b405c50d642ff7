package com.android.vendors.bridge.softsim;

oneway interface ISoftSimServiceCallback {
    void sendEventResponse(int slot, int errCode);
    void sendApduResponse(int slot, int errCode);
    void serviceEnabledIndication(int slot);
    void serviceDisabledIndication(int slot);
    void cardPowerUpIndication(int slot);
    void cardPowerDownIndication(int slot);
    void cardResetIndication(int slot);
    void commandApduIndication(int slot, in byte[] apduCommand);
    void serviceRebootedIndication();
    void uimRemoteRadioStateIndication(int slot, int altRadioState);
}
