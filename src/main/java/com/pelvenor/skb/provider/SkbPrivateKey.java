/*
 * Non-RSA private key backed by SecureData, made by SkbKeyFactory for exported and EC keys.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;

import java.security.PrivateKey;

final class SkbPrivateKey extends SkbSecretKeyBase implements PrivateKey {

    SkbPrivateKey(String algorithm, SecureData data) {
        super(algorithm, data);
    }
}
