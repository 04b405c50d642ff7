/*
 * Runs a two-party agreement in JCA order. init takes the engine agreement out of our own private
 * key, and doPhase stores the peer's public value as raw bytes. generateSecret(algorithm) then has
 * the engine compute the secret, which is returned inside an SkbSecretKey. Re-initialising clears
 * the stored peer, so a stale value is never reused.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.KeyAgreement;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;

/**
 * ECDH and DH on the engine agreement that the private key holds (EcdhPrivateKey from the ECDH key
 * pair generator, SkbDhPrivateKey from the DH one). The secret stays in the engine, so it comes
 * out only as a key: generateSecret(algorithm).
 */
final class SkbKeyAgreement extends KeyAgreementSpi {

    private final KeyAgreementAlgorithm algorithm;
    private KeyAgreement agreement;
    private byte[] peerPublicKey;

    SkbKeyAgreement(String algorithm) {
        LibraryLoader.load();
        // Upper-casing lets "ecdh" or "Dh" resolve; any other name throws
        // IllegalArgumentException.
        this.algorithm = KeyAgreementAlgorithm.valueOf(algorithm.toUpperCase());
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        // The key class must match the algorithm: an ECDH instance rejects an SkbDhPrivateKey, and
        // a DH instance rejects an EcdhPrivateKey.
        if (algorithm == KeyAgreementAlgorithm.ECDH && key instanceof EcdhPrivateKey) {
            agreement = ((EcdhPrivateKey) key).getKeyAgreement();
        } else if (algorithm == KeyAgreementAlgorithm.DH && key instanceof SkbDhPrivateKey) {
            agreement = ((SkbDhPrivateKey) key).getAgreement();
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
        // Dropping any earlier peer makes generateSecret fail until doPhase runs again.
        peerPublicKey = null;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only a null spec is accepted; any parameters are refused before the key is even
        // examined.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters are supported");
        }
        engineInit(key, random);
    }

    /**
     * Two parties only: the peer's key is the last phase.
     */
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        if (!lastPhase) {
            throw new IllegalStateException("Only two-party agreement is supported");
        }
        if (key instanceof SkbEcPublicKey) {
            peerPublicKey = ((SkbEcPublicKey) key).getPublicKeyData();
        } else if (key instanceof DhPublicKey) {
            // BigInteger.toByteArray adds a sign byte when the top bit is set; for example y =
            // 0x80 gives {0x00, 0x80}. Dropping that byte leaves the unsigned big-endian value
            // {0x80}.
            byte[] y = ((DhPublicKey) key).getY().toByteArray();
            peerPublicKey = (y[0] == 0) ? Arrays.copyOfRange(y, 1, y.length) : y;
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
        // Two parties produce no intermediate key, so null is returned.
        return null;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) {
        if (peerPublicKey == null) {
            throw new IllegalStateException("No peer public key");
        }
        // The engine computes the secret only here, capped at the maximal size. The peer bytes are
        // kept, so a second call computes a second key from the same pair.
        return new SkbSecretKey(algorithm,
                agreement.computeSecret(peerPublicKey, KeyAgreement.SKB_KEY_AGREEMENT_MAXIMAL_SECRET_SIZE));
    }

    @Override
    protected byte[] engineGenerateSecret() {
        throw new UnsupportedOperationException("The secret stays in the engine: use generateSecret(algorithm)");
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) {
        throw new UnsupportedOperationException("The secret stays in the engine: use generateSecret(algorithm)");
    }
}
