/*
 * Registers SkbProvider globally and makes one pass over digest, HMAC, CMAC, AES, RSA, ECDSA and
 * ECDH, printing each result beside its expected value instead of asserting. Keys reach the
 * provider's Cipher and Mac only through its own SecretKeyFactory or KeyFactory. The RSA
 * ciphertext and the ECDSA signature cross between the JDK's default providers and this one. A
 * mismatch is seen only by reading the output; it never fails the run.
 */
package com.pelvenor.skb.provider;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: adds SkbProvider and prints results to check against the RFC and NIST
 * vectors and the JDK. Not part of the build's tests (the name is outside surefire's patterns):
 * mvn -B -ntp test -Dtest=SkbProviderExample
 */
@RunWith(RobolectricTestRunner.class)
public class SkbProviderExample {

  /**
   * Produces lower-case hex with two digits per byte; %02x on a negative byte adds 256, so (byte)
   * -1 prints as ff.
   */
  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) {
      s.append(String.format("%02x", x));
    }
    return s.toString();
  }

  /**
   * Prints the label padded to 36 columns next to the computed hex, then the expected value
   * aligned beneath it.
   */
  static void print(String what, String expected, byte[] got) {
    System.out.printf("%-36s %s%n%-36s %s%n", what, hex(got), "  expected", expected);
  }

  @Test
  public void run() throws Exception {
    // addProvider appends at the lowest preference, so lookups that omit p still reach the
    // platform providers first; every call meant for this provider names p.
    Security.addProvider(new SkbProvider());
    String p = SkbProvider.PROVIDER_NAME;
    System.out.println(Security.getProvider(p).getInfo());
    byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
    byte[] aesKey = SkbProviderTest.hex("2b3f4c92420bce57e3989dce43c2c7c5");
    byte[] block = SkbProviderTest.hex("6bc1bee22e409f96e93d7e117393172a");

    print("SHA-256(\"abc\") (FIPS 180-2)", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
        MessageDigest.getInstance("SHA-256", p).digest(abc));

    Mac hmac = Mac.getInstance("HmacSHA256", p);
    // The HMAC key goes through the provider's SecretKeyFactory because SkbProviderTest shows the
    // provider refusing a plain SecretKeySpec.
    hmac.init(SecretKeyFactory.getInstance("HmacSHA256", p).generateSecret(new SecretKeySpec("Jefe".getBytes(), "HmacSHA256")));
    print("HmacSHA256 (RFC 4231 case 2)", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
        hmac.doFinal("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII)));

    SecretKey aes = SecretKeyFactory.getInstance("AES", p).generateSecret(new SecretKeySpec(aesKey, "AES"));
    Mac cmac = Mac.getInstance("AESCMAC", p);
    cmac.init(aes);
    print("AES-CMAC (RFC 4493 example 2)", "070a16b46b4d4144f79bdd9dd04a287c", cmac.doFinal(block));

    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", p);
    ecb.init(Cipher.ENCRYPT_MODE, aes);
    print("AES-128-ECB (SP 800-38A F.1.1)", "3ad77bb40d7a3660a89ecaf32466ef97", ecb.doFinal(block));

    // The JDK makes the RSA pair and encrypts, while the provider imports the private key from its
    // PKCS#8 encoding and decrypts. The expected output is therefore the AES key bytes themselves.
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Cipher jdkRsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdkRsa.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", p);
    rsaCipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", p)
        .generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded())));
    print("RSA PKCS#1 v1.5 decrypt of JDK's", hex(aesKey), rsaCipher.doFinal(jdkRsa.doFinal(aesKey)));

    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", p);
    ec.initialize(256);
    KeyPair pair = ec.generateKeyPair();
    Signature signer = Signature.getInstance("SHA256withECDSA", p);
    signer.initSign(pair.getPrivate());
    signer.update(abc);
    ECPublicKey pub = (ECPublicKey) pair.getPublic();
    Signature jdk = Signature.getInstance("SHA256withECDSA");
    // The public key is rebuilt from its point and curve so the JDK's own EC key factory can use
    // it.
    jdk.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(pub.getW(), pub.getParams())));
    jdk.update(abc);
    System.out.println("SHA256withECDSA verified by the JDK: " + jdk.verify(signer.sign()) + " (expected true)");

    KeyPairGenerator ecdh = KeyPairGenerator.getInstance("ECDH", p);
    ecdh.initialize(256);
    KeyPair a = ecdh.generateKeyPair();
    KeyPair b = ecdh.generateKeyPair();
    String[] sides = new String[2];
    // Side A pairs a's private key with b's public key and side B does the reverse; both should
    // derive one secret, shown as the HMAC of abc under it. The shared hmac is re-initialised on
    // each pass.
    for (int i = 0; i < 2; i++) {
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH", p);
      agreement.init((i == 0 ? a : b).getPrivate());
      agreement.doPhase((i == 0 ? b : a).getPublic(), true);
      hmac.init(agreement.generateSecret("HmacSHA256"));
      sides[i] = hex(hmac.doFinal(abc));
    }
    System.out.println("ECDH secret, HmacSHA256(\"abc\") side A: " + sides[0]);
    System.out.println("ECDH secret, HmacSHA256(\"abc\") side B: " + sides[1] + " (expected the same)");
  }
}
