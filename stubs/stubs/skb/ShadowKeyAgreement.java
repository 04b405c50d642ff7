package stubs.skb;

import com.pelvenor.skb.KeyAgreement;
import com.pelvenor.skb.SecureData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): KeyAgreement's natives, ECDH
 * with the JDK's KeyAgreement over an ECC private key made at creation (public keys are X || Y),
 * or prime DH over a JDK key pair made at creation (public keys are the big-endian Y).
 */
@Implements(KeyAgreement.class)
public class ShadowKeyAgreement {

   SecureData privateKey;
   KeyPair dhKeys;

   /** A DH key pair over this prime with generator 2: the engine call carries no generator. */
   static KeyPair dhKeyPair(byte[] prime) {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
         generator.initialize(new DHParameterSpec(new BigInteger(1, prime), BigInteger.valueOf(2)));
         return generator.generateKeyPair();
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   @Implementation
   protected void finalize() {
      privateKey = null;
   }

   @Implementation
   public byte[] getPublicKey() {
      if (dhKeys != null) {
         byte[] y = ((DHPublicKey) dhKeys.getPublic()).getY().toByteArray();
         return y[0] == 0 ? Arrays.copyOfRange(y, 1, y.length) : y;
      }
      return ShadowSecureData.of(privateKey).eccPublicKey();
   }

   /**
    * The shared X coordinate (ECDH) or the shared secret (DH); desiredSize 0 gives all of it, else
    * its first desiredSize bytes.
    */
   @Implementation
   public SecureData computeSecret(byte[] peerPublicKey, int desiredSize) {
      try {
         byte[] secret = dhKeys != null ? dhSecret(peerPublicKey) : ecdhSecret(peerPublicKey);
         return ShadowEngine.newData(SecureData.DataType.SKB_DATA_TYPE_BYTES,
               desiredSize == 0 ? secret : Arrays.copyOf(secret, desiredSize));
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   private byte[] dhSecret(byte[] peerPublicKey) throws GeneralSecurityException {
      DHParameterSpec params = ((DHPrivateKey) dhKeys.getPrivate()).getParams();
      javax.crypto.KeyAgreement dh = javax.crypto.KeyAgreement.getInstance("DH");
      dh.init(dhKeys.getPrivate());
      dh.doPhase(KeyFactory.getInstance("DH").generatePublic(
            new DHPublicKeySpec(new BigInteger(1, peerPublicKey), params.getP(), params.getG())), true);
      return dh.generateSecret();
   }

   private byte[] ecdhSecret(byte[] peerPublicKey) throws GeneralSecurityException {
      ECPrivateKey own = ShadowSecureData.of(privateKey).eccPrivateKey();
      int half = peerPublicKey.length / 2;
      ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOf(peerPublicKey, half)),
            new BigInteger(1, Arrays.copyOfRange(peerPublicKey, half, 2 * half)));
      javax.crypto.KeyAgreement ecdh = javax.crypto.KeyAgreement.getInstance("ECDH");
      ecdh.init(own);
      ecdh.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, own.getParams())), true);
      return ecdh.generateSecret();
   }
}
