/*
 * Links the JCA KeyAgreement entry to SkbKeyAgreement. The algorithm string given at registration
 * is later upper-cased and matched against KeyAgreementAlgorithm, so any name other than ECDH or
 * DH throws IllegalArgumentException when an instance is requested.
 */
package com.pelvenor.skb.provider;

import java.security.Provider;
import java.security.Provider.Service;
import java.util.List;
import java.util.Map;

class KeyAgreementService extends Service
{
   final SkbProvider provider;
   
   KeyAgreementService(SkbProvider provider, Provider p, String type, String algorithm, 
      String className, List aliases, Map attributes)
   {
      super(p, type, algorithm, className, aliases, attributes);
      this.provider = provider;
   }

   /**
    * constructorParameter is ignored. Each call returns a new SkbKeyAgreement for this service's
    * algorithm name.
    */
   @Override
   public Object newInstance(Object constructorParameter)
   {
      return new SkbKeyAgreement(getAlgorithm());
   }
}
