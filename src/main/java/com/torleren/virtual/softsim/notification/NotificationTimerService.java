/*
 * Service that keeps a plan-enabled notification up to date with the time left on an order.
 * onStartCommand parses the order JSON from the intent extra, registers TimerReceiver, and starts
 * a loop that runs once a second through the static TimerHandler. Each tick calls refreshTimeLeft,
 * which recomputes the remaining time and posts the notification again only on the first run, on a
 * text change, or when a refresh is forced. TimerReceiver sets forceRefresh on an mcc change and
 * restarts the loop on screen-on. onDestroy unregisters the receiver, cancels notification 1 and
 * clears the handler.
 */
package com.torleren.virtual.softsim.notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.torleren.virtual.softsim.client.util.NtpClock;
import com.torleren.virtual.softsim.notification.util.DurationUtils;
import com.torleren.virtual.softsim.notification.util.Utils;
import com.torleren.virtual.softsim.notification.model.OrderModel;

public class NotificationTimerService extends Service{
	
	OrderModel order;

	private long endDate;

	private String lastText = "";
	
	/**
	 * Package-private so that TimerReceiver can set it; it is cleared after the next post.
	 */
	boolean forceRefresh = false;
	
	private boolean textChanged = false;
	private boolean firstRefresh = true;
	
	private BroadcastReceiver screenReceiver = new TimerReceiver(this);
	
	/**
	 * Static so that TimerReceiver can reach it; it is created on the first start and nulled in
	 * onDestroy.
	 */
	static TimerHandler handler;


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("NotificationTimer", "NotificationTimer destroy");
		unregisterReceiver(screenReceiver);
		NotificationBootstrap.notifier.cancelNotification(1);
		handler.removeMessages(0);
		handler = null;
	}
	
	final void refreshTimeLeft() {
	  if (order == null || order.getDataPlan() == null) {
	    return;
	  }
		// Rejects a startDate of 0 or below, because the end date and the countdown are measured
		// from it.
		if (!(order.getStartDate() > 0)) {
			Log.e("NotificationTimer", "startDate <= 0");
			return;
		}
		computeEndDate();
		long currentTime = NtpClock.getNtpTime();
		long diffTime = endDate - currentTime;
		// split into days, hours and minutes
		int[] dhm = DurationUtils.splitDuration(diffTime);
		int d = dhm[0];
		int h = dhm[1];
		int m = dhm[2];
		// Days appear only when there are more than 0. After that, hours appear when there are
		// more than 0, otherwise minutes. For example, d=1, h=0, m=30 appends days then minutes,
		// while d=1, h=2, m=30 shows days and hours and leaves out the minutes.
		StringBuilder sb = new StringBuilder(getString(StringRes.time_left));
		if (d > 0) {
			sb.append(d + getResources().getQuantityString(PluralRes.day, d));
		}
		if (h <= 0) {
			sb.append(m + getResources().getQuantityString(PluralRes.minute, m));
		} else {
			sb.append(h + getResources().getQuantityString(PluralRes.hour, h));
		}
		String timeLeftText = sb.toString();
		if (!timeLeftText.equals(lastText)) {
			Log.d("NotificationTimer", 
			    String.format("left time changed: last time %s new time %s",
			                  lastText, timeLeftText));
			lastText = timeLeftText;
			textChanged = true;
		}
		// Posts again only when something changed, so a tick whose text is unchanged does not post
		// the notification again.
		if (firstRefresh || textChanged || forceRefresh) {
			NotificationBootstrap.notifier.notifyPlanEnabled(
			    lastText,
			    Utils.isInServiceArea(order.getDataPlan()),
          order.getDataPlan().getLocationName(),
          order.getOrderId());
			firstRefresh = false;
			resetRefreshFlags();
		}
	}

	/**
	 * Uses the stored end date when it is positive. Otherwise it adds purchasedDays times
	 * 86,400,000 ms to the start date; for example, 3 days adds 259,200,000. The (long) cast makes
	 * that last multiplication run in long arithmetic.
	 */
	private void computeEndDate() {
		if (order.getEndDate() <= 0 ) {
			endDate = order.getStartDate() + order.getPurchasedDays()
					* 24 * 3600 * (long)1000;
		} else {
			endDate = order.getEndDate();
		}
	}
	
	private void resetRefreshFlags() {
		forceRefresh = false;
		textChanged = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int id) {
		// One handler is reused across later start commands, so each start does not create a new
		// loop object.
		if (handler == null){
			handler = new TimerHandler(this);
		}
		IntentFilter intentFilter = new IntentFilter("redtea.mcc_changed");
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, intentFilter);
		// A null intent or a missing extra leads to Gson parsing empty input, which yields a null
		// order, so no tick is scheduled.
		String orderInfo = intent == null ? "" : intent.getStringExtra("orderInfo");
		order = Utils.getGson().fromJson(orderInfo, OrderModel.class);
		if (order != null) {
			handler.sendEmptyMessage(0);
		}
		return super.onStartCommand(intent, flags, id);
	}

}
