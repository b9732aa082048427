/*
 * Stand-in for the Play Integrity client's IntegrityTokenResponse, compiled with the app. It holds
 * the token string.
 */
package com.google.android.play.core.integrity;

public final class IntegrityTokenResponse {
    private final String token;

    IntegrityTokenResponse(String token) {
        this.token = token;
    }

    public String token() {
        return token;
    }
}
