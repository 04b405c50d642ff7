/*
 * Android service that, in onCreate, builds the IMSI store, card registry, traffic and usage
 * tracking and SIM watching, then wires them into the SoftSimService binder that onBind returns.
 * It also binds to an external SoftSIM service and starts a worker thread that runs the usage
 * monitor. The package-visible fields softSimService and callback hold the remote link. When that
 * link is set, onDestroy unregisters the callback and resets readySignal, and it always unbinds,
 * stops the worker and closes the store.
 */
package com.torleren.virtual.softsim.client;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.vendors.bridge.softsim.ISoftSimService;
import com.torleren.virtual.softsim.client.util.NtpClock;
import com.torleren.virtual.softsim.client.core.CardRegistry;
import com.torleren.virtual.softsim.client.core.SimStateReceiver;
import com.torleren.virtual.softsim.client.core.SimWatcher;
import com.torleren.virtual.softsim.client.core.SoftSimPrefs;
import com.torleren.virtual.softsim.client.core.TrafficUsageTracker;
import com.torleren.virtual.softsim.client.imsi.ImsiDatabase;
import com.torleren.virtual.softsim.client.imsi.ImsiUsageMonitor;

import java.util.concurrent.CountDownLatch;

public class SoftSimClientService extends Service {

	static final String TAG = SoftSimClientService.class.getSimpleName();

	CardRegistry cardRegistry;

	SoftSimService binder;

	private Thread workerThread;

	private ImsiDatabase imsiStore;

	private ImsiUsageMonitor usageMonitor;

	/**
	 * readySignal starts as this same latch. After onDestroy swaps in a fresh one, the two no
	 * longer refer to the same object.
	 */
	static final CountDownLatch initLatch = new CountDownLatch(1);

	public static CountDownLatch readySignal = initLatch;

	/**
	 * One instance per service, because bindService and unbindService must receive the same
	 * connection object.
	 */
	private final ServiceConnection connection = new SoftSimConnection(this);

	@Nullable
	ISoftSimService softSimService;

	@Nullable
	SoftSimServiceCallback callback;

	final void sendServiceReadyNotification(Context context) {
		Log.i(TAG, "sendServiceReadyNotification");
		Intent intent = new Intent();
		try {
			String pName;
			// A missing package throws here, skipping the broadcast.
			Context packageContext = context.createPackageContext("com."
					+ "mobile."
					+ "iroaming", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			pName = packageContext.getPackageName();
			String className = "com.mobile.iroaming.receiver.ServiceReadyReceiver";
			// An explicit class name limits the broadcast to that one receiver in the resolved
			// package.
			intent.setClassName(pName, className);
			intent.setAction("com.torleren.actions.SERVICE_READY");
			// The receiver is reached even if its app was never launched.
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			// Any failure is only printed, and the caller gets no indication that nothing was
			// sent.
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()");
		// Android runs onCreate before onBind, so binder is already built here.
		return binder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		super.onCreate();

		imsiStore = new ImsiDatabase(this);
		SoftSimPrefs prefs = new SoftSimPrefs(this);
		PilotSettings pilotSettings = new PilotSettings(this);

		// One registry is shared by the state receiver, usage monitor, SIM watcher and binder.
		cardRegistry = new CardRegistry(prefs);

		SimStateReceiver simStateListener = new SimStateReceiver(
				this,
				cardRegistry);

		TrafficUsageTracker trafficMonitor = new TrafficUsageTracker(imsiStore);

		usageMonitor = new ImsiUsageMonitor(
				this,
				imsiStore,
				cardRegistry,
				trafficMonitor,
				prefs);

		// The usage monitor is the thread's Runnable, and the thread object is handed to the
		// binder before it is started.
		workerThread = new Thread(usageMonitor);

		SimWatcher simWatcher = new SimWatcher(this, cardRegistry);

		binder = new SoftSimService(
				this,
				imsiStore,
				workerThread,
				prefs,
				pilotSettings,
				cardRegistry,
				simStateListener,
				trafficMonitor,
				simWatcher);

		// Note: Circ. Dep
		usageMonitor.setStub2(binder);
		// Both back-links can be set only after binder exists, because its constructor already
		// needs simWatcher and the worker thread.
		simWatcher.setActiveSim(binder);

		Intent intent = new Intent()
				.setComponent(
						new ComponentName(
								"com.android.vendors.bridge.softsim",
								"com.android.vendors.bridge.softsim.SoftSimService"));

		// BIND_AUTO_CREATE starts the remote service if needed, but the connection arrives
		// asynchronously, so softSimService may still be null afterwards.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		// Started only after usageMonitor has been given the binder, so the worker never runs
		// without it.
		workerThread.start();

		// Paired with the unregister call in onDestroy.
		NtpClock.register(this);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");

		// Tear down the remote link only if the connection ever delivered a service; the binding
		// itself is released either way.
		if (softSimService != null) {
			try {
				softSimService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, "Unable to deregister callback for SoftSIM service",
						e);
			}

			softSimService = null;
			callback = null;
			binder.setService(null);
			// Threads that read readySignal after this block on a new, uncounted latch, and the
			// old latch is not counted down here.
			readySignal = new CountDownLatch(1);
		}
		unbindService(connection);

		// The monitor is stopped and its thread interrupted before the store it uses is closed.
		usageMonitor.stop();
		workerThread.interrupt();
		imsiStore.close();

		NtpClock.unregister(this);

		super.onDestroy();
	}
}
