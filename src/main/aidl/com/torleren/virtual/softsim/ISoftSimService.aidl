package com.torleren.virtual.softsim;

import com.torleren.virtual.softsim.ISoftSimServiceCallback;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;

interface ISoftSimService {
    int refresh();
    int getConnectionState();
    int transmitCommand(int secureEnvironmentType, out byte[] publicKey);
    int switchProfile(String imsi);
    int initBridge();
    int setWhitelist(int slotId, out String[] results);
    int registerCallback(ISoftSimServiceCallback cb);
    int deleteProfile(String imsi);
    int updateCertificates(out String[] results, String mcc);
    int addCertificates(out String[] results);
    int queryProfile(String imsi);
    int getIccid();
    int deactivate(int slotId);
    int configure(int slotId, String imsi);
    int setExpiry(String iccid, long expiryTimeInMs);
    int reportTrafficStats(in ImsiTrafficStats trafficStats);
    int setQuota(String iccid, long mobileNetworkQuota, long wifiQuota);
    int uploadTrafficStats(String imsi, out ImsiTrafficStats[] trafficStats);
    int selectProfile(int bannedLevel);
    int enableProfile(String pilotProfilesJson);
    int getStatus();
    int startSession(String imsi, String ki, String opc, String iccid, String acc, String spn, String apn, int rat, String hplmn, in List<String> ehplmns, String rplmn, in List<String> oplmns, in List<String> fplmns, int simType, int encryptionMode, boolean isPilot, long bizExpired);
    int unregisterCallback(ISoftSimServiceCallback cb);
}
