/*
 * Holds one IMSI profile as an immutable value. The constructor rejects null references, every
 * field is final, and equals and hashCode cover all seventeen fields in the same order. Equality
 * is checked against any ImsiProfile through its getters. A profile from another subclass with the
 * same values therefore compares equal from this side. toString prints every field, including ki
 * and opc.
 */
package com.torleren.virtual.softsim.client.imsi;

import com.google.common.collect.ImmutableList;

/**
 * This class is package-private, so code outside the package gets instances only through
 * ImsiProfile.create.
 */
final class ImsiProfileValue extends ImsiProfile {
    private final String imsi;
    private final String ki;
    private final String opc;
    private final String iccid;
    private final String acc;
    private final String spn;
    private final String apn;
    private final int rat;
    private final String hplmn;
    private final ImmutableList<String> ehplmns;
    private final String rplmn;
    private final ImmutableList<String> oplmns;
    private final ImmutableList<String> fplmns;
    private final int simType;
    private final int secureEnvironment;
    private final boolean pilot;
    private final long expirationTime;

    /**
     * Every reference argument is checked for null before any field is assigned, so a rejected
     * call never yields a partly built object. The primitive arguments need no check. These checks
     * are what let equals and hashCode call methods on the fields without guarding them.
     */
    ImsiProfileValue(String imsi, String ki, String opc, String iccid,
                     String acc, String spn, String apn, int rat, String hplmn,
                     ImmutableList<String> ehplmns, String rplmn,
                     ImmutableList<String> oplmns, ImmutableList<String> fplmns,
                     int simType, int secureEnvironment, boolean pilot,
                     long expirationTime) {
        if (imsi == null) {
            throw new NullPointerException("Null imsi");
        }
        if (ki == null) {
            throw new NullPointerException("Null ki");
        }
        if (opc == null) {
            throw new NullPointerException("Null opc");
        }
        if (iccid == null) {
            throw new NullPointerException("Null iccid");
        }
        if (acc == null) {
            throw new NullPointerException("Null acc");
        }
        if (spn == null) {
            throw new NullPointerException("Null spn");
        }
        if (apn == null) {
            throw new NullPointerException("Null apn");
        }
        if (hplmn == null) {
            throw new NullPointerException("Null hplmn");
        }
        if (ehplmns == null) {
            throw new NullPointerException("Null ehplmns");
        }
        if (rplmn == null) {
            throw new NullPointerException("Null rplmn");
        }
        if (oplmns == null) {
            throw new NullPointerException("Null oplmns");
        }
        if (fplmns == null) {
            throw new NullPointerException("Null fplmns");
        }
        this.imsi = imsi;
        this.ki = ki;
        this.opc = opc;
        this.iccid = iccid;
        this.acc = acc;
        this.spn = spn;
        this.apn = apn;
        this.rat = rat;
        this.hplmn = hplmn;
        // The lists are stored as given because their ImmutableList type already rules out later
        // changes.
        this.ehplmns = ehplmns;
        this.rplmn = rplmn;
        this.oplmns = oplmns;
        this.fplmns = fplmns;
        this.simType = simType;
        this.secureEnvironment = secureEnvironment;
        this.pilot = pilot;
        this.expirationTime = expirationTime;
    }

    @Override
    public String getImsi() {
        return imsi;
    }

    @Override
    public String getKi() {
        return ki;
    }

    @Override
    public String getOpc() {
        return opc;
    }

    @Override
    public String getIccid() {
        return iccid;
    }

    @Override
    public String getAcc() {
        return acc;
    }

    @Override
    public String getSpn() {
        return spn;
    }

    @Override
    public String getApn() {
        return apn;
    }

    @Override
    public int getRat() {
        return rat;
    }

    @Override
    public String getHplmn() {
        return hplmn;
    }

    @Override
    public ImmutableList<String> getEhplmns() {
        return ehplmns;
    }

    @Override
    public String getRplmn() {
        return rplmn;
    }

    @Override
    public ImmutableList<String> getOplmns() {
        return oplmns;
    }

