/*
 * Holds the bindingEpoch, a network handle, the request path, a copy of its envelope and its
 * identity fields, and the boot-clock time at which the token was captured.
 */
package app.pilot;

import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

public final class SignedToken {
    public final BootElapsedTime capturedAt;
    public final long networkHandle;
    public final String bindingEpoch;
    public final String path;
    public final byte[] envelope;
    public final String installationId;
    public final int op;
    public final int epoch;

    public SignedToken(TransportRequest request, BootElapsedTime capturedAt, long networkHandle, String bindingEpoch) {
        this.capturedAt = capturedAt;
        this.networkHandle = networkHandle;
        this.bindingEpoch = bindingEpoch;
        this.path = request.path;
        byte[] bytes = request.envelope;
        // The envelope bytes are copied, so later changes to the request's envelope array do not
        // alter this token.
        byte[] bytesCopy = Arrays.copyOf(bytes, bytes.length);
        this.envelope = bytesCopy;
        TransportRequestIdentity identity = request.identity;
        String installationId = identity.installation.toString();
        this.installationId = installationId;
        this.op = identity.op;
        this.epoch = identity.epoch;
    }

    // True while still on the same boot and at most two minutes after capture.
    public final boolean isFresh(BootElapsedTime now) {
        BootElapsedTime captured = this.capturedAt;
        String capturedBootId = captured.bootId;
        boolean fresh = false;
        if (Intrinsics.areEqual(now.bootId, capturedBootId)) {
            long capturedElapsed = captured.elapsed;
            long nowElapsed = now.elapsed;
            // Example: captured at 10000 ms, a now of 130000 is still fresh and 130001 is not. A
            // now earlier than the capture is never fresh.
            if (nowElapsed >= capturedElapsed && nowElapsed - capturedElapsed <= 120000L) {
                fresh = true;
            }
        }
        return fresh;
    }

    public final String fingerprint() throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = this.path.getBytes(Charsets.UTF_8);
        messageDigest.update(bytes);
        // A zero byte separates the path from the envelope bytes before hashing.
        messageDigest.update((byte) 0);
        messageDigest.update(this.envelope);
        // The 32-byte digest becomes a 43-character URL-safe string without padding.
        String fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(messageDigest.digest());
        return fingerprint;
    }
}
