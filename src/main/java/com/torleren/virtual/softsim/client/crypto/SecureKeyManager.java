/*
 * Sends key operations to one of three backends picked by a numeric id, and holds the id and
 * exported private key that decryption needs. Key pair generation takes the id as an argument,
 * while unwrapAndExport2 reads both stored fields, so setEnvironmentId and setExportedKey must run
 * before it. Unset fields are marked by -1 and null, and the getters reject them.
 */
package com.torleren.virtual.softsim.client.crypto;

import android.util.Log;
import android.util.Pair;

import com.google.common.base.Preconditions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// 密钥管理器
public class SecureKeyManager {
    private static final String TAG = SecureKeyManager.class.getSimpleName();

    /**
     * -1 means unset; the ids environmentFor accepts are 0, 1 and 2.
     */
    private int environmentId = -1;
    private byte[] exportedKey = null;
    /**
     * Maps 0 to the software backend, 1 to the Skb backend and 2 to a backend that throws
     * UnsupportedOperationException; any other id, including the unset -1, throws
     * IllegalArgumentException.
     */
    private static SecureEnvironment environmentFor(int environmentId) {
        switch (environmentId) {
            case 0:
                return SoftwareSecureEnvironment.getInstance();
            case 1:
                return SkbSecureEnvironment.getInstance();
            case 2:
                return UnsupportedSecureEnvironment.getInstance();
            default:
                throw new IllegalArgumentException("Unrecognized secure environment");
        }
    }
    // 获取环境id
    public int getEnvironmentId() {
        Preconditions.checkState(environmentId != -1);
        return environmentId;
    }

    public void setEnvironmentId(int environmentId) {
        this.environmentId = environmentId;
    }
    // 获取导出的密钥
    public byte[] getExportedKey() {
        Preconditions.checkState(exportedKey != null);
        return exportedKey;
    }

    public void setExportedKey(byte[] exportedKey) {
        this.exportedKey = exportedKey;
    }
    // 生成公钥和私钥
    public Pair<byte[], byte[]> generateKeyPair(int environmentId) throws NoSuchAlgorithmException {
        Log.i(TAG, "generatePublicAndPrivateKeyPair()");
        return environmentFor(environmentId).generateKeyPair();
    }
    // 用导出的密钥解包并导出
    public byte[] unwrapAndExport2(byte[] encryptedWrappedKey
    ) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.i(TAG, "unwrapAndExport()");
        // Java evaluates the call target before the arguments, so an unset id fails with
        // IllegalArgumentException before the exported-key check can throw IllegalStateException.
        return environmentFor(environmentId).unwrapAndExport(encryptedWrappedKey, getExportedKey());
    }
}
