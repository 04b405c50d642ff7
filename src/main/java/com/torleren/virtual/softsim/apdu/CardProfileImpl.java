/*
 * Concrete value holder behind CardProfile.create. The constructor rejects any null reference
 * argument, and every getter returns the stored field. equals, hashCode and toString each cover
 * all seventeen fields. equals accepts any CardProfile and compares through its getters, while
 * hashCode folds the same fields in the same order, so two equal CardProfileImpl instances hash
 * alike. The lists arrive already copied into ImmutableList by create and are stored without
 * further copying.
 */
package com.torleren.virtual.softsim.apdu;

import com.google.common.collect.ImmutableList;

final class CardProfileImpl extends CardProfile {

    /**
     * String fields hold the profile text as given. ki and opc are hex text parsed later by
     * CardFactory, and no field is validated here beyond the null check.
     */
    private final String imsi;
    private final String ki;
    private final String opc;
    private final String iccid;
    private final String acc;
    private final String spn;
    private final String apn;
    /**
     * rat, simType and secureEnvironment are primitives, so the constructor has no null check for
     * them and accepts any int.
     */
    private final int rat;
    private final String hplmn;
    /**
     * The three PLMN lists are ImmutableList, so the getters can hand them out directly without
     * callers being able to change the profile.
     */
    private final ImmutableList<String> ehplmns;
    private final String rplmn;
    private final ImmutableList<String> oplmns;
    private final ImmutableList<String> fplmns;
    private final int simType;

    private final int secureEnvironment;
    private final String signature;
    private final String packageName;

    /**
     * Checks run in parameter order, so when several arguments are null the exception message
     * names the first one; an object is never built with a null reference field.
     */
    CardProfileImpl(
            String imsi, String ki, String opc, String iccid, String acc, String spn, String apn,
            int rat, String hplmn, ImmutableList<String> ehplmns, String rplmn, ImmutableList<String> oplmns,
            ImmutableList<String> fplmns, int simType, int secureEnvironment, String signature, String
                    packageName) {
        if (imsi == null) {
            throw new NullPointerException("Null imsi");
        }
        this.imsi = imsi;
        if (ki == null) {
            throw new NullPointerException("Null ki");
        }
        this.ki = ki;
        if (opc == null) {
            throw new NullPointerException("Null opc");
        }
        this.opc = opc;
        if (iccid == null) {
            throw new NullPointerException("Null iccid");
        }
        this.iccid = iccid;
        if (acc == null) {
            throw new NullPointerException("Null acc");
        }
        this.acc = acc;
        if (spn == null) {
            throw new NullPointerException("Null spn");
        }
        this.spn = spn;
        if (apn == null) {
            throw new NullPointerException("Null apn");
        }
        this.apn = apn;
        this.rat = rat;
        if (hplmn == null) {
            throw new NullPointerException("Null hplmn");
        }
        this.hplmn = hplmn;
        if (ehplmns == null) {
            throw new NullPointerException("Null ehplmns");
        }
        this.ehplmns = ehplmns;
        if (rplmn == null) {
            throw new NullPointerException("Null rplmn");
        }
        this.rplmn = rplmn;
        if (oplmns == null) {
            throw new NullPointerException("Null oplmns");
        }
        this.oplmns = oplmns;
        if (fplmns == null) {
            throw new NullPointerException("Null fplmns");
        }
        this.fplmns = fplmns;
        this.simType = simType;
        this.secureEnvironment = secureEnvironment;
        if (signature == null) {
            throw new NullPointerException("Null signature");
        }
        this.signature = signature;
        if (packageName == null) {
            throw new NullPointerException("Null packageName");
        }
        this.packageName = packageName;
    }

    @Override
    public String getImsi() {
        return this.imsi;
    }

    @Override
    public String getKi() {
        return this.ki;
    }

    @Override
    public String getOpc() {
        return this.opc;
    }

    @Override
    public String getIccid() {
        return this.iccid;
    }

