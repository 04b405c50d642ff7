package com.pelvenor.skb.parameters;

/**
 * Parameters for SHA-256 derivation algorithm.
 */
public class Sha256DerivationParameters implements DerivationParameters {

    /**
     * SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     */
    private byte[] plain1;

    /**
     * SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     */
    private byte[] plain2;

    /**
     * Creation
     * @param plain1 SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     * @param plain2 SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     */
    public Sha256DerivationParameters (byte[] plain1, byte[] plain2) {
        // Both arrays are kept by reference, with no copy and no null check. Order matters: plain1
        // goes before p and plain2 after it in the hashed input.
        this.plain1 = plain1;
        this.plain2 = plain2;
    }

    /**
     * Getter.
     * @return SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     */
    public byte[] getPlain1() {
        return plain1;
    }

    /**
     * Getter.
     * @return SHA-256 is applied to plain1||p||plain2 to generate the masking key.
     */
    public byte[] getPlain2() {
        return plain2;
    }
}
