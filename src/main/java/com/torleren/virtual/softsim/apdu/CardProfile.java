/*
 * Value type holding everything needed to build an emulated card: subscriber identity, key
 * material, network lists and card type settings. It also holds the signature and package name
 * that GET DATA later serves as an access rule.
 */
package com.torleren.virtual.softsim.apdu;

import com.google.common.collect.ImmutableList;

import java.util.List;

public abstract class CardProfile {
    /**
     * Returns a CardProfileImpl, whose equals, hashCode and toString cover all seventeen fields.
     */
    public static CardProfile create(
            String imsi, String ki, String opc, String iccid, String acc, String spn, String apn,
            int rat, String hplmn, List<String> ehplmns, String rplmn, List<String> oplmns,
            List<String> fplmns, int simType, int secureEnvironment, String signature, String
                    packageName) {

        // The three PLMN lists pass through ImmutableList.copyOf before storage. The CardProfileImpl
        // constructor throws NullPointerException for any null string or list it receives.
        return new CardProfileImpl(
                imsi, ki, opc, iccid, acc, spn, apn, rat, hplmn, ImmutableList.copyOf(ehplmns), rplmn,
                ImmutableList.copyOf(oplmns), ImmutableList.copyOf(fplmns), simType, secureEnvironment, signature, packageName);
    }

    public abstract String getImsi();

    /**
     * Ki and OPc are hex text; CardFactory parses both to bytes for AuthAlgorithm.create.
     */
    public abstract String getKi();

    public abstract String getOpc();

    public abstract String getIccid();

    public abstract String getAcc();

    public abstract String getSpn();

    public abstract String getApn();

    public abstract int getRat();

    public abstract String getHplmn();

    public abstract ImmutableList<String> getEhplmns();

    public abstract String getRplmn();

    public abstract ImmutableList<String> getOplmns();

    public abstract ImmutableList<String> getFplmns();

    public abstract int getSimType();

    /**
     * Passed to AuthAlgorithm.create as an int selector; its value is not checked here.
     */
    public abstract int getSecureEnvironment();

    public abstract String getSignature();

    public abstract String getPackageName();
}
