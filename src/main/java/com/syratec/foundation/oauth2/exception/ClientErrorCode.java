package com.syratec.foundation.oauth2.exception;

/**
 * Error codes of an OAuth 2.0 token endpoint (RFC 6749, section 5.2).
 */
public enum ClientErrorCode {
    INVALID_REQUEST,
    INVALID_CLIENT,
    INVALID_GRANT,
    UNAUTHORIZED_CLIENT,
    UNSUPPORTED_GRANT_TYPE,
    INVALID_SCOPE
}
