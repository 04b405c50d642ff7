package stubs.skb;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.AesWrapParameters;
import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.EccCurves;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.ExportParameters;
import com.pelvenor.skb.parameters.SliceDerivationParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): SecureData's natives. Holds the
 * data's type and key material (an RSA private key as PKCS#8, an RSA public key context as X.509,
 * an ECC private key as the provider's ECC binary form: the curve's bit length in four bytes, then
 * the private value, right-aligned in (bits + 7) / 8 bytes). Exported form, self-contained so it
 * comes back in any later run: "SKBX", the DataType's ordinal (one byte), the key material.
 */
@Implements(SecureData.class)
public class ShadowSecureData {

   private static final byte[] MAGIC = "SKBX".getBytes(StandardCharsets.US_ASCII);

   public SecureData.DataType type;
   public byte[] material;

   static ShadowSecureData of(SecureData data) {
      return ((ShadowSecureData) Shadow.extract(data)).live();
   }

   ShadowSecureData live() {
      if (material == null) {
         throw new IllegalStateException("SKB stand-in: secure data released");
      }
      return this;
   }

   static PrivateKey rsaKey(byte[] pkcs8) throws GeneralSecurityException {
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
   }

   PrivateKey rsaPrivateKey() throws GeneralSecurityException {
      if (type != SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY) {
         throw new IllegalArgumentException("SKB stand-in: not an RSA private key: " + type);
      }
      return rsaKey(material);
   }

   static SecureData fromExported(byte[] buffer) {
      if (buffer.length <= MAGIC.length || !Arrays.equals(MAGIC, Arrays.copyOf(buffer, MAGIC.length))) {
         throw new IllegalArgumentException("SKB stand-in: not exported secure data");
      }
      return ShadowEngine.newData(SecureData.DataType.values()[buffer[MAGIC.length]],
            Arrays.copyOfRange(buffer, MAGIC.length + 1, buffer.length));
   }

   @Implementation
   protected void finalize() {
      material = null;
   }

   @Implementation
   public byte[] export(SecureData.ExportTarget target, ExportParameters params) {
      if (target != SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT) {
         throw new UnsupportedOperationException("SKB stand-in: export to " + target);
      }
      live();
      byte[] out = Arrays.copyOf(MAGIC, MAGIC.length + 1 + material.length);
      out[MAGIC.length] = (byte) type.ordinal();
      System.arraycopy(material, 0, out, MAGIC.length + 1, material.length);
      return out;
   }

