/*
 * Maps wrapped symmetric key types to byte lengths and trims unwrapped secure data down to that
 * length. For plain AES the variant is chosen from the data's own size. The table therefore holds
 * only the sized AES variants and DES.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.SliceDerivationParameters;

import java.util.HashMap;
import java.util.Map;

import static com.pelvenor.skb.SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE;

final class SkbKeySizes
{
   private static final Map<WrappedKeyType, Integer> KEY_SIZES = 
      new HashMap<WrappedKeyType, Integer>();

   static
   {
      KEY_SIZES.put(WrappedKeyType.AES128, 16);
      KEY_SIZES.put(WrappedKeyType.AES192, 24);
      KEY_SIZES.put(WrappedKeyType.AES256, 32);
      KEY_SIZES.put(WrappedKeyType.DES, 8);
   }
   
   static boolean isEcCurve(WrappedKeyType keyType)
   {
      return (keyType == WrappedKeyType.EC || 
         keyType == WrappedKeyType.ECDSA || 
         keyType == WrappedKeyType.ECDH);
   }
   
   private static WrappedKeyType selectAesVariant(WrappedKeyType keyType, int size)
   {
      if (keyType != WrappedKeyType.AES)
      {
         return keyType;
      }
      // The thresholds come from the table: fewer than 24 bytes selects AES128 (even below 16), 24
      // to 31 bytes selects AES192, and 32 or more selects AES256. For example, 40 bytes selects
      // AES256.
      if (size < KEY_SIZES.get(WrappedKeyType.AES256))
      {
         if (size < KEY_SIZES.get(WrappedKeyType.AES192))
         {
            return WrappedKeyType.AES128;
         }
         else
         {
            return WrappedKeyType.AES192;
         }
      }
      else
      {
         return WrappedKeyType.AES256;
      }
   }

   /**
    * Returns a slice of the secure data if it is larger than the expected 
    * key size for the given key type (possible only for symmetric keys)
    */
   static SecureData deriveKeyIfNeeded(WrappedKeyType keyType, SecureData data)
   {
      int size = data.getInfo().size;
      keyType = selectAesVariant(keyType, size);
      // Types outside the table, EC included, return the data unchanged.
      if (KEY_SIZES.containsKey(keyType))
      {
         int keySize = KEY_SIZES.get(keyType);
         // AES data shorter than 16 bytes still maps to AES128 and reaches this throw. DES data
         // shorter than 8 bytes does as well.
         if (keySize > size)
         {
            throw new RuntimeException("Unwrapped key size cannot be greated than unwrappped data size!");
         }
         // Longer data is replaced by an engine slice derived with parameters (0, keySize), and
         // equal sizes return the data unchanged. For example, 20 bytes as AES selects AES128, and
         // 16 < 20 means it gets sliced.
         if (keySize < size)
         {
            SliceDerivationParameters params = new SliceDerivationParameters(0, keySize);
            return data.derive(SKB_DERIVATION_ALGORITHM_SLICE, params);
         }
      }
      return data;
   }
}
