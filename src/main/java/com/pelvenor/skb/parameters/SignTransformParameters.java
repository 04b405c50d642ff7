package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Parameters for sign algorithms.
 *
 */
public class SignTransformParameters implements TransformParameters {

    /**
     * Sign algorithm.
     */
    private Transform.SignatureAlgorithm algorithm;

    /**
     * Key handle.
     */
    private SecureData key;

    /**
     * Default constructor.
     */
    public SignTransformParameters() {
    }

    /**
     * Creates instance with an algorithm.
     * @param algorithm Sign algorithm.
     * @param key Key for signing.
     */
    public SignTransformParameters(Transform.SignatureAlgorithm algorithm, SecureData key) {
        // Neither the algorithm nor the key is checked for null. The key is held only by
        // reference, and nothing in this class releases it.
        this.algorithm = algorithm;
        this.key = key;
    }

    /**
     * Get sign algorithm.
     * @return Sign algorithm.
     */
    public Transform.SignatureAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Get key for signing.
     * @return Key for signing.
     */
    public SecureData getKey() {
        return key;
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
        this.key = key;
    }
}