   /** The JDK's parameters of the fixed curve secp{bits}r1. */
   static ECParameterSpec curve(int bits) throws GeneralSecurityException {
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec("secp" + bits + "r1"));
      return params.getParameterSpec(ECParameterSpec.class);
   }

   /** The bit length of a fixed curve, e.g. 256 for SKB_ECC_CURVE_SECP_R1_256. */
   static int bits(EccParameters params) {
      EccCurves.Curve curve = params.getCurve();
      if (curve == EccCurves.Curve.SKB_ECC_CURVE_CUSTOM) {
         throw new UnsupportedOperationException("SKB stand-in: custom curves");
      }
      return Integer.parseInt(curve.name().substring(curve.name().lastIndexOf('_') + 1));
   }

   /** A new ECC private key on the fixed curve, in the ECC binary form. */
   static byte[] generateEcc(int bits) throws GeneralSecurityException {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(curve(bits));
      BigInteger s = ((ECPrivateKey) generator.generateKeyPair().getPrivate()).getS();
      byte[] out = ByteBuffer.allocate(4 + (bits + 7) / 8).putInt(bits).array();
      fixed(s, out, 4, (bits + 7) / 8);
      return out;
   }

   /** v unsigned, right-aligned in len bytes of out at off. */
   static void fixed(BigInteger v, byte[] out, int off, int len) {
      byte[] b = v.toByteArray();
      int n = Math.min(b.length, len);
      System.arraycopy(b, b.length - n, out, off + len - n, n);
   }

   int eccBits() {
      if (type != SecureData.DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY) {
         throw new IllegalArgumentException("SKB stand-in: not an ECC private key: " + type);
      }
      return ByteBuffer.wrap(material).getInt();
   }

   ECPrivateKey eccPrivateKey() throws GeneralSecurityException {
      return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(
            new BigInteger(1, Arrays.copyOfRange(material, 4, material.length)), curve(eccBits())));
   }

   /** The public point Q = dG (BouncyCastle's curve arithmetic) as X || Y, each (bits + 7) / 8 bytes. */
   byte[] eccPublicKey() {
      int bits = eccBits();
      ECPoint q = ECNamedCurveTable.getParameterSpec("secp" + bits + "r1").getG()
            .multiply(new BigInteger(1, Arrays.copyOfRange(material, 4, material.length))).normalize();
      byte[] out = new byte[2 * ((bits + 7) / 8)];
      fixed(q.getAffineXCoord().toBigInteger(), out, 0, out.length / 2);
      fixed(q.getAffineYCoord().toBigInteger(), out, out.length / 2, out.length / 2);
      return out;
   }

   /** Type, and size in bytes: the key's modulus for RSA, the field for ECC, else the material. */
   @Implementation
   public SecureData.DataInfo getInfo() {
      live();
      SecureData.DataInfo info = new SecureData.DataInfo();
      info.type = type;
      try {
         switch (type) {
            case SKB_DATA_TYPE_RSA_PRIVATE_KEY:
               info.size = (((RSAKey) rsaPrivateKey()).getModulus().bitLength() + 7) / 8;
               break;
            case SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT:
               info.size = (((RSAKey) ShadowTransform.rsaPublicKey(material)).getModulus().bitLength() + 7) / 8;
               break;
            case SKB_DATA_TYPE_ECC_PRIVATE_KEY:
               info.size = (eccBits() + 7) / 8;
               break;
            default:
               info.size = material.length;
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
      return info;
   }

   /** SLICE only: size bytes from first. */
   @Implementation
   public SecureData derive(SecureData.DerivationAlgorithm derivationAlgo, DerivationParameters derivationParams) {
      if (derivationAlgo != SecureData.DerivationAlgorithm.SKB_DERIVATION_ALGORITHM_SLICE) {
         throw new UnsupportedOperationException("SKB stand-in: derive " + derivationAlgo);
      }
      SliceDerivationParameters slice = (SliceDerivationParameters) derivationParams;
      live();
      return ShadowEngine.newData(type,
            Arrays.copyOfRange(material, slice.getFirst(), slice.getFirst() + slice.getSize()));
   }

   /**
    * AES-CBC with the wrapping key: the IV (given, or random), then the material padded as XMLENC
    * (random filler, last byte the pad length), encrypted. Engine.createDataFromWrapped takes it back.
    */
   @Implementation
   public byte[] wrap(Cipher.CipherAlgorithm wrapAlgo, WrappingParameters wrapParams, SecureData wrapKey) {
      if (!wrapAlgo.name().matches("SKB_CIPHER_ALGORITHM_AES_\\d+_CBC")) {
         throw new UnsupportedOperationException("SKB stand-in: wrap " + wrapAlgo);
      }
      live();
      byte[] iv = (wrapParams != null) ? ((AesWrapParameters) wrapParams).getIv() : ShadowEngine.getRandomBytes(16);
      int pad = 16 - material.length % 16;
      byte[] padded = Arrays.copyOf(material, material.length + pad);
      System.arraycopy(ShadowEngine.getRandomBytes(pad), 0, padded, material.length, pad);
      padded[padded.length - 1] = (byte) pad;
      try {
         javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
         aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(of(wrapKey).material, "AES"),
               new IvParameterSpec(iv));
         byte[] out = Arrays.copyOf(iv, 16 + padded.length);
         aes.doFinal(padded, 0, padded.length, out, 16);
         return out;
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("SKB stand-in: " + e, e);
      }
   }

   /** ECC private keys, as ECC binary X || Y. */
   @Implementation
   public byte[] getPublicKey(SecureData.DataFormat format, EccParameters params) {
      if (format != SecureData.DataFormat.SKB_DATA_FORMAT_ECC_BINARY) {
         throw new UnsupportedOperationException("SKB stand-in: public key as " + format);
      }
      return live().eccPublicKey();
   }
}
