package stubs.skb;

import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.SecureData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): KeyAgreement's natives, ECDH
 * with the JDK's KeyAgreement over an ECC private key made at creation. Public keys are X || Y.
 */
@Implements(KeyAgreement.class)
public class ShadowKeyAgreement {

   SecureData privateKey;

   @Implementation
   protected void finalize() {
      privateKey = null;
   }

   @Implementation
   public byte[] getPublicKey() {
      return ShadowSecureData.of(privateKey).eccPublicKey();
   }

   /** The shared X coordinate; desiredSize 0 gives all of it, else its first desiredSize bytes. */
   @Implementation
   public SecureData computeSecret(byte[] peerPublicKey, int desiredSize) {
      try {
         ECPrivateKey own = ShadowSecureData.of(privateKey).eccPrivateKey();
         int half = peerPublicKey.length / 2;
         ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOf(peerPublicKey, half)),
               new BigInteger(1, Arrays.copyOfRange(peerPublicKey, half, 2 * half)));
         javax.crypto.KeyAgreement ecdh = javax.crypto.KeyAgreement.getInstance("ECDH");
         ecdh.init(own);
         ecdh.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, own.getParams())), true);
         byte[] secret = ecdh.generateSecret();
         return ShadowEngine.newData(SecureData.DataType.SKB_DATA_TYPE_BYTES,
               desiredSize == 0 ? secret : Arrays.copyOf(secret, desiredSize));
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }
}
