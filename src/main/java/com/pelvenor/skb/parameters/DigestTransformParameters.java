package com.pelvenor.skb.parameters;

import com.pelvenor.skb.Transform;

/**
 * Parameters for Digest (hash functions) algorithm.
 */
public class DigestTransformParameters implements TransformParameters {

    /**
     * Digest algorithm.
     */
    private Transform.DigestAlgorithm algorithm;

    /**
     * Default constructor.
     */
    public DigestTransformParameters() {
    }

    /**
     * Creates instance with an algorithm.
     * @param algorithm Digest algorithm.
     */
    public DigestTransformParameters(Transform.DigestAlgorithm algorithm) {
        // Stores the algorithm as given. This constructor and setAlgorithm both accept null, and
        // the default constructor leaves the algorithm null until set.
        this.algorithm = algorithm;
    }

    /**
     * Get digest algorithm.
     * @return Digest algorithm.
     */
    public Transform.DigestAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * Set digest algorithm.
     * @param algorithm Digest algorithm.
     */
    public void setAlgorithm(Transform.DigestAlgorithm algorithm) {
        this.algorithm = algorithm;
    }
}
