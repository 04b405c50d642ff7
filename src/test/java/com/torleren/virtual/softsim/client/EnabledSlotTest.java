/*
 * Checks what enabling a slot leaves behind: APN rows in the carriers table, the per-slot
 * allow-list sent to the bridge when a package is installed, and rows in the service's read-only
 * content provider. Profiles are stored with startSession and placed in slots with configure;
 * device.carriers, device.output and device.query then show the results as text. Each test starts
 * from a freshly booted Device.
 */
package com.torleren.virtual.softsim.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SubscriptionManager;

import com.torleren.virtual.softsim.ISoftSimService;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import stubs.host.Device;

/** What follows an enabled slot: its APN row, the allow-list on package added, the provider row. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EnabledSlotTest {
  private static final String IMSI = "001010123456789";
  private static final String IMSI2 = "001010000000002";
  private static final String PROVIDER = "content://" + Device.PROVIDER + "/softsim";

  private final Device device = new Device();
  private ISoftSimService service;

  @Before
  public void setUp() throws Exception {
    device.boot();
    service = device.service;
  }

  private void store(String imsi, String apn) throws Exception {
    // One EHPLMN, 00101, unless a test passes its own list.
    store(imsi, apn, List.of("00101"));
  }

  private void store(String imsi, String apn, List<String> ehplmns) throws Exception {
    // The ICCID is 19 fixed digits plus the IMSI's last digit, so IMSI gives ...0009 and IMSI2
    // gives ...0002, as the provider rows show.
    assertEquals(0, service.startSession(imsi, "465b5ce8b199b49faa5f0a2ee238a6bc",
        "cd63cb71954a9f4e48a5994e37a02baf", "8986000000000000000" + imsi.charAt(14), "", "Test",
        apn, 0, "00101", ehplmns, "00101", List.of(), List.of(), 0, 0, false, -1));
  }

  @Test
  public void apnRowPreferredPerSlotAndDeletedWithTheLastCard() throws Exception {
    store(IMSI, "internet");
    store(IMSI2, "other");
    assertEquals(0, service.configure(0, IMSI));
    assertEquals(0, service.configure(1, IMSI2));
    // Each slot gets its own row, matched by IMSI, with mcc and mnc split from 00101 as 3 + 2
    // digits. Subscription 1 prefers APN 1 and subscription 2 prefers APN 2.
    assertEquals("[_id=1 name=Redtea Mobile apn=internet numeric=00101 mcc=001 mnc=01 type=default"
        + " mvno_type=imsi mvno_match_data=" + IMSI + "][_id=2 name=Redtea Mobile apn=other"
        + " numeric=00101 mcc=001 mnc=01 type=default mvno_type=imsi mvno_match_data=" + IMSI2 + "]"
        + "[sub_id=1 apn_id=1][sub_id=2 apn_id=2]", device.carriers());

    assertEquals(0, service.deactivate(0));
    // Splitting on mvno_match_data counts the rows: both stay while one card is enabled, and none
    // are left once the last card is deactivated.
    assertEquals(2, device.carriers().split("mvno_match_data").length - 1);
    assertEquals(0, service.deactivate(1));
    assertEquals(0, device.carriers().split("mvno_match_data").length - 1);
  }

  @Test
  public void slotWithoutSubscriptionIsEnabled() throws Exception {
    // Only slot 0 has an active subscription, yet configuring slot 1 succeeds and setWhitelist
    // finds its card.
    shadowOf(device.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(
        List.of(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()));
    store(IMSI, "internet");
    assertEquals(0, service.configure(1, IMSI));
    assertEquals(0, service.setWhitelist(1, new String[1]));
  }

  @Test
  public void packageAddedResendsAllowListOfTheCardPermittingIt() throws Exception {
    store(IMSI, "internet");
    assertEquals(0, service.reportTrafficStats(
        new ImsiTrafficStats(IMSI).setPermitPackage("com.example.maps;com.example.chat")));
    assertEquals(0, service.configure(0, IMSI));
    // report flushes what enabling sent, and clearing output leaves only what the package
    // broadcasts cause.
    device.report();
    device.output.clear();

    int uid = install("com.example.maps");
    // Installing a package named in the card's permit list sends the bridge that package's uid. An
    // unlisted package sends nothing.
    assertEquals(List.of("bridge: setAllowedNames [" + uid + "]"), device.output);
    device.output.clear();
    install("com.example.other");
    assertEquals(List.of(), device.output);
  }

  private int install(String name) throws Exception {
    device.installPackage(name, "0123", 1);
    // The package-added broadcast carries the name in a package: URI, and report waits for the
    // output it causes before the uid is read.
    device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
    device.report();
    return device.app.getPackageManager().getApplicationInfo(name, 0).uid;
  }

  @Test
  public void providerRowPerEnabledSlotAndReadOnly() throws Exception {
    store(IMSI, "internet");
    store(IMSI2, "other", List.of()); // no EHPLMNs: still enabled
    assertEquals(0, service.configure(0, IMSI));
    assertEquals(0, service.configure(1, IMSI2));
    String[] out = new String[1];
    // setWhitelist fills out[0] with the IMSI of slot 1's card.
    assertEquals(0, service.setWhitelist(1, out));
    assertEquals(IMSI2, out[0]);
    // Each enabled slot has one row; permit and forbid lists that were never set read null.
    assertEquals("[slot=0 iccid=89860000000000000009 imsi=" + IMSI + " permit_package=null"
        + " forbid_package=null pilot=0][slot=1 iccid=89860000000000000002 imsi=" + IMSI2
        + " permit_package=null forbid_package=null pilot=0]", device.query(PROVIDER));

    assertEquals(0, service.deactivate(0));
    assertEquals("[slot=1 iccid=89860000000000000002 imsi=" + IMSI2 + " permit_package=null"
        + " forbid_package=null pilot=0]", device.query(PROVIDER));

    ContentResolver resolver = device.app.getContentResolver();
    Uri uri = Uri.parse(PROVIDER);
    // The provider answers queries only; every write throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
  }
}
