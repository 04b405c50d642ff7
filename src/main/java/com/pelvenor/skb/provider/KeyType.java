/*
 * Only RSA and EC resolve; any other name makes valueOf throw.
 */
package com.pelvenor.skb.provider;

/**
 * KeyFactory algorithms. SkbKeyFactory upper-cases the name before valueOf.
 */
enum KeyType {
    RSA,
    EC
}
