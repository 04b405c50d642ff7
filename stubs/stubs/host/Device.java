package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.torleren.virtual.softsim.ISoftSimService;
import com.torleren.virtual.softsim.ISoftSimServiceCallback;
import com.torleren.virtual.softsim.client.SoftSimClientService;
import com.torleren.virtual.softsim.client.SoftSimProvider;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;
import com.torleren.virtual.softsim.notification.receiver.MccChangeReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.bridge.BridgeStub;
import stubs.telephony.CarriersProvider;
import stubs.telephony.ShadowSubscriberTelephony;

/**
 * The host around the app, as a device and the caller app would be: under Robolectric it installs
 * the packages the app looks up, gives each bridge slot a subscription, registers the bridge
 * stand-in and the app's own service binders for bindService, runs the services the app starts,
 * binds the public service as the caller app and carries out commands. It holds none of the app's
 * logic: after each command it reports what the app did toward its hosts.
 */
public class Device {
    public static final String PACKAGE = "com.torleren.virtual.softsim";
    public static final String CALLER = "com.mobile.iroaming";
    public static final String BRIDGE = "com.android.vendors.bridge.softsim";
    public static final String PROVIDER = PACKAGE + ".provider";
    /** The signing certificate of this app and of the caller app. */
    public static final String APP_SIGNATURE = "3082010a0282010100c0ffee";

    public Application app;
    public final BridgeStub bridge = new BridgeStub();
    public ISoftSimService service;
    public final List<String> output = new ArrayList<>();
    private final Map<String, Integer> uids = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> hostBroadcasts = new ArrayList<>();
    private int broadcastsSeen;
    private int bridgeLogSeen;
    private final Map<Integer, String> notices = new HashMap<>();
    private String carriers = "";
    private final Set<Thread> earlierThreads = new HashSet<>();

