/*
 * AESCMAC is built on a cipher; every other constant pairs HMAC with one digest.
 */
package com.pelvenor.skb.provider;

/**
 * Mac algorithms. SkbMac upper-cases the name before valueOf, e.g. HmacSHA256 becomes HMACSHA256.
 */
enum SkbMacAlgorithm {
    HMACSHA1,
    HMACSHA224,
    HMACSHA256,
    HMACSHA384,
    HMACSHA512,
    HMACMD5,
    AESCMAC
}
