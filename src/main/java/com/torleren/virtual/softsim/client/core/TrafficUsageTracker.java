/*
 * Reports mobile data usage per IMSI as the larger of two values: the live byte count from
 * TrafficStatsReader and the value saved in ImsiDatabase. When the live value is larger, it is
 * written back. The stored figure therefore only grows, and a live count lower than the stored one
 * never lowers the reported usage.
 */
package com.torleren.virtual.softsim.client.core;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Optional;
import com.torleren.virtual.softsim.client.util.TrafficStatsReader;
import com.torleren.virtual.softsim.client.imsi.ImsiDatabase;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;

public class TrafficUsageTracker {
    private static final String TAG = TrafficUsageTracker.class.getSimpleName();

    private TrafficStatsReader usageMonitor;
    private ImsiDatabase imsiStore;

    public TrafficUsageTracker(ImsiDatabase imsiStore) {
        this.imsiStore = imsiStore;
        this.usageMonitor = new TrafficStatsReader();
    }

    private Long reconcileUsage(String imsi, Long liveUsage) {
        Long databaseUsage = getStoredUsage(imsi);
        // Example: live 5000 with stored 3000 stores and returns 5000. Live 2000 with stored 3000
        // returns 3000 without writing, and equal values also return the stored one.
        boolean isLiveBiggerNow = liveUsage > databaseUsage;

        if (!isLiveBiggerNow) {
            Log.d(TAG, String.format(
                    "The current usage(%d) is smaller than the database(%d)",
                    liveUsage, databaseUsage));
            return databaseUsage;
        } else {
            imsiStore.updateTrafficStatsUsage2(imsi, liveUsage);
            return liveUsage;
        }
    }

    /**
     * A missing row and a null usage both count as 0, so the first live reading above zero gets
     * written.
     */
    private Long getStoredUsage(String imsi) {
        Optional<ImsiTrafficStats> dbEntry = imsiStore.findTrafficStats2(imsi);
        if (!dbEntry.isPresent()) {
            return 0L;
        }

        Long usage = dbEntry.get().getUsage();
        if (usage != null) {
            return usage;
        }

        return 0L;
    }

    /**
     * Synchronized so two callers on this tracker cannot interleave the read, compare and write in
     * reconcileUsage.
     */
    public synchronized long getUsage(String imsi) {
        // A null or empty IMSI returns 0 without reading counters or the database.
        if (TextUtils.isEmpty(imsi)) {
            return 0;
        }
        long liveUsage = usageMonitor.getMobileTrafficBytes2(imsi);
        long usageToReport = reconcileUsage(imsi, liveUsage);
        return usageToReport;
    }
}
