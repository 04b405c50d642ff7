/*
 * Implements a JCA MAC on top of the engine's sign transform, for the HMAC variants and AES-128
 * CMAC. The constructor maps the algorithm name to an engine signature algorithm and an expected
 * output length. engineInit binds the secret key's secure data into the shared
 * SignTransformParameters and opens a transform; the update methods feed it and engineDoFinal
 * reads it. engineReset reopens a transform from the same parameters, so the key stays bound. Init
 * must come before any update or final, because the transform starts null.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.Transform.SignatureAlgorithm;
import com.pelvenor.skb.parameters.SignTransformParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.MacSpi;

import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_AES_128_CMAC;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_MD5;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA1;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA224;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA256;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA384;
import static com.pelvenor.skb.Transform.SignatureAlgorithm.SKB_SIGNATURE_ALGORITHM_HMAC_SHA512;
import static com.pelvenor.skb.Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.AESCMAC;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACMD5;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACSHA1;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACSHA224;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACSHA256;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACSHA384;
import static com.pelvenor.skb.provider.SkbMacAlgorithm.HMACSHA512;

final class SkbMac extends MacSpi
{
   /**
    * Expected MAC sizes in bytes, one per supported algorithm. They are used both to report the
    * length and to cut longer engine output.
    */
   private static final Map<SkbMacAlgorithm, Integer> macLengths = 
      new HashMap<SkbMacAlgorithm, Integer>();
   private static final Map<SkbMacAlgorithm, SignatureAlgorithm> signatureAlgorithms = 
      new HashMap<SkbMacAlgorithm, SignatureAlgorithm>();
   
   static
   {
      macLengths.put(HMACSHA1, 20);
      macLengths.put(HMACSHA224, 28);
      macLengths.put(HMACSHA256, 32);
      macLengths.put(HMACSHA384, 48);
      macLengths.put(HMACSHA512, 64);
      macLengths.put(HMACMD5, 16);
      macLengths.put(AESCMAC, 16);
      
      signatureAlgorithms.put(HMACSHA1, SKB_SIGNATURE_ALGORITHM_HMAC_SHA1);
      signatureAlgorithms.put(HMACSHA224, SKB_SIGNATURE_ALGORITHM_HMAC_SHA224);
      signatureAlgorithms.put(HMACSHA256, SKB_SIGNATURE_ALGORITHM_HMAC_SHA256);
      signatureAlgorithms.put(HMACSHA384, SKB_SIGNATURE_ALGORITHM_HMAC_SHA384);
      signatureAlgorithms.put(HMACSHA512, SKB_SIGNATURE_ALGORITHM_HMAC_SHA512);
      signatureAlgorithms.put(HMACMD5, SKB_SIGNATURE_ALGORITHM_HMAC_MD5);
      signatureAlgorithms.put(AESCMAC, SKB_SIGNATURE_ALGORITHM_AES_128_CMAC);
   }
   
   private final SignTransformParameters parameters;
   private final int macLength;
   private Transform transform;

   SkbMac(String algorithm)
   {
      LibraryLoader.load();
      // An unknown name makes valueOf throw IllegalArgumentException before either map is
      // consulted.
      SkbMacAlgorithm algo = SkbMacAlgorithm.valueOf(algorithm.toUpperCase());
      SignatureAlgorithm signAlg = signatureAlgorithms.get(algo);
      // The key starts out null. engineInit later sets it on this same parameters object, which
      // every later transform reuses.
      this.parameters = new SignTransformParameters(signAlg, null);
      this.macLength = macLengths.get(algo);
   }

   @Override
   protected byte[] engineDoFinal()
   {
      try
      {
         byte[] mac = transform.getOutput();
         // Output shorter than expected is an error, while longer output is truncated to its first
         // macLength bytes. For example, 32 bytes for HMACSHA224 would yield the first 28.
         if (mac.length < macLength)
         {
            throw new RuntimeException(
               "Generated MAC length unexpectedly small: " + mac.length);
         }
         // After the check above, this branch only covers output of exactly the expected length.
         if (mac.length <= macLength)
         {
            return mac;
         }
         byte[] reducedMac = new byte[macLength];
         System.arraycopy(mac, 0, reducedMac, 0, macLength);
         return reducedMac;
      }
      catch (Exception e)
      {
         // Engine exceptions, including the short-MAC error, are rewrapped because engineDoFinal
         // declares no checked exceptions.
         throw new RuntimeException(e);
      }
   }

   @Override
   protected int engineGetMacLength()
   {
      return macLength;
   }

   @Override
   protected void engineInit(Key key, AlgorithmParameterSpec params) 
      throws InvalidAlgorithmParameterException, InvalidKeyException
   {
      // Only a key is accepted, so any non-null parameter spec is rejected.
      if (params != null)
      {
         throw new InvalidAlgorithmParameterException("No parameters are supported");
      }
      // Only this provider's secret keys work, because the engine needs their secure data rather
      // than raw bytes. A null key throws NullPointerException from key.getClass().
      if (!(key instanceof SkbSecretKey))
      {
         throw new InvalidKeyException("Unsupported key class: " + key.getClass());
      }
      parameters.setKey(((SkbSecretKey)key).getData());
      try
      {
         // Creating a transform starts a new MAC computation bound to the key set just above.
         transform = Engine.createTransform(SKB_TRANSFORM_TYPE_SIGN, parameters);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected void engineReset()
   {
      try
      {
         // A fresh transform discards every byte fed so far, while the key bound in parameters is
         // kept.
         transform = Engine.createTransform(SKB_TRANSFORM_TYPE_SIGN, parameters);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected void engineUpdate(byte input)
   {
      try
      {
         // The engine call used here takes an array, so the single byte is placed in a one-byte
         // array.
         byte[] buf = new byte[1];
         buf[0] = input;
         transform.addBytes(buf);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected void engineUpdate(byte[] input, int offset, int len)
   {
      try
      {
         transform.addBytes(input, offset, len);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }
}
