package stubs.host;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.bridge.BridgeStub;

/**
 * The app's start: boots it under Robolectric with Device as its host, then reads commands from
 * standard input, one a line, and prints each result and what the app did toward its hosts.
 * "prop" lines before the first other command are set before the app boots.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartSession {
    private final Device device = new Device();
    private boolean booted;

    @Test
    public void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> words = new ArrayList<>(Arrays.asList(line.split("\\s+")));
            String command = words.remove(0);
            try {
                if (!booted && !command.equals("prop")) {
                    device.boot();
                    booted = true;
                }
                String result = execute(command, words);
                if (result != null) {
                    System.out.println(result);
                }
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
                cause.printStackTrace();
            }
            if (booted) {
                device.report();
                for (String out : device.output) {
                    System.out.println("  " + out);
                }
                device.output.clear();
            }
        }
    }

    private String execute(String command, List<String> args) throws Exception {
        switch (command) {
            case "prop":
                device.setProperty(args.get(0), args.size() > 1 ? args.get(1) : "");
                return null;
            case "caller":
                if (args.size() > 1) {
                    device.installPackage(args.get(0), args.get(1), 1);
                }
                device.callAs(args.get(0));
                return null;
            case "install":
                device.installPackage(args.get(0), "0123", 1);
                device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + args.get(0))));
                return null;
            case "apdu":
                byte[] response = device.bridge.apdu(Integer.parseInt(args.get(0)), unhex(args.get(1)));
                return response == null ? "no response" : BridgeStub.hex(response);
            case "indicate":
                indicate(args);
                device.idle();
                return null;
            case "bridge":
                if (args.get(0).equals("manufacturer")) {
                    device.bridge.manufacturer = Integer.parseInt(args.get(1));
                } else if (args.get(0).equals("slots")) {
                    device.bridge.slotMask = Integer.parseInt(args.get(1));
                } else {
                    device.bridge.eventResult = Integer.parseInt(args.get(1));
                }
                return null;
            case "broadcast":
                Intent intent = new Intent(args.get(0));
                for (String extra : args.subList(1, args.size())) {
                    String[] kv = extra.split("=", 2);
                    putExtra(intent, kv[0], kv[1]);
                }
                device.broadcast(intent);
                return null;
            case "wait":
                device.idleFor(Long.parseLong(args.get(0)));
                return null;
            case "stop":
                device.stopServices();
                return null;
            case "start":
                if (!args.isEmpty() && args.get(0).equals("client")) {
                    device.startClientService();
                    return null;
                }
                device.startServices();
                device.registerCallback();
                device.idle();
                return null;
            case "carriers":
                return device.carriers();
            case "subscriber":
                device.setSubscriberId(Integer.parseInt(args.get(0)), args.get(1));
                return null;
            case "servicestate":
                device.setServiceState(Integer.parseInt(args.get(0)));
                return null;
            case "query":
                return device.query(args.get(0));
            default:
                return device.call(command, args);
        }
    }

    private void indicate(List<String> args) throws Exception {
        com.android.vendors.bridge.softsim.ISoftSimServiceCallback cb = device.bridge.callback;
        int slot = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
        int arg = args.size() > 2 ? Integer.parseInt(args.get(2)) : 0;
        switch (args.get(0)) {
            case "enabled": cb.serviceEnabledIndication(slot); break;
            case "disabled": cb.serviceDisabledIndication(slot); break;
            case "powerup": cb.cardPowerUpIndication(slot); break;
            case "powerdown": cb.cardPowerDownIndication(slot); break;
            case "reset": cb.cardResetIndication(slot); break;
            case "rebooted": cb.serviceRebootedIndication(); break;
            case "radio": cb.uimRemoteRadioStateIndication(slot, arg); break;
            case "eventresponse": cb.sendEventResponse(slot, arg); break;
            case "apduresponse": cb.sendApduResponse(slot, arg); break;
            default: throw new IllegalArgumentException("no indication " + args.get(0));
        }
    }

    /** Extras: 12 is an int, 12L a long, true/false a boolean, anything else a string. */
    private static void putExtra(Intent intent, String key, String value) {
        if (value.matches("-?\\d+")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else if (value.matches("-?\\d+L")) {
            intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
        } else if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
