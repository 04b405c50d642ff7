/*
 * Checks SkbProvider and SkbHighSpeedAesProvider by pairing each operation with an independent
 * reference. Digest and MACs are checked against fixed published vectors, AES, RSA and signatures
 * against the JDK's default providers, and key agreements by comparing their two sides. The
 * provider is passed as an object to getInstance, not looked up by name, so calls without it reach
 * the platform providers. Keys for the provider's ciphers and MACs come from its own factories,
 * either through secretKey or through KeyFactory imports of PKCS#8 encodings.
 */
package com.pelvenor.skb.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SkbProvider and SkbHighSpeedAesProvider on the engine stand-in, checked against the JDK and RFC vectors. */
@RunWith(RobolectricTestRunner.class)
public class SkbProviderTest {

  /**
   * AES_KEY is a 128-bit AES key and BLOCKS holds two 16-byte blocks, which suits NoPadding modes
   * because they accept only whole blocks.
   */
  static final byte[] AES_KEY = hex("2b3f4c92420bce57e3989dce43c2c7c5");
  static final byte[] BLOCKS = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
  static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

  /**
   * JUnit builds a new instance for each test method, so every test gets its own provider object.
   */
  final Provider skb = new SkbProvider();

  /**
   * Reads two hex characters per byte with no separators; "ff" parses to 255 and the cast stores
   * -1. An odd trailing character is ignored, and a non-hex pair throws NumberFormatException.
   */
  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /**
   * Builds the key through the provider's factory, since keysOfTheWrongTypeAreRefused shows its
   * Cipher refusing a plain SecretKeySpec.
   */
  SecretKey secretKey(String algorithm, byte[] key) throws Exception {
    return SecretKeyFactory.getInstance(algorithm, skb).generateSecret(new SecretKeySpec(key, algorithm));
  }

  /**
   * Initialises on every call, so one Cipher can encrypt and then decrypt; a null iv is passed
   * straight through for ECB.
   */
  static byte[] run(Cipher cipher, int mode, java.security.Key key, IvParameterSpec iv, byte[] in)
      throws Exception {
    cipher.init(mode, key, iv);
    return cipher.doFinal(in);
  }

  @Test
  public void aesCbcAndEcbRoundTripsEqualTheJdk() throws Exception {
    SecretKey key = secretKey("AES", AES_KEY);
    SecretKeySpec jdkKey = new SecretKeySpec(AES_KEY, "AES");
    IvParameterSpec iv = new IvParameterSpec(hex("000102030405060708090a0b0c0d0e0f"));
    for (String t : new String[] {"AES/CBC/NoPadding", "AES/ECB/NoPadding"}) {
      // ECB takes no IV, so only the CBC case is given one.
      IvParameterSpec ivOrNull = t.contains("CBC") ? iv : null;
      byte[] encrypted = run(Cipher.getInstance(t, skb), Cipher.ENCRYPT_MODE, key, ivOrNull, BLOCKS);
      // The ciphertext must match the JDK's under the same raw key bytes, and a new provider
      // cipher must then decrypt it back to BLOCKS.
      assertArrayEquals(t, run(Cipher.getInstance(t), Cipher.ENCRYPT_MODE, jdkKey, ivOrNull, BLOCKS), encrypted);
      assertArrayEquals(t, BLOCKS, run(Cipher.getInstance(t, skb), Cipher.DECRYPT_MODE, key, ivOrNull, encrypted));
    }
  }

  @Test
  public void aesWithoutModeIsEcbAndReinitTakesTheNewIv() throws Exception {
    SecretKey key = secretKey("AES", AES_KEY);
    SecretKeySpec jdkKey = new SecretKeySpec(AES_KEY, "AES");
    IvParameterSpec iv = new IvParameterSpec(hex("000102030405060708090a0b0c0d0e0f"));
    AlgorithmParameters first = AlgorithmParameters.getInstance("AES");
    // These parameters carry an all-zero IV. The cipher is first initialised with them and then
    // re-initialised with iv inside run. Its output must match the JDK's under iv, which shows the
    // second IV replaced the first.
    first.init(new IvParameterSpec(new byte[16]));
    for (Provider p : new Provider[] {skb, new SkbHighSpeedAesProvider()}) {
      // A bare "AES" transformation must encrypt exactly as the JDK's AES/ECB/NoPadding does, for
      // both providers.
      assertArrayEquals(run(Cipher.getInstance("AES/ECB/NoPadding"), Cipher.ENCRYPT_MODE, jdkKey, null, BLOCKS),
          run(Cipher.getInstance("AES", p), Cipher.ENCRYPT_MODE, key, null, BLOCKS));
      Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", p);
      cbc.init(Cipher.ENCRYPT_MODE, key, first);
      assertArrayEquals(run(Cipher.getInstance("AES/CBC/NoPadding"), Cipher.ENCRYPT_MODE, jdkKey, iv, BLOCKS),
          run(cbc, Cipher.ENCRYPT_MODE, key, iv, BLOCKS));
    }
  }

