package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of a derivation (SecureData.derive).
 */
public interface DerivationParameters {
}
