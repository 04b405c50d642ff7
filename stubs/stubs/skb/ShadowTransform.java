/*
 * Gathers input bytes in a buffer and turns them into a digest, MAC, signature or verify byte with
 * JDK and BouncyCastle code. init reduces the parameter enum name to a bare token such as SHA256,
 * HMAC_SHA256 or RSA_PSS_SHA256_EX, and copies the key out of its ShadowSecureData. addBytes only
 * appends to the buffer, and getOutput works on the whole buffer. A signature given at init
 * selects verify. Without one, the key signs as EC when its type is the ECC private key and as RSA
 * otherwise. For PSS, signing takes its salt length from RsaPssParameters, which is 0 when they
 * are absent, while verifying uses the digest length. JDK failures come back as
 * IllegalArgumentException.
 */
package stubs.skb;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.parameters.DigestTransformParameters;
import com.pelvenor.skb.parameters.RsaPssParameters;
import com.pelvenor.skb.parameters.SignTransformParameters;
import com.pelvenor.skb.parameters.SignTransformParametersEx;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.VerifyTransformParameters;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): Transform's natives. Collects the
 * input; getOutput gives the digest (JDK), the MAC (HMAC: JDK; AES-CMAC: BouncyCastle's CMac,
 * which the JDK lacks), the signature (JDK's RSA, RSASSA-PSS, ECDSA) or, for verify, one byte that
 * is 1 when the signature holds. The key material is copied when the transform is created.
 */
@Implements(Transform.class)
public class ShadowTransform {

   private Transform.TransformType type;
   private String algorithm;
   private SecureData.DataType keyType;
   private byte[] key;
   private byte[] signature;
   private int saltLength;
   private ByteArrayOutputStream input = new ByteArrayOutputStream();

   void init(Transform.TransformType type, TransformParameters params) {
      this.type = type;
      SecureData keyData = null;
      if (params instanceof DigestTransformParameters) {
         algorithm = ((DigestTransformParameters) params).getAlgorithm().name().replace("SKB_DIGEST_ALGORITHM_", "");
      } else if (params instanceof SignTransformParameters) {
         algorithm = ((SignTransformParameters) params).getAlgorithm().name();
         keyData = ((SignTransformParameters) params).getKey();
         if (params instanceof SignTransformParametersEx
               && ((SignTransformParametersEx) params).getExtension() instanceof RsaPssParameters) {
            saltLength = ((RsaPssParameters) ((SignTransformParametersEx) params).getExtension()).getSaltLength();
         }
      } else {
         algorithm = ((VerifyTransformParameters) params).getAlgorithm().name();
         keyData = ((VerifyTransformParameters) params).getKey();
         signature = ((VerifyTransformParameters) params).getSignature().clone();
      }
      algorithm = algorithm.replace("SKB_SIGNATURE_ALGORITHM_", "");
      if (keyData != null) {
         ShadowSecureData data = ShadowSecureData.of(keyData);
         keyType = data.type;
         key = data.material.clone();
      }
   }

   /** SHA256 -> SHA-256, MD5 stays. */
   static String digestName(String name) {
      return name.startsWith("SHA") ? "SHA-" + name.substring(3) : name;
   }

   static PublicKey rsaPublicKey(byte[] x509) throws GeneralSecurityException {
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509));
   }

   @Implementation
   protected void finalize() {
      input = null;
      key = null;
   }

   @Implementation
   public void addBytes(byte[] in) {
      input.write(in, 0, in.length);
   }

   @Implementation
   public void addBytes(byte[] in, int offset, int len) {
      input.write(in, offset, len);
   }

   @Implementation
   public byte[] getOutput() {
      byte[] data = input.toByteArray();
      try {
         if (type == Transform.TransformType.SKB_TRANSFORM_TYPE_DIGEST) {
            return MessageDigest.getInstance(digestName(algorithm)).digest(data);
         }
         if (algorithm.equals("AES_128_CMAC")) {
            CMac cmac = new CMac(AESEngine.newInstance());
            cmac.init(new KeyParameter(key));
            cmac.update(data, 0, data.length);
            byte[] out = new byte[cmac.getMacSize()];
            cmac.doFinal(out, 0);
            return out;
         }
         if (algorithm.startsWith("HMAC_")) {
            Mac mac = Mac.getInstance("Hmac" + algorithm.substring(5));
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            return mac.doFinal(data);
         }
         return signOrVerify(data);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   /** RSA_SHA256 -> SHA256withRSA, ECDSA -> NONEwithECDSA, RSA_PSS_SHA256_EX -> RSASSA-PSS. */
   private byte[] signOrVerify(byte[] data) throws GeneralSecurityException {
      String[] parts = algorithm.split("_");
      Signature jdk;
      if (parts.length > 1 && parts[1].equals("PSS")) {
         String hash = digestName(parts[2]);
         jdk = Signature.getInstance("RSASSA-PSS");
         int salt = (signature == null) ? saltLength : MessageDigest.getInstance(hash).getDigestLength();
         jdk.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), salt, 1));
      } else {
         jdk = Signature.getInstance((parts.length > 1 ? parts[1] : "NONE") + "with" + parts[0]);
      }
      if (signature == null) {
         ShadowSecureData held = new ShadowSecureData();
         held.type = keyType;
         held.material = key;
         jdk.initSign(keyType == SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY
               ? held.eccPrivateKey() : held.rsaPrivateKey());
         jdk.update(data);
         return jdk.sign();
      }
      jdk.initVerify(rsaPublicKey(key));
      jdk.update(data);
      return new byte[] {(byte) (jdk.verify(signature) ? 1 : 0)};
   }
}
