/*
 * Turns a JCA signature name into an engine signature algorithm in the constructor. Every update
 * is then buffered in memory, and one engine transform runs per sign or verify call. Signing uses
 * the SecureData inside our private key; verifying imports the peer's RSA key into the engine. The
 * buffer is cleared on each init and after each transform, so no call sees another call's data.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;
import com.pelvenor.skb.SecureData;
import com.pelvenor.skb.Transform;
import com.pelvenor.skb.parameters.RsaPssParameters;
import com.pelvenor.skb.parameters.SignTransformParameters;
import com.pelvenor.skb.parameters.SignTransformParametersEx;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.VerifyTransformParameters;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;

import static com.pelvenor.skb.Cipher.CipherAlgorithm.SKB_CIPHER_ALGORITHM_NULL;
import static com.pelvenor.skb.SecureData.DataFormat.SKB_DATA_FORMAT_RAW;
import static com.pelvenor.skb.SecureData.DataType.SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT;
import static com.pelvenor.skb.Transform.TransformType.SKB_TRANSFORM_TYPE_SIGN;
import static com.pelvenor.skb.Transform.TransformType.SKB_TRANSFORM_TYPE_VERIFY;

/**
 * Signatures for the names in SignatureAlgorithm, &lt;hash&gt;WITH&lt;RSA|RSAANDMGF1|ECDSA&gt; (ECDSA
 * alone is SHA1WITHECDSA), through the engine's sign and verify transforms. RSA signs with an
 * RsaPrivateKey, ECDSA with an EC SkbPrivateKey; RSA verifies with any RSA public key (X.509
 * encoding, imported as an RSA public key context). Input is collected and handed to a new
 * transform at sign or verify, since the verify transform takes the signature at creation.
 */
final class SkbSignature extends SignatureSpi {

    private final Transform.SignatureAlgorithm signatureAlgorithm;
    private final boolean rsa;
    private final int saltLength;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private SecureData key;

    SkbSignature(String algorithm) {
        LibraryLoader.load();
        // An unknown name throws IllegalArgumentException here. From this line on, the enum's own
        // spelling is used.
        String name = SignatureAlgorithm.valueOf(algorithm.toUpperCase()).toString();
        if (name.equals("ECDSA")) {
            name = "SHA1WITHECDSA";
        }
        // For example, SHA256WITHRSAANDMGF1 splits into SHA256 and RSAANDMGF1, and the first part
        // must itself be a HashAlgorithm constant.
        String[] parts = name.split("WITH");
        HashAlgorithm hash = HashAlgorithm.valueOf(parts[0]);
        // Only PSS takes a salt, and the salt is as long as the digest: 16 for MD5, 20 for SHA1,
        // otherwise the digits after SHA divided by 8. For example, SHA384 gives 384 / 8 = 48
        // bytes. PSS names also get the _EX suffix.
        boolean pss = parts[1].equals("RSAANDMGF1");
        // RSAANDMGF1 also starts with RSA, so PSS counts as RSA for the key checks.
        rsa = parts[1].startsWith("RSA");
        // e.g. SKB_SIGNATURE_ALGORITHM_RSA_SHA256, _ECDSA, _RSA_PSS_SHA256_EX
        signatureAlgorithm = Transform.SignatureAlgorithm.valueOf("SKB_SIGNATURE_ALGORITHM_"
                + (pss ? "RSA_PSS" : parts[1]) + (hash == HashAlgorithm.NONE ? "" : "_" + hash) + (pss ? "_EX" : ""));
        // PSS salt as long as the digest.
        saltLength = !pss ? 0 : hash == HashAlgorithm.MD5 ? 16 : hash == HashAlgorithm.SHA1 ? 20
                : Integer.parseInt(hash.toString().substring(3)) / 8;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // RSA names require an RsaPrivateKey and ECDSA names an SkbPrivateKey. Both are then read
        // through SkbSecretKeyBase to reach their SecureData.
        if (!(rsa ? privateKey instanceof RsaPrivateKey : privateKey instanceof SkbPrivateKey)) {
            throw new InvalidKeyException("Unsupported key class: " + privateKey.getClass());
        }
        key = ((SkbSecretKeyBase) privateKey).getData();
        // A new sign drops any bytes buffered under the previous key.
        data.reset();
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Verification is RSA only, so an ECDSA instance refuses every public key.
        if (!rsa || !(publicKey instanceof RSAPublicKey)) {
            throw new InvalidKeyException("Unsupported key class: " + publicKey.getClass());
        }
        try {
            // The key's X.509 encoding goes to the engine as an RSA public key context, with no
            // unwrapping cipher.
            key = Engine.createDataFromWrapped(publicKey.getEncoded(), SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT,
                    SKB_DATA_FORMAT_RAW, SKB_CIPHER_ALGORITHM_NULL, null, null);
        } catch (Exception e) {
            throw new InvalidKeyException("Failed to import public key", e);
        }
        data.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        data.write(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        data.write(b, off, len);
    }

    @Override
    protected byte[] engineSign() {
        // A salt length of zero marks plain RSA or ECDSA. PSS adds a salt of that length, drawn
        // fresh from the engine for every signature.
        TransformParameters parameters = (saltLength == 0) ? new SignTransformParameters(signatureAlgorithm, key)
                : new SignTransformParametersEx(signatureAlgorithm, key,
                        new RsaPssParameters(saltLength, Engine.getRandomBytes(saltLength)));
        return run(SKB_TRANSFORM_TYPE_SIGN, parameters);
    }

    /**
     * The verify transform's output is one byte, non-zero when the signature holds.
     */
    @Override
    protected boolean engineVerify(byte[] sigBytes) {
        return run(SKB_TRANSFORM_TYPE_VERIFY, new VerifyTransformParameters(signatureAlgorithm, key, sigBytes))[0] != 0;
    }

    private byte[] run(Transform.TransformType type, TransformParameters parameters) {
        try {
            Transform transform = Engine.createTransform(type, parameters);
            // The whole buffered message goes in through one addBytes call before the output is
            // read.
            transform.addBytes(data.toByteArray());
            return transform.getOutput();
        } catch (Exception e) {
            // Engine failures become RuntimeException, because the sign and verify methods here
            // declare no checked exceptions.
            throw new RuntimeException(e);
        } finally {
            // The buffer is cleared even when the transform fails, so a failed attempt never
            // carries its bytes into the next message.
            data.reset();
        }
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("No parameters are supported");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("No parameters are supported");
    }
}
