package stubs.skb;

import com.pelvenor.skb.Cipher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): Cipher's natives, a JCE cipher
 * over the cipher's own copy of the key. processBuffer takes (in, inOff, inLen, iv, out, outOff);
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
            throw new UnsupportedOperationException("SKB stand-in: cipher " + algorithm);
      }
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
               new SecretKeySpec(key, names[1]));
         if (out == null) {
            return jce.getOutputSize(inLen);
         }
         return jce.doFinal(in, inOffset, inLen, out, outOffset);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }
}
