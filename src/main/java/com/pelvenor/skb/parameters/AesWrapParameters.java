/*
 * Holds the initial vector for AES key wrapping; the array is stored and returned as given, with
 * no copy on either side.
 */
package com.pelvenor.skb.parameters;

/**
 * Parameters for AES key wrapping (SecureData.wrap).
 */
public class AesWrapParameters implements WrappingParameters {

    /**
     * Initial vector.
     */
    private final byte[] iv;

    public AesWrapParameters(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Get initial vector.
     * @return Initial vector.
     */
    public byte[] getIv() {
        return iv;
    }
}
