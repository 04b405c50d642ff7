package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;

/**
 * Parameters for SHA-AES derivation algorithm.
 *
 * Can be used with RSA encrypt / decrypt functions.
 */
public class ShaAesDerivationParameters implements DerivationParameters {

    /**
     * SHA-256 is appliedto secrets (p||plain1)&plain2 to generate the masking key.
     * secrets.size() should be power of 16 bytes.
     */
    private SecureData secure_p;

    /**
     * [Optional] Fist additional data.
     */
    private byte[] plain1;

    /**
     * [Optional] Second additional data.
     */
    private byte[] plain2;

    /**
     * Creates derivation parameters for SHA-AES derivation algorithm.
     * @param secure_p G = F<sub>SHA-256 (key)</sub>
     * @param plain1 Additional plain data 1
     * @param plain2 Additional plain data 2
     */
    public ShaAesDerivationParameters(SecureData secure_p, byte[] plain1, byte[] plain2) {
        // All three values are stored as given. plain1 and plain2 are optional, and nothing here
        // rejects null. secure_p refers to the caller's SecureData object rather than a copy of
        // it.
        this.secure_p = secure_p;
        this.plain1 = plain1;
        this.plain2 = plain2;
    }

    /**
     * Getter.
     * @return Plain data 1.
     */
    public byte[] getPlain1() {
        return plain1;
    }

    /**
     * Getter.
     * @return Plain data 2.
     */
    public byte[] getPlain2() {
        return plain2;
    }

    /**
     * Getter.
     * @return SHA-256 is appliedto secrets (p||plain1)&plain2 to generate the masking key.
     */
    public SecureData getSecureP() {
        return secure_p;
    }
}
