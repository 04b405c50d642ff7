/*
 * Checks the key path of the soft SIM. generateKeyPair gives an X.509 RSA public key and an
 * exported key blob; the test wraps the Ki with that public key, and unwrapAndExport2 returns the
 * key the card is built with. Under environment 0 that is the Ki itself. Under environment 1 the
 * key is judged by behaviour: a card built from it must answer an authentication command exactly
 * as an environment 0 card with the plain Ki does. Environment 2 is refused at every step, and 3
 * is rejected as an argument.
 */
package com.torleren.virtual.softsim.client.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.torleren.virtual.softsim.apdu.CardApplet;
import com.torleren.virtual.softsim.apdu.CardFactory;
import com.torleren.virtual.softsim.apdu.CardProfile;
import com.torleren.virtual.softsim.codec.HexString;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Secure environment 1 (the SKB engine, its stand-in under Robolectric) as client.SoftSimService
 * joins it: getRsaPublicKey2 generates the key pair, addImsi2 unwraps the RSA-wrapped Ki into an
 * exported Ki, the card runs Milenage from it. Keys are 3GPP TS 35.208 test set 1.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureKeyManagerTest {
  private static final String KI = "465b5ce8b199b49faa5f0a2ee238a6bc";
  private static final String OPC = "cd63cb71954a9f4e48a5994e37a02baf";
  /**
   * Sent unchanged to both cards; the test relies only on both cards giving the same response to
   * it.
   */
  private static final String AUTHENTICATE_3G = "008800812210" + "23553cbe9637a89d218ae64dae47bf35"
      + "10" + "55f328b43577b9b94a9ffac354dfafb3";

  /** As getRsaPublicKey2 then addImsi2 with encryption mode 2: KI wrapped with the public key. */
  private static byte[] unwrapKi(SecureKeyManager manager, int environment) throws Exception {
    Pair<byte[], byte[]> pair = manager.generateKeyPair(environment);
    PublicKey publicKey = KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(pair.first));
    // A 2048-bit modulus gives 256-byte ciphertexts, and PKCS#1 v1.5 padding leaves room for up to
    // 245 bytes of data, so the 16-byte Ki fits.
    assertEquals(2048, ((RSAPublicKey) publicKey).getModulus().bitLength());
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
    // The environment and the exported blob from generateKeyPair are set before unwrapAndExport2,
    // which is given only the ciphertext.
    manager.setEnvironmentId(environment);
    manager.setExportedKey(pair.second);
    return manager.unwrapAndExport2(rsa.doFinal(HexString.parse(KI).toByteArray()));
  }

  private static CardApplet card(String ki, int secureEnvironment) {
    return CardFactory.manufacture(CardProfile.create("001010123456789", ki, OPC,
        "89860012345678901234", "0001", "Test", "internet", 0, "00101", ImmutableList.<String>of(),
        "00101", ImmutableList.<String>of(), ImmutableList.<String>of(), 0, secureEnvironment,
        "0102030405060708090A0B0C0D0E0F1011121314", "com.mobile.iroaming"), null);
  }

  @Test
  public void environment1AuthenticatesWithUnwrappedKiAsEnvironment0() throws Exception {
    assertArrayEquals(HexString.parse(KI).toByteArray(), unwrapKi(new SecureKeyManager(), 0));
    byte[] exportedKi = unwrapKi(new SecureKeyManager(), 1);
    // Only a lower bound is checked, since the exported form need not equal the Ki.
    assertTrue(exportedKi.length >= 16);
    byte[] apdu = HexString.parse(AUTHENTICATE_3G).toByteArray();
    byte[] expected = card(KI, 0).processApdu(apdu);
    assertEquals((byte) 0xDB, expected[0]);  // successful 3G context
    // The exported key goes into the profile as hex in place of the Ki, with environment 1
    // selected.
    assertArrayEquals(expected, card(HexString.ofBytes(exportedKi).toString(), 1).processApdu(apdu));
  }

  @Test
  public void environment2IsRefused() {
    SecureKeyManager manager = new SecureKeyManager();
    assertThrows(UnsupportedOperationException.class, () -> manager.generateKeyPair(2));
    manager.setEnvironmentId(2);
    manager.setExportedKey(new byte[16]);
    assertThrows(UnsupportedOperationException.class, () -> manager.unwrapAndExport2(new byte[128]));
    assertThrows(IllegalArgumentException.class, () -> manager.generateKeyPair(3));
    assertNotNull(card(KI, 0));
    // The factory gives no card for environment 2, while the same profile under environment 0
    // yields one.
    assertNull(card(KI, 2));
  }
}
