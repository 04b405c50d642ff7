package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Parameters for verify algorithms.
 *
 */
public class VerifyTransformParameters implements TransformParameters {

    /**
     * Sign algorithm.
     */
    private Transform.SignatureAlgorithm algorithm;

    /**
     * Key handle.
     */
    private SecureData key;

    /**
     * Signature.
     */
    private byte [] signature;

    /**
     * Default constructor.
     */
    public VerifyTransformParameters() {
    }

    /**
     * Creates instance with algorithm, key and signature.
     * @param algorithm Sign algorithm.
     * @param key Key for signing.
     * @param signature Signature to verify.
     */
    public VerifyTransformParameters(Transform.SignatureAlgorithm algorithm, SecureData key, byte[] signature) {
        // None of the three values is checked. The signature array is not copied, so changing it
        // after construction changes what getSignature returns.
        this.algorithm = algorithm;
        this.key = key;
        this.signature = signature;
    }

    /**
     * Get sign algorithm.
     * @return sign algorithm.
     */
    public Transform.SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Get key for signing/verifying.
     * @return Key for signing.
     */
    public SecureData getKey() {
        return key;
    }

    /**
     * Get signature to verify.
     * @return signature to verify.
     */
    public byte[] getSignature() {
        // Returns the stored array itself; it is null if no signature was ever set.
        return signature;
    }

    /**
     * Set sign algorithm.
     * @param algorithm Sign algorithm.
     */
    public void setAlgorithm(Transform.SignatureAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Set key for signing.
     * @param key Key for signing.
     */
    public void setKey(SecureData key) {
        // Replaces only the key; the algorithm and signature set earlier are kept.
        this.key = key;
    }

    /**
     * Set signature to verify.
     * @param signature Signature to verify.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
