/*
 * Unchecked, so it passes through callers without throws clauses, carrying the ClientErrorCode
 * beside the message for handlers to branch on.
 */
package com.syratec.foundation.oauth2.exception;

/**
 * An error answer of a token endpoint.
 */
public class TokenClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ClientErrorCode errorCode;

    public TokenClientException(ClientErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ClientErrorCode getErrorCode() {
        return errorCode;
    }
}
