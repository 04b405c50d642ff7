/*
 * Drives the public ISoftSimService of a booted stub device, then checks the result from the modem
 * side by sending APDUs through the bridge. Profiles are added with startSession and activated in
 * a slot with configure. They are then exercised with select, read and AUTHENTICATE commands whose
 * expected answers follow from the fixed IMSI and keys. Return codes such as 0, 1, -1, -2 and 3
 * are asserted exactly, so they form part of the service's contract as tested here.
 */
package com.torleren.virtual.softsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;

import com.torleren.virtual.softsim.client.SoftSimClientService;
import com.torleren.virtual.softsim.codec.HexString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;

import stubs.host.Device;

/**
 * The public interface as the caller app reaches it: public service, client binder, bridge.
 * Keys are 3GPP TS 35.208 test set 1.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String IMSI = "001010123456789";
    private static final String K = "465b5ce8b199b49faa5f0a2ee238a6bc";
    private static final String OPC = "cd63cb71954a9f4e48a5994e37a02baf";
    /**
     * The command is INS 88 with Lc 22, that is 34 bytes: a length byte 10 and 16 bytes, repeated
     * twice.
     */
    private static final String AUTHENTICATE = "008800812210" + "23553cbe9637a89d218ae64dae47bf35"
            + "10" + "55f328b43577b9b94a9ffac354dfafb3";
    /**
     * This empty list is passed for the list parameters that these tests leave empty.
     */
    private static final List<String> NONE = Collections.emptyList();

    private final Device device = new Device();
    private ISoftSimService service;

    /**
     * Runs before every test, so each test works on a newly booted device and its service.
     */
    @Before
    public void boot() throws Exception {
        device.boot();
        service = device.service;
    }

    /**
     * Fixes every argument except IMSI, Ki, ICCID, ACC, HPLMN and Ki mode, and returns the
     * service's result code, which is 0 in the successful calls below.
     */
    private int addProfile(String imsi, String ki, String iccid, String acc, String hplmn, int kiMode)
            throws Exception {
        return service.startSession(imsi, ki, OPC, iccid, acc, "Test", "internet", 0, hplmn,
                Collections.singletonList("00101"), "00101", NONE, NONE, 0, kiMode, false, -1);
    }

    /**
     * The first argument is 0, as in every call here. Spaces are removed from the response hex so
     * it compares with the compact strings in the tests, where the status word comes last.
     */
    private String apdu(String hex) throws Exception {
        byte[] r = device.bridge.apdu(0, HexString.parse(hex).toByteArray());
        return HexString.ofBytes(r)
                .toString().replace(" ", "");
    }

    /**
     * Throws if the bridge has recorded no event yet.
     */
    private int[] lastEvent() {
        return device.bridge.events.get(device.bridge.events.size() - 1);
    }

    @Test
    public void callerCheckRefusesForeignSignatures() throws Exception {
        assertEquals(1, service.refresh());
        device.installPackage("com.other.app", "0badc0de", 1);
        device.callAs("com.other.app");
        // The same calls are refused with -2 once the caller is another app whose signature is
        // unknown.
        assertEquals(-2, service.refresh());
        assertEquals(-2, service.initBridge());
        assertEquals(-2, service.configure(0, IMSI));
        // A signature whose SHA-1 is in the stored whitelist is accepted.
        String sha1 = com.google.common.hash.Hashing.sha1()
                .hashBytes(new android.content.pm.Signature("0badc0de").toByteArray()).toString();
        // Guava's toString gives lower-case hex, while the stored entry is upper-case. commit is
        // synchronous, so the next refresh sees the new entry.
        device.app.getSharedPreferences("whitelist", 0).edit()
                .putStringSet("certificates", Collections.singleton(sha1.toUpperCase())).commit();
        assertEquals(1, service.refresh());
    }

    @Test
    public void callbacksAndBridgeQueries() throws Exception {
        final int[] ready = {0};
        ISoftSimServiceCallback cb = new ISoftSimServiceCallback.Stub() {
            @Override
            public void onServiceReady() {
                ready[0]++;
            }
        };
        // Registering calls onServiceReady at once, and a second unregister of the same callback
        // returns 1.
        assertEquals(0, service.registerCallback(cb));
        assertEquals(1, ready[0]);
        assertEquals(0, service.unregisterCallback(cb));
        assertEquals(1, service.unregisterCallback(cb));

        assertEquals(3, service.initBridge());
        assertEquals(1, service.refresh());
        // With this property set, refresh returns 3 instead of 1.
        device.setProperty("ro.mtk_trustonic_tee_support", "1");
        assertEquals(3, service.refresh());
    }

    /** The client service's connections to the bridge that are still bound. */
    private List<ServiceConnection> bridgeConnections() {
        List<ServiceConnection> found = new ArrayList<>();
        for (ServiceConnection c : shadowOf(device.app).getBoundServiceConnections()) {
            if (c.getClass().getName().endsWith(".client.SoftSimConnection")) {
                found.add(c);
            }
        }
        return found;
    }

    @Test
    public void bridgeConnectionLostThenBack() throws Exception {
        // A bridge call made while the bridge is gone waits for it to connect again.
        ServiceConnection connection = bridgeConnections().get(0);
        ComponentName bridge = new ComponentName(Device.BRIDGE, Device.BRIDGE + ".SoftSimService");
        connection.onServiceDisconnected(bridge);
        // The call runs on another thread; the 300 ms sleep lets it reach its wait before the
        // connection is restored, and get then returns its result.
        FutureTask<Integer> call = new FutureTask<>(service::initBridge);
        new Thread(call).start();
        Thread.sleep(300);
        connection.onServiceConnected(bridge, device.bridge);
        assertEquals(3, (int) call.get());

        // A client service whose bridge never delivers a service still releases the binding.
        Intent intent = new Intent().setComponent(bridge);
        // The bind for this intent yields a null service, and after create and destroy only the
        // original connection is still bound.
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(intent, bridge, null);
        Robolectric.buildService(SoftSimClientService.class).create().destroy();
        assertEquals(1, bridgeConnections().size());
    }

    @Test
    public void profileLifecycleThroughTheBridge() throws Exception {
        assertEquals(0, addProfile(IMSI, K, "89860012345678901234", "0001", "00101", 0));
        assertEquals(0, service.queryProfile(IMSI));
        assertEquals(1, service.queryProfile("001019999999999"));

        // Activating slot 0 records event {0, 1}; deactivate later records {0, 0}.
        assertEquals(0, service.configure(0, IMSI));
        assertArrayEquals(new int[] {0, 1}, lastEvent());
        String[] out = new String[1];
        assertEquals(0, service.setWhitelist(0, out));
        assertEquals(IMSI, out[0]);
        assertEquals(1, service.setWhitelist(1, new String[1]));
        assertTrue(device.carriers().contains("apn=internet numeric=00101"));
        try (Cursor c = device.app.getContentResolver().query(
                Uri.parse("content://" + Device.PROVIDER), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // The modem reads the card in the slot.
        assertTrue(apdu("00A4040410A0000000871002FF86FFFF89FFFFFFFF").endsWith("9000"));
        apdu("00A4000C026F07");
        // The nine bytes are 08, then 09 with the first IMSI digit 0 in the high nibble, then 10
        // 10 10 32 54 76 98 as the digit pairs 01 01 01 23 45 67 89 with their nibbles swapped,
        // followed by status 9000.
        assertEquals("0809101010325476989000", apdu("00B0000009"));
        // The expected prefix is tag DB, then length 08, then the result bytes for test set 1.
        assertTrue(apdu(AUTHENTICATE).startsWith("DB08A54211D5E3BA50BF"));

        assertEquals(0, service.deactivate(0));
        assertArrayEquals(new int[] {0, 0}, lastEvent());
        assertEquals(1, service.setWhitelist(0, new String[1]));
        // Entries tagged sub_id are stripped before checking that no carrier row remains.
        assertEquals("", device.carriers().replaceAll("\\[sub_id[^]]*]", ""));
        List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        Intent plan = sent.get(sent.size() - 1);
        assertEquals("redtea.operator_plan", plan.getAction());
        assertEquals(102, plan.getIntExtra("card_action", 0));
        assertEquals(0, service.deleteProfile(IMSI));
        assertEquals(1, service.queryProfile(IMSI));
    }

    @Test
    public void profileDefaultsAndWrappedKi() throws Exception {
        byte[] key = new byte[300];
        // The service fills the buffer with an X.509-encoded RSA public key and returns its
        // length; a 10-byte buffer is too small and gives 0.
        int length = service.transmitCommand(1, key);
        assertTrue(length > 0);
        assertEquals(0, service.transmitCommand(1, new byte[10]));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Arrays.copyOf(key, length))));
        String wrappedKi = HexString.ofBytes(rsa.doFinal(HexString.parse(K).toByteArray())).toString();
        // Empty ICCID, ACC and HPLMN take their defaults; the Ki comes RSA-wrapped (mode 2).
        assertEquals(0, addProfile(IMSI, wrappedKi, "", "", "", 2));
        // Ki mode 3 with a plain Ki is refused with 1.
        assertEquals(1, addProfile("001010123456780", K, "", "", "", 3));
        assertEquals(0, service.configure(0, IMSI));

        // The same response prefix as with the plain Ki shows the wrapped Ki was unwrapped to K.
        assertTrue(apdu(AUTHENTICATE).startsWith("DB08A54211D5E3BA50BF"));
        apdu("00A40004023F00");
        // P1 82 has bit 0x80 set, so the read addresses SFI 2 of the selected MF directly and
        // reads 10 bytes from offset 0.
        assertTrue(apdu("00B082000A").startsWith("98"));
        apdu("00A4040410A0000000871002FF86FFFF89FFFFFFFF");
        apdu("00A4000C026F78");
        assertEquals("02009000", apdu("00B0000002"));
    }

    @Test
    public void refusals() throws Exception {
        assertEquals(0, addProfile(IMSI, K, "", "", "", 0));
        // Selecting profile 2 returns 0 but leaves configure failing with 1 until profile 0 is
        // selected again.
        assertEquals(0, service.selectProfile(2));
        assertEquals(1, service.configure(0, IMSI));
        assertEquals(0, service.selectProfile(0));
        assertEquals(0, service.configure(0, IMSI));
        // No card in slot 1: the bridge still takes the event.
        assertEquals(1, service.configure(1, "001019999999999"));

        // A public service whose client service is not there answers -1 at once.
        Intent client = new Intent(device.app, SoftSimClientService.class);
        // The bind to the client service yields null, so the lone public service has nothing to
        // forward to.
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(
                client, client.getComponent(), null);
        com.torleren.virtual.softsim.SoftSimService lone =
                Robolectric.buildService(com.torleren.virtual.softsim.SoftSimService.class).create().get();
        ISoftSimService unready = ISoftSimService.Stub.asInterface(lone.onBind(new Intent()));
        assertEquals(-1, unready.refresh());
        assertEquals(-1, unready.initBridge());
    }
}
