/*
 * Registers AES with the JCA and hands out a fresh AesCipher per request.
 */
package com.pelvenor.skb.provider;

import java.security.Provider;
import java.util.List;
import java.util.Map;

class AesCipherService extends Provider.Service {

    final SkbHighSpeedAesProvider provider;

    AesCipherService(SkbHighSpeedAesProvider provider, Provider p, String type, String algorithm, String className,
                     List aliases, Map attributes) {
        super(p, type, algorithm, className, aliases, attributes);
        this.provider = provider;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
        // Ignores the constructor parameter, so each JCE Cipher gets its own independent state.
        return new AesCipher();
    }
}
