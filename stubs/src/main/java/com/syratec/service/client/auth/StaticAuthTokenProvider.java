/*
 * Stand-in for the service client library's fixed token provider: a small replacement written for
 * this build, since the maker's library is not served by any registry.
 */
package com.syratec.service.client.auth;

public class StaticAuthTokenProvider implements AuthTokenProvider {

	private final String token;

	public StaticAuthTokenProvider(String token) {
		this.token = token;
	}

	@Override
	public String getToken() {
		return token;
	}
}
