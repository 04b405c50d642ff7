/*
 * These are the only names SkbKeyAgreement accepts, after it upper-cases them.
 */
package com.pelvenor.skb.provider;

/**
 * KeyAgreement algorithms under their JCA names.
 */
enum KeyAgreementAlgorithm {
    ECDH,
    DH
}
