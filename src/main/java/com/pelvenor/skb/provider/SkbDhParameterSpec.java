/*
 * Pairs a standard DHParameterSpec with a PrimeDhParameters built from the caller's two arrays, so
 * code in this package can read either form through the package-private getters.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.parameters.PrimeDhParameters;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public final class SkbDhParameterSpec implements AlgorithmParameterSpec {
    private final PrimeDhParameters primeDhParams;
    private final DHParameterSpec dhParamSpec;

    public SkbDhParameterSpec(byte[] primeBytes, int[] primeInts, DHParameterSpec dhParamSpec) {
        // The length passed is always the 1024 constant, whatever the sizes of primeBytes and
        // primeInts.
        this.primeDhParams = new PrimeDhParameters(KeyAgreement.PrimeDhLength.SKB_PRIME_DH_LENGTH_1024, primeBytes, primeInts);
        this.dhParamSpec = dhParamSpec;
    }

    DHParameterSpec getDHParameterSpec() {
        return dhParamSpec;
    }
    PrimeDhParameters getPrimeDhParams() {
        return primeDhParams;
    }
}
