/*
 * Names one fixed curve by bit length in two forms. EccParameters, for the engine, is built
 * eagerly in the constructor, so a bad length fails at construction. The JDK's ECParameterSpec is
 * looked up afresh on each call to getECParameterSpec.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.parameters.EccParameters;

import java.security.AlgorithmParameters;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * A fixed curve chosen by its bit length (192, 224, 256, 384 or 521: NIST P curves).
 */
public final class SkbEcParameterSpec implements AlgorithmParameterSpec {
    private final int keySize;
    private final EccParameters eccParams;

    public SkbEcParameterSpec(int keySize) {
        // EccParameters throws for a length that is not a fixed curve.
        this.eccParams = new EccParameters(keySize);
        this.keySize = keySize;
    }

    EccParameters getEccParameters() {
        return eccParams;
    }

    /**
     * The JDK's parameters of the same named curve, e.g. secp256r1 for 256.
     */
    ECParameterSpec getECParameterSpec() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        // For 521 the name becomes secp521r1; a name the JDK does not know makes init throw.
        params.init(new ECGenParameterSpec("secp" + keySize + "r1"));
        return params.getParameterSpec(ECParameterSpec.class);
    }

    int getKeySize() {
        return keySize;
    }
}
