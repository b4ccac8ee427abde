package com.syratec.foundation.oauth2.model;

import java.time.Instant;

import lombok.Data;

/**
 * A stored OAuth token; the token values themselves live in the customer vault.
 */
@Data
public class Token {
    private long tenantId;
    private long tokenId;
    private long clientProfileId;
    private Instant expirationTime;
    private long accessTokenVaultId;
    private long refreshTokenVaultId;
    private String username;
    private String accessTokenValue;
    private String refreshTokenValue;
}
