package stubs.bridge;

import com.android.vendors.bridge.softsim.ISoftSimService;
import com.android.vendors.bridge.softsim.ISoftSimServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's soft-SIM bridge (the device's modem service). It answers connect()
 * with its manufacturer id and disconnect() with its slot mask, records every event and call the
 * app makes, keeps the registered callback and plays the modem's part through it: command APDUs
 * and slot indications. The responses the app sends back through sendRequest are recorded too.
 */
public class BridgeStub extends ISoftSimService.Stub {
    public int manufacturer = 0;
    public int slotMask = 0b11;
    /** What transmitApdu answers; -2 is the modem's busy answer. */
    public int eventResult = 0;
    public final List<String> log = new ArrayList<>();
    public final List<int[]> events = new ArrayList<>();
    public ISoftSimServiceCallback callback;
    private byte[] lastResponse;

    @Override
    public int connect() {
        return manufacturer;
    }

    @Override
    public int disconnect() {
        return slotMask;
    }

    @Override
    public synchronized int transmitApdu(int slot, int event, byte[] data, int errCode) {
        events.add(new int[] {slot, event});
        log.add(String.format("bridge: event %d slot %d data %s", event, slot, hex(data)));
        return eventResult;
    }

    @Override
    public synchronized int sendRequest(int slot, int errCode, byte[] response) {
        lastResponse = response;
        log.add(String.format("bridge: response slot %d: %s", slot, hex(response)));
        return 0;
    }

    @Override
    public synchronized int setMode(int rat) {
        log.add("bridge: setMode " + rat);
        return 0;
    }

    @Override
    public synchronized int setAllowedNames(List<String> uids) {
        log.add("bridge: setAllowedNames " + uids);
        return 0;
    }

    @Override
    public synchronized int reset() {
        log.add("bridge: reset");
        return 0;
    }

    @Override
    public int registerCallback(ISoftSimServiceCallback callback) {
        this.callback = callback;
        return 0;
    }

    @Override
    public int unregisterCallback(ISoftSimServiceCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
        return 0;
    }

    /** Sends a command APDU to the card in a slot and returns the card's response, or null. */
    public byte[] apdu(int slot, byte[] command) throws Exception {
        lastResponse = null;
        callback.commandApduIndication(slot, command);
        return lastResponse;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
