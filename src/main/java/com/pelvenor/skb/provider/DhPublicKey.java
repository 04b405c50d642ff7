/*
 * Diffie-Hellman public key holding Y and its group parameters; encoding is unsupported through
 * SkbKey.
 */
package com.pelvenor.skb.provider;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

final class DhPublicKey extends SkbKey implements DHPublicKey {

    private final BigInteger publicValue;
    private final DHParameterSpec dhParams;

    DhPublicKey(String algorithm, byte[] value, DHParameterSpec params) {
        super(algorithm);
        // Signum 1 reads the bytes as unsigned big-endian, so a leading 0xFF byte still gives a
        // positive Y.
        publicValue = new BigInteger(1, value);
        dhParams = params;
    }

    @Override
    public DHParameterSpec getParams() {
         return dhParams;
    }

    @Override
    public BigInteger getY() {
        return publicValue;
    }
}
