/*
 * Binder service that exposes integer-returning operations to other apps and forwards each one to
 * the client SoftSimService held in clientService. Each operation first checks the caller with
 * isCallerAuthorized and returns -2 on failure. All but the two callback methods then wait up to
 * five seconds for readiness and return -1 if that fails, before delegating and returning the
 * client's value unchanged. The client is set and cleared from outside through setClientService.
 * Callbacks are kept in a list and get onServiceReady when the SERVICE_READY broadcast arrives, or
 * at registration if it already has.
 */
package com.torleren.virtual.softsim;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.torleren.virtual.softsim.client.SoftSimClientService;
import com.torleren.virtual.softsim.client.util.LocalBroadcastHelper;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

class SoftSimServiceImpl extends ISoftSimService.Stub {
    static final String TAG = SoftSimServiceImpl.class.getSimpleName();
    /**
     * Null until setClientService supplies a client, and again after it is cleared; while it is
     * null, both wait helpers return false at once.
     */
    @Nullable
    private com.torleren.virtual.softsim.client.SoftSimService clientService;
    /**
     * Copy-on-write, so notifyAllServiceReady iterates a snapshot while Binder threads add or
     * remove callbacks without locking.
     */
    private final List<ISoftSimServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private final PackageManager packageManager;
    private final ActivityManager activityManager;
    private final String packageName;
    private final SharedPreferences preferences;

    /**
     * Set to true only by ServiceReadyReceiver when the SERVICE_READY broadcast arrives; nothing
     * here resets it.
     */
    boolean serviceReady = false;

    public SoftSimServiceImpl(Context context) {
        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageName = context.getPackageName();
        // Private preferences file holding the extra certificate digests that
        // getTrustedCertificates adds to the built-in one.
        this.preferences = context.getSharedPreferences("whitelist", Context.MODE_PRIVATE);

        // Seeds an empty set on first start so the key exists; apply writes it to disk
        // asynchronously.
        if (!preferences.contains("certificates")) {
            preferences.edit().putStringSet("certificates", com.google.common.collect.ImmutableSet.of()).apply();
        }

        final LocalBroadcastHelper broadcastHelper = new LocalBroadcastHelper(context);
        // The receiver unregisters itself after its first delivery, so readiness is signalled once
        // per instance.
        broadcastHelper.register(new ServiceReadyReceiver(this, broadcastHelper), "com.torleren.actions.SERVICE_READY");
    }

    /**
     * A caller whose package shares this app's signing certificate passes at once. Otherwise each
     * signature of that package must have a SHA-1 digest in the trusted set; a package signed with
     * one certificate passes only if that digest's lowercase hex form is the built-in value or a
     * whitelist entry.
     */
    private boolean isCallerAuthorized() {
        int callerUid = Binder.getCallingUid();
        String[] callerPackages = this.packageManager.getPackagesForUid(callerUid);
        // Only the first package of the calling UID is checked; a UID with no packages gets an
        // empty name and is rejected below.
        String callerPackageName = (callerPackages == null || callerPackages.length == 0) ? "" : callerPackages[0];

        if (TextUtils.isEmpty(callerPackageName)) {
            Log.e(TAG, "Unable to find package info");
            return false;
        }

        if (this.packageManager.checkSignatures(callerPackageName, this.packageName) == PackageManager.SIGNATURE_MATCH) {
            return true;
        }

        PackageInfo packageInfo;
        try {
            // GET_SIGNATURES fills packageInfo.signatures for the loop below; a package removed
            // since the UID lookup lands in the catch and is rejected.
            packageInfo = this.packageManager.getPackageInfo(callerPackageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to find package info", e);
            return false;
        }

        // Every signature of the caller must be in the trusted set
        Set<String> trustedCertificates = getTrustedCertificates();
        for (Signature s : packageInfo.signatures) {
            // Guava's HashCode.toString gives lowercase hex, the same form getTrustedCertificates
            // reduces whitelist entries to.
            String hexString = com.google.common.hash.Hashing.sha1().hashBytes(s.toByteArray()).toString();

            // One unlisted signature rejects the caller, even if its other signatures are listed.
            if (!trustedCertificates.contains(hexString)) return false;
        }

        return true;
    }

    /**
     * Waits up to 5 seconds on SoftSimClientService.readySignal; returns false without waiting
     * when clientService is null, and false when interrupted or timed out.
     */
    private boolean awaitBridgeReady() {
        if (clientService != null) {
            try {
                return SoftSimClientService.readySignal.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Like awaitBridgeReady, but waits on SoftSimService.readyLatch, which
     * SoftSimServiceConnection counts down on connect and replaces with a fresh latch on
     * disconnect.
     */
    private boolean awaitClientService() {
        if (clientService != null) {
            try {
                return SoftSimService.readyLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the name of the running process with this pid, or an empty string when the process
     * list is null, empty or has no match.
     */
    private String getProcessName(int pid) {
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        if (processList == null || processList.isEmpty()) return "";

        for (ActivityManager.RunningAppProcessInfo info : processList) {
            if (info.pid == pid) {
                return info.processName;
            }
        }

        return "";
    }

    /**
     * Builds an immutable set of the built-in digest plus each whitelist entry, lowercased and
     * stripped of every non-hex character; for example "AB:CD:01" becomes "abcd01", so
     * colon-separated or uppercase entries still match.
     */
    private Set<String> getTrustedCertificates() {
        Set<String> whitelist = preferences.getStringSet("certificates", com.google.common.collect.ImmutableSet.of());
        com.google.common.collect.ImmutableSet.Builder<String> builder = com.google.common.collect.ImmutableSet.builder();
        builder.add("f42b82f5c1ff07e8c776067533eb2e70f0de65e0");
        for (String s : whitelist) {
            s = s.toLowerCase().replaceAll("[^0-9a-f]", "");
            builder.add(s);
        }
        return builder.build();
    }

    /**
     * A callback that throws a RemoteException is logged inside notifyServiceReady, so the
     * remaining callbacks are still notified.
     */
    final void notifyAllServiceReady() {
        for (ISoftSimServiceCallback cb : callbacks) notifyServiceReady(cb);
    }

    /**
     * A RemoteException, for example from a callback whose process has died, is only logged, and
     * the callback stays in the list.
     */
    private void notifyServiceReady(ISoftSimServiceCallback cb) {
        Log.i(TAG, "notifyOnServiceReady()");
        try {
            cb.onServiceReady();
        } catch (RemoteException e) {
            Log.e(TAG, "Exception encountered during callback", e);
        }
    }

    @Override
    public int refresh() {
        // Callers tell failures apart by value: -2 for failed authorization, -1 when the client is
        // not ready within the wait.
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.getSecureEnvironments();
    }

    @Override
    public int getConnectionState() {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.getPilotRemainTimes();
    }

    @Override
    public int transmitCommand(int secureEnvironmentType, byte[] publicKey) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.getRsaPublicKey2(secureEnvironmentType, publicKey);
    }

    @Override
    public int switchProfile(String imsi) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.removeImsiTrafficStats2(imsi);
    }

    @Override
    public int initBridge() {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        // Waits on the bridge signal rather than the client latch; deactivate and configure do the
        // same.
        if (!awaitBridgeReady()) {
            Log.w(TAG, "Bridge is not ready");
            return -1;
        }
        return clientService.getSupportedSlots2();
    }

    @Override
    public int setWhitelist(int slotId, String[] results) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.lookupCard2(slotId, results);
    }

    @Override
    public int registerCallback(ISoftSimServiceCallback cb) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        // List.add always returns true, so this path always returns 0. Registering the same
        // callback again adds a second entry, which is notified twice.
        if (callbacks.add(cb)) {
            if (serviceReady) notifyServiceReady(cb);
            return 0;
        }
        return 1;
    }

    @Override
    public int deleteProfile(String imsi) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.removeImsi2(imsi);
    }

    @Override
    public int updateCertificates(String[] results, String mcc) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.selectPilotImsiByMcc2(results, mcc);
    }

    @Override
    public int addCertificates(String[] results) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.selectPilotImsi2(results);
    }

