/*
 * Tells whether a failure means the refresh token can no longer be used: only a
 * TokenClientException with error code INVALID_GRANT counts, and any other throwable, null
 * included, gives false.
 */
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.exception.ClientErrorCode;
import com.syratec.foundation.oauth2.exception.TokenClientException;

public class OAuth2Utils {

    private OAuth2Utils() {
    }

    public static boolean isRefreshTokenRevoked(Throwable t) {
        if (t instanceof TokenClientException) {
            TokenClientException tokenClientException = (TokenClientException) t;
            return tokenClientException.getErrorCode() == ClientErrorCode.INVALID_GRANT;
        }
        return false;
    }
}
