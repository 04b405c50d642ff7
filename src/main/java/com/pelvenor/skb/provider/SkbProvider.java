/*
 * Registers the full JCA provider. For every value of several enums it adds one service of the
 * matching kind: key factories, secret key factories, key pair and key generators, ciphers, MACs,
 * signatures and key agreements. Digests are taken from the keys of a map instead. Each service
 * names an implementation class in this package as a string. The version and info text come from
 * the JAR implementation version and Engine.getInfo(). AES and PSS algorithm parameters are
 * delegated by class name to Bouncy Castle.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SkbProvider extends Provider {
    public static final String PROVIDER_NAME = "Pelvenor";

    private static final long serialVersionUID = 1L;
    private static final double VERSION;

    static {
        double version = 0.0;

        // Get SKB JCE provider version from JAR implementation version.
        // If it is not available, default 0.0 will be used.

        String implementationVersion = SkbProvider.class.getPackage().getImplementationVersion();

        if (implementationVersion != null) {
            // Major.minor version.

            String[] parsedVersion = implementationVersion.split("\\.");

            // Only major.minor survives: "1.4.7" gives 1.4 and a one-part version "2" gives 2.0. A
            // non-numeric part makes class initialization fail.
            version = Double.parseDouble(parsedVersion == null || parsedVersion.length == 0 ? "0.0" : parsedVersion.length == 1 ? parsedVersion[0] : parsedVersion[0] + "." + parsedVersion[1]);
        }

        VERSION = version;
    }
    /**
     * %.3f shows the version with three decimals, and %#010x shows flags as 0x-prefixed hex padded
     * to ten characters.
     */
    private static final String INFO_FORMAT = "%s JCE provider %.3f\n" +
                                              "    (c) 2016 Example Vendor\n" +
                                              "    http://www.vendor.example\n" +
                                              "    Flags: %#010x\n" +
                                              "    Implementation: %s\n" +
                                              "    Diversification id: %s\n" +
                                              "    Export id: %s\n" +
                                              "    Export key version: %s\n" +
                                              "    SKB API version: %d.%d.%d\n" +
                                              "    Key cache: %s\n" +
                                              "    Key cache capacity: %s\n";

    private static String getSkbInfo() {
        Engine.Info info = Engine.getInfo();
        Engine.ApiVersion version = info.version;
        Properties props = info.properties;

        // The argument order must match the placeholders: name, version, flags, five properties,
        // three version numbers, then two cache properties. A missing property prints as "null".
        return String.format(INFO_FORMAT,
                PROVIDER_NAME, VERSION,
                info.flags,
                props.getProperty("implementation"),
                props.getProperty("diversification_guid"),
                props.getProperty("export_guid"),
                props.getProperty("export_key_version"),
                version.major, version.minor, version.revision,
                props.getProperty("key_cache"),
                props.getProperty("key_cache_max_items")
        );
    }

    public SkbProvider() {
        // getSkbInfo is static so it can be evaluated before super runs, and services are added
        // only after the name, version and info are set.
        super(PROVIDER_NAME, VERSION, getSkbInfo());

        initServices();
    }

    private void initServices() {
        // Registered names are the enum constants' toString values, so adding or renaming a
        // constant changes the algorithms this provider offers.
        for (KeyType keyType : KeyType.values()) {
            initKeyFactorySpi(keyType.toString());
        }

        for (SecretKeyAlgorithm secretKeyAlgorithm : SecretKeyAlgorithm.values()) {
            initSecretKeyFactorySpi(secretKeyAlgorithm.toString());
        }

        for (SkbKeyPairAlgorithm keyPairAlgorithm : SkbKeyPairAlgorithm.values()) {
            initKeyPairGeneratorSpi(keyPairAlgorithm.toString());
        }

        for (SecretKeyAlgorithmName secretKeyAlgorithmName : SecretKeyAlgorithmName.values()) {
            initKeyGeneratorSpi(secretKeyAlgorithmName.toString());
        }

        for (SkbKeyAlgorithm keyAlgorithm: SkbKeyAlgorithm.values()) {
            initCipherSpi(keyAlgorithm.toString());
        }

        for (SkbMacAlgorithm macAlgorithm : SkbMacAlgorithm.values()) {
            initMacSpi(macAlgorithm.toString());
        }

        // Each key of the digestAlgorithms map gets a service, so adding a map entry is enough to
        // expose another digest name.
        for (String digestAlgorithm : SkbMessageDigest.digestAlgorithms.keySet()) {
            initMessageDigestSpi(digestAlgorithm);
        }

        for (SignatureAlgorithm signatureAlgorithm : SignatureAlgorithm.values()) {
            initSignatureSpi(signatureAlgorithm.toString());
        }

        for (KeyAgreementAlgorithm keyAgreementAlgorithm : KeyAgreementAlgorithm.values()) {
            initKeyAgreementSpi(keyAgreementAlgorithm.toString());
        }

        // These entries use the string-property form through put instead of putService.
        initAlgorithmParameters();
    }

    private void initAlgorithmParameters() {
        // The implementations are named only as strings and are loaded when an AlgorithmParameters
        // lookup asks for them, so Bouncy Castle must be on the classpath at that point.
        put("AlgorithmParameters.AES", "org.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters");
        put("AlgorithmParameters.PSS", "org.bouncycastle.jcajce.provider.asymmetric.rsa.AlgorithmParametersSpi$PSS");
        // These aliases point each SHA*WITHRSAANDMGF1 name at the PSS entry, so for example
        // AlgorithmParameters.getInstance("SHA256WITHRSAANDMGF1", provider) yields the PSS
        // implementation.
        put("Alg.Alias.AlgorithmParameters.SHA1WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA224WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA256WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA384WITHRSAANDMGF1", "PSS");
        put("Alg.Alias.AlgorithmParameters.SHA512WITHRSAANDMGF1", "PSS");
    }

    private void initCipherSpi(String cipherAlgo) {
        Map<String, String> attributes = new HashMap<String, String>();
        // Ciphers, key agreements, MACs and signatures all carry the same SupportedKeyClasses
        // value, which is used when matching keys to the service.
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.ap");
        putService(new CipherService(this, this, "Cipher", cipherAlgo, "com.pelvenor.skb.provider.ProviderCipherSpi", null, attributes));
    }

    private void initKeyAgreementSpi(String keyAgreementAlgo) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.ap");
        putService(new KeyAgreementService(this, this, "KeyAgreement", keyAgreementAlgo, "com.pelvenor.skb.provider.SkbKeyAgreement", null, attributes));
    }

    private void initKeyFactorySpi(String keyType) {
        Map<String, String> attributes = new HashMap<String, String>();
        // Key factories declare PKCS#8 in the standard SupportedKeyFormats attribute, while secret
        // key factories declare RAW.
        attributes.put("SupportedKeyFormats", "PKCS#8");
        putService(new KeyFactoryService(this, this, "KeyFactory", keyType, "com.pelvenor.skb.provider.SkbKeyFactory", null, attributes));
    }

    private void initKeyGeneratorSpi(String secretKeyAlgo) {
        // Key generators, key pair generators and message digests are registered with null
        // attributes, so no key filter is declared for them.
        putService(new KeyGeneratorService(this, this, "KeyGenerator", secretKeyAlgo, "com.pelvenor.skb.provider.SkbKeyGenerator", null, null));
    }

    private void initKeyPairGeneratorSpi(String keyPairAlgo) {
        putService(new KeyPairGeneratorService(this, this, "KeyPairGenerator", keyPairAlgo, "com.pelvenor.skb.provider.SkbKeyPairGenerator", null, null));
    }

    private void initMacSpi(String macAlgo) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.ap");
        putService(new MacService(this, this, "Mac", macAlgo, "com.pelvenor.skb.provider.SkbMac", null, attributes));
    }

    private void initMessageDigestSpi(String digestAlgo) {
        putService(new MessageDigestService(this, this, "MessageDigest", digestAlgo, "com.pelvenor.skb.provider.SkbMessageDigest", null, null));
    }

    private void initSecretKeyFactorySpi(String secretKeyAlgo) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyFormats", "RAW");
        putService(new SecretKeyFactoryService(this, this, "SecretKeyFactory", secretKeyAlgo, "com.pelvenor.skb.provider.SkbSecretKeyFactory", null, attributes));
    }

    private void initSignatureSpi(String signatureAlgo) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.ap");
        putService(new SignatureService(this, this, "Signature", signatureAlgo, "com.pelvenor.skb.provider.SkbSignature", null, attributes));
    }
}
