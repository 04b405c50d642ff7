/*
 * Makes the shared key base usable as a javax.crypto SecretKey. Both the key agreement and the key
 * generator return keys of this class.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import javax.crypto.SecretKey;

/**
 * Secret key. Its material stays in the SecureData held by the base class.
 */
final class SkbSecretKey extends SkbSecretKeyBase implements SecretKey
{
   SkbSecretKey(String algorithm, SecureData data)
   {
      super(algorithm, data);
   }
}
