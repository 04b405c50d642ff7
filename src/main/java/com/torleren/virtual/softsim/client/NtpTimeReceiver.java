/*
 * Reads a network time and its elapsed-time reference from a broadcast and stores both as the
 * NtpClock base values.
 */
package com.torleren.virtual.softsim.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torleren.virtual.softsim.client.util.NtpClock;

public class NtpTimeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if ("vivo.android.intent.action.NTP_TIMES".equals(intent.getAction())) {
      long ntpTime = intent.getLongExtra("ntpTime", -1);
      long ntpTimeReference = intent.getLongExtra("ntpTimeReference", -1);
      // -1 marks a missing extra, and both bases are updated together or not at all.
      if (ntpTime == -1 || ntpTimeReference == -1) {
        return;
      }

      NtpClock.setNtpBaseTime(ntpTime);
      NtpClock.setElapsedBaseTime(ntpTimeReference);
    }
  }
}
