/*
 * Holds process-wide static state for the notification code: the application context, the mcc read
 * at startup, and the shared PlanNotifier. init must run before anything uses notifier, because
 * that field starts out null.
 */
package com.torleren.virtual.softsim.notification;

import android.content.Context;

import com.torleren.virtual.softsim.notification.util.PlanNotifier;
import com.torleren.virtual.softsim.notification.util.Utils;

public class NotificationBootstrap {

	public static Context appContext;
	public static PlanNotifier notifier;
	/**
	 * Starts as an empty string and is replaced with the mcc read from the system in init.
	 */
	public static String currentMcc = "";

	public static void init(Context applicationContext) {
		appContext = applicationContext;
		currentMcc = Utils.readSystemMcc();
		notifier = new PlanNotifier(applicationContext);
	}
}
