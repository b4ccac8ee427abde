/*
 * Stand-in for the service client library's authentication type: a small replacement written for
 * this build, since the maker's library is not served by any registry.
 */
package com.syratec.service.client.auth;

/**
 * The scheme sent in the Authorization header.
 */
public enum AuthType {
	BEARER("Bearer"),
	BASIC("Basic");

	private final String scheme;

	AuthType(String scheme) {
		this.scheme = scheme;
	}

	public String getScheme() {
		return scheme;
	}
}
