/*
 * Starts or stops NotificationTimerService according to the card_action extra. 102 stops it, and
 * 100 starts it with the orderInfo string passed along. Any other value, including the -1 default
 * for a missing extra, does nothing.
 */
package com.torleren.virtual.softsim.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torleren.virtual.softsim.notification.NotificationTimerService;

public class PlanOperateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PlanOperateReceiver", "plan operate action receive");
        int action = intent.getIntExtra("card_action", -1);

        if (action == 102) {
            context.stopService(new Intent(context, NotificationTimerService.class));
        } else if (action == 100) {
            String orderInfo = intent.getStringExtra("orderInfo");
            Intent serviceIntent = new Intent(context, NotificationTimerService.class);
            // If the incoming intent has no orderInfo, the extra is put as null.
            serviceIntent.putExtra("orderInfo", orderInfo);
            context.startService(serviceIntent);
        }
    }

}
