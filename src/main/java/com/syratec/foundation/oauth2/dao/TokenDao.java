/*
 * Reads and updates stored OAuth tokens for a tenant. Token metadata lives in the oauth_tokens
 * table, and the token values live in the customer vault under ids held in that row. getToken
 * loads the row over a read connection and then fills in the access token value from the vault.
 * saveTokenAfterRefresh writes the new expiry and any new token values on a write connection
 * inside one transaction.
 */
package com.syratec.foundation.oauth2.dao;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.foundation.vault.IVaultManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenDao {
    private static final String GET_TOKEN_BY_ID =
            "SELECT "
                    + " client_profile_id, "
                    + " access_token_expires, "
                    + " access_token_vault_id, "
                    + " refresh_token_vault_id, "
                    + " username "
                    + "FROM oauth_tokens "
                    + "WHERE tenant_id = ? "
                    + "AND id = ?";

    private static final String UPDATE_TOKEN_EXPIRES =
            "UPDATE oauth_tokens SET access_token_expires = ? WHERE tenant_id = ? AND id = ?";

    @Autowired
    private IDBAccessService dbAccessService;

    /**
     * A NULL expiry maps to a null Instant instead of failing, while NULL vault ids read as 0
     * through getLong.
     */
    private Token mapRowToToken(long tenantId, long tokenId, ResultSet rs) throws SQLException {
        Token token = new Token();
        token.setTenantId(tenantId);
        token.setTokenId(tokenId);
        token.setClientProfileId(rs.getLong("client_profile_id"));
        token.setExpirationTime(
                Optional.ofNullable(rs.getTimestamp("access_token_expires"))
                        .map(Timestamp::toInstant).orElse(null));
        token.setAccessTokenVaultId(rs.getLong("access_token_vault_id"));
        token.setRefreshTokenVaultId(rs.getLong("refresh_token_vault_id"));
        token.setUsername(rs.getString("username"));
        return token;
    }

    public Token getToken(long tenantId, long tokenId) {
        Token token = null;
        try (F9JdbcDao jdbcDao = dbAccessService.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            token = jdbcDao.queryForObject(
                    GET_TOKEN_BY_ID, new Object[]{tenantId, tokenId}, (rs, unused) -> mapRowToToken(tenantId, tokenId, rs));
        }
        // The vault read runs after the connection is closed, through the static
        // CustomerVaultManager lookup rather than this connection, and only the access token value
        // is loaded; the refresh token value is not fetched here.
        if (token != null) {
            token.setAccessTokenValue(CustomerVaultManager.getSecret(tenantId, token.getAccessTokenVaultId()));
        }
        return token;
    }

    /**
     * Update the expiration timestamp, then save the new access token and refresh token to the vault.
     * Both operations run in a single transaction.
     *
     * @param token the new access token and refresh token
     */
    public void saveTokenAfterRefresh(Token token) {
        Long tenantId = token.getTenantId();
        try (F9JdbcDao jdbcDao = dbAccessService.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            // TransactionOperations rolls back when the callback throws an unchecked exception, so
            // a failing vault write also undoes the expiry update.
            jdbcDao.getTransactionOperations().execute(status -> {
                IVaultManager vaultManager = new CustomerVaultManager(tenantId, jdbcDao);
                jdbcDao.update(UPDATE_TOKEN_EXPIRES,
                        new Object[]{Optional.ofNullable(token.getExpirationTime()).map(Timestamp::from).orElse(null), tenantId, token.getTokenId()});
                // Null values are skipped, so a refresh that returns no new refresh token keeps
                // the stored one, while the expiry is written in every case.
                if (token.getAccessTokenValue() != null) {
                    vaultManager.updateSecret(token.getAccessTokenVaultId(), token.getAccessTokenValue());
                }
                if (token.getRefreshTokenValue() != null) {
                    vaultManager.updateSecret(token.getRefreshTokenVaultId(), token.getRefreshTokenValue());
                }
                return null;
            });
        }
    }
}
