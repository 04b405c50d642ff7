/*
 * Backend for id 2: both operations always throw UnsupportedOperationException, so selecting it
 * makes key generation and unwrapping fail at call time.
 */
package com.torleren.virtual.softsim.client.crypto;

import android.util.Pair;

/**
 * Holds no state and uses the same singleton pattern as the other backends.
 */
final class UnsupportedSecureEnvironment implements SecureEnvironment {
    private static final UnsupportedSecureEnvironment INSTANCE = new UnsupportedSecureEnvironment();

    private UnsupportedSecureEnvironment() {
    }

    public static UnsupportedSecureEnvironment getInstance() {
        return INSTANCE;
    }

    @Override
    public Pair<byte[], byte[]> generateKeyPair() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] unwrapAndExport(byte[] encryptedWrappedKey, byte[] exportedKey) {
        throw new UnsupportedOperationException();
    }
}
