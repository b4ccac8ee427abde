/*
 * Value holder for one base_url, with accessors, equals and hashCode from Lombok.
 */
package com.syratec.foundation.discovery.info;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A service's cluster endpoint.
 */
@Data
@AllArgsConstructor
public class VirtualEndpoint {
	private String baseUrl;
}
