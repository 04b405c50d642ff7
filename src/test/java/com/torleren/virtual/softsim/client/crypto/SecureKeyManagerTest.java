package com.torleren.virtual.softsim.client.crypto;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureKeyManagerTest {

  static final byte[] KI = hex("465b5ce8b199b49faa5f0a2ee238a6bc");

  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /** Generates a key pair in the environment, wraps KI with its public key, unwraps it again. */
  static byte[] unwrapKi(SecureKeyManager manager, int environment) throws Exception {
    Pair<byte[], byte[]> pair = manager.generateKeyPair(environment);
    PublicKey publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(pair.first));
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
    manager.setEnvironmentId(environment);
    manager.setExportedKey(pair.second);
    return manager.unwrapAndExport2(rsa.doFinal(KI));
  }

  @Test
  public void environment1UnwrapsWrappedKiToExportedKi() throws Exception {
    byte[] exported = unwrapKi(new SecureKeyManager(), 1);
    assertTrue(exported.length >= 16);
  }

  @Test
  public void environment2IsRefused() {
    SecureKeyManager manager = new SecureKeyManager();
    assertThrows(UnsupportedOperationException.class, () -> manager.generateKeyPair(2));
    manager.setEnvironmentId(2);
    manager.setExportedKey(new byte[16]);
    assertThrows(UnsupportedOperationException.class, () -> manager.unwrapAndExport2(new byte[128]));
    assertThrows(IllegalArgumentException.class, () -> manager.generateKeyPair(3));
  }
}
