/*
 * Bundles several callbacks in one class: the integer mode, fixed at construction, picks the
 * branch each invoke runs, and payload and context are cast to whatever that branch expects. The
 * no-argument invoke either finds the first regex match in a string (mode 0) or starts a tracked
 * request under a 60-second timeout. The one-argument invoke edits a parsed JSON document in
 * place: mode 2 folds a server response into the pending transport state, and other modes count
 * one more attempt for a pending request.
 */
package app.text;

import app.common.Encryptor;
import app.pilot.ActionRunnable;
import app.pilot.ObserverExecutor;
import app.pilot.BootElapsedTime;
import app.pilot.PendingTransport;
import app.pilot.RequestTracker;
import app.pilot.ScheduledAction;
import app.pilot.SignedToken;
import app.pilot.TransportCodec;
import app.pilot.TransportResult;
import app.pilot.TransportManager;
import app.pilot.TransportRequestIdentity;
import app.request.RequestHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * invoke() sends every mode other than 0 to the request branch, and invoke(Object) sends every
 * mode other than 2 to the attempt-counter branch; since each branch casts payload and context to
 * its own types, a mode used with the wrong call form fails with ClassCastException when those
 * types differ.
 */
public final class Dispatcher implements Function0, Function1 {
    public Dispatcher(int mode, Object payload, Object context) {
        this.mode = mode;
        this.payload = payload;
        this.context = context;
    }

    @Override
    public Object invoke() {
        // Mode 0 expects payload to be a Regex and context the input String; every other mode
        // expects a RequestTracker and a SignedToken.
        switch (this.mode) {
            case 0:
                Regex regex = (Regex) this.payload;
                String input = (String) this.context;
                Matcher matcher = regex.pattern.matcher(input);
                Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
                // find(0) resets the matcher and searches from the first character; with no match
                // the result is null, otherwise the matcher, now sitting on the first match, is
                // handed on with its input, e.g. pattern a+ on "xaay" yields the match spanning 1
                // to 3.
                return !matcher.find(0) ? null : new MatchResultImpl(matcher, input);
            default:
                RequestTracker requestTracker = (RequestTracker) this.payload;
                SignedToken signedToken = (SignedToken) this.context;
                // A new holder wraps the token on every call, and this same holder is what the
                // scheduled action, both callbacks and cancelRequest all receive.
                RequestHolder requestHolder = new RequestHolder(signedToken);
                try {
                    // The request goes ahead only when the tracker accepts the holder and its
                    // cadence allows the current value of time, read as a BootElapsedTime;
                    // otherwise the holder is cancelled at once.
                    if (requestTracker.observationHolds(requestHolder) && requestTracker.cadence.saveCadence((BootElapsedTime) requestTracker.time.invoke())) {
                        ObserverExecutor observerExecutor = requestTracker.executor;
                        // The action built with code 0 is the one scheduled below; the actions
                        // with codes 1 and 2 are passed to cache.submit together with the token's
                        // digest.
                        ScheduledAction timeoutAction = new ScheduledAction(requestTracker, requestHolder, 0);
                        // The request is given up after 60 seconds unless it completes first.
                        ScheduledFuture future = observerExecutor.executor.schedule(new ActionRunnable(1, timeoutAction), 60000L, TimeUnit.MILLISECONDS);
                        // The cancel handle wraps the scheduled future and is set before submit,
                        // so it is already on the holder if submit runs one of its callbacks
                        // straight away.
                        requestHolder.cancelHandle = new Encryptor(2, future);
                        requestTracker.integrity.submit(signedToken.fingerprint(), new ScheduledAction(requestTracker, requestHolder, 1), new ScheduledAction(requestTracker, requestHolder, 2));
                    } else {
                        requestTracker.cancelRequest(requestHolder);
                    }
                } catch (Exception | LinkageError e) {
                    requestTracker.cancelRequest(requestHolder);
                }
                return Unit.INSTANCE;
        }
    }

