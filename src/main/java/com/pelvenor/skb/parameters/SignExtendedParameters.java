package com.pelvenor.skb.parameters;

/**
 * Marker for extended parameters of a signature (SignTransformParametersEx).
 */
public interface SignExtendedParameters {
}
