package com.syratec.foundation.discovery.info;

import com.syratec.service.client.auth.AuthTokenProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

/**
 * How to reach the services of one cloud environment; it keeps the token provider and the clients
 * built for it.
 */
@Data
public class CloudConnectionConfiguration {
	private Long id;
	private String serviceBaseURL;
	private String authBaseURL;
	/**
	 * An AuthType name: BASIC or BEARER.
	 */
	private String authenticationMethod;
	private String clientId;
	private String clientSecret;
	private AuthTokenProvider authProvider;
	/**
	 * One client per service class.
	 */
	private final Map<Class<?>, Object> serviceCache = new ConcurrentHashMap<>();
}
