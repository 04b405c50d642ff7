/*
 * Decides whether a service running in this app's process is listed by ActivityManager, using each
 * entry's timing fields. listRunningServices copies up to 200 RunningServiceInfo entries into
 * UsageRecord objects, with the process name as label, activeSince as start and lastActivityTime
 * as end. isAppServiceRunning then scans those records for the package name.
 */
package com.torleren.virtual.softsim.client.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class RunningServiceChecker {
    private static final String TAG = RunningServiceChecker.class.getSimpleName();

    private Context context;

    public RunningServiceChecker(Context context) {
        this.context = context;
    }

    private List<UsageRecord> listRunningServices() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated, and on API 26 and later it lists only the caller's own
        // services.
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(200);

        List<UsageRecord> records = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo rsi : runningServices) {
            UsageRecord record = new UsageRecord(this);
            record.setLabel(rsi.process);
            record.setStartTime(rsi.activeSince);
            record.setEndTime(rsi.lastActivityTime);
            records.add(record);
        }
        return records;
    }

    public boolean isAppServiceRunning() {
        String appName = context.getPackageName();
        for (UsageRecord record : listRunningServices()) {
            // Entries without a process name are skipped. A service in a named process such as
            // "pkg:remote" has a label different from the package name, so it does not match.
            if (record.getLabel() == null) {
                continue;
            }
            if (!record.getLabel().equals(appName)) {
                continue;
            }
            // elapsedRealtime minus uptimeMillis is the time spent in deep sleep since boot.
            long deepSleepTime = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
            // Matches only if start minus end is within 100 ms of the deep sleep time. Example:
            // start 5000, end 2000 and deep sleep 3050 gives |3000 - 3050| = 50, which returns
            // true.
            boolean isInAfter = Math.abs(record.getStartTime() - record.getEndTime() - deepSleepTime) >= 100;
            if (!isInAfter) {
                return true;
            }
        }
        return false;
    }
}
