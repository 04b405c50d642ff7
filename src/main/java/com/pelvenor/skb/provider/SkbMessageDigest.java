/*
 * Implements a JCA message digest over the engine's digest transform, for SHA-1, the SHA-2 family
 * and MD5. The constructor resolves the name and opens a transform straight away. The update
 * methods feed it bytes. engineDigest reads the output and then replaces the transform, so the
 * object is ready for the next message.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.Transform.DigestAlgorithm;
import com.pelvenor.skb.parameters.DigestTransformParameters;

import java.security.MessageDigestSpi;
import java.util.HashMap;
import java.util.Map;

import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_MD5;
import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA1;
import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA224;
import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA256;
import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA384;
import static com.pelvenor.skb.Transform.DigestAlgorithm.SKB_DIGEST_ALGORITHM_SHA512;
import static com.pelvenor.skb.Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST;

final class SkbMessageDigest extends MessageDigestSpi
{
   /**
    * Keys are the upper-case standard names, and the lookup upper-cases the caller's name, so
    * "sha-256" finds the SHA-256 entry.
    */
   static final Map<String, DigestAlgorithm> digestAlgorithms = 
      new HashMap<String, DigestAlgorithm>();
   
   static
   {
      digestAlgorithms.put("SHA-1", SKB_DIGEST_ALGORITHM_SHA1);
      digestAlgorithms.put("SHA-224", SKB_DIGEST_ALGORITHM_SHA224);
      digestAlgorithms.put("SHA-256", SKB_DIGEST_ALGORITHM_SHA256);
      digestAlgorithms.put("SHA-384", SKB_DIGEST_ALGORITHM_SHA384);
      digestAlgorithms.put("SHA-512", SKB_DIGEST_ALGORITHM_SHA512);
      digestAlgorithms.put("MD5", SKB_DIGEST_ALGORITHM_MD5);
   }
   
   private final DigestTransformParameters parameters;
   private Transform transform;

   SkbMessageDigest(String algorithm)
   {
      LibraryLoader.load();
      // A name missing from the map gives a null digest algorithm here, and that null is passed to
      // the engine as is.
      DigestAlgorithm digestAlgo = digestAlgorithms.get(algorithm.toUpperCase());
      this.parameters = new DigestTransformParameters(digestAlgo);
      try
      {
         // A transform exists from construction onward, so update can be called without any
         // separate init step.
         transform = 
            Engine.createTransform(SKB_TRANSFORM_TYPE_DIGEST, parameters);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected byte[] engineDigest()
   {
      try
      {
         byte[] digest = transform.getOutput();
         // Resetting after the read means the next update starts a new digest instead of extending
         // the finished one.
         engineReset();
         return digest;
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
         // Reset replaces the transform instead of clearing it, and reuses the parameters resolved
         // in the constructor.
         transform = 
            Engine.createTransform(SKB_TRANSFORM_TYPE_DIGEST, parameters);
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
