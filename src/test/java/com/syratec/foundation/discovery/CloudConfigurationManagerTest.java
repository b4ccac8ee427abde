/*
 * Runs the cloud configuration manager against a local HTTP endpoint that acts as both token
 * server and service. Each test links a domain to a cloud environment row whose service and auth
 * URLs point at that endpoint. It then either reads the configuration back or builds a Feign
 * EchoClient and checks the path and Authorization header that the endpoint echoes. The endpoint
 * is started once for the class and closed after all tests.
 */
package com.syratec.foundation.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.LocalHttpEndpoint;
import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import feign.RequestLine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CloudConfigurationManagerTest extends FoundationTest {

	/**
	 * A cloud service client; its URL prefix is /api/, that of its package's parent
	 * (META-INF/cloudClientBaseUrls.properties, which also names the sibling package cache).
	 */
	interface EchoClient {
		@RequestLine("GET /echo")
		String echo();
	}

	private static LocalHttpEndpoint cloud;

	@Autowired
	private CloudConfigurationManager manager;

	@BeforeAll
	static void startCloud() throws Exception {
		// Token requests get a Bearer token in JSON; any other request gets its path and
		// Authorization header joined by a space, so "/api/echo Bearer token-1" shows both the URL
		// prefix used and the credentials sent.
		cloud = new LocalHttpEndpoint(request -> request.path.equals("/oauth2/token")
				? "{\"access_token\":\"token-1\",\"token_type\":\"Bearer\"}"
				: request.path + " " + request.authorization);
	}

	@AfterAll
	static void stopCloud() {
		cloud.close();
	}

	/**
	 * Both URLs point at the local endpoint, with client id "client" and secret "secret", and the
	 * domain is mapped to the new environment.
	 */
	private void insertEnvironment(long domainId, long environmentId, String method) {
		jdbc.update("INSERT INTO cloud_environments (id, version, service_base_url, auth_base_url, authentication_method, client_id, client_secret) "
				+ "VALUES (?, 'v1', ?, ?, ?, 'client', 'secret')", environmentId, cloud.url(), cloud.url(), method);
		jdbc.update("INSERT INTO domain_cloud_environments (domain_id, environment_id) VALUES (?, ?)", domainId, environmentId);
	}

	@Test
	void configurationOfADomain() {
		insertEnvironment(401, 41, "BASIC");

		CloudConnectionConfiguration configuration = manager.getConfigurationForDomain(401L);
		assertEquals(Long.valueOf(41), configuration.getId());
		assertEquals(cloud.url(), configuration.getServiceBaseURL());
		assertEquals("client", configuration.getClientId());
		// A domain with no mapping, or a null domain, gives null.
		assertNull(manager.getConfigurationForDomain(499L));
		assertNull(manager.getConfigurationForDomain(null));
	}

	@Test
	void basicClientSendsClientIdAndSecret() {
		// The lowercase "basic" still gives a Basic client, so the method is matched without
		// regard to case.
		insertEnvironment(402, 42, "basic");

		EchoClient client = manager.getService(EchoClient.class, 402L);
		// The expected header carries the Base64 of "client:secret".
		String basic = Base64.getEncoder().encodeToString("client:secret".getBytes(StandardCharsets.UTF_8));
		assertEquals("/api/echo Basic " + basic, client.echo());
		// A second call for the same domain returns the same client instance.
		assertSame(client, manager.getService(EchoClient.class, 402L));
	}

	@Test
	void bearerClientSendsClientCredentialsToken() {
		insertEnvironment(403, 43, "BEARER");

		assertEquals("/api/echo Bearer token-1", manager.getService(EchoClient.class, 403L).echo());
		// The token exchange is checked through the endpoint's recorded requests: a POST whose
		// form body sends the client_credentials grant with the stored id and secret.
		LocalHttpEndpoint.Request tokenRequest = cloud.requests.stream()
				.filter(r -> r.path.equals("/oauth2/token")).findFirst().orElseThrow();
		assertEquals("POST", tokenRequest.method);
		assertEquals("grant_type=client_credentials&client_id=client&client_secret=secret", tokenRequest.body);
	}

	@Test
	void unsupportedAuthenticationGivesNoClient() {
		insertEnvironment(404, 44, "DIGEST");

		// An authentication method that is not recognised gives null instead of a client.
		assertNull(manager.getService(EchoClient.class, 404L));
	}

	@Test
	void serviceUrlJoinsBaseAndPrefixWithOneSlash() {
		// Whether the slash sits on the base or on the prefix, the result has exactly one slash
		// between them and a trailing slash.
		assertEquals("http://h/api/", CloudConfigurationManager.getServiceURL("http://h", "/api"));
		assertEquals("http://h/api/", CloudConfigurationManager.getServiceURL("http://h/", "api/"));
	}
}
