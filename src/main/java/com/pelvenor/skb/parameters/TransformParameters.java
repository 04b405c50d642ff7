package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of a transform (Engine.createTransform).
 */
public interface TransformParameters {
}