    @Override
    public Object invoke(Object data) {
        try {
            // The try covers the whole switch, so every Throwable, including the
            // IllegalArgumentExceptions thrown below, leaves through sneakyThrow unchanged.
            switch (this.mode) {
                case 2:
                    // Mode 2: payload is the TransportResult of the call and context the request id that
                    // was sent; every edit lands on objects nested inside the caller's JSONObject.
                    JSONObject parsed = (JSONObject) data;
                    Intrinsics.checkNotNullParameter(parsed, "data");
                    JSONObject transportV4 = parsed.getJSONObject("transportV4");
                    TransportResult response = (TransportResult) this.payload;
                    // A recovery registration works on the nested recovery object when one exists,
                    // and on transportV4 itself otherwise.
                    if (response.recoveryRegistration && transportV4.has("recovery")) {
                        transportV4 = transportV4.getJSONObject("recovery");
                    }
                    JSONObject pending = transportV4.getJSONObject("pending");
                    byte[] codecBytes = TransportCodec.emptyBytes;
                    String wirePath = pending.getString("wirePath");
                    Intrinsics.checkNotNullExpressionValue(wirePath, "getString(...)");
                    String envelope = pending.getString("envelope");
                    Intrinsics.checkNotNullExpressionValue(envelope, "getString(...)");
                    // The stored envelope is base64url-decoded and parsed together with its wire
                    // path to recover the identity of the request still pending: its request id,
                    // epoch, op and installation.
                    TransportRequestIdentity identity = TransportCodec.parseEnvelope(wirePath, TransportCodec.decodeBase64Url(envelope)).identity;
                    String requestId = (String) this.context;
                    // The response is applied only to the pending request with the same id; a
                    // mismatch throws transport_pending_identity before anything has been written.
                    if (Intrinsics.areEqual(identity.requestId.toString(), requestId)) {
                        int epoch = identity.epoch;
                        int op = identity.op;
                        int logicalStatus = response.logicalStatus;
                        // op 4 with a 2xx status is a key rotation; every status test in this
                        // branch uses the half-open range 200 up to but not including 300.
                        if (op == 4 && 200 <= logicalStatus && logicalStatus < 300) {
                            JSONObject staged = transportV4.getJSONObject("staged");
                            JSONObject ack = response.json;
                            // The acknowledgement must carry schemaVersion 4, rotated true, this
                            // installation's id and a keyEpoch exactly one past the pending epoch;
                            // any miss throws before anything is written.
                            if (ack.optInt("schemaVersion") != 4 || !ack.getBoolean("rotated") || !Intrinsics.areEqual(ack.getString("installationId"), identity.installation.toString()) || ack.getInt("keyEpoch") != epoch + 1) {
                                throw new IllegalArgumentException("transport_rotation_ack");
                            }
                            int nextEpoch = epoch + 1;
                            // The staged keys must carry that same next epoch. Example: a pending
                            // epoch of 3 needs ack keyEpoch 4 and staged epoch 4.
                            if (staged.getInt("epoch") != nextEpoch) {
                                throw new IllegalArgumentException("transport_rotation_ack");
                            }
                            // The stored epoch, recipient and signing key are copied into
                            // previousEpoch before the staged ones overwrite them; with a stored
                            // epoch of 3 this leaves epoch 4 and previousEpoch.epoch 3.
                            transportV4.put("previousEpoch", new JSONObject().put("epoch", transportV4.getInt("epoch")).put("recipient", transportV4.getJSONObject("recipient")).put("signingPublicKey", transportV4.getString("signingPublicKey")));
                            transportV4.put("epoch", staged.getInt("epoch")).put("recipient", staged.getJSONObject("recipient")).put("signingPublicKey", staged.getString("signingPublicKey"));
                            transportV4.remove("staged");
                            epoch = nextEpoch;
                        } else if (op != 4 && 200 <= logicalStatus && logicalStatus < 300 && epoch == transportV4.getInt("epoch")) {
                            transportV4.remove("previousEpoch");
                        }
                        // The declared cadence is only recorded on success: networkMode and
                        // cadenceSeconds must be both absent, which clears the last declared pair,
                        // or both present.
                        if (200 <= logicalStatus && logicalStatus < 300) {
                            if (!pending.has("networkMode") && !pending.has("cadenceSeconds")) {
                                transportV4.remove("lastDeclaredNetworkMode");
                                transportV4.remove("lastDeclaredCadenceSeconds");
                            } else if (pending.has("networkMode") && pending.has("cadenceSeconds")) {
                                int networkMode = pending.getInt("networkMode");
                                int cadenceSeconds = pending.getInt("cadenceSeconds");
                                // Only the pairs (0, 300) and (1, 900) are accepted; for example
                                // mode 1 with 300 seconds throws transport_pending_cadence.
                                if ((networkMode != 0 || cadenceSeconds != 300) && (networkMode != 1 || cadenceSeconds != 900)) {
                                    throw new IllegalArgumentException("transport_pending_cadence");
                                }
                                transportV4.put("lastDeclaredNetworkMode", networkMode).put("lastDeclaredCadenceSeconds", cadenceSeconds);
                            } else {
                                // Exactly one of the two keys being present also throws; edits
                                // made earlier, such as a completed rotation, stay on the parsed
                                // object when this throws.
                                throw new IllegalArgumentException("transport_pending_cadence");
                            }
                        }
                        // pending is removed whatever the status once the identity matched; the
                        // local variable still refers to the removed object, which the op 2 check
                        // below reads.
                        transportV4.remove("pending");
                        if (op == 1 && 200 <= logicalStatus && logicalStatus < 300) {
                            // A successful op 1 marks the transport as pinned.
                            transportV4.put("pinned", true);
                        }
                        // A successful op 2 clears migrationStatusRequired only when the pending
                        // packet's action is status; a packet without an action leaves it set, and
                        // a missing packet object throws.
                        if (op == 2 && 200 <= logicalStatus && logicalStatus < 300 && Intrinsics.areEqual(pending.getJSONObject("packet").optString("action"), "status")) {
                            transportV4.remove("migrationStatusRequired");
                        }
                        return Unit.INSTANCE;
                    }
                    throw new IllegalArgumentException("transport_pending_identity");
                default:
                    // Other modes: payload is a TransportManager, only null-checked, and context
                    // the PendingTransport whose recovery and migration values choose which
                    // transport object holds pending.
                    JSONObject parsed2 = (JSONObject) data;
                    Intrinsics.checkNotNullParameter(parsed2, "data");
                    PendingTransport pendingTransport = (PendingTransport) this.context;
                    ((TransportManager) this.payload).getClass();
                    JSONObject pending2 = TransportManager.selectTransportObject(parsed2, pendingTransport.recovery, pendingTransport.migration).getJSONObject("pending");
                    String digest = pending2.getString("digest");
                    byte[] codecBytes2 = TransportCodec.emptyBytes;
                    // The counter moves only when the stored digest equals the base64url form of
                    // the request's digest; otherwise transport_pending_identity is thrown.
                    if (Intrinsics.areEqual(digest, TransportCodec.encodeBase64Url(pendingTransport.request.digest))) {
                        // A missing attempts key reads as 0, so the first call stores 1; the count
                        // stops rising at 1,000,000, which stays 1,000,000 on later calls.
                        int attempts = pending2.optInt("attempts") + 1;
                        if (attempts > 1000000) {
                            attempts = 1000000;
                        }
                        pending2.put("attempts", attempts);
                        return Unit.INSTANCE;
                    }
                    throw new IllegalArgumentException("transport_pending_identity");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions from the JSON calls without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * mode selects the branch in both invoke methods; payload and context are cast per branch and
     * are never reassigned after construction.
     */
    public final int mode;
    public final Object payload;
    public final Object context;
}
