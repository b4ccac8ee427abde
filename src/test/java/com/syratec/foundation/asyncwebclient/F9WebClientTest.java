/*
 * Sends one call per HTTP verb through the context's F9WebClient to a local endpoint that echoes
 * what it received, and compares each answer with the expected echo.
 */
package com.syratec.foundation.asyncwebclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.foundation.FoundationTest;
import com.syratec.foundation.LocalHttpEndpoint;
import com.syratec.foundation.SccAppContextUtil;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

import reactor.core.publisher.Mono;

class F9WebClientTest extends FoundationTest {

	/**
	 * Gives the five invoke methods one signature, so the verbs can be driven from one loop.
	 */
	private interface Call {
		Mono<String> invoke(String url, Class<String> klass, String body, HttpHeaders headers);
	}

	@Test
	void eachVerbSendsMethodBodyAndHeadersAndGivesTheAnswer() throws Exception {
		F9WebClient client = SccAppContextUtil.getWebClientService();
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Test", "yes");
		headers.add(HttpHeaders.CONTENT_TYPE, "text/plain");
		try (LocalHttpEndpoint endpoint = new LocalHttpEndpoint(r -> r.method + " " + r.path + " " + r.body + " " + r.header)) {
			String[] verbs = {"GET", "POST", "PUT", "PATCH", "DELETE"};
			Call[] calls = {client::invokeWebClientGetSvc, client::invokeWebClientPostSvc, client::invokeWebClientPutSvc,
					client::invokeWebClientPatchSvc, client::invokeWebClientDeleteSvc};
			for (int i = 0; i < verbs.length; i++) {
				String answer = calls[i].invoke(endpoint.url() + "/items/" + i, String.class, "body-" + i, headers).block();
				// For i = 1 this expects "POST /items/1 body-1 yes". GET and DELETE also expect
				// their body in the echo.
				assertEquals(verbs[i] + " /items/" + i + " body-" + i + " yes", answer);
			}
		}
	}
}
