package com.syratec.foundation.oauth2;

/**
 * How an OAuth client proves itself to the token endpoint.
 */
public enum AuthenticationStrategy {
    CLIENT_SECRET,
    MS_AZURE_CERTIFICATE;

    /**
     * @param value a strategy name, in any case
     * @return the strategy of that name
     * @throws IllegalArgumentException for an unknown name
     */
    public static AuthenticationStrategy fromString(String value) {
        for (AuthenticationStrategy strategy : values()) {
            if (strategy.name().equalsIgnoreCase(value)) {
                return strategy;
            }
        }
        throw new IllegalArgumentException("Unknown authentication strategy: " + value);
    }
}
