/*
 * Stores and reads secrets through CustomerVaultManager and MainVaultManager using real DAOs. It
 * checks that a rewrite replaces the earlier secret, that secrets stay apart per tenant and from
 * the main vault, that aad must match on read, and that a newly generated data key is used only by
 * later writes.
 */
package com.syratec.foundation.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.SccAppContextUtil;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;

class VaultManagersTest extends FoundationTest {

	/**
	 * A write-connection customer DAO for the given tenant, which each test closes through
	 * try-with-resources.
	 */
	private static F9JdbcDao dao(long tenantId) {
		return SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);
	}

	@Test
	void customerVaultKeepsSecretsAndKeyStoresPerTenant() throws Exception {
		try (F9JdbcDao dao = dao(40)) {
			CustomerVaultManager vault = new CustomerVaultManager(40, dao);
			vault.updateSecret(1, "first");
			vault.updateSecret(1, "second");
			vault.updateKeyStore(2, keyStoreWith("signing"));

			assertEquals("second", vault.getSecret(1));
			assertTrue(vault.getKeyStore(2).containsAlias("signing"));
			// Tenant 41 shares the same DAO but has its own scope, so it sees none of tenant 40's
			// secrets.
			assertNull(new CustomerVaultManager(41, dao).getSecret(1));
		}
		// This static read runs after the DAO is closed, so it must open its own database access.
		assertEquals("second", CustomerVaultManager.getSecret(40, 1));
	}

	@Test
	void aadIsBoundToTheSecret() {
		byte[] aad = "token:7".getBytes(StandardCharsets.UTF_8);
		try (F9JdbcDao dao = dao(42)) {
			CustomerVaultManager vault = new CustomerVaultManager(42, dao);
			vault.updateSecret(3, "bound", aad);

			assertEquals("bound", vault.getSecret(3, aad));
			// A different aad, or no aad at all, is expected to fail as DataAccessException
			// instead of returning a value.
			assertThrows(DataAccessException.class, () -> vault.getSecret(3, "token:8".getBytes(StandardCharsets.UTF_8)));
			assertThrows(DataAccessException.class, () -> vault.getSecret(3));
		}
	}

	@Test
	void mainVaultNewDataKeyIsUsedByLaterWrites() {
		try (F9JdbcDao dao = dao(F9JdbcDao.UNKNOWN_TENANT)) {
			MainVaultManager vault = new MainVaultManager(dao);
			vault.updateSecret(4, "before");
			vault.generateKey("master-1");
			vault.updateSecret(5, "after");

			assertEquals("before", vault.getSecret(4));
			assertEquals("after", vault.getSecret(5));
			// The customer vault for UNKNOWN_TENANT is a separate scope from the main vault, so
			// secret 5 is absent there.
			assertNull(new CustomerVaultManager(F9JdbcDao.UNKNOWN_TENANT, dao).getSecret(5));
		}
		Integer newest = jdbc.queryForObject("SELECT MAX(key_version) FROM vault_data_keys WHERE scope = 'main'", Integer.class);
		assertEquals(newest, jdbc.queryForObject("SELECT key_version FROM vault_secrets WHERE scope = 'main' AND vault_id = 5", Integer.class));
		// generateKey adds exactly one version, so secret 4 sits one version below the newest; for
		// example, under version 1 while secret 5 is under version 2.
		assertEquals(Integer.valueOf(newest - 1), jdbc.queryForObject("SELECT key_version FROM vault_secrets WHERE scope = 'main' AND vault_id = 4", Integer.class));
	}
}
