/*
 * Stand-in for the vault library's exception: a small replacement written for this build, since
 * the maker's library is not served by any registry.
 */
package com.syratec.crypto.customer.vault;

public class VaultException extends Exception {

	private static final long serialVersionUID = 1L;

	public VaultException(String message, Throwable cause) {
		super(message, cause);
	}
}
