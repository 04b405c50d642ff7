package com.pelvenor.skb.parameters;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;

/**
 * Sign extended parameters (optional).
 */
public class SignTransformParametersEx extends SignTransformParameters {

    /**
     * Sign extended parameters (optional).
     */
    private SignExtendedParameters extension;

    /**
     * Default constructor.
     */
    public SignTransformParametersEx () {
    }

    /**
     * Constructs parameters object.
     * @param algorithm Sign algorithm.
     * @param key Key for signing.
     * @param extension Sign extended parameters (optional).
     */
    public SignTransformParametersEx (Transform.SignatureAlgorithm algorithm, SecureData key, SignExtendedParameters extension) {
        // The base constructor stores algorithm and key. extension is optional, and null is
        // accepted here and by setExtension.
        super(algorithm, key);
        this.extension = extension;
    }

    /**
     * Get sign extended parameters (optional).
     * @return Sign extended parameters (optional).
     */
    public SignExtendedParameters getExtension() {
        // Null when the default constructor was used and no extension was set, so callers must
        // handle that case.
        return extension;
    }

    /**
     * Set sign extended parameters (optional).
     * @param extension Sign extended parameters (optional).
     */
    public void setExtension(SignExtendedParameters extension) {
        this.extension = extension;
    }
}
