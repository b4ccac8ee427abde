/*
 * Covers the OAuth2 data access: client profiles whose secrets or signing keystore are kept in the
 * main vault, tokens whose access and refresh values are kept in a tenant's customer vault, the
 * save after a refresh, and the test for a revoked refresh token. Vault entries are written first
 * through vault managers on a write connection that try-with-resources closes. The table rows that
 * refer to them by vault id are inserted afterwards with jdbc. The failure test shows that a
 * refreshed token's row and vault writes are kept or dropped together.
 */
package com.syratec.foundation.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.dao.ClientProfileDao;
import com.syratec.foundation.oauth2.dao.TokenDao;
import com.syratec.foundation.oauth2.exception.ClientErrorCode;
import com.syratec.foundation.oauth2.exception.TokenClientException;
import com.syratec.foundation.oauth2.model.ClientProfile;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.foundation.vault.MainVaultManager;

import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OAuth2Test extends FoundationTest {

	/**
	 * One fixed instant is used both to insert and to compare, so the equality checks show the
	 * expiry survives the Timestamp round trip.
	 */
	private static final Instant EXPIRES = Instant.parse("2027-01-01T00:00:00Z");

	@Autowired
	private TokenDao tokenDao;

	/**
	 * Opens a write-connection DAO for the given tenant; every caller closes it with
	 * try-with-resources.
	 */
	private static F9JdbcDao dao(long tenantId) {
		return SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.WRITE_CONN);
	}

	@Test
	void clientProfileCarriesItsSecretOrSigningKeyStore() throws Exception {
		// UNKNOWN_TENANT gives the DAO the main vault manager writes through.
		try (F9JdbcDao dao = dao(F9JdbcDao.UNKNOWN_TENANT)) {
			MainVaultManager vault = new MainVaultManager(dao);
			vault.updateSecret(510, "secret-v1");
			vault.updateSecret(511, "secret-v2");
			vault.updateKeyStore(512, keyStoreWith("signing"));
		}
		jdbc.update("INSERT INTO oauth_client_profiles (id, client_id, token_url) VALUES (1, 'app', 'http://token.test/')");
		jdbc.update("INSERT INTO oauth_client_profiles (id, client_id, token_url) VALUES (2, 'azure-app', 'http://azure.test/')");
		// Profile 1 has two CLIENT_SECRET credentials, with version 2 inserted before version 1;
		// the expected "secret-v2" shows the higher version is chosen whatever the insert order.
		jdbc.update("INSERT INTO oauth_client_credentials (client_profile_id, version, strategy, vault_id) VALUES (1, 2, 'CLIENT_SECRET', 511)");
		jdbc.update("INSERT INTO oauth_client_credentials (client_profile_id, version, strategy, vault_id) VALUES (1, 1, 'CLIENT_SECRET', 510)");
		jdbc.update("INSERT INTO oauth_client_credentials (client_profile_id, version, strategy, vault_id) VALUES (2, 1, 'MS_AZURE_CERTIFICATE', 512)");
		ClientProfileDao profiles = SccAppContextUtil.getService(ClientProfileDao.class);

		ClientProfile secretProfile = profiles.getClientProfile(50, 1);
		assertEquals("app", secretProfile.getClientId());
		assertEquals("http://token.test/", secretProfile.getTokenUrl());
		assertEquals(AuthenticationStrategy.CLIENT_SECRET, secretProfile.getAuthenticationStrategy());
		assertEquals("secret-v2", secretProfile.getClientSecret());

		ClientProfile certificateProfile = profiles.getClientProfile(50, 2);
		// The certificate strategy loads the keystore from vault 512 and leaves the client secret
		// null.
		assertTrue(certificateProfile.getSigningKeyStore().containsAlias("signing"));
		assertNull(certificateProfile.getClientSecret());

		// A profile id with no row gives null.
		assertNull(profiles.getClientProfile(50, 3));
	}

	@Test
	void storedTokenAndRefreshSavedInOneTransaction() {
		try (F9JdbcDao dao = dao(60)) {
			CustomerVaultManager vault = new CustomerVaultManager(60, dao);
			vault.updateSecret(100, "access-1");
			vault.updateSecret(101, "refresh-1");
		}
		// The row refers to vault 100 for the access token and 101 for the refresh token.
		jdbc.update("INSERT INTO oauth_tokens (tenant_id, id, client_profile_id, access_token_expires, access_token_vault_id, "
				+ "refresh_token_vault_id, username) VALUES (60, 1, 1, ?, 100, 101, 'agent')", Timestamp.from(EXPIRES));

		Token token = tokenDao.getToken(60, 1);
		assertEquals(1, token.getClientProfileId());
		assertEquals(EXPIRES, token.getExpirationTime());
		assertEquals("agent", token.getUsername());
		assertEquals("access-1", token.getAccessTokenValue());
		assertNull(tokenDao.getToken(60, 2));

		token.setExpirationTime(EXPIRES.plusSeconds(3600));
		token.setAccessTokenValue("access-2");
		token.setRefreshTokenValue("refresh-2");
		tokenDao.saveTokenAfterRefresh(token);

		Token saved = tokenDao.getToken(60, 1);
		assertEquals(EXPIRES.plusSeconds(3600), saved.getExpirationTime());
		assertEquals("access-2", saved.getAccessTokenValue());
		// The refresh value is read straight from the vault to show that the save wrote it under
		// the same vault id.
		assertEquals("refresh-2", CustomerVaultManager.getSecret(60, 101));
	}

	@Test
	void failedRefreshLeavesRowAndVaultAsTheyWere() {
		try (F9JdbcDao dao = dao(61)) {
			new CustomerVaultManager(61, dao).updateSecret(200, "access-1");
		}
		jdbc.update("INSERT INTO oauth_tokens (tenant_id, id, client_profile_id, access_token_expires, access_token_vault_id, "
				+ "refresh_token_vault_id, username) VALUES (61, 1, 1, ?, 200, 999, 'agent')", Timestamp.from(EXPIRES));
		Token token = tokenDao.getToken(61, 1);
		token.setExpirationTime(EXPIRES.plusSeconds(60));
		token.setAccessTokenValue("access-2");
		token.setRefreshTokenValue("refresh-2");

		// The check constraint makes the write for vault id 999 fail during the save; finally
		// drops it so later tests can use the table.
		jdbc.execute("ALTER TABLE vault_secrets ADD CONSTRAINT no_vault_999 CHECK (vault_id <> 999)");
		try {
			assertThrows(RuntimeException.class, () -> tokenDao.saveTokenAfterRefresh(token));
		} finally {
			jdbc.execute("ALTER TABLE vault_secrets DROP CONSTRAINT no_vault_999");
		}

		// The old expiry and access value are still there, so the row update and the access-token
		// vault write did not survive the failed refresh-token write.
		Token unchanged = tokenDao.getToken(61, 1);
		assertEquals(EXPIRES, unchanged.getExpirationTime());
		assertEquals("access-1", unchanged.getAccessTokenValue());
	}

	@Test
	void onlyInvalidGrantMeansRevokedRefreshToken() {
		// Only a TokenClientException with INVALID_GRANT counts; another error code, another
		// exception type even with the text "invalid_grant", and null all give false.
		assertTrue(OAuth2Utils.isRefreshTokenRevoked(new TokenClientException(ClientErrorCode.INVALID_GRANT, "revoked")));
		assertFalse(OAuth2Utils.isRefreshTokenRevoked(new TokenClientException(ClientErrorCode.INVALID_CLIENT, "bad client")));
		assertFalse(OAuth2Utils.isRefreshTokenRevoked(new IllegalStateException("invalid_grant")));
		assertFalse(OAuth2Utils.isRefreshTokenRevoked(null));
	}
}
