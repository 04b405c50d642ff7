package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of a cipher (Engine.createCipher).
 */
public interface CipherParameters {
}
