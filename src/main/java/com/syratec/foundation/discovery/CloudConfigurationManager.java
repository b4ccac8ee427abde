/*
 * Resolves a domain id to a typed cloud service client in three cached steps: domain id to an
 * environment pair, environment pair to its connection configuration, and then a client per class
 * stored in that configuration's service cache. getService drives the chain through
 * getConfigurationForDomain, getEnvironment and getConfiguration, and each step logs a failure and
 * returns null rather than throwing. The client URL is the environment's service base URL,
 * extended by a prefix looked up by class name in a sorted map that initialize fills after
 * construction. The auth token provider is built once per configuration and then reused by every
 * client class.
 */
package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.impl.SccServiceDiscoveryClient;
import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.StaticAuthTokenProvider;
import com.syratec.service.client.auth.ser2cloudser.ServiceToCloudServiceAuthTokenProviderFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Service;

@Service
public class CloudConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudConfigurationManager.class);

    private final static String CALLER_SERVICE_NAME = "SCC";

    /**
     * Entries expire 60 seconds after being written, so a domain moved to another environment is
     * picked up again within a minute.
     */
    private final LoadingCache<Long, ImmutablePair<Long, String>> domainToEnvironmentCache;
    /**
     * Has no expiry or size bound; a changed environment pair becomes a new key, and the entry for
     * the old pair stays.
     */
    private final LoadingCache<ImmutablePair<Long, String>, CloudConnectionConfiguration> cloudEnvironmentCache;

    private final ISccDiscoveryService sccDiscoverySvc;
    /**
     * Keys are fully qualified class names or package prefixes; sorting is what lets getPrefix
     * walk downward to the closest prefix.
     */
    private final SortedMap<String, String> baseUrlPrefixesMap = new TreeMap<>();

    public CloudConfigurationManager() {

        sccDiscoverySvc = new SccServiceDiscoveryClient();

        cloudEnvironmentCache = CacheBuilder.newBuilder()
                .build(
                        new CacheLoader<ImmutablePair<Long, String>, CloudConnectionConfiguration>() {
                            @Override
                            public CloudConnectionConfiguration load(ImmutablePair<Long, String> environment) {
                                // Only the environment id is sent to discovery; the string half of
                                // the pair only separates cache entries.
                                return sccDiscoverySvc.getCloudConnectionConfiguration(environment.getLeft());
                            }
                        });

        domainToEnvironmentCache = CacheBuilder.newBuilder()
                .expireAfterWrite(DOMAIN_TO_ENVIRONMENT_CACHE_EXPIRATION, TimeUnit.SECONDS)
                .build(
                        new CacheLoader<Long, ImmutablePair<Long, String>>() {

                            @Override
                            public ImmutablePair<Long, String> load(Long domainId) throws Exception {
                                ImmutablePair<Long, String> environment;
                                environment = sccDiscoverySvc.getCloudEnvironmentById(domainId);
                                // Warms the configuration cache when a domain is first resolved;
                                // if that load throws, the domain load fails too and nothing is
                                // cached for the domain.
                                cloudEnvironmentCache.get(environment);
                                return environment;
                            }
                        }
                );
    }

    public CloudConnectionConfiguration getConfigurationForDomain(Long domainId) {

        try {
            ImmutablePair<Long, String> environment = getEnvironment(domainId);
            // A null or unresolvable domain gives a null environment, for which getConfiguration
            // returns null without a lookup.
            return getConfiguration(environment);

        } catch (Exception ex) {
            LOGGER.error("Cannot find cloud configuration for domain [{}]", domainId, ex);
            return null;
        }
    }

    public <T> T getService(Class<T> clazz, Long domainId) {

        try {

            CloudConnectionConfiguration configuration = getConfigurationForDomain(domainId);

            if (configuration == null) {
                return null;
            }

            return clazz.cast(
                    configuration.getServiceCache().computeIfAbsent(clazz, s -> {
                        return this.createCloudServiceClient(s, configuration);
                    })
            );

        } catch (Exception ex) {
            LOGGER.error("Cannot build cloud service for domain [{}]", domainId, ex);
            return null;
        }
    }


    /**
     * Returns the service prefix for the given service
     * uses proper prefix matching algorithm to search for closest matching prefix which ends at package.class {@code .} symbol.
     *
     * @param className fully qualified class name of the service.
     * @return the matching prefix, or {@code null} if none matches
     */
    private String getPrefix(String className) {
        {
            // An exact entry for the class itself wins over any package prefix.
            String prefix = baseUrlPrefixesMap.get(className);
            if (prefix != null) {
                return prefix;
            }
        }
        // search prefix.
        SortedMap<String, String> headMap = baseUrlPrefixesMap.headMap(className);
        while (!headMap.isEmpty()) {
            final String lastHeadMapKey = headMap.lastKey();
            // The dot check accepts only whole package segments: key "a.b" matches "a.b.C" but not
            // "a.bc.D", whose next character is 'c'.
            if (className.startsWith(lastHeadMapKey) && className.length() > lastHeadMapKey.length() && className.charAt(lastHeadMapKey.length()) == '.') {
                return headMap.get(lastHeadMapKey);
            }
            // A sibling such as "a.b.c" sorts between "a.b" and "a.b.d.E", so lower keys are tried.
            headMap = headMap.headMap(lastHeadMapKey);
        }
        // The caller then uses the service base URL without a prefix.
        return null;
    }

    /**
     * Returns URL for service defined by baseURL and prefix.
     *
     * @param serviceBaseURL base for cloud environment.
     * @param prefix         the service prefix to append to the base url.
     * @return URL for service
     */
    static String getServiceURL(String serviceBaseURL, String prefix) {
        final StringBuilder serviceURL = new StringBuilder(serviceBaseURL);
        // service base url.
        final boolean hasTerminalSlash = serviceBaseURL.charAt(serviceBaseURL.length() - 1) == '/';
        if (!hasTerminalSlash) {
            serviceURL.append('/');
        }
        if (prefix.charAt(0) == '/') {
            serviceURL.append(prefix.substring(1));
        } else {
            serviceURL.append(prefix);
        }
        if (prefix.charAt(prefix.length() - 1) != '/') {
            serviceURL.append('/');
        }
        return serviceURL.toString();
    }

    private ImmutablePair<Long, String> getEnvironment(Long domainId) {
        if (domainId != null) {
            try {
                // A loader failure surfaces here as an exception and is logged at debug level
                // only; the domain stays uncached, so the next call tries again.
                return domainToEnvironmentCache.get(domainId);
            } catch (Exception ex) {
                LOGGER.debug("Can not get environment for domain [{}]", domainId, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    private CloudConnectionConfiguration getConfiguration(ImmutablePair<Long, String> environment) {

        if (environment != null) {
            LOGGER.debug("Get cloud environment configuration [{}] version [{}]",
                    environment.getLeft(), environment.getRight());
            try {
                // A miss loads through discovery and keeps the result for the lifetime of this
                // bean.
                return cloudEnvironmentCache.get(environment);
            } catch (Exception ex) {
                LOGGER.error("Cannot read cloud configuration for environment [{}] version [{}]",
                        environment.getLeft(), environment.getRight(), ex);
                return null;
            }

        } else {
            return null;
        }
    }

    private <T> T createCloudServiceClient(Class<T> clazz, CloudConnectionConfiguration configuration) {

        if (configuration == null) {
            LOGGER.debug("CloudConnectionConfiguration is not defined");
            return null;
        }

        LOGGER.debug("Creating instance of [{}] for cloud environment configuration [{}]",
                clazz.getName(), configuration.getId());

        final String serviceBaseURL = configuration.getServiceBaseURL();

        if (!StringUtils.isBlank(serviceBaseURL)
                && !StringUtils.isBlank(configuration.getAuthBaseURL())) {

            // The provider is stored on the configuration and reused by every client class of that
            // environment, so it is built at most once per successful path.
            if (configuration.getAuthProvider() == null) {

                AuthTokenProvider authTokenProvider = null;

                // The comparison ignores case, so a method of "bearer" or "Bearer" selects this
                // branch.
                if (AuthType.BEARER.name().equalsIgnoreCase(configuration.getAuthenticationMethod())) {
                    LOGGER.debug("Creating Bearer token provider for environment [{}]", configuration.getId());
                    authTokenProvider = CloudConfigurationManager.getCloudAuthTokenProvider(configuration);

                } else if (AuthType.BASIC.name().equalsIgnoreCase(configuration.getAuthenticationMethod())) {

                    LOGGER.debug("Creating Basic token provider for environment [{}]", configuration.getId());

                    try {
                        // The token is the Base64 of "clientId:clientSecret" encoded as UTF-8
                        // bytes and is sent unchanged on each request.
                        String basicToken = Base64.getEncoder()
                                .encodeToString(
                                        (configuration.getClientId()
                                                + ":" +
                                                configuration.getClientSecret()).getBytes("UTF-8"));

                        authTokenProvider = new StaticAuthTokenProvider(basicToken);
                    } catch (Exception ex) {
                        LOGGER.error("Cannot create BASIC authentication token provider.", ex);
                    }
                } else
                    LOGGER.error("Authentication type [{}] is not supported", configuration.getAuthenticationMethod());

                // Reached for an unsupported method or a failed build; nothing is stored, so the
                // next request for a client repeats the attempt.
                if (authTokenProvider == null) {
                    LOGGER.error("authTokenProvider is null");
                    return null;
                }

                configuration.setAuthProvider(authTokenProvider);
            }

            String serviceURL = serviceBaseURL;

            // Lookup uses the fully qualified class name; an empty or missing prefix leaves the
            // base URL unchanged.
            final String prefix = getPrefix(clazz.getName());
            if (!StringUtils.isEmpty(prefix)) {
                LOGGER.trace("Adding prefix [{}] for class [{}]", prefix, clazz);
                serviceURL = getServiceURL(serviceBaseURL, prefix);
            }

            // The method string must name an AuthType constant once upper-cased, otherwise valueOf
            // throws, and getService turns that into null.
            return (T) new ServiceClientBuilder(serviceURL, clazz.getName())
                    .setHttpClientType(HttpClientType.OKHTTP)
                    .setAuthType(Enum.valueOf(AuthType.class, configuration.getAuthenticationMethod().toUpperCase()))
                    .setAuthTokenProvider(configuration.getAuthProvider())
                    .build();

        } else {
            LOGGER.error("Cannot create cloud service client [{}] - cloud environment [{}] URLs are not defined",
                    clazz.getName(), configuration.getId());
            return null;
        }
    }

    /**
     * Builds a provider that obtains bearer tokens from the auth host using the client id and
     * secret; the factory is told the caller is "SCC".
     */
    private static AuthTokenProvider getCloudAuthTokenProvider(CloudConnectionConfiguration configuration) {

        final String authBaseURL = configuration.getAuthBaseURL();

        // A null return here makes the caller log and return no client.
        if (StringUtils.isBlank(authBaseURL)) {
            LOGGER.error("Authorization endpoint for Cloud Services not found for environment [{}]", configuration.getId());
            return null;
        } else {

            Map<String, String> authTokenProviderParams = new HashMap<>();

            authTokenProviderParams.put("clientId",
                    configuration.getClientId());
            authTokenProviderParams.put("clientSecret",
                    configuration.getClientSecret());
            authTokenProviderParams.put("cloudAuthHostname",
                    configuration.getAuthBaseURL());
            authTokenProviderParams.put("cloudAuthHttpClient",
                    HttpClientType.OKHTTP.toString());

            // Authentication token provider based on client id and secret.
            final ServiceToCloudServiceAuthTokenProviderFactory serviceToCloudServiceAuthTokenProviderFactory =
                    new ServiceToCloudServiceAuthTokenProviderFactory(CALLER_SERVICE_NAME);

            return serviceToCloudServiceAuthTokenProviderFactory.create(authTokenProviderParams);
        }
    }

    @PostConstruct
    public void initialize() {
        try {
            // Load base url prefixes configuration.
            final Properties properties = PropertiesLoaderUtils.loadAllProperties("META-INF/cloudClientBaseUrls.properties",
                    getClass().getClassLoader());
            properties.entrySet()
                    .stream()
                    .forEach(e -> {
                        // The map is written only here, once after construction; getPrefix only
                        // reads it afterwards.
                        baseUrlPrefixesMap.put(e.getKey().toString(), e.getValue().toString());
                    });
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Long DOMAIN_TO_ENVIRONMENT_CACHE_EXPIRATION = 60L;
}
