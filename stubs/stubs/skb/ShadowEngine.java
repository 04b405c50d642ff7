package stubs.skb;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): Engine's natives, done with the
 * JDK's JCE. Secure data lives in {@link ShadowSecureData}, ciphers in {@link ShadowCipher}.
 */
@Implements(Engine.class)
public class ShadowEngine {

   private static final AtomicLong HANDLES = new AtomicLong();

   /** A new SecureData of this type holding this key material. */
   public static SecureData newData(SecureData.DataType type, byte[] material) {
      SecureData data = new SecureData(HANDLES.incrementAndGet());
      ShadowSecureData shadow = Shadow.extract(data);
      shadow.type = type;
      shadow.material = material.clone();
      return data;
   }

   @Implementation
   public static SecureData createDataFromExported(byte[] buffer) {
      return ShadowSecureData.fromExported(buffer);
   }

   /** NULL: the bytes as they are (a PKCS#8 RSA private key or plain bytes); RSA_1_5: decrypted. */
   @Implementation
   public static SecureData createDataFromWrapped(byte[] in, SecureData.DataType type,
         SecureData.DataFormat format, Cipher.CipherAlgorithm cipherAlgorithm,
         WrappingParameters wrapParams, SecureData wrappingSecureKey) {
      try {
         switch (cipherAlgorithm) {
            case SKB_CIPHER_ALGORITHM_NULL:
               if (type == SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY) {
                  if (format != SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8) {
                     throw new IllegalArgumentException("SKB stand-in: RSA keys only as PKCS#8");
                  }
                  ShadowSecureData.rsaKey(in);
               }
               return newData(type, in);
            case SKB_CIPHER_ALGORITHM_RSA_1_5:
               javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
               rsa.init(javax.crypto.Cipher.DECRYPT_MODE,
                     ShadowSecureData.of(wrappingSecureKey).rsaPrivateKey());
               return newData(type, rsa.doFinal(in));
            default:
               throw new UnsupportedOperationException("SKB stand-in: unwrap " + cipherAlgorithm);
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   /** The cipher keeps its own copy of the key. */
   @Implementation
   public static Cipher createCipher(Cipher.CipherAlgorithm cipherAlgorithm,
         Cipher.CipherDirection cipherDirection, int cipherFlags, CipherParameters cipherParams,
         SecureData secureKey) {
      Cipher cipher = new Cipher(HANDLES.incrementAndGet());
      ShadowCipher shadow = Shadow.extract(cipher);
      shadow.init(cipherAlgorithm, cipherDirection, ShadowSecureData.of(secureKey).material.clone());
      return cipher;
   }
}
