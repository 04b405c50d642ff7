/*
 * Generates RSA keys in software and hands the private half to the Skb engine, returning it only
 * as a persistent export blob. Decryption reverses this: the blob is imported again as a key, that
 * key unwraps the caller's ciphertext, and the unwrapped bytes are returned as another persistent
 * export.
 */
package com.torleren.virtual.softsim.client.crypto;

import android.util.Pair;

import com.pelvenor.skb.Cipher;
import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

final class SkbSecureEnvironment implements SecureEnvironment {
    private static final SkbSecureEnvironment INSTANCE = new SkbSecureEnvironment();

    private SkbSecureEnvironment() {
    }

    public static SkbSecureEnvironment getInstance() {
        return INSTANCE;
    }

    @Override
    public Pair<byte[], byte[]> generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);    // 初始化生成大小
        KeyPair keyPair = keyPairGenerator.generateKeyPair();   //生成密钥对
        // 公钥
        byte[] publicKey = keyPair.getPublic().getEncoded();
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        // The PKCS#8 private key is imported with the null cipher algorithm and no unwrapping key,
        // then exported; the pair's second element is this blob, the form unwrapAndExport later
        // expects as exportedKey.
        byte[] encryptedPrivateKey = Engine.createDataFromWrapped(privateKey, SecureData.DataType.SKB_DATA_TYPE_RSA_PRIVATE_KEY,
                SecureData.DataFormat.SKB_DATA_FORMAT_PKCS8, Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL, null, null)
                .export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);

        return Pair.create(publicKey, encryptedPrivateKey);
    }

    @Override
    public byte[] unwrapAndExport(byte[] encryptedWrappedKey, byte[] exportedKey) {
        SecureData decryptingKey = Engine.createDataFromExported(exportedKey);

        // Treats the input as RSA_1_5 ciphertext under decryptingKey and imports the result as raw
        // bytes before exporting it.
        return Engine.createDataFromWrapped(encryptedWrappedKey,
                SecureData.DataType.SKB_DATA_TYPE_BYTES,
                SecureData.DataFormat.SKB_DATA_FORMAT_RAW,
                Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_RSA_1_5,
                null,
                decryptingKey)
                .export(SecureData.ExportTarget.SKB_EXPORT_TARGET_PERSISTENT, null);
    }
}
