package com.pelvenor.skb.parameters;

import com.pelvenor.skb.Cipher;

/**
 * Parameters for Key Wrap algorithms
 */
public class AesUnwrapParameters implements WrappingParameters {

    /**
     * Padding constraint
     */
    private Cipher.CbcPadding padding;

    /**
     * Leaves padding null until setPadding is called, so callers reading getPadding must allow for
     * null.
     */
    public AesUnwrapParameters() {}

    public AesUnwrapParameters(Cipher.CbcPadding padding) {
        this.padding = padding;
    }

    /**
     * Get Padding constraint
     * @return Padding constraint
     */
    public Cipher.CbcPadding getPadding() {
        return padding;
    }

    /**
     * Set Padding constraint
     * @param padding Padding constraint
     */
    public void setPadding(Cipher.CbcPadding padding) {
        this.padding = padding;
    }
}