    @Override
    public ImmutableList<String> getFplmns() {
        return fplmns;
    }

    @Override
    public int getSimType() {
        return simType;
    }

    @Override
    public int getSecureEnvironment() {
        return secureEnvironment;
    }

    @Override
    public boolean isPilot() {
        return pilot;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public String toString() {
        return "ImsiProfile{"
                + "imsi=" + imsi + ", "
                + "ki=" + ki + ", "
                + "opc=" + opc + ", "
                + "iccid=" + iccid + ", "
                + "acc=" + acc + ", "
                + "spn=" + spn + ", "
                + "apn=" + apn + ", "
                + "rat=" + rat + ", "
                + "hplmn=" + hplmn + ", "
                + "ehplmns=" + ehplmns + ", "
                + "rplmn=" + rplmn + ", "
                + "oplmns=" + oplmns + ", "
                + "fplmns=" + fplmns + ", "
                + "simType=" + simType + ", "
                + "secureEnvironment=" + secureEnvironment + ", "
                + "pilot=" + pilot + ", "
                + "expirationTime=" + expirationTime
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // A null argument fails instanceof and falls through to false.
        if (o instanceof ImsiProfile) {
            ImsiProfile that = (ImsiProfile) o;
            // Strings and lists compare by content and primitives by ==. For lists this means the
            // same elements in the same order.
            return (this.imsi.equals(that.getImsi()))
                    && (this.ki.equals(that.getKi()))
                    && (this.opc.equals(that.getOpc()))
                    && (this.iccid.equals(that.getIccid()))
                    && (this.acc.equals(that.getAcc()))
                    && (this.spn.equals(that.getSpn()))
                    && (this.apn.equals(that.getApn()))
                    && (this.rat == that.getRat())
                    && (this.hplmn.equals(that.getHplmn()))
                    && (this.ehplmns.equals(that.getEhplmns()))
                    && (this.rplmn.equals(that.getRplmn()))
                    && (this.oplmns.equals(that.getOplmns()))
                    && (this.fplmns.equals(that.getFplmns()))
                    && (this.simType == that.getSimType())
                    && (this.secureEnvironment == that.getSecureEnvironment())
                    && (this.pilot == that.isPilot())
                    && (this.expirationTime == that.getExpirationTime());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starting from 1, the running value is multiplied by 1000003 before each field's hash is
        // xored in, following the field order that equals uses. Equal profiles therefore give
        // equal hashes. Overflow wraps around, as int arithmetic does in Java.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= imsi.hashCode();
        h$ *= 1000003;
        h$ ^= ki.hashCode();
        h$ *= 1000003;
        h$ ^= opc.hashCode();
        h$ *= 1000003;
        h$ ^= iccid.hashCode();
        h$ *= 1000003;
        h$ ^= acc.hashCode();
        h$ *= 1000003;
        h$ ^= spn.hashCode();
        h$ *= 1000003;
        h$ ^= apn.hashCode();
        h$ *= 1000003;
        // Int fields are xored in directly as their own hash.
        h$ ^= rat;
        h$ *= 1000003;
        h$ ^= hplmn.hashCode();
        h$ *= 1000003;
        h$ ^= ehplmns.hashCode();
        h$ *= 1000003;
        h$ ^= rplmn.hashCode();
        h$ *= 1000003;
        h$ ^= oplmns.hashCode();
        h$ *= 1000003;
        h$ ^= fplmns.hashCode();
        h$ *= 1000003;
        h$ ^= simType;
        h$ *= 1000003;
        h$ ^= secureEnvironment;
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        h$ ^= pilot ? 1231 : 1237;
        h$ *= 1000003;
        // Folds the 64-bit time into 32 bits the way Long.hashCode does, and the compound ^=
        // narrows the long result to int. For example, 0x100000002 folds to 1 ^ 0x100000002, whose
        // low 32 bits are 3.
        h$ ^= (expirationTime >>> 32) ^ expirationTime;
        return h$;
    }
}
