/*
 * Base key that stores only an algorithm name. getEncoded is final and always throws, and
 * getFormat throws unless overridden, so key bytes are never exposed.
 */
package com.pelvenor.skb.provider;

import java.security.Key;

abstract class SkbKey implements Key {

    private final String algorithm;

    SkbKey(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public final String getAlgorithm() {
        return algorithm;
    }

    @Override
    public final byte[] getEncoded() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFormat() {
        throw new UnsupportedOperationException();
    }
}
