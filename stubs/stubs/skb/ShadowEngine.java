package stubs.skb;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.parameters.AesUnwrapParameters;
import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.GenerateParameters;
import com.pelvenor.skb.parameters.KeyAgreementParameters;
import com.pelvenor.skb.parameters.PrimeDhParameters;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): Engine's natives, done with the
 * JDK's JCE. Secure data lives in {@link ShadowSecureData}, ciphers in {@link ShadowCipher},
 * transforms in {@link ShadowTransform}, key agreements in {@link ShadowKeyAgreement}.
 */
@Implements(Engine.class)
public class ShadowEngine {

   private static final AtomicLong HANDLES = new AtomicLong();
   private static final SecureRandom RANDOM = new SecureRandom();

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
               if (cipherAlgorithm.name().matches("SKB_CIPHER_ALGORITHM_AES_\\d+_CBC")) {
                  return newData(type, unwrapAesCbc(in, wrapParams, wrappingSecureKey));
               }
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

   /** As SecureData.wrap gives it: the IV, then AES-CBC; XMLENC padding removed when asked for. */
   static byte[] unwrapAesCbc(byte[] in, WrappingParameters wrapParams, SecureData wrappingKey)
         throws GeneralSecurityException {
      javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
      aes.init(javax.crypto.Cipher.DECRYPT_MODE, new SecretKeySpec(ShadowSecureData.of(wrappingKey).material, "AES"),
            new IvParameterSpec(in, 0, 16));
      byte[] plain = aes.doFinal(in, 16, in.length - 16);
      boolean xmlenc = wrapParams instanceof AesUnwrapParameters
            && ((AesUnwrapParameters) wrapParams).getPadding() == Cipher.CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC;
      return xmlenc ? Arrays.copyOf(plain, plain.length - plain[plain.length - 1]) : plain;
   }

   @Implementation
   public static byte[] getRandomBytes(int size) {
      byte[] out = new byte[size];
      RANDOM.nextBytes(out);
      return out;
   }

   /** What this stand-in is: the JCE it runs on and its exported-data tag; no key cache. */
   @Implementation
   public static Engine.Info getInfo() {
      Engine.Info info = new Engine.Info();
      info.properties = new Properties();
      info.properties.setProperty("implementation", "stubs.skb stand-in on the JCE of Java " + Runtime.version());
      info.properties.setProperty("export_guid", "SKBX");
      info.properties.setProperty("key_cache", "none");
      info.properties.setProperty("key_cache_max_items", "0");
      info.version = new Engine.ApiVersion();
      info.version.major = Runtime.version().feature();
      info.version.minor = Runtime.version().interim();
      info.version.revision = Runtime.version().update();
      return info;
   }

   /** ECC private keys on a fixed curve. */
   @Implementation
   public static SecureData generateSecureData(SecureData.DataType type, GenerateParameters param) {
      if (type != SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY) {
         throw new UnsupportedOperationException("SKB stand-in: generate " + type);
      }
      try {
         return newData(type, ShadowSecureData.generateEcc(ShadowSecureData.bits((EccParameters) param)));
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   @Implementation
   public static Transform createTransform(Transform.TransformType type, TransformParameters params) {
      Transform transform = new Transform(HANDLES.incrementAndGet());
      ((ShadowTransform) Shadow.extract(transform)).init(type, params);
      return transform;
   }

   /** ECDH on a fixed curve, or prime DH over the given prime, with a new private key. */
   @Implementation
   public static KeyAgreement createKeyAgreement(KeyAgreement.KeyAgreementAlgorithm algorithm,
         KeyAgreementParameters params) {
      KeyAgreement agreement = new KeyAgreement(HANDLES.incrementAndGet());
      ShadowKeyAgreement shadow = Shadow.extract(agreement);
      if (algorithm == KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_PRIME_DH) {
         shadow.dhKeys = ShadowKeyAgreement.dhKeyPair(((PrimeDhParameters) params).getPrimeBytes());
      } else if (algorithm == KeyAgreement.KeyAgreementAlgorithm.SKB_KEY_AGREEMENT_ALGORITHM_ECDH) {
         shadow.privateKey =
               generateSecureData(SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY, (EccParameters) params);
      } else {
         throw new UnsupportedOperationException("SKB stand-in: key agreement " + algorithm);
      }
      return agreement;
   }
}
