/*
 * Stand-in for the vault library's provider factory: a small replacement written for this build,
 * since the maker's library is not served by any registry.
 */
package com.syratec.crypto.customer.vault;

import java.sql.Connection;
import java.util.function.Supplier;

public final class CustomerVaultProviderFactory {

	private CustomerVaultProviderFactory() {
	}

	/**
	 * @return the vault of one tenant, over the connections that the supplier gives
	 */
	public static CustomerVaultProvider create(long tenantId, Supplier<Connection> connectionSupplier) {
		return new CustomerVaultProvider("tenant:" + tenantId, connectionSupplier);
	}

	/**
	 * @return the main vault, which belongs to no tenant
	 */
	public static CustomerVaultProvider createMain(Supplier<Connection> connectionSupplier) {
		return new CustomerVaultProvider("main", connectionSupplier);
	}
}
