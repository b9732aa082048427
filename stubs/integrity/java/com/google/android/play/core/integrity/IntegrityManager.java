/*
 * Stand-in for the Play Integrity client's IntegrityManager, compiled with the app: the real
 * library needs the store app's attestation service, which this host lacks. A token is the
 * unpadded base64url HMAC-SHA256 of the request nonce under STAND_IN_KEY, so the stand-in server
 * can check that a token was issued for exactly that nonce. Tokens are delivered asynchronously
 * through a real play-services Task.
 */
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IntegrityManager {
    /**
     * Key shared with the stand-in server, which imports it from here.
     */
    public static final String STAND_IN_KEY = "callatix-stand-in-integrity-key-v1";

    IntegrityManager() {
    }

    /**
     * Completes the task on a background thread: with a response when the nonce is non-empty,
     * otherwise with an IllegalArgumentException.
     */
    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        TaskCompletionSource<IntegrityTokenResponse> source = new TaskCompletionSource<>();
        String nonce = request.getNonce();
        Thread worker = new Thread(() -> {
            try {
                if (nonce == null || nonce.isEmpty()) {
                    throw new IllegalArgumentException("integrity_nonce");
                }
                source.setResult(new IntegrityTokenResponse(tokenFor(nonce)));
            } catch (Exception e) {
                source.setException(e);
            }
        }, "integrity-stand-in");
        worker.setDaemon(true);
        worker.start();
        return source.getTask();
    }

    /**
     * The token the stand-in issues for a nonce; the server recomputes it to verify a replay.
     */
    public static String tokenFor(String nonce) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(STAND_IN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] tag = mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(tag);
    }
}
