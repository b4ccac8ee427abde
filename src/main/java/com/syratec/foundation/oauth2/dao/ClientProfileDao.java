/*
 * Loads an OAuth client profile together with its newest credentials, reading the profile row from
 * the main database obtained for the tenant and the credential itself from the vault.
 * getClientProfile opens a read connection and runs the query. The row mapper fills the
 * ClientProfile and then fetches the credential through a vault manager built on that same open
 * connection. Because of this, the vault read happens inside the try block, before the connection
 * is closed.
 */
package com.syratec.foundation.oauth2.dao;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.oauth2.AuthenticationStrategy;
import com.syratec.foundation.oauth2.model.ClientProfile;
import com.syratec.foundation.vault.IVaultManager;
import com.syratec.foundation.vault.MainVaultManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientProfileDao {
    /**
     * A profile can have several credential versions; ordering by version descending and taking one
     * row picks the newest version.
     */
    private static final String GET_CLIENT_PROFILE_WITH_CREDENTIALS =
            "SELECT p.client_id, p.token_url, c.strategy, c.vault_id "
                    + "  FROM oauth_client_profiles p "
                    + "  JOIN oauth_client_credentials c "
                    + "    ON c.client_profile_id = p.id"
                    + " WHERE p.id = ?"
                    + " ORDER BY c.version DESC"
                    + " LIMIT 1";

    @Autowired
    private IDBAccessService dbAccessService;

    /**
     * The stored vault id points at either a key store or a plain secret, and the strategy decides
     * which: MS_AZURE_CERTIFICATE loads a signing key store, and every other strategy loads a
     * client secret.
     */
    private ClientProfile mapRowToClientProfile(F9JdbcDao dao, long profileId, ResultSet rs) throws SQLException {
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setClientId(rs.getString("client_id"));
        clientProfile.setProfileId(profileId);
        // A NULL vault_id reads as 0 through getLong.
        clientProfile.setCredentialsVaultId(rs.getLong("vault_id"));
        clientProfile.setAuthenticationStrategy(AuthenticationStrategy.fromString(rs.getString("strategy")));
        clientProfile.setTokenUrl(rs.getString("token_url"));
        IVaultManager vaultManager = new MainVaultManager(dao);
        if (clientProfile.getAuthenticationStrategy() == AuthenticationStrategy.MS_AZURE_CERTIFICATE) {
            clientProfile.setSigningKeyStore(vaultManager.getKeyStore(clientProfile.getCredentialsVaultId()));
        } else {
            clientProfile.setClientSecret(vaultManager.getSecret(clientProfile.getCredentialsVaultId()));
        }
        return clientProfile;
    }

    public ClientProfile getClientProfile(long tenantId, long profileId) {
        // The connection closes only after queryForObject returns, so the mapper's vault reads on
        // jdbcDao still have an open connection.
        try (F9JdbcDao jdbcDao = dbAccessService.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
            return jdbcDao.queryForObject(
                    GET_CLIENT_PROFILE_WITH_CREDENTIALS, new Object[]{profileId},
                    (rs, unused) -> mapRowToClientProfile(jdbcDao, profileId, rs));
        }
    }
}
