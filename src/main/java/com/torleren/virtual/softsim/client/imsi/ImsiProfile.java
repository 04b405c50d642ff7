/*
 * Defines the read-only view of one IMSI profile: identity and key strings, network name strings,
 * PLMN lists, and numeric type, environment and expiry values. Callers build instances through
 * create, which hands the values to the package-private immutable class ImsiProfileValue.
 */
package com.torleren.virtual.softsim.client.imsi;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class ImsiProfile {
    public abstract String getImsi();
    public abstract String getKi();
    public abstract String getOpc();
    public abstract String getIccid();
    public abstract String getAcc();
    public abstract String getSpn();
    public abstract String getApn();
    public abstract int getRat();
    public abstract String getHplmn();
    /**
     * The list getters return ImmutableList, so a profile cannot be changed through them.
     */
    public abstract ImmutableList<String> getEhplmns();
    public abstract String getRplmn();
    public abstract ImmutableList<String> getOplmns();
    public abstract ImmutableList<String> getFplmns();
    public abstract int getSimType();
    public abstract int getSecureEnvironment();
    public abstract boolean isPilot();
    public abstract long getExpirationTime();

    /**
     * The three list arguments are copied with ImmutableList.copyOf, which throws
     * NullPointerException for a null list or a null element, and the constructor then rejects any
     * null string. rat, simType, secureEnvironment, isPilot and expirationTime are stored as
     * given. Later changes to the caller's lists do not show in the profile.
     */
    public static ImsiProfile create(String imsi,
                                     String ki,
                                     String opc,
                                     String iccid,
                                     String acc,
                                     String spn,
                                     String apn,
                                     int rat,
                                     String hplmn,
                                     List<String> ehplmns,
                                     String rplmn,
                                     List<String> oplmns,
                                     List<String> fplmns,
                                     int simType,
                                     int secureEnvironment,
                                     boolean isPilot,
                                     long expirationTime) {
        return new ImsiProfileValue(
                imsi,
                ki,
                opc,
                iccid,
                acc,
                spn,
                apn,
                rat,
                hplmn,
                ImmutableList.copyOf(ehplmns),
                rplmn,
                ImmutableList.copyOf(oplmns),
                ImmutableList.copyOf(fplmns),
                simType,
                secureEnvironment,
                isPilot,
                expirationTime
        );
    }
}
