/*
 * Lists the hash algorithm constants of this package, plus NONE.
 */
package com.pelvenor.skb.provider;

enum HashAlgorithm {
  NONE,
  SHA1,
  SHA224,
  SHA256,
  SHA384,
  SHA512,
  MD5
}
