/*
 * Pure JCA backend: generates a 2048-bit RSA pair and later decrypts a wrapped key with the
 * private half. Both halves are returned in their standard encodings, so the private key leaves
 * this class as plain PKCS#8 bytes, the same format unwrapAndExport parses back.
 */
package com.torleren.virtual.softsim.client.crypto;

import android.util.Pair;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class SoftwareSecureEnvironment implements SecureEnvironment {
    private static final SoftwareSecureEnvironment INSTANCE = new SoftwareSecureEnvironment();

    private SoftwareSecureEnvironment() {
    }

    public static SoftwareSecureEnvironment getInstance() {
        return INSTANCE;
    }

    @Override
    public Pair<byte[], byte[]> generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);    // 初始化生成大小
        KeyPair keyPair = keyPairGenerator.generateKeyPair();   //生成密钥对
        // 公钥
        byte[] publicKey = keyPair.getPublic().getEncoded();
        // getEncoded on an RSA private key gives PKCS#8 DER, which matches the PKCS8EncodedKeySpec
        // used when decrypting.
        byte[] privateKey = keyPair.getPrivate().getEncoded();
        // 返回key对
        return Pair.create(publicKey, privateKey);
    }

    @Override
    public byte[] unwrapAndExport(byte[] encryptedWrappedKey, byte[] exportedKey)
            throws NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Throws InvalidKeySpecException when exportedKey is not a PKCS#8 RSA private key.
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(exportedKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // With PKCS#1 padding the input must fit in one block of the 2048-bit key; a wrong key or
        // corrupt input fails with BadPaddingException, and the recovered key bytes are returned
        // unchanged.
        return cipher.doFinal(encryptedWrappedKey);
    }
}
