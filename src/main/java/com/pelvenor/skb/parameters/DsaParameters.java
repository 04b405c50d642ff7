package com.pelvenor.skb.parameters;

/**
 * DSA signature scheme parameters.
 */
public class DsaParameters implements SignExtendedParameters {
    /**
     * An upper limit on the magnitude of p, expressed as a positive integer multiple of N bits.
     */
    private int lLength;
    /**
     * An upper limit on the magnitude of q, expressed as a positive integer multiple of 32 bits.
     */
    private int nLength;
    /**
     * Field (prime or square of prime), Upper limit L length in bits.
     */
    private byte[] p;

    /**
     * Order of subgroup, N*32 bits length.
     */
    private byte[] q;
    /**
     * Generator of subgroup.
     */
    private byte[] g;

    /**
     * Constructs DSA parameters.
     */
    public DsaParameters() {
    }

    /**
     * Constructs DSA parameters.
     * @param lLength Field (prime or square of prime) bit length.
     * @param nLength Order of subgroup bit length.
     * @param p Field (prime or square of prime), Upper limit L length in bits.
     * @param q Order of subgroup, N*32 bits length.
     * @param g Generator of subgroup.
     */
    public DsaParameters(int lLength, int nLength, byte[] p, byte[] q, byte[] g) {
        // Nothing here checks that p, q and g fit lLength and nLength, or that the lengths are
        // positive. The three arrays are kept by reference, not copied.
        this.lLength = lLength;
        this.nLength = nLength;
        this.p = p;
        this.q = q;
        this.g = g;
    }

    /**
     * Returns generator of subgroup.
     * @return Generator of subgroup.
     */
    public byte[] getG() {
        // Returns the stored array itself, so writing into it changes these parameters too; the
        // same holds for getP and getQ.
        return g;
    }

    /**
     * Returns Upper limit L length in bits.
     * @return Upper limit L length in bits.
     */
    public int getLLength() {
        return lLength;
    }

    /**
     * Returns subgroup length.
     * @return Subgroup length.
     */
    public int getNLength() {
        return nLength;
    }

    /**
     * Returns field (prime or square of prime), Upper limit L length in bits.
     * @return Field (prime or square of prime), Upper limit L length in bits.
     */
    public byte[] getP() {
        return p;
    }

    /**
     * Returns order of subgroup, N*32 bits length.
     * @return Order of subgroup, N*32 bits length.
     */
    public byte[] getQ() {
        return q;
    }

    /**
     * Set generator of subgroup.
     * @param g Generator of subgroup.
     */
    public void setG(byte[] g) {
        this.g = g;
    }

    /**
     * Set Upper limit L length in bits.
     * @param lLength Upper limit L length in bits.
     */
    public void setLLength(int lLength) {
        // Kept as given, including zero or negative values, and never compared with the length of
        // p.
        this.lLength = lLength;
    }

    /**
     * Set subgroup length.
     * @param nLength Subgroup length.
     */
    public void setNLength(int nLength) {
        // Kept as given and never compared with the length of q.
        this.nLength = nLength;
    }

    /**
     * Set field (prime or square of prime), Upper limit L length in bits.
     * @param p Field (prime or square of prime), Upper limit L length in bits.
     */
    public void setP(byte[] p) {
        this.p = p;
    }

    /**
     * Set order of subgroup, N*32 bits length.
     * @param q Order of subgroup, N*32 bits length.
     */
    public void setQ(byte[] q) {
        this.q = q;
    }
}
