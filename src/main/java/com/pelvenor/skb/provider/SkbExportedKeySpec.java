/*
 * Pairs an algorithm name with exported key bytes as a KeySpec. Both are stored and returned as
 * given, and the byte array is shared, not copied.
 */
package com.pelvenor.skb.provider;

import java.security.spec.KeySpec;

/**
 * A key as the engine exported it (persistent target), with its algorithm name.
 */
public final class SkbExportedKeySpec implements KeySpec {
    private final String algorithm;
    private final byte[] encoded;

    public SkbExportedKeySpec(String algorithm, byte[] encoded) {
        this.algorithm = algorithm;
        this.encoded = encoded;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
