package com.torleren.virtual.softsim;

import com.torleren.virtual.softsim.ISoftSimServiceCallback;
import com.torleren.virtual.softsim.client.imsi.ImsiTrafficStats;

interface ISoftSimService {
    int refresh();
    int getConnectionState();
    int transmitCommand(int secureEnvironmentType, out byte[] bytes);
    int switchProfile(String iccid);
    int initBridge();
    int setWhitelist(int slotId, out String[] packageNames);
    int registerCallback(ISoftSimServiceCallback cb);
    int deleteProfile(String iccid);
    int updateCertificates(out String[] certificates, String iccid);
    int addCertificates(out String[] certificates);
    int queryProfile(String iccid);
    int getIccid();
    int deactivate(int secureEnvironmentType);
    int configure(int secureEnvironmentType, String iccid);
    int setExpiry(String iccid, long expiryTimeInMs);
    int reportTrafficStats(in ImsiTrafficStats trafficStats);
    int setQuota(String iccid, long mobileNetworkQuota, long wifiQuota);
    int uploadTrafficStats(String iccid, out ImsiTrafficStats[] trafficStats);
    int selectProfile(int secureEnvironmentType);
    int enableProfile(String iccid);
    int getStatus();
    int startSession(String iccid, String imsi, String spn, String sessionId, String ki, String opc, String hplmn, int state, String acc, in List<String> ehplmns, String imsi_p, in List<String> oplmns, in List<String> ehplmns_p, int secureEnvironmentType, int serialNumber, boolean resetUseTimes, long bizExpired);
    int unregisterCallback(ISoftSimServiceCallback cb);
}
