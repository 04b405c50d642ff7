/*
 * Links the JCA Mac entry to SkbMac. newInstance ignores constructorParameter and builds a new
 * SkbMac from the algorithm name given when the service was registered.
 */
package com.pelvenor.skb.provider;

import java.security.Provider;
import java.util.List;
import java.util.Map;

class MacService extends Provider.Service {

    final SkbProvider provider;

    MacService(SkbProvider provider, Provider p, String type, String algorithm, String className,
               List aliases, Map attributes) {
        super(p, type, algorithm, className, aliases, attributes);
        this.provider = provider;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
        return new SkbMac(getAlgorithm());
    }
}
