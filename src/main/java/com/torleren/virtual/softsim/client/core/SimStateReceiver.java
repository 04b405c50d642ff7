/*
 * Listens for the platform SIM state broadcast while soft SIM cards are managed, and reacts per
 * slot. onReceive ignores slots with no card in CardRegistry and forwards every other event to a
 * receiver in another package. For a non-negative subscription whose subscriber ID matches the
 * card's IMSI, it then dispatches ABSENT, IMSI or LOADED. LOADED applies a brand through a retried
 * BrandOverrideTask, sets the display name and attaches a SubIdStateListener; ABSENT detaches that
 * listener. prepare2 registers the receiver once, and finishSlot tears everything down when the
 * registry is empty.
 */
package com.torleren.virtual.softsim.client.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.apdu.CardProfile;
import com.torleren.virtual.softsim.client.util.ApnConfigurator;
import com.torleren.virtual.softsim.client.util.RetryHandler;
import com.torleren.virtual.softsim.client.util.SimBrandOverride;
import com.torleren.virtual.softsim.client.util.SubscriptionHelper;

public class SimStateReceiver extends BroadcastReceiver {

    private static final String TAG = SimStateReceiver.class.getSimpleName();

    /**
     * Package-visible so BrandOverrideTask can reach it through the receiver instance it is given.
     */
    final SimBrandOverride brandOverride;
    private final Context context;
    private final TelephonyManager telephonyManager;
    private final ApnConfigurator cellularSettings;
    private final CardRegistry cardRegistry;
    private final SubscriptionHelper subscriptionMapper;
    /**
     * Prevents registering or unregistering twice. It is only changed inside the synchronized
     * prepare2 and finishSlot.
     */
    private boolean registered = false;
    /**
     * Holds one SubIdStateListener per slot id; the capacity of 2 is only an initial size.
     */
    private final SparseArray<SubIdStateListener> phoneStateListeners = new SparseArray<>(2);

