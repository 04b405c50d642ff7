/*
 * Tests pilot profiles loaded through enableProfile as a JSON array, each with a limited number of
 * uses. addCertificates and updateCertificates pick a profile, configure places it in a slot and
 * spends a use, and getConnectionState reports what is left. selectProfile sets a ban level that
 * refuses some of these calls, a bridge older than version 24 refuses picking, and each
 * enableProfile first clears the profiles loaded before.
 */
package com.torleren.virtual.softsim.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torleren.virtual.softsim.ISoftSimService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.host.Device;

/** Pilot profiles through the public interface, with their uses, ban levels and bridge version. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PilotProfilesTest {
  private static final String IMSI = "001010000000001";
  private static final String JSON = "[{\"imsi\":\"" + IMSI + "\",\"ki\":\"465b5ce8b199b49faa5f0a2ee238a6bc\","
      + "\"opc\":\"cd63cb71954a9f4e48a5994e37a02baf\",\"iccid\":\"89860000000000000001\",\"acc\":\"0002\","
      + "\"spn\":\"Pilot\",\"apn\":\"pilot\",\"rat\":0,\"hplmn\":\"00101\",\"ehplmns\":[\"00101\"],"
      + "\"rplmn\":\"00101\",\"oplmns\":[],\"fplmns\":[],\"sim_type\":0,\"secure_environment\":0,"
      + "\"is_pilot\":true,\"expiration_time\":0}]";

  private final Device device = new Device();
  private ISoftSimService service;

  @Before
  public void setUp() throws Exception {
    device.boot();
    service = device.service;
    // Every test starts with this single pilot profile loaded.
    assertEquals(0, service.enableProfile(JSON));
  }

  @Test
  public void pilotProfilePickedWithPlmnOfMccConfiguredAndCounted() throws Exception {
    // Three uses before any configure.
    assertEquals(3, service.getConnectionState());
    String[] out = new String[1];
    // Picking for MCC 999 returns the pilot's IMSI.
    assertEquals(0, service.updateCertificates(out, "999"));
    assertArrayEquals(new String[] {IMSI}, out);

    assertEquals(0, service.configure(0, IMSI));
    // the APN row carries plmn.db's PLMN for MCC 999, not the profile's own 00101
    assertTrue(device.carriers(), device.carriers().contains("numeric=99999 mcc=999 mnc=99"));
    assertEquals(2, service.getConnectionState());
    // After getIccid the use count is back at 3.
    assertEquals(0, service.getIccid());
    assertEquals(3, service.getConnectionState());

    assertEquals(0, service.getStatus());
    // After getStatus, picking is refused.
    assertEquals(1, service.addCertificates(new String[1]));
  }

  @Test
  public void lastPilotUseSpentThenConfigureRefusedAndProfileDeleted() throws Exception {
    // Each round picks, configures (leaving use - 1), and deactivates; deactivating also deletes
    // the pilot IMSI, so queryProfile answers 1.
    for (int use = 3; use > 0; use--) {
      assertEquals(0, service.addCertificates(new String[1]));
      assertEquals(0, service.configure(0, IMSI));
      assertEquals(use - 1, service.getConnectionState());
      assertEquals(0, service.deactivate(0));
      assertEquals(1, service.queryProfile(IMSI)); // a pilot IMSI goes with its card
    }
    assertEquals(0, service.addCertificates(new String[1]));
    int events = device.bridge.events.size();

    // With no uses left, picking still answers 0, but configure is refused without sending any
    // bridge event.
    assertEquals(1, service.configure(0, IMSI));
    assertEquals(events, device.bridge.events.size());
    assertEquals(1, service.queryProfile(IMSI));
  }

  @Test
  public void banLevelsRefusePilotCallsThenConfigureAndZeroLiftsThem() throws Exception {
    String[] out = new String[1];
    assertEquals(0, service.addCertificates(out));

    // At level 1 the count reads 0 and updateCertificates is refused, while configure and
    // deactivate still work.
    assertEquals(0, service.selectProfile(1));
    assertEquals(0, service.getConnectionState());
    assertEquals(1, service.updateCertificates(new String[1], "001"));
    assertEquals(0, service.configure(0, IMSI));
    assertEquals(0, service.deactivate(0));

    assertEquals(0, service.addCertificates(out));
    assertEquals(0, service.selectProfile(2));
    // At level 2 configure is refused too; only the two events from the level-1 configure and
    // deactivate exist.
    assertEquals(1, service.configure(0, IMSI));
    assertEquals(2, device.bridge.events.size());

    assertEquals(0, service.selectProfile(0));
    // Level 0 lifts both limits, and the count shows the one use spent at level 1.
    assertEquals(2, service.getConnectionState());
    assertEquals(0, service.updateCertificates(out, "001"));
    assertEquals(0, service.configure(0, IMSI));
  }

  @Test
  public void bridgeBelowVersion24RefusesPicking() throws Exception {
    // Reinstalling the bridge package at version 23 makes it refuse picking and updating, and
    // queryProfile answers 1.
    device.installPackage(Device.BRIDGE, "b0b0", 23);

    assertEquals(1, service.addCertificates(new String[1]));
    assertEquals(1, service.updateCertificates(new String[1], "001"));
    assertEquals(1, service.queryProfile(IMSI));
  }

  /** The old profiles are cleared before the new JSON is read, whatever it holds. */
  @Test
  public void badEmptyAndNoProfilesJson() throws Exception {
    // Malformed JSON is answered 1, and the profile loaded in setUp is gone too.
    assertEquals(1, service.enableProfile("{\"imsi\":"));
    assertEquals(1, service.addCertificates(new String[1]));

    assertEquals(0, service.enableProfile(JSON));
    // "[]" is accepted with 0 but leaves no profile to pick.
    assertEquals(0, service.enableProfile("[]"));
    assertEquals(1, service.addCertificates(new String[1]));

    // Gson reads empty text as null: no profiles, refused like bad JSON
    assertEquals(0, service.enableProfile(JSON));
    assertEquals(1, service.enableProfile(""));
    assertEquals(1, service.addCertificates(new String[1]));
  }
}
