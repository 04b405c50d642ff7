/*
 * Describes a SLICE derivation as a start index and a byte count. For example, first 4 and size 8
 * select bytes 4 through 11.
 */
package com.pelvenor.skb.parameters;

/**
 * Parameters for the SLICE derivation algorithm.
 */
public class SliceDerivationParameters implements DerivationParameters {

    /**
     * Index of the first byte to copy.
     */
    private final int first;

    /**
     * Number of bytes to copy.
     */
    private final int size;

    public SliceDerivationParameters(int first, int size) {
        this.first = first;
        this.size = size;
    }

    public int getFirst() {
        return first;
    }

    public int getSize() {
        return size;
    }
}
