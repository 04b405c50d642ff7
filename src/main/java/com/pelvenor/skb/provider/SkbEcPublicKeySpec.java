/*
 * Describes an EC public key as an algorithm name, a standard ECParameterSpec and encoded key
 * bytes. The public constructor gets those bytes from a private key of this provider: it asks the
 * key's SecureData for its public key in ECC binary format under the spec's EccParameters. The
 * package-private constructor takes the bytes directly.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.EccParameters;

import java.security.PrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

public final class SkbEcPublicKeySpec implements KeySpec {
    private final String algorithm;
    private final ECParameterSpec ecParamSpec;
    private final byte[] publicKeyData;


    public SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec skbEcParamSpec, PrivateKey privateKey) {
        this(algorithm, skbEcParamSpec, getPublicKeyData(skbEcParamSpec, privateKey));
    }

    SkbEcPublicKeySpec(String algorithm, SkbEcParameterSpec skbEcParamSpec, byte[] publicKeyData) {
        this.algorithm = algorithm;
        ECParameterSpec ecParamSpec = null;
        // If building the standard spec throws, the exception is swallowed and ecParamSpec stays
        // null, so the object can still be built from the key bytes alone.
        try { ecParamSpec = skbEcParamSpec.getECParameterSpec(); } catch (Exception ignored) {}
        this.ecParamSpec = ecParamSpec;
        this.publicKeyData = publicKeyData;
    }

    private static byte[] getPublicKeyData(SkbEcParameterSpec skbEcParamSpec, PrivateKey privateKey) {
        // Only SkbPrivateKey carries the SecureData needed here, so any other PrivateKey class is
        // rejected.
        if (!(privateKey instanceof SkbPrivateKey)) {
            throw new RuntimeException("Unsupported private key class: " + privateKey.getClass());
        }

        try {
            SecureData secureData = ((SkbPrivateKey) privateKey).getData();

            EccParameters parameters = skbEcParamSpec.getEccParameters();

            return secureData.getPublicKey(SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY, parameters);
        }
        catch (Exception e) {
            // Any failure while reading the data, parameters or public key is rethrown unchecked,
            // with the original exception kept as the cause.
            throw new RuntimeException("Failed to create public key spec", e);
        }
    }

    String getAlgorithm() {
        return algorithm;
    }
    ECParameterSpec getECParameterSpec() {
        return ecParamSpec;
    }
    byte[] getPublicKeyData() {
        return publicKeyData;
    }
}
