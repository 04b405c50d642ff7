/*
 * Holds the state for watching soft SIM slots. This includes the shared CardRegistry, a
 * TelephonyManager, a SubscriptionHelper, a Timer, a concurrent map of pending
 * TimeoutChecker.MyTask entries keyed by integer, and the active SoftSimService. Only the
 * constructor and setActiveSim touch this state here.
 */
package com.torleren.virtual.softsim.client.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torleren.virtual.softsim.client.SoftSimService;
import com.torleren.virtual.softsim.client.util.SubscriptionHelper;

import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SimWatcher {
    private static final String TAG = SimWatcher.class.getSimpleName();

    private final CardRegistry cardRegistry;
    private final SubscriptionHelper subscriptionMapper;
    private final Context context;
    private final TelephonyManager telephonyManager;

    /**
     * new Timer() starts its background thread as soon as the watcher is constructed.
     */
    private final Timer timer = new Timer();
    private final ConcurrentMap<Integer, TimeoutChecker.MyTask> pendingTasks = new ConcurrentHashMap<>();

    /**
     * Not synchronized. setActiveSim overwrites it and accepts null.
     */
    private SoftSimService activeSim;

    public SimWatcher(Context context, CardRegistry cardRegistry) {
        this.context = context;
        this.cardRegistry = cardRegistry;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.subscriptionMapper = new SubscriptionHelper(context);
    }

    public void setActiveSim(SoftSimService activeSim) {
        this.activeSim = activeSim;
    }
}
