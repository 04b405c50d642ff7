package com.pelvenor.skb.parameters;

/**
 * Elliptic Curve Cryptography parameters.
 */

public class EccParameters implements GenerateParameters, SignExtendedParameters, KeyAgreementParameters, CipherParameters, WrappingParameters {

    /**
     * Curve.
     */
    private final EccCurves.Curve curve;

    /**
     * ECC domain parameters.
     */
    private final EccDomainParameters domainParameters;

    /**
     * Big random number.
     */
    private final int[] randomValue;

    /**
     * Creates parameters with fixed curve ID.
     * @param curve_length Curve length / bit sie.
     */
    public EccParameters(int curve_length) {
        // Only lengths present as keys in EccCurves.ECC_CURVE_MAP are accepted. Any other length
        // throws an unchecked exception, and no object is created.
        if (!EccCurves.ECC_CURVE_MAP.containsKey(curve_length)) {
            throw new RuntimeException("Invalid ECC fixed curve length" + curve_length);
        }
        curve = EccCurves.ECC_CURVE_MAP.get(curve_length);
        // A fixed curve is chosen by its length alone, so both the domain parameters and the
        // random value stay null.
        domainParameters = null;
        randomValue = null;
    }

    /**
     * Constructs ECC parameters.
     * @param curve Curve.
     * @param domainParameters Curve parameters.
     * @param randomValue Big random value, see ECDSA standard. Can be null for other use case.
     */
    public EccParameters(EccCurves.Curve curve, EccDomainParameters domainParameters, int[] randomValue) {
        this.curve = curve;
        this.domainParameters = domainParameters;
        this.randomValue = randomValue;
    }

    /**
     * Creates parameters with custom ECC parameters.
     * @param domainParameters ECC parameters.
     * @param randomValue Big random value, see ECDSA standard. Can be null for other use case.
     */
    public EccParameters(EccDomainParameters domainParameters, int[] randomValue) {
        // Always SKB_ECC_CURVE_CUSTOM here. domainParameters is not checked for null.
        this.curve = EccCurves.Curve.SKB_ECC_CURVE_CUSTOM;
        this.domainParameters = domainParameters;
        this.randomValue = randomValue;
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
     * @return Big random number.
     */
    public int[] getRandomValue() {
        return randomValue;
    }
}
