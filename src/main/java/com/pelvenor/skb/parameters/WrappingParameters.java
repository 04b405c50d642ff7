package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of wrapping and unwrapping (Engine.createDataFromWrapped, SecureData.wrap).
 */
public interface WrappingParameters {
}
