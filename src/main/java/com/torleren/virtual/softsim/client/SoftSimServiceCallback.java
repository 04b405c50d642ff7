/*
 * Answers indications from the remote SoftSIM service. Command APDUs are handed to the card applet
 * in that slot and its reply is sent back, while enable, insert, reset, remove and disable events
 * go out through transmitApdu with an event code. The last event code sent is kept in a static
 * field shared by all instances. When sendEventResponse reports -2 on a platform whose connect()
 * returns 2, that event is resent after ten seconds. The value connect() returned at construction
 * chooses between the insert and reset flows on service enable, card power-up and card reset.
 */
package com.torleren.virtual.softsim.client;

import android.os.RemoteException;
import android.util.Log;

import com.android.vendors.bridge.softsim.ISoftSimService;
import com.android.vendors.bridge.softsim.ISoftSimServiceCallback;
import com.google.common.base.Optional;
import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.client.core.CardRegistry;

class SoftSimServiceCallback extends ISoftSimServiceCallback.Stub {
  private static final String TAG = SoftSimServiceCallback.class.getSimpleName();
  /**
   * Static, so a newly built callback inherits it. -1 means nothing has been sent yet, and the
   * retry switch ignores that value.
   */
  private static int lastSoftSimEvent = -1;

  private final CardRegistry slots;
  private final ISoftSimService service;
  /**
   * Value from service.connect() in the constructor, or 0 if that call failed; 1 selects the
   * reset-based flows below.
   */
  private final int platformManufacturer;

  public SoftSimServiceCallback(CardRegistry slots, ISoftSimService service) {
    this.slots = slots;
    this.service = service;
    // Building the callback makes a remote connect() call.
    this.platformManufacturer = getPlatformManufacturer();
  }

  private int getPlatformManufacturer() {
    Log.i(TAG, "getPlatformManufacturer()");

    // Stays 0 when the remote call throws.
    int platformManufacturer = 0;
    try {
      platformManufacturer = service.connect();
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to get platform manufacturer", e);
    }

    return platformManufacturer;
  }

  public static void setLastSoftSimEvent(int softSimEvent) {
    Log.d(TAG, String.format("setLastSoftSimEvents() lastSoftSimEvents to %d from %d",
        softSimEvent, lastSoftSimEvent));
    lastSoftSimEvent = softSimEvent;
  }

