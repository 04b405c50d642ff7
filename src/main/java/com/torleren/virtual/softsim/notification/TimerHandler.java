/*
 * Drives the refresh that runs once a second. Handling a message calls refreshTimeLeft on the
 * service and schedules message 0 again one second later. The loop ends only when the messages are
 * removed or the service can no longer be reached. The WeakReference lets the service be garbage
 * collected even while messages are still queued.
 */
package com.torleren.virtual.softsim.notification;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

class TimerHandler extends Handler {
	
	WeakReference<NotificationTimerService> serviceRef;
	
	public TimerHandler(NotificationTimerService service) {
		serviceRef = new WeakReference<NotificationTimerService>(service);
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (serviceRef == null) {
			Log.e("NotificationTimer", "serviceWf null");
			return;
		}
		NotificationTimerService service = serviceRef.get();
		if (service == null) {
			Log.e("NotificationTimer", "service null");
			return;
		}
		service.refreshTimeLeft();
		// The next tick is scheduled only after a successful refresh, so a missing reference or a
		// collected service ends the chain.
		sendEmptyMessageDelayed(0, 1000);
	}

}
