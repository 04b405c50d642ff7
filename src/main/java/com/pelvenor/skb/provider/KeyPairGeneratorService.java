/*
 * Links the JCA KeyPairGenerator entry to SkbKeyPairGenerator, with one new generator per request
 * built from the algorithm name given at registration. constructorParameter is never read, so no
 * initial settings can be passed through it.
 */
package com.pelvenor.skb.provider;

import java.security.Provider;
import java.util.List;
import java.util.Map;

class KeyPairGeneratorService extends Provider.Service {

    final SkbProvider provider;

    /**
     * Keeps the owning SkbProvider next to the generic Provider handed to the superclass.
     */
    KeyPairGeneratorService(SkbProvider provider, Provider p, String type, String algorithm, String className,
                            List aliases, Map attributes) {
        super(p, type, algorithm, className, aliases, attributes);
        this.provider = provider;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
        return new SkbKeyPairGenerator(getAlgorithm());
    }
}
