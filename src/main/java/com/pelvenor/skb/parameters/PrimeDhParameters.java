/*
 * Carries a prime-DH key length and the same prime in two forms, bytes and ints. All three values
 * are stored as given, and both arrays are returned without copying, so the caller and this object
 * share them.
 */
package com.pelvenor.skb.parameters;

import com.pelvenor.skb.KeyAgreement;

/**
 * Prime-DH algorithm parameters.
 */
public class PrimeDhParameters implements KeyAgreementParameters {

    /**
     * Key length.
     */
    private final KeyAgreement.PrimeDhLength length;

    /**
     * Prime as bytes.
     */
    private final byte[] primeBytes;

    /**
     * Prime as ints.
     */
    private final int[] primeInts;

    public PrimeDhParameters(KeyAgreement.PrimeDhLength length, byte[] primeBytes, int[] primeInts) {
        this.length = length;
        this.primeBytes = primeBytes;
        this.primeInts = primeInts;
    }

    public KeyAgreement.PrimeDhLength getLength() {
        return length;
    }

    public byte[] getPrimeBytes() {
        return primeBytes;
    }

    public int[] getPrimeInts() {
        return primeInts;
    }
}
