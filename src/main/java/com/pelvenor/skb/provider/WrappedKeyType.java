package com.pelvenor.skb.provider;

/**
 * Names that engineUnwrap accepts, matched exactly, as wrapped key algorithms.
 */
enum WrappedKeyType {
  AES,
  AES128,
  AES192,
  AES256,
  DES,
  EC,
  ECDSA,
  ECDH,
  RSA
}
