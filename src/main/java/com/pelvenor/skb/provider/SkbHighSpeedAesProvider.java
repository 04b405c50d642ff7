/*
 * Registers a JCA provider with a single AES Cipher service. A static block derives the provider
 * version from the JAR's implementation version. The constructor builds the info text from
 * Engine.getInfo() before it registers the service, so the provider can only be created if the
 * engine answers that call.
 */
package com.pelvenor.skb.provider;

import com.pelvenor.skb.Engine;

import java.security.Provider;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * AES-only, High Speed Secure Key Box provider.
 */
public final class SkbHighSpeedAesProvider extends Provider {
    public static final String PROVIDER_NAME = "PelvenorHighSpeedAes";

    private static final long serialVersionUID = 1L;
    private static final double VERSION;

    static {
        double version = 0.0;

        // Get SKB JCE provider version from JAR implementation version.
        // If it is not available, default 0.0 will be used.

        String implementationVersion = SkbHighSpeedAesProvider.class.getPackage().getImplementationVersion();

        if (implementationVersion != null) {
            // Major.minor version.

            String[] parsedVersion = implementationVersion.split("\\.");

            // Only major.minor is kept: "2.5.1" splits into three parts and becomes 2.5, and a
            // single part "3" becomes 3.0. A non-numeric part makes parseDouble throw while the
            // class initializes.
            version = Double.parseDouble(parsedVersion == null || parsedVersion.length == 0 ? "0.0" : parsedVersion.length == 1 ? parsedVersion[0] : parsedVersion[0] + "." + parsedVersion[1]);
        }

        VERSION = version;
    }
    /**
     * getSkbInfo fills the placeholders in order. %.3f prints a version of 2.5 as 2.500, and
     * %#010x prints flags as 0x-prefixed hex padded to ten characters, for example 0x0000001f.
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

        // A property missing from the engine's Properties gives null from getProperty, and %s
        // prints it as the text "null".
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

    public SkbHighSpeedAesProvider() {
        // getSkbInfo is static, so it can run while the super constructor's arguments are
        // evaluated.
        super(PROVIDER_NAME, VERSION, getSkbInfo());

        initServices();
    }

    private void initServices() {
        Map<String, String> attributes = new HashMap<String, String>();
        // SupportedKeyClasses is the standard JCA service attribute that is consulted when
        // matching keys to a service.
        attributes.put("SupportedKeyClasses", "com.pelvenor.skb.provider.ap");
        putService(new AesCipherService(this, this, "Cipher", CipherName.AES.toString(), "com.pelvenor.skb.provider.AesCipher", null, attributes));
    }
}