    @Override
    public int queryProfile(String imsi) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.findImsi2(imsi);
    }

    @Override
    public int getIccid() {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.resetPilotUseTimes();
    }

    @Override
    public int deactivate(int slotId) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        // Bridge readiness also needs clientService to be non-null, since awaitBridgeReady returns
        // false without it.
        if (!awaitBridgeReady()) {
            Log.w(TAG, "Bridge is not ready");
            return -1;
        }
        return clientService.disableCard2(slotId);
    }

    @Override
    public int configure(int slotId, String imsi) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitBridgeReady()) {
            Log.w(TAG, "Bridge is not ready");
            return -1;
        }
        return clientService.enableCard2(slotId, imsi);
    }

    @Override
    public int setExpiry(String iccid, long expiryTimeInMs) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.updateImsiExpirationTime2(iccid, expiryTimeInMs);
    }

    @Override
    public int reportTrafficStats(ImsiTrafficStats trafficStats) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.upsertImsiTrafficStats2(trafficStats);
    }

    @Override
    public int setQuota(String iccid, long mobileNetworkQuota, long wifiQuota) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        // Both quota values are passed through as given, with no range check here.
        return clientService.setImsiExpiry(iccid, mobileNetworkQuota, wifiQuota);
    }

    @Override
    public int uploadTrafficStats(String imsi, ImsiTrafficStats[] trafficStats) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.findImsiTrafficStats2(imsi, trafficStats);
    }

    @Override
    public int selectProfile(int bannedLevel) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.setBannedLevel2(bannedLevel);
    }

    @Override
    public int enableProfile(String pilotProfilesJson) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.updatePilotImsi2(pilotProfilesJson);
    }

    @Override
    public int getStatus() {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        return clientService.clearPilotImsi2();
    }

    @Override
    public int startSession(String imsi, String ki, String opc, String iccid, String acc, String spn, String apn, int rat, String hplmn, List<String> ehplmns, String rplmn, List<String> oplmns, List<String> fplmns, int simType, int encryptionMode, boolean isPilot, long bizExpired) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        if (!awaitClientService()) {
            Log.w(TAG, "ClientService is not ready");
            return -1;
        }
        // All seventeen arguments go to addImsi2 in the same order.
        return clientService.addImsi2(imsi, ki, opc, iccid, acc, spn, apn, rat, hplmn, ehplmns, rplmn, oplmns, fplmns, simType, encryptionMode, isPilot, bizExpired);
    }

    @Override
    public int unregisterCallback(ISoftSimServiceCallback cb) {
        if (!isCallerAuthorized()) {
            Log.w(TAG, "Unable to validate authorization");
            return -2;
        }
        // remove drops only the first equal entry, so a callback registered twice needs two calls;
        // 1 means no matching entry was found.
        if (callbacks.remove(cb)) return 0;
        return 1;
    }

    /**
     * SoftSimServiceConnection calls this with the bound client on connect and with null on
     * disconnect; after null, every waiting operation returns -1 at once.
     */
    public void setClientService(@Nullable com.torleren.virtual.softsim.client.SoftSimService clientService) {
        this.clientService = clientService;
    }
}
