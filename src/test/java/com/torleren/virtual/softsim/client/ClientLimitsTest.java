/*
 * Exercises expiry, usage limits, traffic stats, bridge indications, restore and NTP time through
 * the ISoftSimService binder, as a caller app would reach it. Each test boots a fresh Device,
 * stores profiles with startSession and places them in slots with configure. The service's worker
 * only runs a round when a call wakes it, and device.idle waits for that round before results are
 * checked. Results show up in three places: bridge slot events as [slot, event] pairs, the app's
 * broadcasts, and whether setWhitelist still finds a card in the slot.
 */
package com.torleren.virtual.softsim.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torleren.virtual.softsim.ISoftSimService;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;
import com.torleren.virtual.softsim.client.util.NtpClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.Device;

/**
 * Limits, bridge indications, restore and NTP through the public interface as the caller app
 * reaches it. The worker's rounds are woken as the code wakes them (setExpiry, startSession);
 * Device waits for each round. Keys are 3GPP TS 35.208 test set 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLimitsTest {
    private static final String IMSI = "001010123456789";
    /**
     * Expiry far in the future, in epoch milliseconds, so a card given it stays.
     */
    private static final long YEAR_2100 = 4102444800000L;

    private final Device device = new Device();
    private ISoftSimService service;

    /**
     * NtpClock keeps static state and a registered receiver, so both are cleared before booting.
     * Without this, a base time set by one test would shift the expiry clock in the next.
     */
    private void boot() throws Exception {
        // A fresh process: no NTP base and no receiver left from an earlier app in this JVM.
        NtpClock.unregister(RuntimeEnvironment.getApplication());
        NtpClock.setNtpBaseTime(-1);
        NtpClock.setElapsedBaseTime(-1);
        device.boot();
        service = device.service;
    }

    @After
    public void stop() {
        device.stopServices();
        NtpClock.setNtpBaseTime(-1);
        NtpClock.setElapsedBaseTime(-1);
    }

    /**
     * Stores a profile without placing it in a slot and returns the service's code, 0 on success;
     * storing an IMSI that is already stored also returns 0 and wakes the worker, which
     * pilotExpiryCountsElapsedTime relies on.
     */
    private int addProfile(String imsi, boolean pilot, long expiry) throws Exception {
        List<String> none = Collections.emptyList();
        return service.startSession(imsi, "465b5ce8b199b49faa5f0a2ee238a6bc",
                "cd005741df0854f6ea931dbb01671794", "", "", "Test", "internet", 0, "00101",
                Collections.singletonList("00101"), "00101", none, none, 0, 0, pilot, expiry);
    }

    private void enable(int slot, String imsi, boolean pilot, long expiry) throws Exception {
        assertEquals(0, addProfile(imsi, pilot, expiry));
        assertEquals(0, service.configure(slot, imsi));
        device.idle();
    }

    /** Wakes the worker as a caller's change does and waits for its round. */
    private void wake() throws Exception {
        // Also resets IMSI's expiry to -1 (never), so tests that call wake cannot have a card
        // expire through it.
        assertEquals(0, service.setExpiry(IMSI, -1));
        device.idle();
    }

    private ImsiTrafficStats stats(long quota, float weight, long usage, boolean override) {
        ImsiTrafficStats stats = new ImsiTrafficStats(IMSI).setQuota(quota).setWeight(weight)
                .setUsage(usage).setPermitPackage("com.a;com.b");
        // With "true" the reported usage replaces the stored one; with "false" the stored usage is
        // kept, as trafficStatsStoredReadAndDeleted shows.
        stats.putString("PROFILE_OVERRIDE_USAGE", String.valueOf(override));
        return stats;
    }

    /** The caller app's broadcasts of one action, as description=... pilot=... */
    private List<String> sent(String action) {
        List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Drops everything before " description" so only the description and pilot extras
                // are compared.
                found.add(Device.describe(intent).replaceFirst("^.* description", "description"));
            }
        }
        return found;
    }

    private int[] lastEvent() {
        return device.bridge.events.get(device.bridge.events.size() - 1);
    }

    private boolean inSlot(int slot) throws Exception {
        // Used as a probe: the call answers 0 while the slot holds a card and a non-zero code once
        // it has been removed.
        return service.setWhitelist(slot, new String[1]) == 0;
    }

    @Test
    public void expiryRemovesTheCardAndNeverKeepsIt() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        int events = device.bridge.events.size();
        wake(); // -1: never expires
        assertEquals(0, service.setExpiry(IMSI, YEAR_2100));
        device.idle();
        assertTrue(inSlot(0));
        // Neither -1 nor a far expiry produces a slot event, so the card has not been touched.
        assertEquals(events, device.bridge.events.size());

        assertEquals(0, service.setExpiry(IMSI, 1000));
        device.idle();
        // Expiry 1000 ms after the epoch is already past, so the round removes the card: slot 0
        // gets event 0 and one broadcast names the reason. An IMSI that was never stored is
        // answered 1.
        assertArrayEquals(new int[] {0, 0}, lastEvent());
        assertTrue(!inSlot(0));
        assertEquals(Collections.singletonList("description=expire pilot=false"),
                sent("com.torleren.SIM_DISABLE"));
        assertEquals(1, service.setExpiry("001019999999999", 1000));
    }

    @Test
    public void cardWithoutProfileIsSkippedAndLaterSlotsStillChecked() throws Exception {
        boot();
        enable(0, "001010123456780", false, -1);
        assertEquals(0, service.deleteProfile("001010123456780"));
        enable(1, IMSI, false, -1);
        assertEquals(0, service.setExpiry(IMSI, 1000));
        device.idle();
        // The card whose profile was deleted stays in slot 0, yet the round still goes on to slot
        // 1 and expires its card; only one broadcast is sent.
        assertTrue(inSlot(0));
        assertTrue(!inSlot(1));
        assertEquals(Collections.singletonList("description=expire pilot=false"),
                sent("com.torleren.SIM_DISABLE"));
    }

    @Test
    public void pilotExpiryCountsElapsedTime() throws Exception {
        boot();
        // A pilot's expiry is set against elapsedRealtime: 5000 ms from now. After idleFor(6000)
        // the deadline has passed, and the next round removes the card.
        enable(1, "001010123456780", true, 5000 + android.os.SystemClock.elapsedRealtime());
        assertEquals(0, addProfile(IMSI, false, -1)); // wakes the worker
        device.idle();
        assertTrue(inSlot(1));
        device.idleFor(6000);
        assertEquals(0, addProfile(IMSI, false, -1));
        device.idle();
        assertTrue(!inSlot(1));
        assertEquals(Collections.singletonList("description=expire pilot=true"),
                sent("com.torleren.SIM_DISABLE"));
    }

    @Test
    public void limitWarningsFireOnceEach() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        assertEquals(0, service.reportTrafficStats(stats(1000, 1.5f, 600, true)));
        // The time limit 1 is long past, and usage times weight, 600 x 1.5 = 900, is at least the
        // 800 warning level. Each condition sends one USAGE broadcast, and the second wake sends
        // none again.
        assertEquals(0, service.setQuota(IMSI, 1, 800)); // time limit reached, 600 x 1.5 >= 800
        wake();
        wake(); // one-shot: not again
        List<String> usage = sent("com.torleren.USAGE");
        assertEquals(2, usage.size());
        assertTrue(usage.contains("description=TIME pilot=false"));
        assertTrue(usage.contains("description=QUOTA pilot=false"));
        // Limits not yet reached warn nothing.
        assertEquals(0, service.setQuota(IMSI, YEAR_2100, 950));
        wake();
        assertEquals(2, sent("com.torleren.USAGE").size());
        assertEquals(1, service.setQuota("", 1, 1));
        assertTrue(inSlot(0));
    }

    @Test
    public void trafficStatsStoredReadAndDeleted() throws Exception {
        boot();
        assertEquals(0, addProfile(IMSI, false, -1));
        assertEquals(0, service.reportTrafficStats(stats(1000, 1.5f, 600, true)));
        // Usage without the override flag keeps the stored one.
        assertEquals(0, service.reportTrafficStats(stats(2000, 2f, 50, false)));
        ImsiTrafficStats[] out = new ImsiTrafficStats[1];
        assertEquals(0, service.uploadTrafficStats(IMSI, out));
        // No network-stats service here: usage is the stored figure.
        assertEquals(Long.valueOf(600), out[0].getUsage());
        assertEquals(Long.valueOf(2000), out[0].getQuota());
        assertEquals(Float.valueOf(2f), out[0].getWeight());
        assertEquals("com.a;com.b", out[0].getPermitPackage());
        assertEquals(0, service.switchProfile(IMSI));
        // After switchProfile the stats for IMSI are gone, so the upload answers 1.
        assertEquals(1, service.uploadTrafficStats(IMSI, new ImsiTrafficStats[1]));
    }

    @Test
    public void usageTimesWeightReachingQuotaRemovesTheCard() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        assertEquals(0, service.reportTrafficStats(stats(1000, 1.5f, 600, true)));
        wake(); // 900 < 1000
        assertTrue(inSlot(0));
        // Time limit 0 gives no TIME warning in this test; only the 800 quota level is set.
        assertEquals(0, service.setQuota(IMSI, 0, 800));
        assertEquals(0, service.reportTrafficStats(stats(1000, 1.5f, 700, true)));
        // 700 x 1.5 = 1050 reaches the 1000 quota, so the card is removed with reason use_up.
        // Although 1050 >= 800, no QUOTA warning is sent, because the removal comes first.
        wake(); // 1050: removed, and no quota warning
        assertArrayEquals(new int[] {0, 0}, lastEvent());
        assertTrue(!inSlot(0));
        assertEquals(Collections.singletonList("description=use_up pilot=false"),
                sent("com.torleren.SIM_DISABLE"));
        assertEquals(0, sent("com.torleren.USAGE").size());
    }

    @Test
    public void bridgeIndicationsAnswerWithSlotEvents() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        com.android.vendors.bridge.softsim.ISoftSimServiceCallback modem = device.bridge.callback;
        int events = device.bridge.events.size();
        // Enabling the service answers the slot with event 2, and the last bridge log line shows
        // the data sent with it.
        modem.serviceEnabledIndication(0);
        assertArrayEquals(new int[] {0, 2}, lastEvent());
        assertTrue(device.bridge.log.get(device.bridge.log.size() - 1).endsWith("data 3b8000"));
        modem.cardPowerUpIndication(0); // only manufacturer 1 answers
        modem.cardResetIndication(0);
        assertArrayEquals(new int[] {0, 5}, lastEvent());
        modem.serviceRebootedIndication();
        assertArrayEquals(new int[] {0, 1}, lastEvent());
        modem.uimRemoteRadioStateIndication(1, 2); // no card in slot 1
        modem.uimRemoteRadioStateIndication(0, 1);
        modem.uimRemoteRadioStateIndication(0, 2);
        assertArrayEquals(new int[] {0, 1}, lastEvent());
        // Four events in all: enable, reset, reboot and the radio state 2 on slot 0. Power-up,
        // slot 1 and radio state 1 send nothing.
        assertEquals(events + 4, device.bridge.events.size());
        modem.sendEventResponse(0, -2); // busy, but not manufacturer 2
        assertEquals(events + 4, device.bridge.events.size());
    }

    @Test
    public void manufacturerOneResetsAfterASecond() throws Exception {
        device.bridge.manufacturer = 1;
        boot();
        enable(0, IMSI, false, -1);
        long start = System.currentTimeMillis();
        device.bridge.callback.serviceEnabledIndication(0);
        // With manufacturer 1, set before boot, service enable waits at least a second and then
        // sends event 5; power-up is also answered with 5.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertArrayEquals(new int[] {0, 5}, lastEvent());
        device.bridge.callback.cardPowerUpIndication(0);
        assertEquals(5, lastEvent()[1]);
    }

    @Test
    public void busyAnswerFromManufacturerTwoResendsAfterTenSeconds() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        device.bridge.manufacturer = 2;
        int events = device.bridge.events.size();
        long start = System.currentTimeMillis();
        device.bridge.callback.sendEventResponse(0, -2);
        // A -2 answer from manufacturer 2 is resent after at least ten seconds, as a single event
        // 1.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(events + 1, device.bridge.events.size());
        assertArrayEquals(new int[] {0, 1}, lastEvent());
    }

    @Test
    public void savedCardRestoredWhenTheBridgeConnectsWithoutTheAppService() throws Exception {
        boot();
        enable(0, IMSI, false, -1);
        device.stopServices();
        int events = device.bridge.events.size();
        device.startClientService();
        // Starting only the client service, as when the bridge connects, restores the saved card
        // with one event 1. Once the app service is running again, the slot still holds it.
        assertEquals(events + 1, device.bridge.events.size());
        assertArrayEquals(new int[] {0, 1}, lastEvent());
        device.startServices();
        service = device.service;
        assertTrue(inSlot(0));
    }

    @Test
    public void ntpTimeMovesTheExpiryClockOnlyWithBothExtras() throws Exception {
        boot();
        enable(0, IMSI, false, YEAR_2100);
        Intent half = new Intent("vivo.android.intent.action.NTP_TIMES").putExtra("ntpTime", YEAR_2100 + 1000);
        // With only ntpTime the clock does not move, so a 2100 expiry stays in the future. Adding
        // ntpTimeReference makes now 2100 + 1000 ms, so the same expiry has passed and the card is
        // removed.
        device.broadcast(half);
        assertEquals(0, service.setExpiry(IMSI, YEAR_2100));
        device.idle();
        assertTrue(inSlot(0));
        device.broadcast(new Intent(half).putExtra("ntpTimeReference", android.os.SystemClock.elapsedRealtime()));
        assertEquals(0, service.setExpiry(IMSI, YEAR_2100));
        device.idle();
        assertTrue(!inSlot(0));
        assertEquals(Collections.singletonList("description=expire pilot=false"),
                sent("com.torleren.SIM_DISABLE"));
    }
}
