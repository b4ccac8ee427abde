/*
 * Offers the same vault operations as the tenant manager, but on the main vault: execute builds
 * its provider with createMain, with no tenant id, from the connection that dao.execute supplies.
 * Each call creates a fresh provider bound to that connection, and a VaultException is turned into
 * SQLException inside the DAO callback. Strings and key stores are both stored as bytes through
 * the provider's updateSecret. generateKey also asks the provider for a new data key under a named
 * master key.
 */
package com.syratec.foundation.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.db.dao.F9JdbcDao;

import java.security.KeyStore;
import java.sql.SQLException;

public final class MainVaultManager implements IVaultManager {
    private final F9JdbcDao dao;

    public MainVaultManager(F9JdbcDao dao) {
        this.dao = dao;
    }

    private <T> T execute(CustomerVaultAction<T> action) {
        return dao.execute(connection -> {
            try {
                // The supplier hands back the connection from dao.execute, so the provider and the
                // DAO share one connection per call.
                return action.execute(CustomerVaultProviderFactory.createMain(() -> connection));
            } catch (VaultException e) {
                // The callback can throw only SQLException, so the checked VaultException is
                // wrapped in it.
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
            // Returns null only to satisfy the action's return type for a write.
            return null;
        });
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
        return execute(customerVault -> VaultManagerSerializerDeserializer.bytesToKeyStore(customerVault.getSecret(vaultId, aad)));
    }

    public void generateKey(String masterKeyName) {
        execute(customerVault -> {
            // The master key name is passed through unchanged, and nothing is returned to the
            // caller.
            customerVault.generateNewDataKey(masterKeyName);
            return null;
        });
    }

    @FunctionalInterface
    private interface CustomerVaultAction<T> {
        T execute(CustomerVaultProvider provider) throws VaultException;
    }
}
