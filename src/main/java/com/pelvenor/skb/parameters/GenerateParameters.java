package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of secure data generation (Engine.generateSecureData).
 */
public interface GenerateParameters {
}
