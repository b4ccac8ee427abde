package com.syratec.foundation.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Cache key of an endpoint; Lombok supplies equals and hashCode over all three fields.
 */
@Data
@AllArgsConstructor
public class EndpointKey {
	private Long domainId;
	private String serviceKey;
	private String qualifier;
}
