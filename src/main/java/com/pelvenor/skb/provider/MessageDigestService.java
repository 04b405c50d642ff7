/*
 * Links the JCA MessageDigest entry to SkbMessageDigest. Each request through this service gets
 * its own new digest object built from the registered algorithm name, so digests never share
 * hashing state through this class.
 */
package com.pelvenor.skb.provider;

import java.security.Provider;
import java.util.List;
import java.util.Map;

class MessageDigestService extends Provider.Service {

    final SkbProvider provider;

    MessageDigestService(SkbProvider provider, Provider p, String type, String algorithm, String className,
                         List aliases, Map attributes) {
        super(p, type, algorithm, className, aliases, attributes);
        this.provider = provider;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
        // The digest is created for this service's algorithm name. constructorParameter is
        // ignored.
        return new SkbMessageDigest(getAlgorithm());
    }
}
