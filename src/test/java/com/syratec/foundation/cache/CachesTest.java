/*
 * Checks the singleton caches against rows written straight into the tables with jdbc: profile ids
 * by tenant and campaign, profile names with a timed refresh, system disposition names, and global
 * redaction rules. Each test fills the tables, reads through getInstance(), and then changes or
 * deletes rows to show whether the cache answers from memory or reads the table again. The two
 * refresh tests sleep 1.1 seconds so that the one-second expiration named in their comments has
 * passed.
 */
package com.syratec.foundation.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.redaction.RedactionRule;

import org.junit.jupiter.api.Test;

class CachesTest extends FoundationTest {

	/**
	 * The campaignId argument is stored as five9ProfileId, the column the id cache looks up by,
	 * and the generated id is read back by that pair with the tenant.
	 */
	private long insertProfile(long tenantId, long campaignId, String name) {
		jdbc.update("INSERT INTO profiles (tenantId, five9ProfileId, name) VALUES (?, ?, ?)", tenantId, campaignId, name);
		return jdbc.queryForObject("SELECT id FROM profiles WHERE tenantId = ? AND five9ProfileId = ?", Long.class, tenantId, campaignId);
	}

	@Test
	void campaignIdGivesProfileIdPerTenantAndKeepsIt() {
		long id = insertProfile(10, 500, "Sales");
		// The same campaign 500 under tenants 10 and 11 makes two rows, so the two different
		// answers show that the tenant is part of the cache key.
		long otherTenantId = insertProfile(11, 500, "Support");

		assertEquals(Long.valueOf(id), ProfilesIdCache.getInstance().getSCCProfileId(10L, 500L));
		assertEquals(Long.valueOf(otherTenantId), ProfilesIdCache.getInstance().getSCCProfileId(11L, 500L));
		// The row is gone but the old id still comes back, so a found id is served from the cache
		// without reading the table again.
		jdbc.update("DELETE FROM profiles WHERE id = ?", id);
		assertEquals(Long.valueOf(id), ProfilesIdCache.getInstance().getSCCProfileId(10L, 500L));
	}

	@Test
	void campaignWithoutProfileIsLookedUpAgain() {
		// A miss returns NULL_ID but is not kept, since the same key finds the row inserted just
		// after.
		assertEquals(ProfilesIdCache.NULL_ID, ProfilesIdCache.getInstance().getSCCProfileId(10L, 501L));
		long id = insertProfile(10, 501, "Late");
		assertEquals(Long.valueOf(id), ProfilesIdCache.getInstance().getSCCProfileId(10L, 501L));
	}

	@Test
	void profileNameIsCachedAndRefreshedAfterTheConfiguredInterval() throws InterruptedException {
		long id = insertProfile(12, 600, "Billing");

		assertEquals("Billing", ProfilesNameCache.getInstance().getProfileName(12L, id));
		jdbc.update("UPDATE profiles SET name = 'Accounts' WHERE id = ?", id);
		// The rename is not seen yet because the cached name has not expired.
		assertEquals("Billing", ProfilesNameCache.getInstance().getProfileName(12L, id));
		// scc.profile_cache.expiration_interval=1
		Thread.sleep(1100);
		assertEquals("Accounts", ProfilesNameCache.getInstance().getProfileName(12L, id));

		// Tenant 13 does not own the profile, and NULL_ID or null as the id also give null.
		assertNull(ProfilesNameCache.getInstance().getProfileName(13L, id));
		assertNull(ProfilesNameCache.getInstance().getProfileName(12L, ProfilesIdCache.NULL_ID));
		assertNull(ProfilesNameCache.getInstance().getProfileName(12L, null));
	}

	@Test
	void systemDispositionNames() {
		// Only -1500 should resolve: -1501 has a non-zero deletionTime, -999 is left out although
		// it has tenant -1 and deletionTime 0, and -1502 belongs to tenant 14.
		jdbc.update("INSERT INTO dispositions (id, tenantId, disposition, deletionTime) VALUES (-1500, -1, 'Busy', 0)");
		jdbc.update("INSERT INTO dispositions (id, tenantId, disposition, deletionTime) VALUES (-1501, -1, 'Gone', 1700000000)");
		jdbc.update("INSERT INTO dispositions (id, tenantId, disposition, deletionTime) VALUES (-999, -1, 'Outside', 0)");
		jdbc.update("INSERT INTO dispositions (id, tenantId, disposition, deletionTime) VALUES (-1502, 14, 'Tenant', 0)");

		SystemDispositionsCache cache = SystemDispositionsCache.getInstance();
		assertEquals("Busy", cache.getDispositionName(-1500L));
		assertNull(cache.getDispositionName(-1501L));
		assertNull(cache.getDispositionName(-999L));
		assertNull(cache.getDispositionName(-1502L));
		assertNull(cache.getDispositionName(null));
	}

	@Test
	void globalRedactionRulesOnly() throws InterruptedException {
		jdbc.update("INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (-1, 70, '#', '\\d{4}', 'pin')");
		// Rule 70 is under tenant -1 and is found; rule 71 belongs to tenant 15, so the system
		// cache returns null for it.
		jdbc.update("INSERT INTO redaction_rules (tenantId, ruleId, maskingChar, regEx, ruleName) VALUES (15, 71, '#', 'x', 'own')");

		RedactionRule rule = SystemRedactionRulesCache.getInstance().getRedactionRule(70L);
		assertEquals("pin", rule.getRuleName());
		assertEquals("#", rule.getMaskingChar());
		assertEquals("\\d{4}", rule.getRegExString());
		assertEquals(Long.valueOf(-1L), rule.getTenantId());
		assertNull(SystemRedactionRulesCache.getInstance().getRedactionRule(71L));

		// After the expiration the deleted rule is no longer returned, so reloading also drops
		// rules that are gone.
		jdbc.update("DELETE FROM redaction_rules WHERE ruleId = 70");
		// scc.global_redactionrule_cache.expiration_interval=1
		Thread.sleep(1100);
		assertNull(SystemRedactionRulesCache.getInstance().getRedactionRule(70L));
	}
}
