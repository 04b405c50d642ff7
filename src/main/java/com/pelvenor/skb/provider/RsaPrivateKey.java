/*
 * RSA private key backed by library SecureData; SkbKeyFactory creates it for RSA.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import java.security.PrivateKey;

final class RsaPrivateKey extends SkbSecretKeyBase implements PrivateKey {

    RsaPrivateKey(String algorithm, SecureData data) {
        super(algorithm, data);
    }
}
