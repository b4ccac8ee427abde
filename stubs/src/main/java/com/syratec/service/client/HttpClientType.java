/*
 * Stand-in for the service client library's HTTP client type: a small replacement written for
 * this build, since the maker's library is not served by any registry.
 */
package com.syratec.service.client;

public enum HttpClientType {
	OKHTTP
}
