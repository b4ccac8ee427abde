/*
 * Maps a tenant or domain id plus a service key to a cluster endpoint through one cache shared by
 * all callers. The cache is built lazily on first lookup with double-checked locking, sized and
 * timed from the "discovery" section of the app settings, with defaults of 60 seconds and 1000
 * entries. Tenant lookups resolve the tenant's domain and take the domain path, and lookup
 * failures are logged and give null.
 */
package com.syratec.foundation.discovery;

import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.impl.SccCacheableMapImpl;
import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SccServiceDiscoveryManager {

    // Module specific conf.
    private static final int CACHE_ENTRY_EXPIRED_SEC = 60;
    private static final int CACHE_MAX_NUM_OF_ENTRY = 1000;

    /**
     * Volatile, so a thread that reads a non-null reference also sees a fully built cache.
     */
    private volatile ISccCacheableMap<VirtualEndpoint> sccCacheMap = null;

    /**
     * Static, so the lock is shared across every instance of this service.
     */
    private static final Object CACHE_LOCK = new Object();

    private static final Logger LOGGER = LoggerFactory.getLogger(SccServiceDiscoveryManager.class);

    public String getClusterEndpointUrlByTenantId(Long tenantId, String serviceKey) {
        VirtualEndpoint e = getClusterEndpointByTenantId(tenantId, serviceKey);
        if (e != null) {
            return e.getBaseUrl();
        } else {
            LOGGER.debug("No SCC cluster endpoint found for tenantId[{}] serviceKey[{}]", tenantId, serviceKey);
            return null;
        }
    }

    public VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceKey) {
        Five9TenantInfo tenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
        // The tenant path only resolves the domain, so both paths share the same cached entries.
        return getClusterEndpointByDomainId(tenantInfo.getFive9domainid(), serviceKey);
    }

    public String getClusterEndpointUrlByDomainId(Long domainId, String serviceKey) {
        VirtualEndpoint e = getClusterEndpointByDomainId(domainId, serviceKey);
        if (e != null) {
            return e.getBaseUrl();
        } else {
            LOGGER.debug("No cluster endpoint found for domainId[{}] serviceKey[{}]", domainId, serviceKey);
            return null;
        }
    }

    public VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey) {
        try {
            // The unlocked check skips the lock on every call after the first; newCacheInstance
            // checks again under the lock.
            if (sccCacheMap == null) {
                synchronized (CACHE_LOCK) {
                    newCacheInstance();
                }
            }
            return sccCacheMap.getCachedVirtualEndpoint(domainId, serviceKey);
        } catch (Exception e) {
            LOGGER.error(String.format("Exception in retrieving the SCC cluster endpoint for domainId[%d] serviceKey[%s]", domainId, serviceKey), e);
            return null;
        }
    }

    private int getCacheEntryExpiredSeconds() {
        SccAppConfig conf = getDiscoveryConfig();
        if (conf != null) {
            // A missing key in the discovery settings falls back to the 60-second default.
            return conf.getInt("cacheEntryExpiredSecond", CACHE_ENTRY_EXPIRED_SEC);
        }
        return CACHE_ENTRY_EXPIRED_SEC;
    }

    private int getCacheMaxNumOfEntry() {
        SccAppConfig conf = getDiscoveryConfig();
        if (conf != null) {
            return conf.getInt("cacheMaxNumOfEntry", CACHE_MAX_NUM_OF_ENTRY);
        }
        return CACHE_MAX_NUM_OF_ENTRY;
    }

    private SccAppConfig getDiscoveryConfig() {
        SccAppConfigService svc = SccAppContextUtil.getAppConfigService();
        if (svc == null) {
            return null;
        }
        SccAppConfig cfg = svc.getAppSettings();
        if (cfg != null) {
            // Only the "discovery" sub-object is consulted for the cache settings.
            return cfg.getHMObject("discovery");
        }
        return null;
    }

    private void newCacheInstance() {
        // A second thread that waited on the lock finds the cache already built and returns, so
        // only one instance is ever created.
        if (sccCacheMap != null) {
            return;
        }
        // Settings are read once, when the cache is built; later settings changes do not resize or
        // retime it.
        int cacheEntryExpiredSeconds = getCacheEntryExpiredSeconds();
        int cacheMaxNumOfEntry = getCacheMaxNumOfEntry();
        LOGGER.debug("{} - Initializing SCC discovery manager caching with {cacheEntryExpiredSecond:{}, cacheMaxNumOfEntry:{}}",
                Thread.currentThread().getName(),
                cacheEntryExpiredSeconds, cacheMaxNumOfEntry);
        sccCacheMap = new SccCacheableMapImpl(cacheEntryExpiredSeconds, cacheMaxNumOfEntry);
    }
}
