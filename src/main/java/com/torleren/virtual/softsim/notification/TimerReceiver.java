/*
 * Handles the two broadcasts that NotificationTimerService registers for. An mcc change sets
 * forceRefresh, so the next tick posts the notification again even when the text is unchanged.
 * Screen-on queues an immediate tick through the service's static handler, but only when an order
 * has been loaded.
 */
package com.torleren.virtual.softsim.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class TimerReceiver extends BroadcastReceiver{
	
	
	final NotificationTimerService service;
	
	TimerReceiver (NotificationTimerService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("redtea.mcc_changed")) {
			service.forceRefresh = true;
		}
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// A null order means onStartCommand never started the loop, so screen-on does nothing.
			if (service.order != null) {
				NotificationTimerService.handler.sendEmptyMessage(0);
				Log.e("NotificationTimer", "screen on to activate handler");
			}
		}
	}

}
