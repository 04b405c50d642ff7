/*
 * EC, ECDH and DH are the only names that resolve; any other name throws.
 */
package com.pelvenor.skb.provider;

/**
 * KeyPairGenerator algorithms. SkbKeyPairGenerator upper-cases the name before valueOf.
 */
enum SkbKeyPairAlgorithm {
    EC,
    ECDH,
    DH
}
