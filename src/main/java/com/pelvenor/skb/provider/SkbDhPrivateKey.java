/*
 * Wraps an engine prime-DH key agreement as a JCA private key. The constructor builds the
 * agreement and its matching public key once, so both getters always return those same instances.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.KeyAgreement;

import java.security.PrivateKey;

import static com.pelvenor.skb.KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH;

final class SkbDhPrivateKey extends SkbKey implements PrivateKey
{
   private final KeyAgreement agreement;
   private final DhPublicKey publicKey;
   
   SkbDhPrivateKey(String algorithm, SkbDhParameterSpec spec)
   {
      super(algorithm);
      this.agreement = Engine.createKeyAgreement(
         SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH, spec.getPrimeDhParams());
      // The public key value is read from the agreement created just above, so these two steps
      // must stay in this order.
      this.publicKey = new DhPublicKey(
         algorithm, agreement.getPublicKey(), spec.getDHParameterSpec());
   }
   
   DhPublicKey getPublicKey()
   {
      return publicKey;
   }
   
   KeyAgreement getAgreement()
   {
      return agreement;
   }
}
