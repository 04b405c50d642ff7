/*
 * Generates key pairs through the engine for EC, ECDH and DH, using the parameter spec that an
 * initialize call stored. The EC path creates engine secure data for a private key and derives the
 * public key spec from that key. The ECDH and DH paths construct a private key object that carries
 * its own public key. Both specs start null, so generateKeyPair must follow an initialize call
 * that set the spec for this generator's algorithm.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.EccParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import static com.pelvenor.skb.SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY;

final class SkbKeyPairGenerator extends KeyPairGeneratorSpi
{
   private final SkbKeyPairAlgorithm algorithm;
   private SkbEcParameterSpec ecParameterSpec;
   private SkbDhParameterSpec dhParameterSpec;
   
   SkbKeyPairGenerator(String algorithm)
   {
      LibraryLoader.load();
      // The name is matched case-insensitively against SkbKeyPairAlgorithm, and an unknown name
      // makes valueOf throw IllegalArgumentException.
      this.algorithm = SkbKeyPairAlgorithm.valueOf(algorithm.toUpperCase());
      this.ecParameterSpec = null;
      this.dhParameterSpec = null;
   }
   
   @Override
   public KeyPair generateKeyPair()
   {
      try
      {
         final String algName = algorithm.toString();
         if (algorithm == SkbKeyPairAlgorithm.EC)
         {
            EccParameters eccParams = ecParameterSpec.getEccParameters();
            SecureData data = 
               Engine.generateSecureData(SKB_DATA_TYPE_ECC_PRIVATE_KEY, eccParams);
            
            SkbPrivateKey privKey = new SkbPrivateKey(algName, data);
            SkbEcPublicKeySpec pubKeySpec = 
               new SkbEcPublicKeySpec(algName, ecParameterSpec, privKey);
            SkbEcPublicKey pubKey = new SkbEcPublicKey(algName, pubKeySpec);

            return new KeyPair(pubKey, privKey);
         }
         else if (algorithm == SkbKeyPairAlgorithm.ECDH)
         {
            EcdhPrivateKey privKey = new EcdhPrivateKey(algName, ecParameterSpec);
            return new KeyPair(privKey.getPublicKey(), privKey);
         } 
         else if (algorithm == SkbKeyPairAlgorithm.DH)
         {
            SkbDhPrivateKey privKey = new SkbDhPrivateKey(algName, dhParameterSpec);
            return new KeyPair(privKey.getPublicKey(), privKey);
         } 
         else
         {
            throw new RuntimeException(
               "Operation not supported for algorithm: " + algName);
         }
      }
      catch (Exception e)
      {
         // Every failure is rewrapped as a RuntimeException here. This includes the
         // unsupported-algorithm exception thrown just above and the NullPointerException from a
         // missing EC or DH spec.
         throw new RuntimeException("Failed to generate key pair", e);
      }
   }

   @Override
   public void initialize(int keySize, SecureRandom random)
   {
      // Only the elliptic-curve algorithms accept a bare key size. DH needs a full
      // SkbDhParameterSpec passed through the other initialize.
      if (algorithm != SkbKeyPairAlgorithm.EC && algorithm != SkbKeyPairAlgorithm.ECDH)
      {
         throw new RuntimeException(
            "Operation not supported for algorithm: " + algorithm.toString());
      }
      this.ecParameterSpec = new SkbEcParameterSpec(keySize);
   }

   @Override
   public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
   {
      // The spec is stored in the field that matches its class, whatever the generator's
      // algorithm, and the random source is never used. A null params falls to the else branch,
      // where params.getClass() throws NullPointerException.
      if (params instanceof SkbDhParameterSpec)
      {
         this.dhParameterSpec = (SkbDhParameterSpec)params;
      }
      else if (params instanceof SkbEcParameterSpec)
      {
         this.ecParameterSpec = (SkbEcParameterSpec)params;
      }
      else
      {
         throw new InvalidAlgorithmParameterException(
            "Operation not supported for algorithm parameter class: " + params.getClass());
      }
   }

}
