/*
 * Implements AES as a JCE cipher service on top of the library's Engine. Each operation runs in a
 * single doFinal call, because update always throws. Mode and padding are parsed from strings
 * first. Init then records the key and operation mode, looks up a library algorithm from the mode
 * and key length, builds the engine cipher, and settles the IV. CBC and CTR need an IV: a supplied
 * one is used, encryption without one gets random bytes, and decryption without one fails.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.parameters.CipherParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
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

final class AesCipher extends CipherSpi {

    /**
     * Modes that take an IV; ECB is absent, so any IV parameters given with ECB are ignored and iv
     * stays null.
     */
    private final static Set<CipherMode> modesWithIv = new HashSet(Arrays.asList(CipherMode.CBC, CipherMode.CTR));
    /**
     * Accepted key lengths in bits, checked before the table lookup so an odd size gets its own
     * error.
     */
    private final static List<Integer> validKeySizes = Arrays.asList(128, 192, 256);
    /**
     * Maps mode, then key length in bits, to the library algorithm; filled once in the static
     * block and only read afterwards.
     */
    private final static Map<CipherMode, Map<Integer, Cipher.CipherAlgorithm>> cipherTable = new HashMap<>();

    /**
     * Library cipher built during init; doFinal calls it, so init must come first.
     */
    private Cipher cipher;
    private AlgorithmParameters parameters;
    private SkbSecretKeyBase key;
    private int opMode;
    /**
     * IV handed to processBuffer on every doFinal; each engineInit resets it, then takes it from
     * parameters or generates it.
     */
    private byte[] iv;
    private Cipher.CipherAlgorithm cipherAlgorithm;
    private CipherParameters cipherParams;
    private CipherMode mode;
    private SkbPadding padding;
    /**
     * Fixed at 16, the AES block length; ensureIv also uses it as the random IV length.
     */
    private int blockSize;

    // Static initialization section
    static {
        Map<Integer, Cipher.CipherAlgorithm> ecb = new HashMap<>();
        ecb.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_ECB);
        ecb.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_ECB);
        ecb.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_ECB);

        Map<Integer, Cipher.CipherAlgorithm> cbc = new HashMap<>();
        cbc.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CBC);
        cbc.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CBC);
        cbc.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CBC);

        Map<Integer, Cipher.CipherAlgorithm> ctr = new HashMap<>();
        ctr.put(128, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_128_CTR);
        ctr.put(192, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_192_CTR);
        ctr.put(256, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_AES_256_CTR);

        // Only ECB, CBC and CTR get rows. For mode NONE, get(mode) returns null and the chained
        // lookup throws, which initWithKey reports as InvalidKeyException.
        cipherTable.put(CipherMode.ECB, ecb);
        cipherTable.put(CipherMode.CBC, cbc);
        cipherTable.put(CipherMode.CTR, ctr);
    }

    AesCipher() {
        // Runs in the constructor so it has happened before any Engine call this instance makes.
        LibraryLoader.load();

        // Stays null in this class and is passed unchanged to Engine.createCipher.
        cipherParams = null;
        // Defaults are ECB, NOPADDING and 16-byte blocks; algorithm selection rejects every other
        // padding scheme.
        mode = CipherMode.ECB;
        padding = SkbPadding.NOPADDING;
        cipherAlgorithm = null;
        blockSize = 16;
    }

    private String transformation() {
        // Joins CipherName.AES, the mode and the padding with slashes; used only in error
        // messages.
        return String.format("%s/%s/%s", CipherName.AES, mode, padding);
    }

    /**
     * Maps the JCE op mode to a library direction and builds the cipher with the high-speed flag
     * and the key's SecureData; selectCipherAlgorithm must already have set cipherAlgorithm.
     */
    private void createEngineCipher() throws NoSuchAlgorithmException {

        Cipher.CipherDirection direction;

        if (opMode == javax.crypto.Cipher.ENCRYPT_MODE || opMode == javax.crypto.Cipher.DECRYPT_MODE) {
            direction = Cipher.CipherDirection.SKB_CIPHER_DIRECTION_ENCRYPT;

            if (opMode == javax.crypto.Cipher.DECRYPT_MODE) {
                direction = Cipher.CipherDirection.SKB_CIPHER_DIRECTION_DECRYPT;
            }
        } else {
            // WRAP_MODE and UNWRAP_MODE land here; initWithKey rethrows this as
            // InvalidKeyException.
            throw new IllegalStateException("Invalid operation mode: " + opMode);
        }

        if (padding != SkbPadding.NOPADDING) {
            throw new NoSuchAlgorithmException("Unsupported cipher transformation: " + transformation());
        }

        cipher = Engine.createCipher(cipherAlgorithm, direction, Cipher.SKB_CIPHER_FLAG_HIGH_SPEED, cipherParams, key.getData());
    }

    /**
     * Only CBC and CTR need an IV. Encryption without one gets blockSize random bytes from the
     * library, while decryption without one fails.
     */
    private void ensureIv() throws InvalidKeyException {
        if (iv == null && modesWithIv.contains(mode)) {
            if (opMode == javax.crypto.Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("No IV specified for decryption");
            }

            try {
                iv = Engine.getRandomBytes(blockSize);
            } catch (Exception e) {
                // Library failures become unchecked here, since the method declares only
                // InvalidKeyException.
                throw new RuntimeException("Failed to get Random Bytes from SKB library", e);
            }
        }
    }

    /**
     * Example: CBC with a 32-byte key gives 256 bits and the AES_256_CBC entry; a 20-byte key
     * gives 160 bits and is rejected.
     */
    private void selectCipherAlgorithm() throws InvalidKeyException, NoSuchPaddingException{
        if (padding != SkbPadding.NOPADDING) {
            throw new NoSuchPaddingException("Unsupported padding for AES transformation: " + transformation());
        }

        int keySizeInBits  = key.getSize() * 8;

        if (!validKeySizes.contains(keySizeInBits)) {
            throw new InvalidKeyException("Invalid AES key size: " + keySizeInBits);
        }

        cipherAlgorithm = cipherTable.get(mode).get(keySizeInBits);
    }

    /**
     * Shared by all three engineInit forms, which clear iv first. The algorithm must be chosen
     * before the cipher is built, and ensureIv runs last, so key or mode errors surface before any
     * IV is generated.
     */
    private void initWithKey(int opMode, Key key) throws InvalidKeyException {
        if (!(key instanceof SkbSecretKeyBase)) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
        this.key = (SkbSecretKeyBase)key;

        this.opMode = opMode;

        try {
            selectCipherAlgorithm();
            createEngineCipher();
        } catch (Exception e) {
            // Padding, key-size, mode and library errors all arrive as InvalidKeyException with
            // the cause kept.
            throw new InvalidKeyException(e);
        }

        ensureIv();
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        try {
            return cipher.processBuffer(input, inputOffset, inputLen, iv, output, outputOffset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        // Allocates inputLen bytes, then trims to the count processBuffer reports; for example, 32
        // bytes in and 32 written returns the buffer without copying.
        byte[] output = new byte[engineGetOutputSize(inputLen)];
        int actual = engineDoFinal(input, inputOffset, inputLen, output, 0);

        if (actual < output.length) {
            byte[] smallerOutput = new byte[actual];
            System.arraycopy(output, 0, smallerOutput, 0, actual);
            output = smallerOutput;
        }
        return output;
    }

    @Override
    protected int engineGetBlockSize() {
        return blockSize;
    }

    @Override
    protected byte[] engineGetIV() {
        // Returns null in ECB mode, where no IV is ever set.
        return iv;
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (!(key instanceof SkbSecretKeyBase)) {
            throw new InvalidKeyException("Unsupported key class: " + key.getClass());
        }
        // Converts the size to bits the same way selectCipherAlgorithm does.
        return ((SkbSecretKeyBase)key).getSize() * 8;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Set only by the AlgorithmParameters form of engineInit; the other forms clear it to
        // null.
        return parameters;
    }

    @Override
    protected void engineInit(int opMode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Cleared so that an IV from an earlier init is never reused.
        iv = null;
        parameters = params;

        if (params != null && modesWithIv.contains(mode)) {
            try {
                // If params hold no IV spec, getParameterSpec throws, which is reported as
                // InvalidAlgorithmParameterException.
                iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
        }
        initWithKey(opMode, key);
    }

    @Override
    protected void engineInit(int opMode, Key key, SecureRandom random) throws InvalidKeyException {
        iv = null;
        parameters = null;
        initWithKey(opMode, key);
    }

    @Override
    protected void engineInit(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        iv = null;
        parameters = null;

        if (params != null && parameters == null && modesWithIv.contains(mode)) {
            // For CBC or CTR, any non-null spec other than IvParameterSpec is rejected; for ECB
            // the spec is ignored.
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Failed to find IV parameters");
            }
            iv = ((IvParameterSpec)params).getIV();
        }
        initWithKey(opMode, key);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        try {
            // Upper-cased so "cbc" matches CBC; unknown or null names become
            // NoSuchAlgorithmException. NONE is accepted here but fails at init.
            this.mode = CipherMode.valueOf(mode.toUpperCase());
        } catch (Exception e) {
            throw new NoSuchAlgorithmException("Unsupported cipher mode: " + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        try {
            // Any SkbPadding name is accepted here; anything other than NOPADDING is rejected
            // later, at init.
            this.padding = SkbPadding.valueOf(padding.toUpperCase());
        } catch (Exception e) {
            throw new NoSuchPaddingException("Unsupported cipher padding: " + padding);
        }
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        // Only doFinal processes data, so a caller must pass the whole message at once.
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new UnsupportedOperationException("Multi-part encryption/decryption not supported");
    }
}
