/*
 * Depending on which constructor built it, the task either sends one API request over the app's
 * transport or asks for a token for a nonce. For requests, send() takes the transport lock and checks
 * migration state, path and body size. It then either wraps the body in an encrypted envelope,
 * fetching a 32-byte challenge first for some paths, or posts plain JSON with an optional bearer
 * token and records server time. For tokens, requestToken() checks availability and then attaches two result
 * listeners to the manager's task, and these report to the sink. Failures in send() leave unchecked
 * through sneakyThrow.
 */
package app.pilot;

import kotlin.text.Charsets;

import kotlin.Unit;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import android.os.Looper;

import app.device.DeviceState;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import org.json.JSONObject;

public final class RequestTask {
    /**
     * Both constructors reuse the four fields with different meanings, so the casts must match the
     * constructor that was used.
     */
    public final Object owner;
    public final String name;
    public final Object data;
    public final Object extra;

    public RequestTask(ProbeController controller, String path, JSONObject body, String token) {
        this.owner = controller;
        this.name = path;
        this.data = body;
        this.extra = token;
    }

    public RequestTask(ScheduledAction availability, ScheduledAction sink, String nonce, DeviceState config) {
        this.owner = availability;
        this.extra = sink;
        this.name = nonce;
        this.data = config;
    }

    /**
     * Only valid for tasks built with the ProbeController constructor; the casts fail otherwise.
     */
    public Object send() {
        try {
            ProbeController controller = (ProbeController) this.owner;
            String path = this.name;
            JSONObject body = (JSONObject) this.data;
            String token = (String) this.extra;
            EncryptedTransport transport = controller.transport;
            // All checks and the send happen under the transport's monitor, so requests on one
            // transport never interleave.
            synchronized (transport) {
                // Requests block on the network, so they never run on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("transport_main_thread");
                // A pending request in the transportMigration slot (defaults 1) blocks every
                // request, encrypted or plain, until it is completed.
                if (TransportManager.getPendingWithDefaults(transport.transportManager, 1) != null) {
                    throw new IllegalStateException("transport_migration_completion_required");
                }
                if (!EncryptedTransport.apiPaths.contains(path)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String json = body.toString();
                byte[] bytes = json.getBytes(Charsets.UTF_8);
                // The 16384-byte cap is applied to this encoding in both branches, even though the
                // encrypted branch sends an envelope built from body.
                if (bytes.length > 16384) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (transport.transportManager.hasTransportV4() && EncryptedTransport.bypassPaths.contains(path)) {
                    // A pending request in the transportV4 slot (defaults 3) blocks only the encrypted branch.
                    if (TransportManager.getPendingWithDefaults(transport.transportManager, 3) != null) {
                        throw new IllegalStateException("transport_pending_completion_required");
                    }
                    PinnedNetwork network = Closeables.activeNetwork(transport.state);
                    if (network == null) {
                        throw new NetworkUnavailableException();
                    }
                    byte[] challenge;
                    // When a challenge is fetched it must be exactly 32 bytes or the request
                    // aborts. Other paths pass an empty challenge.
                    if ("/api/v1/sensor-devices/register".equals(path)) {
                        byte[] challengeBody = TransportManager.registrationBinding(transport.transportManager, 3);
                        challenge = controller.challenge(challengeBody, network);
                    } else {
                        challenge = new byte[0];
                    }
                    // The flag passed here is true for any network that is not WIFI.
                    return transport.send(TransportManager.prepareRequest(transport.transportManager, path, body, token, network.route != NetworkRoute.WIFI, challenge, 224), network);
                }
                Map headers = new LinkedHashMap<>();
                if (token != null) {
                    headers.put("Authorization", "Bearer ".concat(token));
                }
                // The start time is taken before the network lookup, so the recorded span covers
                // the whole post.
                long startMillis = System.currentTimeMillis();
                PinnedNetwork network = Closeables.activeNetwork(transport.state);
                if (network == null) {
                    throw new NetworkUnavailableException();
                }
                Exchange response = transport.postEnvelope(path, bytes, network, "application/json", headers, 65536);
                transport.state.updateClock(response.date, startMillis, System.currentTimeMillis(), SystemClock.elapsedRealtime());
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(TransportCodec.decodeUtf8(response.body));
                } catch (Exception e) {
                    responseJson = new JSONObject();
                }
                int status = response.status;
                if (200 > status || status >= 300) {
                    throw new TransportException(response.status, EncryptedTransport.errorCode(responseJson, response.status), response.retryAfter, 8);
                }
                // The result always carries status 200, even when the server returned another 2xx
                // code.
                return new TransportResult(responseJson, response.cookie, response.date, null, null, null, 200, false, false, false);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Requests a token for the nonce and hands it, or null on any failure, to the sink.
    public Object requestToken(Object o) {
        String nonce = this.name;
        DeviceState config = (DeviceState) this.data;
        IntegrityManager manager = (IntegrityManager) o;
        // The owner's invoke() result must be a Boolean. When it is false, the sink gets null and no
        // request is made.
        boolean available = (Boolean) ((ScheduledAction) this.owner).invoke();
        ScheduledAction sink = (ScheduledAction) this.extra;
        if (!available) {
            sink.invoke(null);
        } else {
            try {
                IntegrityTokenRequest request = IntegrityTokenRequest.builder().setNonce(nonce).build();
                Task<IntegrityTokenResponse> task = manager.requestIntegrityToken(request);
                ScheduledThreadPoolExecutor executor = config.executor.executor;
                // Two listeners are attached to the same task, each on the observer executor: a
                // ResultCallback of kind 1 for a failure, and one of kind 2 for the token.
                ResultCallback firstCallback = new ResultCallback(sink, 1);
                task.addOnFailureListener(executor, firstCallback);
                ResultCallback secondCallback = new ResultCallback(sink, 2);
                task.addOnSuccessListener(executor, secondCallback::onSuccess);
            } catch (Exception e) {
                sink.invoke(null);
            } catch (LinkageError e) {
                sink.invoke(null);
            }
        }
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
