/*
 * Declares the two operations every key backend offers: generating a public/private key pair, and
 * decrypting a wrapped key with a private key given in that backend's own exported form.
 */
package com.torleren.virtual.softsim.client.crypto;

import android.util.Pair;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implementations are stateless singletons that SecureKeyManager picks by number.
 */
interface SecureEnvironment {
    // 生成密钥对
    Pair<byte[], byte[]> generateKeyPair()
            throws NoSuchAlgorithmException;
    // 解包并导出
    byte[] unwrapAndExport(byte[] encryptedWrappedKey, byte[] exportedKey)
            throws NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException;
}
