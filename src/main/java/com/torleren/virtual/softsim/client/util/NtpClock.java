/*
 * Keeps a clock corrected by an NTP reading. Once both base values are set, getNtpTime adds the
 * time elapsed since the elapsed-realtime base to the NTP base; until then it returns the wall
 * clock. The base values and the single receiver are static and shared across the process.
 */
package com.torleren.virtual.softsim.client.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.torleren.virtual.softsim.client.NtpTimeReceiver;

public class NtpClock {

    private static NtpTimeReceiver receiver=null;

    private static long ntpBaseTime = -1;
    private static long elapsedBaseTime = -1;

    public static long getNtpTime() {
        long baseTime = System.currentTimeMillis();
        if(ntpBaseTime != -1 && elapsedBaseTime != -1){
            // For example, an NTP base of 1000000 taken at elapsed 5000 and read at elapsed 8000
            // gives 1003000; elapsed realtime is not moved by wall-clock changes.
            baseTime = ntpBaseTime + (SystemClock.elapsedRealtime() - elapsedBaseTime);
        }
         return baseTime;
    }

    public static void register(Context context){
        // Repeated registration does nothing until unregister clears the receiver.
        if(receiver==null){
            receiver=new NtpTimeReceiver();
            IntentFilter intentFilter = new IntentFilter("vivo.android.intent.action.NTP_TIMES");
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregister(Context context){
        if(receiver!=null){
            try {
                // Any exception from unregistering is ignored, so the receiver is still cleared.
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver=null;
        }
    }

    public static void setNtpBaseTime(long ntpTime){
        NtpClock.ntpBaseTime = ntpTime;
    }

    public static void setElapsedBaseTime(long elapsedBaseTime){
        NtpClock.elapsedBaseTime = elapsedBaseTime;
    }
}
