/*
 * Stand-in for the service client library's client builder: a small replacement written for this
 * build, since the maker's library is not served by any registry. It hands on to OpenFeign: the
 * interface's methods carry Feign's own annotations.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;

import feign.Feign;
import feign.okhttp.OkHttpClient;

public class ServiceClientBuilder {

	private final String serviceURL;
	private final String interfaceName;
	private HttpClientType httpClientType;
	private AuthType authType;
	private AuthTokenProvider authTokenProvider;

	public ServiceClientBuilder(String serviceURL, String interfaceName) {
		this.serviceURL = serviceURL;
		this.interfaceName = interfaceName;
	}

	public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
		this.httpClientType = httpClientType;
		return this;
	}

	public ServiceClientBuilder setAuthType(AuthType authType) {
		this.authType = authType;
		return this;
	}

	public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
		this.authTokenProvider = authTokenProvider;
		return this;
	}

	/**
	 * @return a client of the interface whose calls send "Authorization: scheme token"
	 */
	public Object build() {
		Class<?> serviceInterface;
		try {
			serviceInterface = Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown service interface " + interfaceName, e);
		}
		Feign.Builder builder = Feign.builder();
		if (httpClientType == HttpClientType.OKHTTP) {
			builder.client(new OkHttpClient());
		}
		if (authType != null && authTokenProvider != null) {
			builder.requestInterceptor(template ->
					template.header("Authorization", authType.getScheme() + " " + authTokenProvider.getToken()));
		}
		return builder.target(serviceInterface, serviceURL);
	}
}
