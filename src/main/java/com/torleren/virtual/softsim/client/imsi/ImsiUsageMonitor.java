/*
 * Runs a background loop that checks each card in CardRegistry against its stored profile about
 * once a minute. It removes a card whose profile has expired or whose weighted traffic reached its
 * quota, and it broadcasts notices to receivers in another package. setStub2 must be called before
 * run, because removal goes through the SoftSimService stub and run returns at once without it.
 * Time and quota warning thresholds come from SoftSimPrefs and are deleted once their notice is
 * sent, so a stored threshold is not announced twice. stop sets a flag that the loop reads before
 * each pass.
 */
package com.torleren.virtual.softsim.client.imsi;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Optional;
import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.client.SoftSimService;
import com.torleren.virtual.softsim.client.core.CardRegistry;
import com.torleren.virtual.softsim.client.core.SoftSimPrefs;
import com.torleren.virtual.softsim.client.core.TrafficUsageTracker;
import com.torleren.virtual.softsim.client.util.NtpClock;

public class ImsiUsageMonitor implements Runnable {
    private static final String TAG = ImsiUsageMonitor.class.getSimpleName();

    private final Context context;
    private final ImsiDatabase imsiManager;
    private final CardRegistry cardRegistry;
    private final TrafficUsageTracker trafficTracker;
    private final SoftSimPrefs limitStore;

    private SoftSimService stub;
    /**
     * Volatile so that a stop() from another thread is seen by the loop. The loop still finishes
     * its current check and sleep first.
     */
    private volatile boolean stopped = false;

    public ImsiUsageMonitor(Context context, ImsiDatabase imsiManager, CardRegistry cardRegistry,
                            TrafficUsageTracker trafficTracker, SoftSimPrefs limitStore) {
        this.context = context;
        this.imsiManager = imsiManager;
        this.cardRegistry = cardRegistry;
        this.trafficTracker = trafficTracker;
        this.limitStore = limitStore;
    }

