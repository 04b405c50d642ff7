package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;

/**
 * ECDH algorithm parameters.
 */
public class EcdhParameters implements KeyAgreementParameters {
    /**
     * Curve.
     */
    private final EccCurves.Curve curve;

    /**
     * ECC domain parameters.
     */
    private final EccDomainParameters domainParameters;

    /**
     * ECC private key.
     */
    private final SecureData private_key;

    /**
     * Creates parameters with fixed curve ID.
     * @param curve_length Curve length / bit sie.
     * @param private_key Private key.
     */
    public EcdhParameters(int curve_length, SecureData private_key) {
        // Same check as in EccParameters: an unknown curve length throws an unchecked exception
        // before any field is set.
        if (!EccCurves.ECC_CURVE_MAP.containsKey(curve_length)) {
            throw new RuntimeException("Invalid ECC fixed curve length" + curve_length);
        }
        curve = EccCurves.ECC_CURVE_MAP.get(curve_length);
        // A fixed curve carries no domain parameters. The private key is stored as given, with no
        // null check.
        domainParameters = null;
        this.private_key = private_key;
    }

    /**
     * Constructs  ECDH parameters.
     * @param curve Curve.
     * @param domainParameters Curve parameters.
     * @param privateKey Private key.
     */
    public EcdhParameters(EccCurves.Curve curve, EccDomainParameters domainParameters, SecureData privateKey) {
        this.curve = curve;
        this.domainParameters = domainParameters;
        this.private_key = privateKey;
    }

    /**
     * Creates parameters with custom ECC parameters.
     * @param domainParameters ECC parameters.
     * @param privateKey Private key.
     */
    public EcdhParameters(EccDomainParameters domainParameters, SecureData privateKey) {
        // Always SKB_ECC_CURVE_CUSTOM here, so the supplied domain parameters describe the curve.
        // Neither argument is checked for null.
        this.curve = EccCurves.Curve.SKB_ECC_CURVE_CUSTOM;
        this.domainParameters = domainParameters;
        this.private_key = privateKey;
    }

    /**
     * Getter.
     * @return Curve.
     */
    public EccCurves.Curve getCurve() {
        return curve;
    }

    /**
     * Getter.
     * @return ECC domain parameters.
     */
    public EccDomainParameters getDomainParameters() {
        return domainParameters;
    }

    /**
     * Getter.
     * @return ECC private key.
     */
    public SecureData getPrivateKey() {
        return private_key;
    }
}
