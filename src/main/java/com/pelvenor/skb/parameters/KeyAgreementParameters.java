package com.pelvenor.skb.parameters;

/**
 * Marker for parameters of a key agreement (Engine.createKeyAgreement).
 */
public interface KeyAgreementParameters {
}