  @Test
  public void highSpeedAesEcbEqualsTheJdk() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", new SkbHighSpeedAesProvider());
    byte[] encrypted = run(cipher, Cipher.ENCRYPT_MODE, secretKey("AES", AES_KEY), null, BLOCKS);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
    assertArrayEquals(run(jdk, Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), null, BLOCKS), encrypted);
    // Decryption reuses the same Cipher with a second key object built from the same bytes.
    assertArrayEquals(BLOCKS, run(cipher, Cipher.DECRYPT_MODE, secretKey("AES", AES_KEY), null, encrypted));
  }

  @Test
  public void hmacSha256IsRfc4231Case2TwiceOnOneMac() throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256", skb);
    mac.init(secretKey("HmacSHA256", "Jefe".getBytes(StandardCharsets.US_ASCII)));
    byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
    byte[] expected = hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843");
    // doFinal resets the Mac, so a second call on the same data must give the same tag; any state
    // left from the first call would change it.
    assertArrayEquals(expected, mac.doFinal(data));
    assertArrayEquals(expected, mac.doFinal(data));
  }

  @Test
  public void aesCmacIsRfc4493Example2TwiceOnOneMac() throws Exception {
    Mac mac = Mac.getInstance("AESCMAC", skb);
    mac.init(secretKey("AES", AES_KEY));
    byte[] expected = hex("070a16b46b4d4144f79bdd9dd04a287c");
    // Only the first 16-byte block of BLOCKS is the message.
    byte[] message = java.util.Arrays.copyOf(BLOCKS, 16);
    assertArrayEquals(expected, mac.doFinal(message));
    assertArrayEquals(expected, mac.doFinal(message));
  }

  @Test
  public void sha256OfAbcTwiceOnOneDigest() throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256", skb);
    byte[] expected = hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
    // digest(byte[]) updates, completes and resets, so repeating it must yield the same hash.
    assertArrayEquals(expected, digest.digest(ABC));
    assertArrayEquals(expected, digest.digest(ABC));
  }

  @Test
  public void generatedAesKeyWorksInTheCipher() throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance("AES", skb);
    // A random 256-bit key has no fixed vector, so the test only checks that encryption changes
    // the data and decryption restores it.
    generator.init(256);
    SecretKey key = generator.generateKey();
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", skb);
    byte[] encrypted = run(cipher, Cipher.ENCRYPT_MODE, key, null, BLOCKS);
    assertFalse(java.util.Arrays.equals(BLOCKS, encrypted));
    assertArrayEquals(BLOCKS, run(cipher, Cipher.DECRYPT_MODE, key, null, encrypted));
  }

  /** Wrapped with ISO 10126 padding (XMLENC), unwrapped without: the AES128 slice is the key again. */
  @Test
  public void wrappedKeyUnwrapsToTheSameKey() throws Exception {
    SecretKey wrapping = KeyGenerator.getInstance("AES", skb).generateKey();
    Cipher wrap = Cipher.getInstance("AES/CBC/ISO10126Padding", skb);
    wrap.init(Cipher.WRAP_MODE, wrapping);
    byte[] wrapped = wrap.wrap(secretKey("AES", AES_KEY));
    // 48 bytes are three AES blocks for a 16-byte key.
    assertEquals(48, wrapped.length);

    Cipher unwrap = Cipher.getInstance("AES/CBC/NoPadding", skb);
    unwrap.init(Cipher.UNWRAP_MODE, wrapping);
    // The key is unwrapped without padding under the name AES128. It is checked by use, by
    // encrypting BLOCKS to the JDK's ciphertext under AES_KEY, not by comparing key bytes.
    SecretKey key = (SecretKey) unwrap.unwrap(wrapped, "AES128", Cipher.SECRET_KEY);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
    assertArrayEquals(run(jdk, Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), null, BLOCKS),
        run(Cipher.getInstance("AES/ECB/NoPadding", skb), Cipher.ENCRYPT_MODE, key, null, BLOCKS));
  }

  @Test
  public void rsaPkcs8KeyDecryptsWhatTheJdkEncrypted() throws Exception {
    KeyPair jdkPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // The JDK generates the pair, and the provider imports only the private key, from its PKCS#8
    // encoding.
    PrivateKey key = KeyFactory.getInstance("RSA", skb)
        .generatePrivate(new PKCS8EncodedKeySpec(jdkPair.getPrivate().getEncoded()));
    Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkPair.getPublic());
    byte[] encrypted = jdk.doFinal(AES_KEY);

    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", skb);
    cipher.init(Cipher.DECRYPT_MODE, key);
    assertArrayEquals(AES_KEY, cipher.doFinal(encrypted));
  }

  @Test
  public void ecdhAndDhAgreementsAreEqualOnBothSides() throws Exception {
    KeyPairGenerator ecdh = KeyPairGenerator.getInstance("ECDH", skb);
    ecdh.initialize(256);
    // RFC 2409 group 2: the 1024-bit MODP prime, generator 2.
    BigInteger p = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
        + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
        + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE6"
        + "49286651ECE65381FFFFFFFFFFFFFFFF", 16);
    // The prime's top bit is set, so toByteArray returns 129 bytes with a leading zero sign byte;
    // dropping that byte leaves the 128-byte magnitude.
    byte[] prime = Arrays.copyOfRange(p.toByteArray(), 1, 129);
    int[] primeInts = new int[32];
    // ByteBuffer reads big-endian by default, so the 128 bytes become 32 ints, most significant
    // first.
    ByteBuffer.wrap(prime).asIntBuffer().get(primeInts);
    KeyPairGenerator dh = KeyPairGenerator.getInstance("DH", skb);
    dh.initialize(new SkbDhParameterSpec(prime, primeInts, new DHParameterSpec(p, BigInteger.valueOf(2))));
    // Each generator makes two pairs, and each side combines its own private key with the other's
    // public key.
    for (KeyPairGenerator generator : new KeyPairGenerator[] {ecdh, dh}) {
      KeyPair a = generator.generateKeyPair();
      KeyPair b = generator.generateKeyPair();
      byte[][] macs = new byte[2][];
      for (int i = 0; i < 2; i++) {
        KeyAgreement agreement = KeyAgreement.getInstance(generator.getAlgorithm(), skb);
        agreement.init((i == 0 ? a : b).getPrivate());
        agreement.doPhase((i == 0 ? b : a).getPublic(), true);
        Mac mac = Mac.getInstance("HmacSHA256", skb);
        // The secrets are compared through an HMAC of ABC keyed by each one; the assertion message
        // names the algorithm that failed.
        mac.init(agreement.generateSecret("HmacSHA256"));
        macs[i] = mac.doFinal(ABC);
      }
      assertArrayEquals(generator.getAlgorithm(), macs[0], macs[1]);
    }
  }

  @Test
  public void signaturesVerifyOnTheJdk() throws Exception {
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    PrivateKey rsaKey = KeyFactory.getInstance("RSA", skb)
        .generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded()));
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", skb);
    ec.initialize(256);
    KeyPair ecPair = ec.generateKeyPair();
    // The JDK gets the EC public key through its point and curve (SkbKey.getFormat throws).
    ECPublicKey ecPublic = (ECPublicKey) ecPair.getPublic();
    PublicKey jdkEcPublic = KeyFactory.getInstance("EC")
        .generatePublic(new ECPublicKeySpec(ecPublic.getW(), ecPublic.getParams()));

    // The second entry picks the key: either an RSA key generated by the JDK and imported, or an
    // EC key generated by the provider.
    String[][] cases = {{"SHA256withRSA", "rsa"}, {"SHA256withECDSA", "ec"}};
    for (String[] c : cases) {
      Signature signer = Signature.getInstance(c[0], skb);
      signer.initSign(c[1].equals("rsa") ? rsaKey : ecPair.getPrivate());
      signer.update(ABC);
      byte[] signature = signer.sign();
      Signature jdk = Signature.getInstance(c[0]);
      // The JDK verifies each signature with the matching public key.
      jdk.initVerify(c[1].equals("rsa") ? rsa.getPublic() : jdkEcPublic);
      jdk.update(ABC);
      assertTrue(c[0], jdk.verify(signature));
    }
  }

  @Test
  public void rsaSignatureFromTheJdkVerifiesOnTheProvider() throws Exception {
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    Signature jdk = Signature.getInstance("SHA256withRSA");
    jdk.initSign(rsa.getPrivate());
    jdk.update(ABC);
    byte[] signature = jdk.sign();
    Signature verifier = Signature.getInstance("SHA256withRSA", skb);
    // The provider verifies with the JDK's RSA public key object directly, without importing it.
    verifier.initVerify(rsa.getPublic());
    verifier.update(ABC);
    assertTrue(verifier.verify(signature));
    // Flipping the low bit of the first byte must make verification fail. verify resets the
    // Signature, so the data is supplied again before the second check.
    signature[0] ^= 1;
    verifier.update(ABC);
    assertFalse(verifier.verify(signature));
  }

  @Test
  public void keysOfTheWrongTypeAreRefused() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", skb);
    // A raw SecretKeySpec did not come from the provider's factory, so it is refused.
    assertThrows(InvalidKeyException.class,
        () -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES")));
    Signature signer = Signature.getInstance("SHA256withECDSA", skb);
    KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    PrivateKey rsaKey = KeyFactory.getInstance("RSA", skb)
        .generatePrivate(new PKCS8EncodedKeySpec(rsa.getPrivate().getEncoded()));
    // The same imported RSA key is refused both for ECDSA signing and for HMAC.
    assertThrows(InvalidKeyException.class, () -> signer.initSign(rsaKey));
    Mac mac = Mac.getInstance("HmacSHA256", skb);
    assertThrows(InvalidKeyException.class, () -> mac.init(rsaKey));
  }
}
