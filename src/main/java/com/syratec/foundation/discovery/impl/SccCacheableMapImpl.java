/*
 * Caches VirtualEndpoint lookups keyed by domain id and service key in a Guava LoadingCache, so
 * the discovery client is queried only when an entry is missing, expired or evicted. A lookup
 * builds an EndpointKey and asks the cache. On a miss, the cache loader calls createHost, which
 * asks the discovery client. Any failure is logged and turned into a null result.
 */
package com.syratec.foundation.discovery.impl;

import com.syratec.foundation.discovery.ISccCacheableMap;
import com.syratec.foundation.discovery.ISccDiscoveryService;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.model.EndpointKey;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SccCacheableMapImpl implements ISccCacheableMap<VirtualEndpoint> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SccCacheableMapImpl.class);

	private LoadingCache<EndpointKey, VirtualEndpoint> hostMap;
	private ISccDiscoveryService sccDiscoverySvc;

	public SccCacheableMapImpl(int expiredSeconds, int maxNumOfEntry) {
		sccDiscoverySvc = new SccServiceDiscoveryClient();
		// Entries expire a fixed number of seconds after they are loaded, and at most
		// maxNumOfEntry entries are kept; concurrencyLevel 4 sizes the cache's internal locking
		// for about four concurrently writing threads.
		hostMap = CacheBuilder.newBuilder()
				.concurrencyLevel(4)
				.maximumSize(maxNumOfEntry)
				.expireAfterWrite(expiredSeconds, TimeUnit.SECONDS)
				.build(
						new CacheLoader<EndpointKey, VirtualEndpoint>() {
							@Override
							public VirtualEndpoint load(EndpointKey key) {
								return createHost(key);
							}
						});

	}
	
    @Override
    public VirtualEndpoint getCachedVirtualEndpoint(Long domainId, String serviceKey) {
    	// The third key field is always empty here, so every lookup for the same domain and
    	// service key shares one cache entry.
    	EndpointKey key = new EndpointKey(domainId, serviceKey, "");
    	return getClusterEndpointByKey(key);
	}
	

	private VirtualEndpoint getClusterEndpointByKey(EndpointKey key) {
		try {
			return hostMap.get(key);
		} catch (Exception ex) {
			LOGGER.error(String.format("Exception in retrieving the SCC cluster endpoint for domainId-serviceKey[%s]", key), ex);
			return null;
		}
	}

	private VirtualEndpoint createHost(EndpointKey epKey) {
		LOGGER.debug("{} - Adding new virtual endpoint for entry[{}]", Thread.currentThread().getName(), epKey);
		return sccDiscoverySvc.getClusterEndpointByDomainId(epKey.getDomainId(), epKey.getServiceKey());
	}

}
