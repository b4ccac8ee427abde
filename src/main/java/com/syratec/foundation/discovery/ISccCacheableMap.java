package com.syratec.foundation.discovery;

/**
 * A cache of endpoints per domain and service key.
 *
 * @param <T> the endpoint type
 */
public interface ISccCacheableMap<T> {

    T getCachedVirtualEndpoint(Long domainId, String serviceKey);
}
