/*
 * Key factory bound to one key type, chosen by name at construction. It imports keys into library
 * SecureData and exports them back. Private keys come from exported blobs, from RSA PKCS#8 bytes,
 * or from EC scalars padded to the field size. EC public keys come only from SkbEcPublicKeySpec,
 * and translation re-imports foreign private keys through their PKCS#8 encoding.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

final class SkbKeyFactory extends KeyFactorySpi {

    private final KeyType keyType;

    SkbKeyFactory(String algorithm) {
        LibraryLoader.load();
        // A name with no matching KeyType constant makes valueOf throw, so construction fails.
        keyType = KeyType.valueOf(algorithm.toUpperCase());
    }

    // Right-aligns the value in a buffer sized for the curve field and writes the field size in bits
    // into the first four bytes.
    private static byte[] pad(byte[] value, ECParameterSpec ecParamSpec) {
        BigInteger resolution = BigInteger.valueOf(ecParamSpec.getCurve().getField().getFieldSize());
        // For a 256-bit field: (256+7)/8 + 4 = 36 bytes; a 32-byte value fills offsets 4 to 35,
        // and 256 as {0x01, 0x00} fills offsets 2 and 3.
        byte[] data = new byte[(resolution.intValue() + 7) / 8 + 4];
        Arrays.fill(data, (byte)0);
        System.arraycopy(value, 0, data, data.length - value.length, value.length);
        byte[] resolutionBytes = resolution.toByteArray();
        // Written after the value, so when toByteArray adds a leading sign zero (33 bytes for a
        // 256-bit scalar with its top bit set), the header's low byte replaces that zero at offset
        // 3.
        System.arraycopy(resolutionBytes, 0, data, 4 - resolutionBytes.length, resolutionBytes.length);
        return data;
    }

    /**
     * Passes only when the upper-cased name maps to this factory's type; null, unknown or
     * mismatched names (such as RSA given to an EC factory) all throw.
     */
    void checkAlgorithm(String algorithm) throws InvalidKeySpecException {
        try {
            KeyType keyTypeForAlgorithm = KeyType.valueOf(algorithm.toUpperCase());
            if (keyType == keyTypeForAlgorithm) {
                return;
            }
        } catch (Exception e) {
            // Fall through to exception below.
        }
        throw new InvalidKeySpecException("Unsupported key algorithm: " + algorithm);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof SkbExportedKeySpec) {
                SkbExportedKeySpec exportedKeySpec = (SkbExportedKeySpec)keySpec;
                checkAlgorithm(exportedKeySpec.getAlgorithm());
                // Restores the exported blob and keeps the spec's algorithm name; RSA gets
                // RsaPrivateKey, every other type gets SkbPrivateKey.
                SecureData data = Engine.createDataFromExported(exportedKeySpec.getEncoded());
                if (keyType != KeyType.RSA) {
                    return new SkbPrivateKey(exportedKeySpec.getAlgorithm(), data);
                } else {
                    return new RsaPrivateKey(exportedKeySpec.getAlgorithm(), data);
                }
            } else if (keyType == KeyType.RSA && keySpec instanceof PKCS8EncodedKeySpec) {
                // Imports the PKCS#8 bytes with the NULL cipher algorithm and names the key after
                // the factory's key type.
                SecureData data = Engine.createDataFromWrapped(
                        ((PKCS8EncodedKeySpec) keySpec).getEncoded(),
                        SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
                        SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8,
                        Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
                return new RsaPrivateKey(keyType.toString(), data);
            } else if (keyType == KeyType.EC && keySpec instanceof ECPrivateKeySpec) {
                ECPrivateKeySpec ecKeySpec = (ECPrivateKeySpec)keySpec;
                SecureData data = Engine.createDataFromWrapped(
                        pad(ecKeySpec.getS().toByteArray(), ecKeySpec.getParams()),
                        SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY,
                        SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY,
                        Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null);
                return new SkbPrivateKey(keyType.toString(), data);
            }
        } catch (Exception e) {
            // Also catches the InvalidKeySpecException from checkAlgorithm, which then becomes the
            // cause of this one.
            throw new InvalidKeySpecException("Failed to import key", e);
        }
        throw new InvalidKeySpecException("Unsupported key spec class: " + keySpec.getClass());
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        // Only EC factories build public keys, and only from SkbEcPublicKeySpec whose algorithm
        // matches.
        if (keyType == KeyType.EC && keySpec instanceof SkbEcPublicKeySpec) {
            SkbEcPublicKeySpec ecPublicKeySpec = (SkbEcPublicKeySpec)keySpec;
            checkAlgorithm(ecPublicKeySpec.getAlgorithm());
            return new SkbEcPublicKey(ecPublicKeySpec.getAlgorithm(), ecPublicKeySpec);
        }
        throw new InvalidKeySpecException("Unsupported key specification format: " + keySpec.getClass());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        // Produces only SkbExportedKeySpec from a library-backed key, the form that
        // engineGeneratePrivate's first branch reads.
        if (SkbExportedKeySpec.class.equals(keySpec) && key instanceof SkbSecretKeyBase) {
            SkbSecretKeyBase skbKey = (SkbSecretKeyBase)key;
            SecureData data = skbKey.getData();
            try {
                byte[] encoded = data.export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
                return (T)(new SkbExportedKeySpec(skbKey.getAlgorithm(), encoded));
            } catch (Exception e) {
                throw new InvalidKeySpecException("Failed to export key", e);
            }
        } else  {
            throw new InvalidKeySpecException("Cannot convert key " + key.getClass() + " to key spec " + keySpec);
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        if (key == null) {
            return null;
        } else if (key instanceof SkbSecretKeyBase) {
            return key;
        } else if (key instanceof PrivateKey) {
            // Other private keys must report PKCS#8 format, compared ignoring case, and are
            // re-imported from their encoding; that import succeeds only for an RSA factory.
            if (!"PKCS#8".equalsIgnoreCase(key.getFormat())) {
                throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
            }
            try {
                return engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
            } catch (InvalidKeySpecException e) {
                throw new InvalidKeyException("Failed to translate key", e);
            }
        } else {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
    }
}
