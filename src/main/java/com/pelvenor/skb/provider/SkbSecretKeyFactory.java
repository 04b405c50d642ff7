/*
 * Turns key specs into this provider's secret keys and back, for one algorithm fixed at
 * construction. Raw bytes from SecretKeySpec, DESKeySpec or DESedeKeySpec are imported into engine
 * secure data with the NULL cipher algorithm. SkbExportedKeySpec instead round-trips keys through
 * the engine's persistent export format. Names carried by SecretKeySpec, exported specs and
 * foreign keys are checked against the factory's algorithm.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static com.pelvenor.skb.Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL;
import static com.pelvenor.skb.SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
import static com.pelvenor.skb.SecureData.DataType.SKB_DATA_TYPE_BYTES;
import static com.pelvenor.skb.SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT;

final class SkbSecretKeyFactory extends SecretKeyFactorySpi
{
   private final SecretKeyAlgorithm algorithm;
   
   SkbSecretKeyFactory(String algorithm)
   {
      LibraryLoader.load();
      this.algorithm = SecretKeyAlgorithm.valueOf(algorithm.toUpperCase());
   }

   private void checkAlgorithm(String alg) throws InvalidKeySpecException
   {
      try
      {
         // Names are compared case-insensitively through the enum. A name outside
         // SecretKeyAlgorithm, or a null name, lands in the catch and ends in
         // InvalidKeySpecException.
         if (algorithm == SecretKeyAlgorithm.valueOf(alg.toUpperCase()))
         {
            return;
         }
      }
      catch (Exception e)
      {
         // ignore
      }
      throw new InvalidKeySpecException("Unsupported key algorithm: " + alg);
   }

   private SecretKey importKey(String alg, byte[] keyData) throws InvalidKeySpecException
   {
      try
      {
         SecureData data = Engine.createDataFromWrapped(
            keyData, SKB_DATA_TYPE_BYTES, SKB_DATA_FORMAT_RAW, 
            SKB_CIPHER_ALGORITHM_NULL, null, null);
         // The key is named by the caller-given alg, which differs by path: the factory's
         // algorithm in engineGenerateSecret, the foreign key's own name in engineTranslateKey.
         return new SkbSecretKey(alg, data);
      }
      catch (Exception e)
      {
         throw new InvalidKeySpecException("Failed to import secret key", e);
      }
   }

   @Override
   protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
   {
      // Exported specs are handled first, because they carry engine-exported bytes rather than raw
      // key material and are rebuilt with createDataFromExported.
      if (keySpec instanceof SkbExportedKeySpec)
      {
         try
         {
            SkbExportedKeySpec exportedKeySpec = (SkbExportedKeySpec)keySpec;
            checkAlgorithm(exportedKeySpec.getAlgorithm());
            SecureData data = Engine.createDataFromExported(exportedKeySpec.getEncoded());
            return new SkbSecretKey(exportedKeySpec.getAlgorithm(), data);
         }
         catch (Exception e)
         {
            throw new InvalidKeySpecException("Failed to import secret key", e);
         }
      }
      byte[] keyData;
      if (keySpec instanceof SecretKeySpec)
      {
         SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
         // Only the RAW format is accepted, and this comparison is case-sensitive, whereas
         // engineTranslateKey ignores case.
         if (!"RAW".equals(secretKeySpec.getFormat()))
         {
            throw new InvalidKeySpecException(
               "Unsupported SecretKeySpec format: " + secretKeySpec.getFormat());
         }
         checkAlgorithm(secretKeySpec.getAlgorithm());
         keyData = secretKeySpec.getEncoded();
      }
      else if (algorithm == SecretKeyAlgorithm.DES && keySpec instanceof DESKeySpec)
      {
         // DESKeySpec is accepted only by a DES factory, and DESedeKeySpec only by a DESEDE
         // factory. For these, the spec class stands in for an algorithm name check.
         keyData = ((DESKeySpec)keySpec).getKey();
      }
      else if (algorithm == SecretKeyAlgorithm.DESEDE && keySpec instanceof DESedeKeySpec)
      {
         keyData = ((DESedeKeySpec)keySpec).getKey();
      }
      else
      {
         throw new InvalidKeySpecException(
            "Unsupported keySpec: " + keySpec.getClass());
      }

      // The imported key is named after the factory's algorithm rather than the spec's own string.
      return importKey(algorithm.toString(), keyData);
   }

   @Override
   protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
      throws InvalidKeySpecException
   {
      // The only conversion supported is this provider's key to SkbExportedKeySpec. Any other
      // target class or key type throws.
      if (!SkbExportedKeySpec.class.equals(keySpec) || !(key instanceof SkbSecretKey))
      {
         throw new InvalidKeySpecException(
            "Cannot convert key " + key.getClass() + " to key spec " + keySpec);
      }
      checkAlgorithm(key.getAlgorithm());
      SecureData data = ((SkbSecretKey)key).getData();
      try
      {
         // The key leaves as the engine's persistent export bytes, which engineGenerateSecret can
         // read back through an SkbExportedKeySpec.
         byte[] exportedData = data.export(SKB_EXPORT_TARGET_PERSISTENT, null);
         return new SkbExportedKeySpec(key.getAlgorithm(), exportedData);
      }
      catch (Exception e)
      {
         throw new InvalidKeySpecException("Failed to export key", e);
      }
   }

   @Override
   protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
   {
      // Null and keys already from this provider are returned unchanged, with no algorithm check.
      if (key == null || key instanceof SkbSecretKey)
      {
         return key;
      }
      // Foreign keys must expose RAW bytes, and the format match here ignores case.
      if (!"RAW".equalsIgnoreCase(key.getFormat()))
      {
         throw new InvalidKeyException("Unsupported key format: " + key.getFormat());
      }
      byte[] keyData = key.getEncoded();
      if (keyData == null)
      {
         throw new InvalidKeyException("Key does not export encoding: " + key.getClass());
      }
      try
      {
         // InvalidKeySpecException from either call is rewrapped as InvalidKeyException, the only
         // checked exception this method declares.
         checkAlgorithm(key.getAlgorithm());
         return importKey(key.getAlgorithm(), keyData);
      }
      catch (Exception e)
      {
         throw new InvalidKeyException(e);
      }
   }
}
