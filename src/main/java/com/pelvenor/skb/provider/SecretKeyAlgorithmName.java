package com.pelvenor.skb.provider;

/**
 * Lists secret key algorithm names: AES, DES, DESede and HMAC variants.
 */
enum SecretKeyAlgorithmName {
  AES,
  DES,
  DESede,
  HMACSHA1,
  HMACSHA224,
  HMACSHA256,
  HMACSHA384,
  HMACSHA512,
  HMACMD5
}
