/*
 * Boots the device host, starts a session, binds slot 0 to IMSI, then sends system SIM state
 * broadcasts and checks which of them the app passes on to the caller package, and which later
 * service states. State changes for slot 0 are relayed as they come. Service states are passed on
 * only between a LOADED whose subscriber id is the session's IMSI and the next ABSENT. Nothing is
 * passed on once slot 0 is deactivated.
 */
package com.torleren.virtual.softsim.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torleren.virtual.softsim.ISoftSimService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.host.Device;

/** SIM state broadcasts for a slot with our card, relayed to the caller app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SimStateTest {
  private static final String IMSI = "001010123456789";
  /**
   * Device.describe writes extras in sorted key order, which is why slot, ss and subscription
   * appear in that order here; %s takes the state.
   */
  private static final String RELAY = "com.torleren.SIM_STATE_CHANGED to com.mobile.iroaming/"
      + "com.torleren.masterbase.core.receiver.SoftSimStateReceiver slot=0 ss=%s subscription=1";
  private static final String SERVICE = "com.torleren.SERVICE_STATE_CHANGED to com.mobile.iroaming/"
      + "com.torleren.masterbase.core.receiver.PhoneStateReceiver serviceState=%d slot=0 subscription=1";

  private final Device device = new Device();

  @Before
  public void setUp() throws Exception {
    device.boot();
    ISoftSimService service = device.service;
    assertEquals(0, service.startSession(IMSI, "465b5ce8b199b49faa5f0a2ee238a6bc",
        "cd005741df0854f6ea931dbb01671794", "", "", "Test", "internet", 0, "00101",
        List.of("00101"), "00101", List.of(), List.of(), 0, 0, false, -1));
    assertEquals(0, service.configure(0, IMSI));
    // Drops what boot and session setup sent, so each test sees only its own broadcasts.
    sent();
  }

  /**
   * Device gives slot n the subscription id n + 1, so slot 0 pairs with subscription 1 in these
   * tests.
   */
  private void simState(int slot, int sub, String ss) {
    device.broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
        .putExtra("slot", slot).putExtra("subscription", sub).putExtra("ss", ss));
  }

  /** The broadcasts the app sent to other apps since the last call. */
  private List<String> sent() {
    device.report();
    List<String> out = new ArrayList<>();
    for (String line : device.output) {
      if (line.startsWith("broadcast: ")) {
        out.add(line.substring("broadcast: ".length()));
      }
    }
    // Clearing makes each call return only what happened since the previous call.
    device.output.clear();
    return out;
  }

  @Test
  public void loadedWithOurImsiRelaysServiceStateUntilAbsent() {
    // Slot 1 holds no card of this session, so its state is not relayed.
    simState(1, 2, "LOADED");
    assertEquals(List.of(), sent());
    // READY is relayed even though no subscriber id has been set yet.
    simState(0, 1, "READY");
    assertEquals(List.of(String.format(RELAY, "READY")), sent());

    // Subscription 1 now reports the session's IMSI, so the LOADED below starts the service state
    // relay.
    device.setSubscriberId(1, IMSI);
    simState(0, 1, "LOADED");
    assertEquals(List.of(String.format(RELAY, "LOADED")), sent());
    device.setServiceState(0);
    assertEquals(List.of(String.format(SERVICE, 0)), sent());

    simState(0, 1, "ABSENT");
    assertEquals(List.of(String.format(RELAY, "ABSENT")), sent());
    device.setServiceState(1);
    assertEquals(List.of(), sent());
  }

  @Test
  public void loadedWithAnotherSubscriberIdOnlyRelays() {
    // The single-element list below shows that the service state change after LOADED gave no
    // relay.
    device.setSubscriberId(1, "001019999999999");
    simState(0, 1, "LOADED");
    device.setServiceState(0);
    assertEquals(List.of(String.format(RELAY, "LOADED")), sent());
  }

  @Test
  public void noStateFollowedOnceTheLastCardIsOut() throws Exception {
    assertEquals(0, device.service.deactivate(0));
    sent();
    simState(0, 1, "READY");
    assertEquals(List.of(), sent());
  }
}