    /**
     * One pass over all slots. A slot with no card, or whose IMSI has no profile in ImsiDatabase,
     * is skipped. An exception in any slot ends the whole pass and is caught in run, so later
     * slots wait for the next pass.
     */
    private void checkActiveCards() {
        Log.i(TAG, "checkActiveCard() ");
        for (Integer slot : cardRegistry.getSlots()) {
            Optional<CardApplet> cardU = cardRegistry.getCard2(slot);
            if (cardU.isPresent()) {
                String imsi = cardU.get().getProfile().getImsi();
                Optional<ImsiProfile> profileU = imsiManager.findProfile(imsi);
                // A card whose profile was deleted is skipped, so the other slots are still checked.
                if (!profileU.isPresent()) {
                    continue;
                }
                ImsiProfile profile = profileU.get();
                long now;
                // Pilot profiles compare against SystemClock.elapsedRealtime, which counts
                // milliseconds since boot; other profiles use NtpClock. For the comparisons below
                // to hold, expirationTime and the stored limit times must use the same base as the
                // clock chosen here.
                if (profile.isPilot()) {
                    now = SystemClock.elapsedRealtime();
                } else {
                    now = NtpClock.getNtpTime();
                }
                // A negative expirationTime means the profile never expires. With expirationTime
                // 5000 and now 6000 the card is removed, while with expirationTime -1 the check is
                // skipped whatever now is.
                if (profile.getExpirationTime() >= 0 && now >= profile.getExpirationTime()) {
                    boolean executed = stub.removeCards2(imsi);
                    // The notice and the removal of the time limit happen only when the card was
                    // removed. A failed removal is only logged and is tried again on the next
                    // pass.
                    if (executed) {
                        sendSimDisableNotification2(context, "expire", profile.isPilot());
                        limitStore.removeLimitTime(imsi);
                    }
                    String msg = "Found an expired IMSI and remove card %s";
                    msg = String.format(msg, !executed ? "failure" : "success");
                    Log.i(TAG, msg);
                }
                // The time warning is still checked after an expiry. A successful removal has
                // already deleted it, so in practice it fires only when no removal happened.
                Optional<Long> limitTimeU = limitStore.getLimitTime(imsi);
                if (limitTimeU.isPresent() && now >= limitTimeU.get()) {
                    sendLimitNotification2(context, "TIME", profile.isPilot());
                    limitStore.removeLimitTime(imsi);
                }
                trafficTracker.getUsage(imsi);
                Optional<ImsiTrafficStats> statsU = imsiManager.findTrafficStats2(imsi);
                if (statsU.isPresent()) {
                    ImsiTrafficStats stats = statsU.get();
                    Long quota = stats.getQuota();
                    Float weight = stats.getWeight();
                    Long usage = stats.getUsage();
                    // The quota checks need all three stats values and a positive quota, so a zero
                    // or negative quota turns them off.
                    if (quota != null && weight != null && usage != null && quota > 0) {
                        // A Long times a Float is computed in float. With usage 800, weight 1.25
                        // and quota 1000, the product is 1000.0, which reaches the quota, so the
                        // card is removed.
                        if (usage * weight >= quota) {
                            boolean executed = stub.removeCards2(imsi);
                            if (executed) {
                                sendSimDisableNotification2(context, "use_up", profile.isPilot());
                                limitStore.removeLimitQuota(imsi);
                            }
                            String msg = "Found an exhausted IMSI and remove card %s";
                            msg = String.format(msg, !executed ? "failure" : "success");
                            Log.i(TAG, msg);
                        } else {
                            // Below the quota, the stored warning threshold is compared with the
                            // same weighted usage. With a threshold of 900 and weight 1.25, a
                            // QUOTA notice is sent once usage reaches 720.
                            Optional<Long> quotaLimitU = limitStore.getLimitQuota(imsi);
                            if (quotaLimitU.isPresent() && usage * weight >= quotaLimitU.get()) {
                                sendLimitNotification2(context, "QUOTA", profile.isPilot());
                                limitStore.removeLimitQuota(imsi);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an explicit broadcast to a receiver class in another package, resolved through a
     * package context. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that package even when it is in
     * the stopped state. Any failure, such as that package not being installed, is printed and
     * swallowed so the monitor keeps running.
     */
    private void sendLimitNotification2(Context context, String description, boolean isPilot) {
        Log.i(TAG, String.format("sendLimitNotification(isPilot: %b)", isPilot));
        Intent intent = new Intent();
        try {
            Context otaContext = context.createPackageContext("com.mobile.iroaming",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            intent.setClassName(otaContext, "com.mobile.iroaming.receiver.PlanUsageReceiver");
            intent.setAction("com.torleren.USAGE");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("description", description);
            intent.putExtra("pilot", isPilot);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the same way as sendLimitNotification2 but to a different receiver and action. The
     * description passed here is expire or use_up.
     */
    private void sendSimDisableNotification2(Context context, String description, boolean isPilot) {
        Log.i(TAG, String.format("sendSimDisableNotification(description: %s, isPilot: %b)",
                description, isPilot));
        Intent intent = new Intent();
        try {
            Context otaContext = context.createPackageContext("com.mobile.iroaming",
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            intent.setClassName(otaContext, "com.torleren.masterbase.core.receiver.SimDisableReceiver");
            intent.setAction("com.torleren.SIM_DISABLE");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("description", description);
            intent.putExtra("pilot", isPilot);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStub2(SoftSimService stub) {
        this.stub = stub;
    }

    public void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        Log.i(TAG, "Thread started");
        if (stub == null) {
            Log.e(TAG, "Must setStub() before starting thread");
            return;
        }

        // Other exceptions are logged and the loop goes on, so one failing pass does not end
        // monitoring. An interrupt only cuts the current sleep short, and the next pass starts at
        // once.
        while (!stopped) {
            try {
                checkActiveCards();
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                // interruption is ignored; only stop() ends the loop
            } catch (Exception e) {
                Log.w(TAG, "Exception encountered during thread running", e);
            }
        }
        Log.i(TAG, "Thread stopped");
    }
}
