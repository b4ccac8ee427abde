/*
 * Stand-in for the vault library's provider: a small replacement written for this build, since
 * the maker's library is not served by any registry. Secrets are stored per scope (a tenant, or
 * the main vault) in the stand-in's tables vault_secrets and vault_data_keys, encrypted with
 * AES-GCM under the scope's newest data key, with the aad bound to the ciphertext. Unlike a real
 * vault, the data keys are stored as they are, not wrapped by a master key.
 */
package com.syratec.crypto.customer.vault;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomerVaultProvider {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int TAG_BITS = 128;

	private final String scope;
	private final Supplier<Connection> connectionSupplier;

	CustomerVaultProvider(String scope, Supplier<Connection> connectionSupplier) {
		this.scope = scope;
		this.connectionSupplier = connectionSupplier;
	}

	/**
	 * Stores the secret under the vault id, replacing any earlier one.
	 */
	public void updateSecret(long vaultId, byte[] secret, byte[] aad) throws VaultException {
		try {
			Connection connection = connectionSupplier.get();
			int keyVersion = newestKeyVersion(connection);
			if (keyVersion == 0) {
				keyVersion = addDataKey(connection, null);
			}
			byte[] iv = new byte[12];
			RANDOM.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, dataKey(connection, keyVersion), iv, aad);
			Object[] values = {keyVersion, iv, cipher.doFinal(secret), scope, vaultId};
			if (update(connection, "UPDATE vault_secrets SET key_version = ?, iv = ?, ciphertext = ? WHERE scope = ? AND vault_id = ?", values) == 0) {
				update(connection, "INSERT INTO vault_secrets (key_version, iv, ciphertext, scope, vault_id) VALUES (?, ?, ?, ?, ?)", values);
			}
		} catch (SQLException | GeneralSecurityException e) {
			throw new VaultException("Cannot store secret " + vaultId, e);
		}
	}

	/**
	 * @return the secret, or null when the vault id holds none
	 * @throws VaultException when the secret cannot be read, as with another aad than it was stored with
	 */
	public byte[] getSecret(long vaultId, byte[] aad) throws VaultException {
		try (PreparedStatement ps = connectionSupplier.get().prepareStatement(
				"SELECT key_version, iv, ciphertext FROM vault_secrets WHERE scope = ? AND vault_id = ?")) {
			ps.setString(1, scope);
			ps.setLong(2, vaultId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				byte[] key = dataKey(connectionSupplier.get(), rs.getInt("key_version"));
				return cipher(Cipher.DECRYPT_MODE, key, rs.getBytes("iv"), aad).doFinal(rs.getBytes("ciphertext"));
			}
		} catch (SQLException | GeneralSecurityException e) {
			throw new VaultException("Cannot read secret " + vaultId, e);
		}
	}

	/**
	 * Adds a data key that the later writes of this scope use.
	 */
	public void generateNewDataKey(String masterKeyName) throws VaultException {
		try {
			addDataKey(connectionSupplier.get(), masterKeyName);
		} catch (SQLException | GeneralSecurityException e) {
			throw new VaultException("Cannot generate a data key under " + masterKeyName, e);
		}
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		if (aad != null) {
			cipher.updateAAD(aad);
		}
		return cipher;
	}

	private int addDataKey(Connection connection, String masterKeyName) throws SQLException, GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		int keyVersion = newestKeyVersion(connection) + 1;
		update(connection, "INSERT INTO vault_data_keys (scope, key_version, master_key_name, key_bytes) VALUES (?, ?, ?, ?)",
				new Object[] {scope, keyVersion, masterKeyName, generator.generateKey().getEncoded()});
		return keyVersion;
	}

	private int newestKeyVersion(Connection connection) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT MAX(key_version) FROM vault_data_keys WHERE scope = ?")) {
			ps.setString(1, scope);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private byte[] dataKey(Connection connection, int keyVersion) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement("SELECT key_bytes FROM vault_data_keys WHERE scope = ? AND key_version = ?")) {
			ps.setString(1, scope);
			ps.setInt(2, keyVersion);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("No data key " + keyVersion + " in " + scope);
				}
				return rs.getBytes(1);
			}
		}
	}

	private static int update(Connection connection, String sql, Object[] values) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			return ps.executeUpdate();
		}
	}
}