  private void sendEnableEvent(int slot) {
    boolean txRxResult = false;

    try {
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, errCode: 0)",
          slot, 1));
      // A zero result is the only case that goes on to set the radio mode.
      int errCode =
          service.transmitApdu(slot, 1, new byte[0], 0);
      txRxResult = 0 == errCode;
      // Recorded whatever errCode came back, and skipped only when the call throws.
      setLastSoftSimEvent(1);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for enabling service", e);
    }

    if (txRxResult) {
      // Requires a card in the slot, since Optional.get() throws when it is absent and no presence
      // check is made on this path.
      CardApplet cardApplet = this.slots.getCard2(slot).get();
      // A RAT of 0 leaves the mode unchanged; any other value is pushed to the service.
      if (cardApplet.getProfile().getRat() != 0) {
        try {
          service.setMode(cardApplet.getProfile().getRat());
        } catch (RemoteException e) {
          Log.e(TAG, "Unable to configure RAT for the card", e);
        }
      }
    }
  }

  private void sendDisableEvent(int slot) {
    try {
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, errCode: 0)",
          slot, 0));
      // The result code is ignored; only a RemoteException stops event 0 from being recorded.
      service.transmitApdu(slot, 0, new byte[0], 0);
      setLastSoftSimEvent(0);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for disabling service", e);
    }
  }

  /**
   * Insert and reset carry CardApplet.ATR as payload, while enable, disable and remove
   * send an empty array.
   */
  private void sendInsertEvent(int slot) {
    try {
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, ATR, errCode: 0)",
          slot, 2));
      // Code 2 with the card's ATR as payload.
      service.transmitApdu(slot,
          2, CardApplet.ATR, 0);
      setLastSoftSimEvent(2);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for inserting card", e);
    }
  }

  private void sendRemoveEvent(int slot) {
    try {
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, ATR, errCode: 0)",
          slot, 3));
      service.transmitApdu(slot,
          3, new byte[0], 0);
      setLastSoftSimEvent(3);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for removing card", e);
    }
  }

  private void sendResetEvent(int slot) {
    try {
      Log.i(TAG, String.format("sendEvent(slot: %d, event: %d, ATR, errCode: 0)",
          slot, 5));
      service.transmitApdu(slot,
          5, CardApplet.ATR, 0);
      setLastSoftSimEvent(5);
    } catch (RemoteException e) {
      Log.e(TAG, "Unable to send event for resetting card", e);
    }
  }

  /**
   * An interrupt is logged and swallowed, so the caller continues after a shortened wait with the
   * thread's interrupt flag cleared.
   */
  private void sleepQuietly(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      Log.w(TAG, "Unexpected interruption encountered", e);
    }
  }

  @Override
  public void sendEventResponse(int slot, int errCode) {
    Log.i(TAG, String.format("sendEventResponse(slot: %d, respCode: %d)", slot, errCode));
    // Resend the last event after a delay when the platform reports busy
    if (-2 == errCode
        && 2 == getPlatformManufacturer()) {
      // Calls connect() again instead of reading the cached field, so every -2 response costs a
      // remote call. Example: last event insert (2), -2 on platform 2, so the calling thread
      // blocks 10 s and insert is sent again; another -2 would repeat this.
      switch (lastSoftSimEvent) {
        case 2:
          sleepQuietly(10000);
          sendInsertEvent(slot);
          break;
        case 3:
          sleepQuietly(10000);
          sendRemoveEvent(slot);
          break;
        case 5:
          sleepQuietly(10000);
          sendResetEvent(slot);
          break;
        case 1:
          sleepQuietly(10000);
          sendEnableEvent(slot);
          break;
        case 0:
          sleepQuietly(10000);
          sendDisableEvent(slot);
          break;
        // -1 (nothing sent yet) and any other code land here, and nothing is resent.
        default:
          Log.e(TAG, "Unexpected event");
          break;
      }
    }
  }

  @Override
  public void sendApduResponse(int slot, int errCode) {
    Log.i(TAG, String.format("sendApduResponse(slot: %d, respCode: %d)", slot, errCode));
  }

  @Override
  public void serviceEnabledIndication(int slot) {
    Log.i(TAG, String.format("serviceEnabledIndication(slot: %d)", slot));

    // Any value but 1, including the 0 from a failed connect(), inserts the card; platform 1 waits
    // one second and sends a reset instead.
    if (1 != platformManufacturer) {
      sendInsertEvent(slot);
    } else {
      sleepQuietly(1000);
      sendResetEvent(slot);
    }
  }

  @Override
  public void serviceDisabledIndication(int slot) {
    Log.i(TAG, String.format("serviceDisabledIndication(slot: %d)", slot));
  }

  @Override
  public void cardPowerUpIndication(int slot) {
    Log.i(TAG, String.format("cardPowerUpIndication(slot: %d)", slot));

    // Only platform 1 answers power-up, with a reset carrying the ATR.
    if (1 == platformManufacturer) {
      sendResetEvent(slot);
    }
  }

  @Override
  public void cardPowerDownIndication(int slot) {
    Log.i(TAG, String.format("cardPowerDownIndication(slot: %d)", slot));
  }

  @Override
  public void cardResetIndication(int slot) {
    Log.i(TAG, String.format("cardResetIndication(slot: %d)", slot));

    // Every platform answers with a reset; platform 1 waits one second first.
    if (1 == platformManufacturer) {
      sleepQuietly(1000);
    }
    sendResetEvent(slot);
  }

  @Override
  public void commandApduIndication(int slot, byte[] apduCommand) {
    Log.i(TAG, String.format("commandApduIndication(slot: %d)", slot));

    Optional<CardApplet> cardInSlot = slots.getCard2(slot);
    if (cardInSlot.isPresent()) {
      // Reply back with the result from processing the APDU command
      try {
        // The applet's response bytes go back on the same slot with 0 as the second argument.
        service.sendRequest(slot, 0, cardInSlot.get().processApdu(apduCommand));
      } catch (RemoteException e) {
        Log.e(TAG, "Unable to send response to command APDU", e);
      }
    } else {
      Log.w(TAG, "Should have the card already in slot");
    }
  }

  @Override
  public void serviceRebootedIndication() {
    Log.i(TAG, "serviceRebootedIndication()");

    // After the service restarts, re-enables every slot the registry reports.
    for (Integer slot : slots.getSlots()) {
      sendEnableEvent(slot);
    }
  }

  @Override
  public void uimRemoteRadioStateIndication(int slot, int altRadioState){
    Log.i(TAG, String.format("uimRemoteRadioStateIndication(slot: %d, state: %d)",slot,altRadioState));
    // Only radio state 2 on a slot holding a card triggers a re-enable, after a one-second wait.
    if(altRadioState==2 && slots.hasCard2(slot)){
      sleepQuietly(1000);
      sendEnableEvent(slot);
    }
  }
}
