/*
 * Adapts the JCA cipher contract to the SKB native engine, for single-shot encryption, decryption,
 * key wrapping and key unwrapping. The constructor fixes the algorithm family and default mode and
 * padding. engineSetMode and engineSetPadding may change those defaults before initialisation.
 * Each engineInit overload records an IV or EC parameters and then calls initCipher, which runs
 * selectAlgorithm, checkOperationMode and initEngine in that order and then ensureIv.
 * engineDoFinal passes the whole input and the IV to the engine cipher in one call, and
 * engineUpdate always throws. Wrap and unwrap use the selected CipherAlgorithm with raw key data
 * instead of engineCipher.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Cipher.CbcPadding;
import com.pelvenor.skb.Cipher.CipherAlgorithm;
import com.pelvenor.skb.Cipher.CipherDirection;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.SecureData.DataFormat;
import com.pelvenor.skb.SecureData.DataType;
import com.pelvenor.skb.parameters.AesUnwrapParameters;
import com.pelvenor.skb.parameters.AesWrapParameters;
import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

final class ProviderCipherSpi extends CipherSpi {
  /**
   * Algorithm families that take an IV. An IV is read from parameters or generated only when the
   * family is in this set and the mode is in ivModes.
   */
  private static final Set<SkbKeyAlgorithm> ivAlgorithms = new HashSet<SkbKeyAlgorithm>(Arrays.asList(
      SkbKeyAlgorithm.AES, SkbKeyAlgorithm.DES, SkbKeyAlgorithm.DESEDE));

  /**
   * Block modes that need an IV. ECB and the other modes never read or generate one.
   */
  private static final Set<SkbBlockMode> ivModes = new HashSet<SkbBlockMode>(Arrays.asList(SkbBlockMode.CBC, SkbBlockMode.CTR));

  /**
   * Mode used when the caller never calls engineSetMode, keyed by family and read once in the
   * constructor.
   */
  private static final Map<SkbKeyAlgorithm, SkbBlockMode> defaultModes = new HashMap<SkbKeyAlgorithm, SkbBlockMode>();

  /**
   * Padding used when the caller never calls engineSetPadding. RSA defaults to PKCS1 padding and
   * every other family defaults to none.
   */
  private static final Map<SkbKeyAlgorithm, SkbPadding> defaultPaddings = new HashMap<SkbKeyAlgorithm, SkbPadding>();

  /**
   * AES key lengths in bits accepted for the table-driven modes. It is checked before the inner
   * map lookup, so that lookup always finds an entry.
   */
  private static final List<Integer> keySizes = Arrays.asList(128, 192, 256);

  /**
   * Two-level lookup from mode (ECB, CBC, CTR) and AES key bits to the native algorithm. For
   * example, CBC with a 24-byte key gives 192 bits and selects AES_192_CBC. CMLA is absent here
   * and is handled separately in selectAlgorithm.
   */
  private static final Map<SkbBlockMode, Map<Integer, CipherAlgorithm>> algorithmsByModeAndKeySize
      = new HashMap<SkbBlockMode, Map<Integer, CipherAlgorithm>>();

  static {
    defaultModes.put(SkbKeyAlgorithm.AES, SkbBlockMode.ECB);
    defaultModes.put(SkbKeyAlgorithm.DES, SkbBlockMode.ECB);
    defaultModes.put(SkbKeyAlgorithm.DESEDE, SkbBlockMode.ECB);
    defaultModes.put(SkbKeyAlgorithm.ECCELGAMAL, SkbBlockMode.NONE);
    defaultModes.put(SkbKeyAlgorithm.RSA, SkbBlockMode.NONE);
    defaultModes.put(SkbKeyAlgorithm.AESWRAP, SkbBlockMode.NONE);

    defaultPaddings.put(SkbKeyAlgorithm.AES, SkbPadding.NOPADDING);
    defaultPaddings.put(SkbKeyAlgorithm.DES, SkbPadding.NOPADDING);
    defaultPaddings.put(SkbKeyAlgorithm.DESEDE, SkbPadding.NOPADDING);
    defaultPaddings.put(SkbKeyAlgorithm.ECCELGAMAL, SkbPadding.NOPADDING);
    defaultPaddings.put(SkbKeyAlgorithm.RSA, SkbPadding.PKCS1PADDING);
    defaultPaddings.put(SkbKeyAlgorithm.AESWRAP, SkbPadding.NOPADDING);

    Map<Integer, CipherAlgorithm> ecbAlgorithms = new HashMap<Integer, CipherAlgorithm>();
    ecbAlgorithms.put(128, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
    ecbAlgorithms.put(192, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
    ecbAlgorithms.put(256, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

    Map<Integer, CipherAlgorithm> cbcAlgorithms = new HashMap<Integer, CipherAlgorithm>();
    cbcAlgorithms.put(128, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
    cbcAlgorithms.put(192, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
    cbcAlgorithms.put(256, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

    Map<Integer, CipherAlgorithm> ctrAlgorithms = new HashMap<Integer, CipherAlgorithm>();
    ctrAlgorithms.put(128, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
    ctrAlgorithms.put(192, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
    ctrAlgorithms.put(256, CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);

    algorithmsByModeAndKeySize.put(SkbBlockMode.ECB, ecbAlgorithms);
    algorithmsByModeAndKeySize.put(SkbBlockMode.CBC, cbcAlgorithms);
    algorithmsByModeAndKeySize.put(SkbBlockMode.CTR, ctrAlgorithms);
  }

  /**
   * Created by initEngine only for ENCRYPT_MODE and DECRYPT_MODE. Wrap and unwrap work without it.
   */
  private Cipher engineCipher;

  /**
   * Holds only what the caller passed to the AlgorithmParameters overload; the other overloads set
   * it to null. A generated IV is reachable only through engineGetIV.
   */
  private AlgorithmParameters algorithmParameters;

  /**
   * Key from the last initialisation. It supplies raw data to the engine and its byte size to the
   * key-size and output-size calculations.
   */
  private SkbSecretKeyBase key;

  /**
   * One of the javax.crypto.Cipher *_MODE constants. Any other value makes checkOperationMode
   * throw.
   */
  private int opMode;

  /**
   * Set by selectAlgorithm to 16 for AES and 8 for DES and DESede. Other families leave it
   * untouched, so it stays 0 on a fresh instance.
   */
  private int blockSize;

  /**
   * Cleared at the start of every engineInit. It is passed to processBuffer on each doFinal and to
   * AesWrapParameters in engineWrap.
   */
  private byte[] iv;

  /**
   * Chosen by selectAlgorithm on every init and null before the first one.
   */
  private CipherAlgorithm algorithm = null;

  /**
   * Set only when the spec is an SkbEcParameterSpec. No engineInit overload clears it, so it
   * carries over to later initialisations. It is passed to createCipher and, for ECC El Gamal,
   * used as the unwrapping parameters.
   */
  private CipherParameters keyParameters = null;

  /**
   * Fixed for the life of the instance, unlike mode and padding.
   */
  private final SkbKeyAlgorithm algorithmType;

  /**
   * Defaults from defaultModes and may be replaced by engineSetMode. It takes effect at the next
   * engineInit.
   */
  private SkbBlockMode mode;

  /**
   * Defaults from defaultPaddings and may be replaced by engineSetPadding. It takes effect at the
   * next engineInit.
   */
  private SkbPadding padding;

  /**
   * The transformation is only the algorithm name, uppercased and matched to SkbKeyAlgorithm. For
   * example, "aes" gives AES/ECB/NOPADDING. A name that is not a constant makes valueOf throw
   * IllegalArgumentException.
   */
  ProviderCipherSpi(String transformation) {
    super();
    LibraryLoader.load();

    algorithmType = SkbKeyAlgorithm.valueOf(transformation.toUpperCase());
    mode = defaultModes.get(algorithmType);
    padding = defaultPaddings.get(algorithmType);
  }

  /**
   * Produces text such as "AES/CBC/NOPADDING" for error messages.
   */
  private String describeTransformation() {
    return String.format("%s/%s/%s", algorithmType, mode, padding);
  }

  /**
   * Maps family, mode and padding to one native algorithm. Any combination not matched leaves
   * algorithm null, and the final check turns that into NoSuchAlgorithmException. For AES, padding
   * does not change which table entry is picked; ISO10126 only matters later, in
   * checkOperationMode and engineUnwrap.
   */
  private void selectAlgorithm() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    algorithm = null;

    switch (algorithmType) {
    case AES:
      blockSize = 16;

      // Only CMLA with no padding is accepted among AES modes outside the table.
      if (!algorithmsByModeAndKeySize.containsKey(mode)) {
        if (mode == SkbBlockMode.CMLA && padding == SkbPadding.NOPADDING) {
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_CMLA;
        }
      } else {
        // Table modes accept no padding, or ISO10126 only together with CBC. For example,
        // AES/ECB/ISO10126PADDING and AES/CBC/PKCS5PADDING are both rejected here.
        if (padding != SkbPadding.NOPADDING && (mode != SkbBlockMode.CBC || padding != SkbPadding.ISO10126PADDING)) {
          throw new NoSuchPaddingException("Unsupported padding for AES transformation: " + describeTransformation());
        }
        // Key size in bytes becomes bits. A 16-byte key gives 128 and is accepted; a 20-byte key
        // gives 160 and is rejected.
        int keySize = this.key.getSize() * 8;
        if (!keySizes.contains(keySize)) {
          throw new InvalidKeyException("Invalid AES key size: " + keySize);
        } else {
          algorithm = algorithmsByModeAndKeySize.get(mode).get(keySize);
        }
      }
      break;
    case DES:
      blockSize = 8;

      // DES accepts only ECB or CBC with no padding.
      if (mode == SkbBlockMode.ECB && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_ECB;
      } else if (mode == SkbBlockMode.CBC && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_DES_CBC;
      }
      break;
    case DESEDE:
      blockSize = 8;

      // DESede has the same limits as DES.
      if (mode == SkbBlockMode.ECB && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB;
      } else if (mode == SkbBlockMode.CBC && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC;
      }
      break;
    case RSA:
      // CMLA needs no padding. In NONE or ECB mode, the padding alone picks the RSA variant.
      if (mode == SkbBlockMode.CMLA && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA;
      } else if (mode == SkbBlockMode.NONE || mode == SkbBlockMode.ECB) {
        switch (padding) {
        case NOPADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA;
          break;
        case PKCS1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_1_5;
          break;
        case OAEPWITHMD5ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5;
          break;
        case OAEPWITHSHA1ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP;
          break;
        case OAEPWITHSHA224ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224;
          break;
        case OAEPWITHSHA256ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256;
          break;
        case OAEPWITHSHA384ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384;
          break;
        case OAEPWITHSHA512ANDMGF1PADDING:
          algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512;
          break;
        // These two paddings select nothing, so the check after the switch rejects them for RSA.
        case ISO10126PADDING:
          // Fall through
        case PKCS5PADDING:
          break;
        }
      }
      break;
    case ECCELGAMAL:
      if (mode == SkbBlockMode.NONE && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_ECC_ELGAMAL;
      }
      break;
    case AESWRAP:
      if (mode == SkbBlockMode.NONE && padding == SkbPadding.NOPADDING) {
        algorithm = CipherAlgorithm.SKB_CIPHER_ALGORITHM_NIST_AES;
      }
      break;
    }
    // Reached by every unmatched combination, including families with no case above.
    if (algorithm == null) {
      throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + describeTransformation());
    }
  }

  /**
   * A second filter applied per operation after the algorithm is known. Encryption allows only
   * DES, DESede and unpadded AES, so RSA and ECC encryption are refused. Wrapping allows only AES
   * with ISO10126, which selectAlgorithm has already limited to CBC. Unwrapping excludes DES and
   * DESede. An unknown opMode throws IllegalStateException, which initCipher rewraps as
   * InvalidKeyException.
   */
  private void checkOperationMode() throws NoSuchAlgorithmException {
    switch (opMode) {
    case javax.crypto.Cipher.ENCRYPT_MODE:
      if (!(
          algorithmType == SkbKeyAlgorithm.DES ||
          algorithmType == SkbKeyAlgorithm.DESEDE ||
          (algorithmType == SkbKeyAlgorithm.AES && padding == SkbPadding.NOPADDING)
          )) {
        throw new NoSuchAlgorithmException("Unsupported cipher transformation for ENCRYPT_MODE: " + describeTransformation());
      }
      break;
    case javax.crypto.Cipher.DECRYPT_MODE:
      if (!(
          algorithmType == SkbKeyAlgorithm.DES ||
          algorithmType == SkbKeyAlgorithm.DESEDE ||
          (algorithmType == SkbKeyAlgorithm.AES && mode != SkbBlockMode.CMLA && padding == SkbPadding.NOPADDING) ||
          (algorithmType == SkbKeyAlgorithm.RSA && mode != SkbBlockMode.CMLA) ||
          algorithmType == SkbKeyAlgorithm.ECCELGAMAL
          )) {
        throw new NoSuchAlgorithmException("Unsupported cipher transformation for DECRYPT_MODE: " + describeTransformation());
      }
      break;
    case javax.crypto.Cipher.WRAP_MODE:
      if (!(
          (algorithmType == SkbKeyAlgorithm.AES && padding == SkbPadding.ISO10126PADDING)
          )) {
        throw new NoSuchAlgorithmException("Unsupported cipher transformation for WRAP_MODE: " + describeTransformation());
      }
      break;
    case javax.crypto.Cipher.UNWRAP_MODE:
      if (!(
          (algorithmType == SkbKeyAlgorithm.AES || algorithmType == SkbKeyAlgorithm.RSA ||
          algorithm == CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_CMLA ||
          algorithmType == SkbKeyAlgorithm.ECCELGAMAL || algorithmType == SkbKeyAlgorithm.AESWRAP)
          )) {
        throw new NoSuchAlgorithmException("Unsupported cipher transformation for UNWRAP_MODE: " + describeTransformation());
      }
      break;
    default:
      throw new IllegalStateException("Invalid operation mode: " + opMode);
    }
  }

  /**
   * Only ENCRYPT_MODE and DECRYPT_MODE build engineCipher from the algorithm, keyParameters and
   * raw key data. Wrap and unwrap only check the key class. Private keys are refused for
   * encrypting and wrapping, and public keys for decrypting and unwrapping.
   */
  private void initEngine() throws InvalidKeyException {
    switch (opMode) {
    case javax.crypto.Cipher.ENCRYPT_MODE:
      if (key instanceof java.security.PrivateKey) {
        throw new InvalidKeyException("Unsupported encryption key class: " + key.getClass());
      }
      engineCipher = Engine.createCipher(algorithm, CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT
          , 0, this.keyParameters, key.getData());
      break;
    case javax.crypto.Cipher.DECRYPT_MODE:
      if (key instanceof java.security.PublicKey) {
        throw new InvalidKeyException("Unsupported decryption key class: " + key.getClass());
      }
      engineCipher = Engine.createCipher(algorithm, CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT
          , 0, this.keyParameters, key.getData());
      break;
    case javax.crypto.Cipher.WRAP_MODE:
      if (key instanceof java.security.PrivateKey) {
        throw new InvalidKeyException("Unsupported wrapping key class: " + key.getClass());
      }
      break;
    case javax.crypto.Cipher.UNWRAP_MODE:
      if (key instanceof java.security.PublicKey) {
        throw new InvalidKeyException("Unsupported unwrapping key class: " + key.getClass());
      }
      break;
    }
  }


  private void ensureIv() throws InvalidKeyException {
    // In case no IV provided in engineInit, for an algorithm that need one (e.g. AES), generate a random IV
    if (iv == null && ivModes.contains(mode)) {
      // Without an IV, encryption-side modes of AES, DES and DESede get blockSize random bytes
      // from the engine, 16 for AES and 8 for DES. Decryption cannot proceed without the sender's
      // IV. A failure to get random bytes surfaces as RuntimeException.
      if (opMode != javax.crypto.Cipher.DECRYPT_MODE && ivAlgorithms.contains(algorithmType)) {
        try {
          iv = Engine.getRandomBytes(blockSize);
        } catch (Exception e) {
          throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
        }
      } else {
        throw new InvalidKeyException("No IV specified for decryption");
      }
    }
  }

  /**
   * The order matters. selectAlgorithm sets blockSize and algorithm, which checkOperationMode and
   * initEngine read. ensureIv runs last because it needs blockSize and opMode. Every failure in
   * the three steps becomes InvalidKeyException, so callers see one exception type.
   */
  private void initCipher(int opMode, Key key) throws InvalidKeyException {

    if (key instanceof SkbSecretKeyBase) {
      this.key = (SkbSecretKeyBase)key;
    } else {
      throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }
    this.opMode = opMode;

    try {
      selectAlgorithm();
      checkOperationMode();
      initEngine();
    } catch (Exception e) {
      throw new InvalidKeyException(e);
    }
    ensureIv();
  }

  /**
   * Compares javax.crypto.Cipher key type constants such as SECRET_KEY and PRIVATE_KEY.
   */
  private void checkUnwrapKeyType(int keyTypeRequired, int keyTypeActual) throws InvalidKeyException {
    if (keyTypeRequired != keyTypeActual) {
      throw new InvalidKeyException("Invalid unwrap key type: " + keyTypeActual);
    }
  }

  /**
   * The whole input is processed in one call together with iv, and the return value is the byte
   * count written. Checked exceptions from the engine become RuntimeException.
   */
  @Override
  protected int engineDoFinal(byte[] inputBytes, int inputOffset, int inputLen, byte[] output, int outputOffset) {
    try {
      return engineCipher.processBuffer(inputBytes, inputOffset, inputLen, iv, output, outputOffset);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Allocates the upper bound from engineGetOutputSize, then trims to the real length. For
   * example, an RSA decryption can return fewer bytes than the modulus-based bound.
   */
  @Override
  protected byte[] engineDoFinal(byte[] inputBytes, int inputOffset, int inputLen) {
    byte[] result = new byte[engineGetOutputSize(inputLen)];
    int length = engineDoFinal(inputBytes, inputOffset, inputLen, result, 0);
    if (length < result.length) {
      byte[] resultTruncated = new byte[length];
      System.arraycopy(result, 0, resultTruncated, 0, length);
      result = resultTruncated;
    }
    return result;
  }

  /**
   * Returns 0 for RSA, ECC El Gamal and AES wrap on a fresh instance, since selectAlgorithm sets
   * it only for block ciphers.
   */
  @Override
  protected int engineGetBlockSize() {
    return blockSize;
  }

  /**
   * Null when no IV was supplied and ensureIv did not need to generate one.
   */
  @Override
  protected byte[] engineGetIV() {
    return iv;
  }

  /**
   * For an RSA public key this is the modulus bit length, for example 2048. For an EC public key
   * it is the curve field size. For an SKB secret key it is bytes times 8. A zero size or an
   * unsupported class gives InvalidKeyException, and EC keys without parameters give
   * RuntimeException.
   */
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    int keySize = -1;
    if (key instanceof RSAPublicKey) {
      return ((RSAPublicKey)key).getModulus().bitLength();
    } else if (key instanceof ECPublicKey) {
      ECParameterSpec params = ((ECPublicKey)key).getParams();
      if (params == null) {
        throw new RuntimeException("No implicitly CA ECC parameters specified in SkbProvider");
      }
      return params.getCurve().getField().getFieldSize();
    } else if (key instanceof SkbSecretKeyBase) {
      keySize = ((SkbSecretKeyBase)key).getSize();
      if (keySize > 0) {
        keySize *= 8;
      } else {
        keySize = -1;
      }
    }
    if (keySize < 0) {
      throw new InvalidKeyException("Unsupported key class: " + key.getClass());
    }
    return keySize;
  }

  @Override
  protected int engineGetOutputSize(int inputLength) {
    try {
      switch (algorithmType) {
      case AES:
        // Fall through
      case DES:
        // Fall through
      case DESEDE:
        // Without padding, and always when decrypting, the output is bounded by the input length.
        if (padding == SkbPadding.NOPADDING || opMode == javax.crypto.Cipher.DECRYPT_MODE) {
          return inputLength;
        } else {
          // Rounds up to the next full block, and adds a whole block when the input is already
          // aligned. With blockSize 16, input 20 gives 16+20-4 = 32, and input 32 gives 48.
          return blockSize + inputLength - inputLength % blockSize;
        }
      case RSA:
        int keySize = engineGetKeySize(key);
        // Key bits become bytes rounded up, plus one. For example, 2048 gives (2048+7)/8+1 = 257.
        return (keySize + Byte.SIZE - 1) / Byte.SIZE + 1;
      case ECCELGAMAL:
        return key.getSize();
      // AESWRAP and other families have no size rule. The exception is caught below and rethrown
      // as RuntimeException.
      default:
        throw new IllegalStateException("Invalid call to engineGetOutputSize(). Please report the issue. "
            + "Opmode: " + opMode + ", transformation: " + describeTransformation());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    return algorithmParameters;
  }

  /**
   * The IV is taken from the parameters only for IV families in CBC or CTR. Otherwise the
   * parameters are only kept for engineGetParameters, and ensureIv may generate an IV.
   */
  @Override
  protected void engineInit(int opMode, Key key, AlgorithmParameters params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
    this.iv = null;
    algorithmParameters = params;
    if (params != null && ivAlgorithms.contains(algorithmType) && ivModes.contains(mode)) {
      try {
        iv = params.getParameterSpec(IvParameterSpec.class).getIV();
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
      }
    }
    initCipher(opMode, key);
  }

  /**
   * The secureRandom argument is not consulted; any needed IV comes from Engine.getRandomBytes in
   * ensureIv.
   */
  @Override
  protected void engineInit(int opMode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
    this.iv = null;
    algorithmParameters = null;
    initCipher(opMode, key);
  }

  /**
   * An SkbEcParameterSpec supplies ECC parameters. For AES, DES or DESede in CBC or CTR, any other
   * non-null spec must be an IvParameterSpec or the call fails.
   */
  @Override
  protected void engineInit(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
    this.iv = null;
    algorithmParameters = null;
    
    if (params instanceof SkbEcParameterSpec){
      this.keyParameters = ((SkbEcParameterSpec) params).getEccParameters();
    }
    
    if (params != null && algorithmParameters == null && ivAlgorithms.contains(algorithmType) && ivModes.contains(mode)) {
      if (params instanceof IvParameterSpec) {
        iv = ((IvParameterSpec)params).getIV();
      } else {
        throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
      }
    }
    initCipher(opMode, key);
  }

  /**
   * Names are uppercased before matching, so "cbc" gives CBC. An unknown name becomes
   * NoSuchAlgorithmException.
   */
  @Override
  protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
    try {
      mode = SkbBlockMode.valueOf(modeName.toUpperCase());
    } catch (Exception e) {
      throw new NoSuchAlgorithmException("Unsupported cipher mode: " + modeName);
    }
  }

  /**
   * For example, "PKCS1Padding" matches PKCS1PADDING. An unknown name becomes
   * NoSuchPaddingException.
   */
  @Override
  protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
    try {
      padding = SkbPadding.valueOf(paddingName.toUpperCase());
    } catch (Exception e) {
      throw new NoSuchPaddingException("Unsupported cipher padding: " + paddingName);
    }
  }

  /**
   * wrappedKeyAlgorithm is matched case-sensitively with no uppercasing, so "aes" throws
   * IllegalArgumentException from valueOf. The switch fixes the native data type and format of the
   * result and checks that wrappedKeyType matches. Secret types need SECRET_KEY, and EC and RSA
   * need PRIVATE_KEY.
   */
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    WrappingParameters wrappingParameters = null;
    WrappedKeyType keyType = WrappedKeyType.valueOf(wrappedKeyAlgorithm);
    DataType keyDataType;
    DataFormat keyDataFormat;

    switch (keyType) {
    case AES:
      // fall through
    case AES128:
      // fall through
    case AES192:
      // fall through
    case AES256:
      // fall through
    case DES:
      checkUnwrapKeyType(javax.crypto.Cipher.SECRET_KEY, wrappedKeyType);
      keyDataType = DataType.SKB_DATA_TYPE_BYTES;
      keyDataFormat = DataFormat.SKB_DATA_FORMAT_RAW;
      break;

    case EC:
      // fall through
    case ECDSA:
      // fall through
    case ECDH:
      checkUnwrapKeyType(javax.crypto.Cipher.PRIVATE_KEY, wrappedKeyType);
      keyDataType = DataType.SKB_DATA_TYPE_ECC_PRIVATE_KEY;
      keyDataFormat = DataFormat.SKB_DATA_FORMAT_ECC_BINARY;
      break;

    case RSA:
      checkUnwrapKeyType(javax.crypto.Cipher.PRIVATE_KEY, wrappedKeyType);
      keyDataType = DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY;
      keyDataFormat = DataFormat.SKB_DATA_FORMAT_PKCS8;
      break;

    default:
      throw new NoSuchAlgorithmException("Unsupported wrapped key algorithm: " + wrappedKeyAlgorithm);
    }

    // Chooses the unwrapping parameters. An RSA target never gets any. AES-CBC maps ISO10126 to
    // XMLENC padding and no padding to none. ECC El Gamal reuses keyParameters from init. Every
    // other combination passes null.
    if (keyType != WrappedKeyType.RSA) {
      if (algorithmType == SkbKeyAlgorithm.AES && mode == SkbBlockMode.CBC) {
        if (padding == SkbPadding.ISO10126PADDING) {
          wrappingParameters = new AesUnwrapParameters(CbcPadding.SKB_CBC_PADDING_TYPE_XMLENC);
        } else if (padding == SkbPadding.NOPADDING) {
          wrappingParameters = new AesUnwrapParameters(CbcPadding.SKB_CBC_PADDING_TYPE_NONE);
        }
      } else if (algorithmType == SkbKeyAlgorithm.ECCELGAMAL) {
        wrappingParameters = (WrappingParameters) keyParameters;
      }
    }

    // 1. Unwrap the SecureData from wrapped bytes.
    SecureData unwrappedKeyData;
    try {
      // Unwraps with the selected algorithm and this instance's key data. Unpadded results, except
      // for AESWRAP, then pass through SkbKeySizes.deriveKeyIfNeeded for the requested key type.
      unwrappedKeyData = Engine.createDataFromWrapped(wrappedKey, keyDataType, keyDataFormat, algorithm, wrappingParameters, key.getData());
      if (algorithmType != SkbKeyAlgorithm.AESWRAP && padding == SkbPadding.NOPADDING) {
        unwrappedKeyData = SkbKeySizes.deriveKeyIfNeeded(keyType, unwrappedKeyData);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // 2. Return Key instance containing the unwrapped SecureData.
    if (keyType != WrappedKeyType.RSA) {
      if (!(SkbKeySizes.isEcCurve(keyType))) {
        return new SkbSecretKey(wrappedKeyAlgorithm, unwrappedKeyData);
      } else {
        return new SkbPrivateKey(wrappedKeyAlgorithm, unwrappedKeyData);
      }
    } else {
      return new RsaPrivateKey(wrappedKeyAlgorithm, unwrappedKeyData);
    }
  }

  /**
   * Only single-part operation is supported, so all data must go through doFinal at once.
   */
  @Override
  protected int engineUpdate(byte[] inputBytes, int inputOffset, int inputLength, byte[] outputBytes, int outputOffset) {
    throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
  }

  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
    throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
  }

  @Override
  protected byte[] engineWrap(Key wrappedKey) throws InvalidKeyException {
    AesWrapParameters wrappingParameters = null;
    // The wrapping key is the one given to engineInit in WRAP_MODE.
    SkbSecretKeyBase wrappingKey = this.key;
    SkbSecretKeyBase secretWrappedKey;

    if (wrappedKey instanceof SkbSecretKeyBase) {
      secretWrappedKey = (SkbSecretKeyBase)wrappedKey;
    } else {
      throw new InvalidKeyException("Unsupported wrapping key class: " + wrappedKey.getClass());
    }

    // The wrapping key's algorithm name must resolve to AES. A name that is not an SkbKeyAlgorithm
    // constant throws IllegalArgumentException from valueOf.
    if (SkbKeyAlgorithm.AES != SkbKeyAlgorithm.valueOf(wrappingKey.getAlgorithm().toUpperCase())) {
      throw new InvalidKeyException("Unsupported wrapping key algorithm: " + wrappingKey.getAlgorithm());
    }

    // In CBC, the IV from init or ensureIv becomes the wrap parameter. CTR never passes one.
    if (iv != null && mode != SkbBlockMode.CTR) {
      wrappingParameters = new AesWrapParameters(iv);
    }

    try {
      // The key to be wrapped performs the wrap, and native failures become RuntimeException.
      return secretWrappedKey.getData().wrap(algorithm, wrappingParameters, wrappingKey.getData());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
