/*
 * A Runnable that makes the given receiver send its alarm broadcast with the captured context;
 * MccChangeReceiver posts it with a delay.
 */
package com.torleren.virtual.softsim.notification.receiver;

import android.content.Context;

class AlarmRunnable implements Runnable {
    final MccChangeReceiver receiver;
    final Context context;

    AlarmRunnable(MccChangeReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void run() {
        receiver.sendAlarmBroadcast(this.context);
    }
}
