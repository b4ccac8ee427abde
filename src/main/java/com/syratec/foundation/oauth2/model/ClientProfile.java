package com.syratec.foundation.oauth2.model;

import com.syratec.foundation.oauth2.AuthenticationStrategy;

import java.security.KeyStore;

import lombok.Data;

/**
 * An OAuth client with the credential that its strategy needs: a secret or a signing key store.
 */
@Data
public class ClientProfile {
    private long profileId;
    private String clientId;
    private String tokenUrl;
    private AuthenticationStrategy authenticationStrategy;
    private long credentialsVaultId;
    private String clientSecret;
    private KeyStore signingKeyStore;
}
