package com.syratec.foundation.vault;

import java.security.KeyStore;

/**
 * Stores and reads strings and keystores by vault id, with optional associated data that must
 * match on read.
 */
public interface IVaultManager {

    /**
     * Updates the secret stored in vault.
     * If no such secret, creates new one.
     *
     * @param vaultId id of the secret to be added or updated
     * @param secret the secret to store in string variable
     */
    void updateSecret(long vaultId, String secret);

    /**
     * Updates the secret with secret associated data stored in vault.
     * If no such secret, creates new one.
     *
     * @param vaultId id of the secret to be added or updated
     * @param secret the secret to store in string variable
     * @param aad secret associated data
     */
    void updateSecret(long vaultId, String secret, byte[] aad);

    /**
     * Updates the keyStore stored in vault.
     * If no such keyStore, creates new one.
     *
     * @param vaultId id of the keyStore to be added or updated
     * @param keyStore the keyStore to store
     */
    void updateKeyStore(long vaultId, KeyStore keyStore);

    /**
     * Updates the keyStore with secret associated data stored in vault.
     * If no such keyStore, creates new one.
     *
     * @param vaultId id of the keyStore to be added or updated
     * @param keyStore the keyStore to store
     * @param aad secret associated data
     */
    void updateKeyStore(long vaultId, KeyStore keyStore, byte[] aad);

    /**
     * Get unwrapped secret from vault.
     *
     * @param vaultId to retrieve
     * @return value of unwrapped secret
     */
    String getSecret(long vaultId);

    /**
     * Get unwrapped secret with secret associated data from vault.
     *
     * @param vaultId to retrieve
     * @param aad secret associated data
     * @return value of unwrapped secret
     */
    String getSecret(long vaultId, byte[] aad);

    /**
     * Get unwrapped keyStore from vault.
     *
     * @param vaultId to retrieve
     * @return value of unwrapped keyStore
     */
    KeyStore getKeyStore(long vaultId);

    /**
     * Get unwrapped keyStore with secret associated data from vault.
     *
     * @param vaultId to retrieve
     * @param aad secret associated data
     * @return value of unwrapped keyStore
     */
    KeyStore getKeyStore(long vaultId, byte[] aad);

}