    /** Boots the app as the device would, then binds the public service as the caller app. */
    public void boot() throws Exception {
        app = RuntimeEnvironment.getApplication();
        earlierThreads.addAll(Thread.getAllStackTraces().keySet());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures =
                new Signature[] {new Signature(APP_SIGNATURE)};
        installPackage(BRIDGE, "b0b0", 24);
        installPackage(CALLER, APP_SIGNATURE, 1);
        callAs(CALLER);
        List<android.telephony.SubscriptionInfo> subs = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            subs.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                    .buildSubscriptionInfo());
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(subs);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        Robolectric.setupContentProvider(SoftSimProvider.class, PROVIDER);
        ShadowContentResolver.registerProviderInternal("telephony",
                Robolectric.setupContentProvider(CarriersProvider.class));
        // The manifest's MCC receiver also matches the relay it sends to the caller app, which
        // Robolectric would hand back to it; the system delivers that action to it directly.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof MccChangeReceiver) {
                app.unregisterReceiver(w.broadcastReceiver);
            }
        }
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(new ComponentName(BRIDGE, BRIDGE + ".SoftSimService")),
                new ComponentName(BRIDGE, BRIDGE + ".SoftSimService"), bridge);
        startServices();
        registerCallback();
        idle();
    }

    /**
     * Creates the app's services and binds the public one as the caller app does. The client
     * service comes up while the public one is created, as when the public one binds it, so the
     * bridge connects only once both exist.
     */
    public void startServices() {
        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            registerBinder(SoftSimClientService.class);
            startService(com.torleren.virtual.softsim.SoftSimService.class);
        });
        startService(SoftSimClientService.class);
        idle();
        app.bindService(new Intent(app, com.torleren.virtual.softsim.SoftSimService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = ISoftSimService.Stub.asInterface(binder);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        service = null;
                    }
                }, Context.BIND_AUTO_CREATE);
        idle();
    }

    /** Destroys the app's services, as when the system stops them. */
    public void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        service = null;
        setRunning();
        idle();
    }

    /** Starts the client service alone, as the system does when it brings it up without the public one. */
    public void startClientService() {
        startService(SoftSimClientService.class);
        idle();
    }

    /**
     * Creates the service but never calls onStartCommand, and a repeat for a type already running
     * does nothing. On Android, Context.startService delivers onStartCommand on every call.
     */
    public void startService(Class<? extends Service> type) {
        if (services.containsKey(type.getName())) {
            return; // already running
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type);
        services.put(type.getName(), controller);
        setRunning();
        controller.create();
        registerBinder(type);
    }

    /** What bindService hands out for a service of the app, as the system would. */
    private void registerBinder(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), services.get(type.getName()).get().onBind(intent));
    }

    /** The running-services list that ActivityManager reports for the public service. */
    private void setRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (services.containsKey(com.torleren.virtual.softsim.SoftSimService.class.getName())) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.process = PACKAGE;
            info.service = new ComponentName(PACKAGE, com.torleren.virtual.softsim.SoftSimService.class.getName());
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    public void installPackage(String name, String signatureHex, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {new Signature(signatureHex)};
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uids.computeIfAbsent(name, n -> 10000 + uids.size());
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(info.applicationInfo.uid, name);
    }

    /** Makes the next binder calls come from an installed package. */
    public void callAs(String packageName) {
        ShadowBinder.setCallingUid(uids.get(packageName));
    }

    public void registerCallback() throws Exception {
        service.registerCallback(new ISoftSimServiceCallback.Stub() {
            @Override
            public void onServiceReady() {
                output.add("caller: onServiceReady");
            }
        });
    }

    public void idle() {
        awaitWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    public void idleFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long step = 0; step < millis; step += 1000) {
            looper.idleFor(Duration.ofMillis(Math.min(1000, millis - step)));
            runStartedServices();
        }
    }

    /**
     * Waits (up to 10 s) until the app's worker thread (ImsiUsageMonitor, started by the client
     * service) sleeps between its rounds, so what a round woken by the last call did is reported
     * with that call. Threads that ran before boot (an earlier app in the same JVM) are not waited for.
     */
    private void awaitWorkers() {
        long end = System.currentTimeMillis() + 10000;
        // Asleep twice in a row: a thread just woken may still show its sleep for an instant.
        for (int asleepSeen = 0; asleepSeen < 2 && System.currentTimeMillis() < end; ) {
            boolean busy = false;
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = e.getValue();
                boolean worker = false;
                for (StackTraceElement frame : stack) {
                    worker |= frame.getClassName().endsWith(".ImsiUsageMonitor") && frame.getMethodName().equals("run");
                }
                int i = 0;
                while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
                    i++;
                }
                boolean asleep = e.getKey().getState() == Thread.State.TIMED_WAITING && !e.getKey().isInterrupted()
                        && i < stack.length && stack[i].getMethodName().equals("run");
                busy |= worker && !asleep && !earlierThreads.contains(e.getKey());
            }
            asleepSeen = busy ? 0 : asleepSeen + 1;
            try {
                Thread.sleep(asleepSeen == 1 ? 20 : 5);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /** Starts and stops the services the app asks for, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Start requests for classes outside the notification package are dropped here;
            // Android would start those services too.
            if (!name.startsWith(PACKAGE + ".notification")) {
                continue; // a bound service, not a started one
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Sends a broadcast to the app as the system or the caller app would. */
    public void broadcast(Intent intent) {
        if (intent.getAction().equals("vivo.intent.action.USER_COUNTRY_CHANGE")) {
            new MccChangeReceiver().onReceive(app, intent);
        } else {
            hostBroadcasts.add(intent);
            app.sendBroadcast(intent);
        }
        idle();
    }

    /** What telephony reads from the card in a slot: the subscription's subscriber id. */
    public void setSubscriberId(int subId, String imsi) {
        ((ShadowSubscriberTelephony) Shadow.extract(app.getSystemService(TelephonyManager.class)))
                .setSubscriberId(subId, imsi);
    }

    /** The network's service state, as telephony reports it to its listeners. */
    public void setServiceState(int dataRegState) {
        ServiceState state = new ServiceState();
        state.setDataRegState(dataRegState);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(state);
        idle();
    }

    public void setProperty(String key, String value) {
        ShadowSystemProperties.override(key, value);
    }

    /** Calls a public interface method by name; out arrays are given by their length. */
    public String call(String name, List<String> args) throws Exception {
        for (Method method : ISoftSimService.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = parse(types[i], i < args.size() ? args.get(i) : "");
            }
            StringBuilder sb = new StringBuilder(name + " = " + method.invoke(service, values));
            for (Object value : values) {
                if (value != null && value.getClass().isArray()) {
                    sb.append(' ').append(value instanceof byte[]
                            ? BridgeStub.hex((byte[]) value) : Arrays.toString((Object[]) value));
                }
            }
            idle();
            return sb.toString();
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Object parse(Class<?> type, String arg) {
        if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class) {
            return Long.parseLong(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        } else if (type == List.class) {
            return arg.isEmpty() || arg.equals("-") ? new ArrayList<String>()
                    : new ArrayList<>(Arrays.asList(arg.split(",")));
        } else if (type == ImsiTrafficStats.class) {
            ImsiTrafficStats stats = new ImsiTrafficStats();
            for (String pair : arg.split(",")) {
                String[] kv = pair.split("=", 2);
                stats.putString(kv[0], kv[1]);
            }
            return stats;
        } else if (type.isArray()) {
            return Array.newInstance(type.getComponentType(), Integer.parseInt(arg));
        }
        return arg.equals("-") ? "" : arg;
    }

    /** Adds to the output what the app did toward its hosts since the last report. */
    public void report() {
        List<String> bridgeLog = bridge.log;
        synchronized (bridge) {
            output.addAll(bridgeLog.subList(bridgeLogSeen, bridgeLog.size()));
            bridgeLogSeen = bridgeLog.size();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(broadcastsSeen, sent.size())) {
            if (!hostBroadcasts.remove(intent)) {
                output.add("broadcast: " + describe(intent));
            }
        }
        broadcastsSeen = sent.size();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.put(sbn.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> e : now.entrySet()) {
            if (!e.getValue().equals(notices.get(e.getKey()))) {
                output.add("notification " + e.getKey() + ": " + e.getValue());
            }
        }
        for (Integer id : notices.keySet()) {
            if (!now.containsKey(id)) {
                output.add("notification " + id + " cancelled");
            }
        }
        notices.clear();
        notices.putAll(now);
        String rows = carriers();
        if (!rows.equals(carriers)) {
            output.add("carriers: " + rows);
            carriers = rows;
        }
    }

    public String carriers() {
        StringBuilder sb = new StringBuilder();
        for (String table : new String[] {"carriers", "carriers/preferapn"}) {
            try (Cursor c = app.getContentResolver().query(Uri.parse("content://telephony/" + table),
                    null, null, null, null)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                    }
                    sb.append('[').append(row).append(']');
                }
            }
        }
        return sb.toString();
    }

    /** The rows a content query of another app gives, e.g. of the app's own provider. */
    public String query(String uri) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            while (c.moveToNext()) {
                sb.append('[');
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : " ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                sb.append(']');
            }
        }
        return sb.toString();
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            sb.append(" to ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
                sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return sb.toString();
    }
}