    /**
     * Compares against any CardProfile implementation through its getters, so a different subclass
     * holding the same values counts as equal. The chained test yields false at the first
     * differing field and true only when all seventeen match. A getter on the other side that
     * returns null makes the String or list equals false rather than throwing.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof CardProfile)) {
            return false;
        } else {
            CardProfile that = (CardProfile) o;
            return !this.imsi.equals(that.getImsi()) || !this.ki.equals(that.getKi())
                    || !this.opc.equals(that.getOpc()) || !this.iccid.equals(that.getIccid())
                    || !this.acc.equals(that.getAcc()) || !this.spn.equals(that.getSpn())
                    || !this.apn.equals(that.getApn()) || this.rat != that.getRat()
                    || !this.hplmn.equals(that.getHplmn()) || !this.ehplmns.equals(that.getEhplmns())
                    || !this.rplmn.equals(that.getRplmn()) || !this.oplmns.equals(that.getOplmns())
                    || !this.fplmns.equals(that.getFplmns()) || this.simType != that.getSimType()
                    || this.secureEnvironment != that.getSecureEnvironment()
                    || !this.signature.equals(that.getSignature())
                    || !this.packageName.equals(that.getPackageName()) ? false : true;
        }
    }

    @Override
    public String getAcc() {
        return this.acc;
    }

    @Override
    public String getSpn() {
        return this.spn;
    }

    @Override
    public String getApn() {
        return this.apn;
    }

    @Override
    public int getRat() {
        return this.rat;
    }

    @Override
    public String getHplmn() {
        return this.hplmn;
    }

    @Override
    public ImmutableList<String> getEhplmns() {
        return this.ehplmns;
    }

    @Override
    public String getRplmn() {
        return this.rplmn;
    }

    @Override
    public ImmutableList<String> getOplmns() {
        return this.oplmns;
    }

    @Override
    public ImmutableList<String> getFplmns() {
        return this.fplmns;
    }

    @Override
    public int getSimType() {
        return this.simType;
    }

    /**
     * Read by CardFactory to choose the environment passed to AuthAlgorithm.create.
     */
    @Override
    public int getSecureEnvironment() {
        return secureEnvironment;
    }

    /**
     * Hex text; GET DATA parses it into the C1 element of the profile's access rule.
     */
    @Override
    public String getSignature() {
        return signature;
    }

    /**
     * GET DATA encodes this as US-ASCII into the CA element of the same rule.
     */
    @Override
    public String getPackageName() {
        return packageName;
    }

    /**
     * Folds the fields in declaration order. It starts with imsi.hashCode() ^ 1000003, then for
     * each later field multiplies by 1000003 and XORs in that field's hash, using the int value
     * directly for rat, simType and secureEnvironment. Multiplication wraps silently on int
     * overflow; for example, an imsi hash of 0 gives 1000003 before the first multiply.
     */
    @Override
    public int hashCode() {
        return ((((((((((((((((this.imsi.hashCode() ^ 1000003) * 1000003 ^ this.ki.hashCode()) * 1000003
                ^ this.opc.hashCode()) * 1000003 ^ this.iccid.hashCode()) * 1000003 ^ this.acc.hashCode()) * 1000003
                ^ this.spn.hashCode()) * 1000003 ^ this.apn.hashCode()) * 1000003 ^ this.rat) * 1000003
                ^ this.hplmn.hashCode()) * 1000003 ^ this.ehplmns.hashCode()) * 1000003 ^ this.rplmn.hashCode()) * 1000003
                ^ this.oplmns.hashCode()) * 1000003 ^ this.fplmns.hashCode()) * 1000003 ^ this.simType) * 1000003
                ^ this.secureEnvironment) * 1000003 ^ this.signature.hashCode()) * 1000003 ^ this.packageName.hashCode();
    }

    /**
     * Prints every field by name, ki and opc included, with the lists in their own bracketed
     * toString form.
     */
    @Override
    public String toString() {
        return "CardProfile{imsi=" + this.imsi + ", ki=" + this.ki + ", opc=" + this.opc + ", " +
                "iccid=" +
                this.iccid + ", acc=" + this.acc + ", spn=" + this.spn + ", apn=" + this.apn +
                ", rat="
                + this.rat + ", hplmn=" + this.hplmn + ", ehplmns=" + this.ehplmns + ", " +
                "rplmn=" + this.rplmn
                + ", oplmns=" + this.oplmns + ", fplmns=" + this.fplmns + ", simType=" + this
                .simType + ", " +
                "secureEnvironment=" + this.secureEnvironment + ", signature=" + this.signature
                + ", " +
                "packageName=" + this.packageName + "}";
    }
}
