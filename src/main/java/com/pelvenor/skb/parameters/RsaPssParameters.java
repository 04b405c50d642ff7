package com.pelvenor.skb.parameters;

/**
 * Parameters for RSA-PSS signature scheme.
 */
public class RsaPssParameters implements SignExtendedParameters {
    /**
     * Random salt for PSS masking.
     */
    private byte[] salt;

    /**
     * Salt length.
     */
    private int saltLength;

    public RsaPssParameters() {
    }

    /**
     * Creates parameters with random salt and salt size
     * @param saltLength salt size.
     * @param salt salt for padding.
     */
    public RsaPssParameters(int saltLength, byte[] salt) {
        // saltLength is stored separately and never compared with salt.length, so the two can
        // differ. A null salt is also accepted.
        this.salt = salt;
        this.saltLength = saltLength;
    }

    /**
     * Gets random salt for PSS masking.
     * @return salt random salt.
     */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * Gets random salt length.
     * @return random salt length.
     */
    public int getSaltLength() {
        return saltLength;
    }

    /**
     * Sets random salt for PSS masking.
     * @param salt random salt.
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * Sets random salt length.
     * @param saltLength random salt length.
     */
    public void setSaltLength(int saltLength) {
        this.saltLength = saltLength;
    }
}
