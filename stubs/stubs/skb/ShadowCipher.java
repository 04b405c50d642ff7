package stubs.skb;

import com.pelvenor.skb.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): Cipher's natives, a JCE cipher
 * over the cipher's own copy of the key (an RSA key as PKCS#8). processBuffer takes (in, inOff, inLen, iv, out, outOff);
 * a null out only gives the output size.
 */
@Implements(Cipher.class)
public class ShadowCipher {

   public Cipher.CipherAlgorithm algorithm;
   public Cipher.CipherDirection direction;
   public byte[] key;

   void init(Cipher.CipherAlgorithm algorithm, Cipher.CipherDirection direction, byte[] key) {
      transformation(algorithm);
      this.algorithm = algorithm;
      this.direction = direction;
      this.key = key;
   }

   /** The JCE transformation and key algorithm for the engine's algorithm. */
   static String[] transformation(Cipher.CipherAlgorithm algorithm) {
      switch (algorithm) {
         case SKB_CIPHER_ALGORITHM_AES_128_ECB:
            return new String[] {"AES/ECB/NoPadding", "AES"};
         default:
            return otherTransformation(algorithm.name().replace("SKB_CIPHER_ALGORITHM_", ""));
      }
   }

   /** AES (128, 192, 256) and (3)DES in ECB, CBC, CTR; RSA raw, PKCS#1 v1.5 and OAEP. */
   static String[] otherTransformation(String name) {
      if (name.matches("AES_\\d+_(ECB|CBC|CTR)")) {
         return new String[] {"AES/" + name.substring(8) + "/NoPadding", "AES"};
      }
      if (name.matches("(TRIPLE_)?DES_(ECB|CBC)")) {
         String des = name.startsWith("TRIPLE") ? "DESede" : "DES";
         return new String[] {des + "/" + name.substring(name.length() - 3) + "/NoPadding", des};
      }
      if (name.startsWith("RSA_OAEP")) {
         String hash = name.equals("RSA_OAEP") ? "SHA-1" : name.endsWith("MD5") ? "MD5" : "SHA-" + name.substring(12);
         return new String[] {"RSA/ECB/OAEPWith" + hash + "AndMGF1Padding", "RSA"};
      }
      if (name.equals("RSA") || name.equals("RSA_1_5")) {
         return new String[] {name.equals("RSA") ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding", "RSA"};
      }
      throw new UnsupportedOperationException("SKB stand-in: cipher " + name);
   }

   @Implementation
   protected void finalize() {
      key = null;
   }

   @Implementation
   public int processBuffer(byte[] in, int inOffset, int inLen, byte[] initVector, byte[] out, int outOffset) {
      if (key == null) {
         throw new IllegalStateException("SKB stand-in: cipher released");
      }
      try {
         String[] names = transformation(algorithm);
         javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance(names[0]);
         jce.init(direction == Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT
               ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
               names[1].equals("RSA") ? ShadowSecureData.rsaKey(key) : new SecretKeySpec(key, names[1]),
               names[0].contains("/ECB/") ? null : new IvParameterSpec(initVector));
         if (out == null) {
            return jce.getOutputSize(inLen);
         }
         return jce.doFinal(in, inOffset, inLen, out, outOffset);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }
}
