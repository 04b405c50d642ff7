/*
 * Secret key algorithm names: AES, DES, triple DES and HMAC variants.
 */
package com.pelvenor.skb.provider;

@SuppressWarnings("unused")
enum SecretKeyAlgorithm {
    AES,
    DES,
    DESEDE,
    HMACSHA1,
    HMACSHA224,
    HMACSHA256,
    HMACSHA384,
    HMACSHA512,
    HMACMD5
}
