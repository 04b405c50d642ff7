/*
 * Reacts to a broadcast by forwarding a country-change broadcast to a receiver in another package,
 * then compares the system MCC with the stored last MCC. When the current MCC is the default and
 * the stored one is not the excluded MCC, it posts an AlarmRunnable that later calls
 * sendAlarmBroadcast. A non-empty MCC that differs from the stored one is saved through
 * MccPreferences, copied to shared state and announced by broadcast. Both outgoing broadcasts
 * catch and print any failure.
 */
package com.torleren.virtual.softsim.notification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.torleren.virtual.softsim.notification.NotificationBootstrap;
import com.torleren.virtual.softsim.notification.util.MccPreferences;
import com.torleren.virtual.softsim.notification.util.Utils;

public class MccChangeReceiver extends BroadcastReceiver {

    public static String tag = "MccChangeReceiver";
    /**
     * Both values are read afresh on each onReceive, so a change to these public statics alters
     * the next check.
     */
    public static String defaultMcc = "460";
    public static String excludedMcc = "455";

    /**
     * The intent names the target receiver class explicitly, and FLAG_INCLUDE_STOPPED_PACKAGES
     * lets it reach that package even in the stopped state. If the other package is not installed,
     * createPackageContext throws and nothing is sent.
     */
    private void sendMccChangeBroadcast(Context context) {
        Log.i(tag, "sendMccChangeNotification()");
        Intent intent = new Intent();
        try {
            Context otherContext = context.createPackageContext("com.mobile.iroaming",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            intent.setClassName(otherContext, "com.mobile.iroaming.receiver.MccChangeReceiver");
            intent.setAction("vivo.intent.action.USER_COUNTRY_CHANGE");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private, so AlarmRunnable in this package can call it. It builds the explicit intent
     * the same way as sendMccChangeBroadcast, only with the alarm receiver class and action.
     */
    final void sendAlarmBroadcast(Context context) {
        Log.i(tag, "sendAlarmNotification()");
        Intent intent = new Intent();
        try {
            Context otherContext = context.createPackageContext("com.mobile.iroaming",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            intent.setClassName(otherContext, "com.mobile.iroaming.receiver.AlarmReceiver");
            intent.setAction("com.mobile.iroaming.ALARM_RECEIVER");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "Mcc changed and receive broadcast from examplevendor.");
        // The country-change broadcast goes out on every call, before and regardless of the MCC
        // checks.
        sendMccChangeBroadcast(context);

        // With nothing stored yet, getLastMcc falls back to 460, so a first reading of 460 is not
        // treated as a change.
        String lastMcc = MccPreferences.getLastMcc();
        // Empty when the property cannot be read or reads 00.
        String currentMcc = Utils.readSystemMcc();
        // Schedule the alarm broadcast three minutes after switching to MCC 460, unless the last MCC was 455
        if (TextUtils.equals(currentMcc, defaultMcc)
                && !TextUtils.equals(lastMcc, excludedMcc)) {
            Log.i(tag, "postDelayed");
            // 3 * 60 * 1000 = 180000 ms. Example: stored 460 and current 460 still posts, since
            // only a stored 455 blocks it.
            new Handler().postDelayed(new AlarmRunnable(this, context), 3 * 60 * 1000);
        }

        // An empty MCC (unreadable or "00") never overwrites the stored one. Only a real change is
        // saved, copied into NotificationBootstrap.currentMcc and announced.
        if (!currentMcc.equals("")
                && !currentMcc.equals(lastMcc)) {
            MccPreferences.saveLastMcc(currentMcc);

            NotificationBootstrap.currentMcc = currentMcc;
            // Sent after NotificationBootstrap.currentMcc is updated, so anything reacting to it
            // sees the new MCC.
            context.sendBroadcast(new Intent("redtea.mcc_changed"));
        }
    }
}
