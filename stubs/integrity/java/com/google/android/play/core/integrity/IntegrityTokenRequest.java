/*
 * Stand-in for the Play Integrity client's IntegrityTokenRequest, compiled with the app. It carries
 * only the nonce.
 */
package com.google.android.play.core.integrity;

public final class IntegrityTokenRequest {
    private final String nonce;

    private IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getNonce() {
        return nonce;
    }

    public static final class Builder {
        private String nonce;

        Builder() {
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public IntegrityTokenRequest build() {
            return new IntegrityTokenRequest(nonce);
        }
    }
}
