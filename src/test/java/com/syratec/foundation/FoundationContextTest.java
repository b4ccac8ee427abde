/*
 * Checks, inside the shared test context, that SccAppContextUtil's static getters return the
 * context's own beans and working database access. It also checks that the scc settings are read
 * section by section.
 */
package com.syratec.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syratec.foundation.redaction.service.RedactionDataService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

class FoundationContextTest extends FoundationTest {

	@Autowired
	private ApplicationContext context;

	@Test
	void staticLookupsReachTheBeans() {
		// The same instance, not merely an equal one, shows that the utility holds the context
		// Spring injected here.
		assertSame(context, SccAppContextUtil.getApplicationContext());
		assertSame(context.getBean(RedactionDataService.class), SccAppContextUtil.getService(RedactionDataService.class));
		assertNotNull(SccAppContextUtil.getWebClientService());
		assertNotNull(SccAppContextUtil.getHttpService());
		assertNotNull(SccAppContextUtil.getDBConfig());
		// SELECT 1 through the tenant-1 read DAO proves a live connection without depending on any
		// table.
		assertEquals(Integer.valueOf(1), SccAppContextUtil.getDBAccessService().getSccMainDao(1, com.syratec.db.util.DBConnType.READ_CONN)
				.<Integer>queryForObject("SELECT 1", new Object[0], (rs, unused) -> rs.getInt(1)));

		// Tenant 1 gets domain 100 here, while tenant 2 has no row, so its lookup is expected to
		// be null.
		jdbc.update("INSERT INTO tenant_info (tenant_id, domain_id) VALUES (1, 100)");
		assertEquals(Long.valueOf(100L), SccAppContextUtil.getSccTenantInfoManager().getTenantInfo(1L).getFive9domainid());
		assertNull(SccAppContextUtil.getSccTenantInfoManager().getTenantInfo(2L));
	}

	@Test
	void appSettingsAreTheSccSettingsBySection() {
		SccAppConfig settings = SccAppContextUtil.getAppConfigService().getAppSettings();
		// The expected 1 differs from the default 900, so passing shows the value came from the
		// scc settings.
		assertEquals(1, settings.getHMObject("profile_cache").getInt("expiration_interval", 900));
		assertEquals(1, settings.getHMObject("discovery").getInt("cacheMaxNumOfEntry", 1000));
		assertEquals(60, settings.getHMObject("discovery").getInt("cacheEntryExpiredSecond", 60));
		assertNull(settings.getHMObject("no_such_section"));
		assertNull(settings.getHMObject("discovery").getHMObject("cacheMaxNumOfEntry"));
	}
}
