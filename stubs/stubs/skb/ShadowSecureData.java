package stubs.skb;

import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.parameters.ExportParameters;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

/**
 * Stands in for the native key-box engine (libSecureKeyBoxJava): SecureData's natives. Holds the
 * data's type and key material (an RSA private key as PKCS#8). Exported form, self-contained so it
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
}