    public SimStateReceiver(Context context, CardRegistry cardRegistry) {
        this.context = context;
        this.cardRegistry = cardRegistry;
        this.cellularSettings = new ApnConfigurator(context);
        this.brandOverride = new SimBrandOverride(context);
        this.subscriptionMapper = new SubscriptionHelper(context);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void restoreCellularSettings2() {
        Log.i(TAG, "restoreCellularSettings() ");
        cellularSettings.clearApn2();
    }

    /**
     * Targets a named receiver class in the package com.mobile.iroaming. createPackageContext
     * throws if that package is absent, and the catch only prints the trace, so onReceive carries
     * on.
     */
    private void sendSimStateChangeNotification(Context context, int slotId, int subId, String ss) {
        Log.i(TAG, String.format("sendSimStateChangeNotification(slotId: %d, subId: %d, ss: %s)", slotId, subId, ss));
        Intent intent = new Intent();
        try {
            intent.setClassName(context.createPackageContext("com.mobile.iroaming", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY), "com.torleren.masterbase.core.receiver.SoftSimStateReceiver");
            intent.setAction("com.torleren.SIM_STATE_CHANGED");
            // Lets the broadcast reach the target app even while it is stopped. setFlags replaces
            // any earlier flags on the intent.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("slot", slotId);
            intent.putExtra("subscription", subId);
            intent.putExtra("ss", ss);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only detaches the slot's listener; onReceive then falls through to onImsi2 as well.
     */
    private void onAbsent2(int slotId, int subId) {
        Log.i(TAG, "onAbsent()");
        unregisterPhoneStateListener2(slotId);
    }

    private void onImsi2(int slotId, int subId) {
        Log.i(TAG, "onImsi()");
    }

    /**
     * get() throws IllegalStateException if the card was removed after onReceive's hasCard2 check.
     */
    private void onLoaded2(int slotId, int subId) {
        Log.i(TAG, "onLoaded()");
        CardApplet card = cardRegistry.getCard2(slotId).get();
        CardProfile profile = card.getProfile();
        // An empty SPN falls back to fixed names. Example: SPN "" gives brand "Acme" and display
        // name "Acme Cellular", while SPN "X" is used for both.
        String carrierName = !profile.getSpn().isEmpty() ? profile.getSpn() : "Acme";
        String displayName = !profile.getSpn().isEmpty() ? profile.getSpn() : "Acme Cellular";
        // start(true) runs the first attempt at once on this thread. Failures retry every 3000 ms
        // on this thread's looper, for up to 21 attempts in total.
        new RetryHandler(
                new BrandOverrideTask(this, subId, carrierName),
                20,
                3000
        ).start(true);
        subscriptionMapper.setDisplayName2(subId, displayName);
        registerPhoneStateListener2(context, slotId, subId);
    }

    /**
     * Stops delivery with LISTEN_NONE before dropping the entry; a slot with no listener is simply
     * left unchanged.
     */
    private void unregisterPhoneStateListener2(int slotId) {
        Log.i(TAG, String.format("unregisterPhoneStateListener(slotId: %d)", slotId));
        SubIdStateListener listener = phoneStateListeners.get(slotId);
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListeners.remove(slotId);
    }

    /**
     * slotId is only logged. Registration covers all slots and happens at most once until
     * finishSlot unregisters.
     */
    public synchronized void prepare2(int slotId) {
        Log.i(TAG, String.format("prepare(slotId: %d)", slotId));
        if (!registered) {
            context.registerReceiver(this, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
            registered = true;
        }
    }

    /**
     * Teardown happens only when CardRegistry has no slots left. The last card must therefore
     * already be removed, or this call only detaches the slot's listener.
     */
    public synchronized void finishSlot(int slotId) {
        Log.i(TAG, String.format("finish(slotId: %d)", slotId));
        unregisterPhoneStateListener2(slotId);
        if (cardRegistry.getSlots().isEmpty()) {
            restoreCellularSettings2();
            if (registered) {
                context.unregisterReceiver(this);
            }
            registered = false;
        }
    }

    /**
     * Replacing any existing listener first keeps repeated LOADED events from stacking listeners
     * for one slot.
     */
    public void registerPhoneStateListener2(Context context, int slotId, int subId) {
        Log.i(TAG, String.format("registerPhoneStateListener(slotId: %d)", slotId));
        if (phoneStateListeners.get(slotId) != null) {
            unregisterPhoneStateListener2(slotId);
        }
        SubIdStateListener phoneStateListener = new SubIdStateListener(context, slotId, subId);
        // Only service-state changes are requested; the listener derives its data registration
        // report from them.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        phoneStateListeners.put(slotId, phoneStateListener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing slot or subscription extras read as -1. A subId of -1 skips the IMSI check and
        // dispatch below.
        int slotId = intent.getIntExtra("slot", -1);
        int subId = intent.getIntExtra("subscription", -1);
        String ss = intent.getStringExtra("ss");
        Log.i(TAG, String.format("onReceive(slot: %d, subscription: %d, ss: %s)", slotId, subId, ss));

        if (!cardRegistry.hasCard2(slotId)) {
            // No soft SIM card in this slot
            return;
        }
        // Forwarded before the IMSI check, so events for a mismatched subscription are still sent
        // on.
        sendSimStateChangeNotification(context, slotId, subId, ss);

        if (subId >= 0) {
            // A null subscriber ID counts as changed, because String.equals(null) is false.
            boolean isImsiChanged = !(cardRegistry.getCard2(slotId).get().getProfile()).getImsi()
                    .equals(subscriptionMapper.getSubscriberId(subId));

            if (isImsiChanged) {
                // The subscription's IMSI is not the one of the card in this slot
                return;
            }
            // ss must be non-null here, since a switch on a null String throws
            // NullPointerException.
            switch (ss) {
                case "ABSENT":
                    onAbsent2(slotId, subId);
                    // falls through to IMSI
                case "IMSI":
                    onImsi2(slotId, subId);
                    break;
                case "LOADED":
                    onLoaded2(slotId, subId);
                    break;
                default:
                    break;
            }
        }
    }

}
