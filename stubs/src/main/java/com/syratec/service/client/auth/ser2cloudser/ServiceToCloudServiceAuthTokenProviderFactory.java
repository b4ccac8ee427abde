/*
 * Stand-in for the service client library's service-to-cloud token provider factory: a small
 * replacement written for this build, since the maker's library is not served by any registry.
 * The provider asks the sign-in server for a client-credentials token over OkHttp; the sign-in
 * server itself is not rebuilt.
 */
package com.syratec.service.client.auth.ser2cloudser;

import com.syratec.service.client.auth.AuthTokenProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

public class ServiceToCloudServiceAuthTokenProviderFactory {

	/**
	 * Path of the token endpoint under the cloudAuthHostname URL.
	 */
	private static final String TOKEN_PATH = "/oauth2/token";

	private final String callerServiceName;

	public ServiceToCloudServiceAuthTokenProviderFactory(String callerServiceName) {
		this.callerServiceName = callerServiceName;
	}

	/**
	 * @param params clientId, clientSecret, cloudAuthHostname (the sign-in server's base URL) and
	 *               cloudAuthHttpClient
	 * @return a provider that gets a new token from the sign-in server for each call
	 */
	public AuthTokenProvider create(Map<String, String> params) {
		OkHttpClient httpClient = new OkHttpClient();
		String tokenUrl = params.get("cloudAuthHostname").replaceAll("/+$", "") + TOKEN_PATH;
		return () -> {
			Request request = new Request.Builder()
					.url(tokenUrl)
					.header("User-Agent", callerServiceName)
					.post(new FormBody.Builder()
							.add("grant_type", "client_credentials")
							.add("client_id", params.get("clientId"))
							.add("client_secret", params.get("clientSecret"))
							.build())
					.build();
			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					throw new IllegalStateException("Token request to " + tokenUrl + " failed: " + response.code());
				}
				return new JSONObject(response.body().string()).getString("access_token");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
}
