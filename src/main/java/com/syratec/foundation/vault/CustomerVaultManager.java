/*
 * Stores and reads per-tenant vault entries, either strings or key stores turned into bytes,
 * through a provider built on a database connection from the given DAO. Every public operation
 * funnels into execute, so a fresh provider is created for each call and lives only as long as the
 * connection that dao.execute hands out. The overloads without aad pass null, and key stores go
 * through the same provider updateSecret and getSecret calls as strings.
 */
package com.syratec.foundation.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;

import java.security.KeyStore;
import java.sql.SQLException;

public final class CustomerVaultManager implements IVaultManager {
    private final long tenantId;
    private final F9JdbcDao dao;

    public CustomerVaultManager(long tenantId, F9JdbcDao dao) {
        this.tenantId = tenantId;
        this.dao = dao;
    }

    private <T> T execute(CustomerVaultAction<T> action) {
        return dao.execute(connection -> {
            try {
                // The supplier always returns the connection that dao.execute passed in, so the
                // provider works on that one connection and not on a new one.
                return action.execute(CustomerVaultProviderFactory.create(tenantId, () -> connection));
            } catch (VaultException e) {
                // VaultException is rewrapped as SQLException because that is the checked
                // exception this DAO callback is allowed to throw.
                throw new SQLException(e);
            }
        });
    }

    @Override
    public void updateSecret(long vaultId, String secret) {
        updateSecret(vaultId, secret, null);
    }

    @Override
    public void updateSecret(long vaultId, String secret, byte[] aad) {
        execute(customerVault -> {
            customerVault.updateSecret(vaultId, VaultManagerSerializerDeserializer.stringToBytes(secret), aad);
            // The action must yield a value of its type parameter, so write operations return null
            // and the caller ignores it.
            return null;
        });
    }

    public static String getSecret(long tenantId, long vaultId) {
        // Opens a read-connection DAO for the tenant and closes it when the block ends, so the
        // temporary manager is used only inside it.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return new CustomerVaultManager(tenantId, dao).getSecret(vaultId);
        }
    }

    @Override
    public String getSecret(long vaultId) {
        return getSecret(vaultId, null);
    }

    @Override
    public String getSecret(long vaultId, byte[] aad) {
        return execute(customerVault -> VaultManagerSerializerDeserializer.bytesToString(customerVault.getSecret(vaultId, aad)));
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore) {
        updateKeyStore(vaultId, keyStore, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore, byte[] aad) {
        execute(customerVault -> {
            customerVault.updateSecret(vaultId, VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad);
            return null;
        });
    }

    @Override
    public KeyStore getKeyStore(long vaultId) {
        return getKeyStore(vaultId, null);
    }

    @Override
    public KeyStore getKeyStore(long vaultId, byte[] aad) {
        // Expects the bytes written by updateKeyStore and converts them back into a KeyStore.
        return execute(customerVault -> VaultManagerSerializerDeserializer.bytesToKeyStore(customerVault.getSecret(vaultId, aad)));
    }

    @FunctionalInterface
    private interface CustomerVaultAction<T> {
        T execute(CustomerVaultProvider provider) throws VaultException;
    }
}
