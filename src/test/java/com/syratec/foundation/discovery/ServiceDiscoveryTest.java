/*
 * Checks cluster endpoint lookup by domain, and by tenant through the domain that tenant_info
 * gives it, plus the effect of the discovery cache size set by scc.discovery.cacheMaxNumOfEntry.
 */
package com.syratec.foundation.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.discovery.info.SccDiscoveryConstants;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ServiceDiscoveryTest extends FoundationTest {

	@Autowired
	private SccServiceDiscoveryManager discovery;

	@Test
	void clusterEndpointByTenantAndByDomain() {
		// Tenant 30 maps to domain 300, so both lookups reach the same row; the assertions rely on
		// RESVC_NAME matching the 'SRS' service key.
		jdbc.update("INSERT INTO tenant_info (tenant_id, domain_id) VALUES (30, 300)");
		jdbc.update("INSERT INTO cluster_endpoints (domain_id, service_key, base_url) VALUES (300, 'SRS', 'http://srs.test/')");

		assertEquals("http://srs.test/", discovery.getClusterEndpointUrlByTenantId(30L, SccDiscoveryConstants.RESVC_NAME));
		assertEquals("http://srs.test/", discovery.getClusterEndpointByDomainId(300L, SccDiscoveryConstants.RESVC_NAME).getBaseUrl());
		// An unknown domain, or a service with no row for the domain, gives null.
		assertNull(discovery.getClusterEndpointUrlByDomainId(301L, SccDiscoveryConstants.RESVC_NAME));
		assertNull(discovery.getClusterEndpointUrlByTenantId(30L, SccDiscoveryConstants.NLPSVC_NAME));
	}

	@Test
	void configuredCacheSizeReachesTheCache() {
		jdbc.update("INSERT INTO cluster_endpoints (domain_id, service_key, base_url) VALUES (310, 'SIS', 'http://sis.test/1')");
		jdbc.update("INSERT INTO cluster_endpoints (domain_id, service_key, base_url) VALUES (310, 'SGS', 'http://sgs.test/1')");

		// The first lookup fills the cache, so the update just after is not seen on the next read.
		assertEquals("http://sis.test/1", discovery.getClusterEndpointUrlByDomainId(310L, "SIS"));
		jdbc.update("UPDATE cluster_endpoints SET base_url = 'http://sis.test/2' WHERE domain_id = 310 AND service_key = 'SIS'");
		// cached
		assertEquals("http://sis.test/1", discovery.getClusterEndpointUrlByDomainId(310L, "SIS"));
		// scc.discovery.cacheMaxNumOfEntry=1: a second entry evicts the first
		assertEquals("http://sgs.test/1", discovery.getClusterEndpointUrlByDomainId(310L, "SGS"));
		// With room for one entry, the SGS lookup evicted SIS, so this lookup reads the table
		// again and sees the updated URL.
		assertEquals("http://sis.test/2", discovery.getClusterEndpointUrlByDomainId(310L, "SIS"));
	}
}
