/*
 * Stand-in for the service client library's token provider: a small replacement written for this
 * build, since the maker's library is not served by any registry.
 */
package com.syratec.service.client.auth;

@FunctionalInterface
public interface AuthTokenProvider {

	/**
	 * @return the token sent after the scheme in the Authorization header
	 */
	String getToken();
}
