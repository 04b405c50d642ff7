/*
 * Holds the counter size for AES-CTR as a mutable value; the no-argument constructor leaves it at
 * the int default of 0 until setCounterSize is called.
 */
package com.pelvenor.skb.parameters;

/**
 * Parameters for AES-CTR.
 */

public class CtrModeCipherParameters implements CipherParameters {

    /**
     * Size of counter.
     */
    private int counterSize;

    public CtrModeCipherParameters () {
    }
    public CtrModeCipherParameters (int counterSize) {
        this.counterSize = counterSize;
    }

    public int getCounterSize() {
        return counterSize;
    }

    public void setCounterSize(int counterSize) {
        this.counterSize = counterSize;
    }
}
