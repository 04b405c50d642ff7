/*
 * ECDH private key whose secret stays inside a library key agreement created at construction. The
 * matching public key and the key size are derived once from the same curve parameters, then
 * exposed within the package.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.KeyAgreement;

import java.security.PrivateKey;

final class EcdhPrivateKey extends SkbKey implements PrivateKey {

    private final int keySize;
    private final SkbEcPublicKey publicKey;
    private final KeyAgreement keyAgreement;

    EcdhPrivateKey(String algorithm, SkbEcParameterSpec ecdhParams) {
        super(algorithm);
        keyAgreement = Engine.createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH,
                ecdhParams.getEccParameters());
        // Built from the agreement just created, so the public key pairs with this key's
        // agreement.
        publicKey = new SkbEcPublicKey("ECDH",
                new SkbEcPublicKeySpec(algorithm, ecdhParams, keyAgreement.getPublicKey()));
        keySize = ecdhParams.getKeySize();
    }

    int getKeySize() {
        return keySize;
    }

    SkbEcPublicKey getPublicKey() {
        return publicKey;
    }

    KeyAgreement getKeyAgreement() {
        return keyAgreement;
    }
}
