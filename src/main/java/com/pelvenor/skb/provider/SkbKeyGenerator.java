/*
 * Makes secret keys by asking the engine for keySize / 8 random bytes and importing them unwrapped
 * as raw bytes. The size comes from the algorithm default or from init(int). Parameter specs are
 * always refused.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import static com.pelvenor.skb.Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL;
import static com.pelvenor.skb.SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
import static com.pelvenor.skb.SecureData.DataType.SKB_DATA_TYPE_BYTES;

/**
 * Secret keys from the engine's random bytes, imported as SKB_DATA_TYPE_BYTES like
 * SkbSecretKeyFactory does. The SecureRandom given to init is not used.
 */
final class SkbKeyGenerator extends KeyGeneratorSpi {

    private final SecretKeyAlgorithmName algorithm;
    private int keySize;

    SkbKeyGenerator(String algorithm) {
        LibraryLoader.load();
        // The service name is the enum name itself, e.g. "DESede".
        this.algorithm = SecretKeyAlgorithmName.valueOf(algorithm);
        // Default sizes in bits: DES 64, DESede 192, AES 128, HMAC 256.
        switch (this.algorithm) {
        case DES: keySize = 64; break;
        case DESede: keySize = 192; break;
        case AES: keySize = 128; break;
        // The default branch covers every remaining constant, not only the HMAC names.
        default: keySize = 256;
        }
    }

    @Override
    protected void engineInit(SecureRandom random) {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("No parameters are supported");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        // The size is taken as bits without any check; 100 would give 100 / 8 = 12 bytes, because
        // integer division drops the remainder.
        this.keySize = keySize;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        try {
            // The NULL cipher and null wrapping key and parameters import the bytes as they are.
            // Any failure becomes a RuntimeException, because engineGenerateKey declares no
            // checked exceptions.
            return new SkbSecretKey(algorithm.toString(), Engine.createDataFromWrapped(
                    Engine.getRandomBytes(keySize / 8), SKB_DATA_TYPE_BYTES, SKB_DATA_FORMAT_RAW,
                    SKB_CIPHER_ALGORITHM_NULL, null, null));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate key", e);
        }
    }
}
