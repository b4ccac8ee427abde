package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Reads where the services and the cloud environment of a domain are.
 */
public interface ISccDiscoveryService {

    /**
     * @param domainId the domain
     * @return the (environment id, version) pair of the domain's cloud environment, or null
     */
    ImmutablePair<Long, String> getCloudEnvironmentById(Long domainId);

    /**
     * @param environmentId the cloud environment
     * @return its connection configuration, or null
     */
    CloudConnectionConfiguration getCloudConnectionConfiguration(Long environmentId);

    /**
     * @param domainId the domain
     * @param serviceKey the service, one of SccDiscoveryConstants
     * @return the service's cluster endpoint for the domain, or null
     */
    VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey);
}
