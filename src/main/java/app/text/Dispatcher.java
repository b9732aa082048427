/*
 * Bundles several callbacks in one class: the integer mode, fixed at construction, picks the
 * branch each invoke runs, and payload and context are cast to whatever that branch expects. The
 * no-argument invoke either finds the first regex match in a string (mode 0) or starts a tracked
 * request under a 60-second timeout. The one-argument invoke edits a parsed JSON document in
 * place: mode 2 folds a server response into the pending transport state, and other modes count
 * one more attempt for a pending request. buildPrimitive looks a key up in a registry and builds
 * an encrypt or decrypt object from it.
 */
package app.text;

import app.function.Encryptor;
import app.pilot.ActionRunnable;
import app.pilot.ApiResult;
import app.pilot.BootElapsedTime;
import app.pilot.PendingTransport;
import app.pilot.RequestTracker;
import app.pilot.ScheduledAction;
import app.pilot.SignedToken;
import app.pilot.TaskScheduler;
import app.pilot.TransportCodec;
import app.pilot.TransportManager;
import app.pilot.TransportRequestIdentity;
import app.request.RequestHolder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONObject;

import x.p_2;
import x.q_2;

import z.s_2;
import z.u_2;
import z.v_2;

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
                    // logger allows the current value of secondary, read as a BootElapsedTime;
                    // otherwise the holder is cancelled at once.
                    if (requestTracker.matchesSensorRequest(requestHolder) && requestTracker.logger.allows((BootElapsedTime) requestTracker.secondary.get())) {
                        TaskScheduler work = requestTracker.work;
                        // The action built with code 0 is the one scheduled below; the actions
                        // with codes 1 and 2 are passed to cache.submit together with the token's
                        // digest.
                        ScheduledAction timeoutAction = new ScheduledAction(requestTracker, requestHolder, 0);
                        // The request is given up after 60 seconds unless it completes first.
                        ScheduledFuture future = work.executor.schedule(new ActionRunnable(1, timeoutAction), 60000L, TimeUnit.MILLISECONDS);
                        // The cancel handle wraps the scheduled future and is set before submit,
                        // so it is already on the holder if submit runs one of its callbacks
                        // straight away.
                        requestHolder.cancelHandle = new Encryptor(2, future);
                        requestTracker.cache.submit(signedToken.computeDigest(), new ScheduledAction(requestTracker, requestHolder, 1), new ScheduledAction(requestTracker, requestHolder, 2));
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
    public Object invoke(Object tag) {
        try {
            // The try covers the whole switch, so every Throwable, including the
            // IllegalArgumentExceptions thrown below, leaves through sneakyThrow unchanged.
            switch (this.mode) {
                case 2:
                    // Mode 2: payload is the ApiResult of the call and context the request id that
                    // was sent; every edit lands on objects nested inside the caller's JSONObject.
                    JSONObject parsed = (JSONObject) tag;
                    Intrinsics.checkNotNullParameter(parsed, "data");
                    JSONObject transportV4 = parsed.getJSONObject("transportV4");
                    ApiResult response = (ApiResult) this.payload;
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
                    TransportRequestIdentity transportRequestIdentity = TransportCodec.parseEnvelope(wirePath, TransportCodec.decodeBase64Url(envelope)).identity;
                    String requestId = (String) this.context;
                    // The response is applied only to the pending request with the same id; a
                    // mismatch throws transport_pending_identity before anything has been written.
                    if (Intrinsics.areEqual(transportRequestIdentity.requestId.toString(), requestId)) {
                        int epoch = transportRequestIdentity.epoch;
                        int op = transportRequestIdentity.op;
                        int logicalStatus = response.logicalStatus;
                        // op 4 with a 2xx status is a key rotation; every status test in this
                        // branch uses the half-open range 200 up to but not including 300.
                        if (op == 4 && 200 <= logicalStatus && logicalStatus < 300) {
                            JSONObject staged = transportV4.getJSONObject("staged");
                            JSONObject ack = response.json;
                            // The acknowledgement must carry schemaVersion 4, rotated true, this
                            // installation's id and a keyEpoch exactly one past the pending epoch;
                            // any miss throws before anything is written.
                            if (ack.optInt("schemaVersion") != 4 || !ack.getBoolean("rotated") || !Intrinsics.areEqual(ack.getString("installationId"), transportRequestIdentity.installation.toString()) || ack.getInt("keyEpoch") != epoch + 1) {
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
                    JSONObject parsed2 = (JSONObject) tag;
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

    /**
     * Builds the object for the key held by keyData: payload is the registry and context supplies
     * the requested primitive class, and the pair of the key's runtime class and that class must
     * have a registered constructor, otherwise GeneralSecurityException names both classes.
     */
    public Object buildPrimitive(p.g_2 keyData) throws GeneralSecurityException {
        E.h_2 factories = E.h_2.f;
        w.j_2 xWingKem = w.j_2.h;
        q.b_2 registry = (q.b_2) this.payload;
        // getClass() here only forces a NullPointerException when payload is null.
        registry.getClass();
        Class primitiveClass = ((v_2) this.context).a;
        p.m_2 key = keyData.a();
        Class keyClass = key.getClass();
        u_2 registryKey = new u_2(keyClass, primitiveClass);
        s_2 primitiveConstructor = (s_2) ((Map) registry.c).get(registryKey);
        if (primitiveConstructor == null) {
            String message = "No PrimitiveConstructor registered for key class " + key.getClass().getName() + " and primitive " + primitiveClass.getName();
            throw new GeneralSecurityException(message);
        }
        Object primitive;
        // The branch is chosen by an integer reached through the registered constructor; codes 8,
        // 9 and 10 are handled explicitly and any other code takes the public-key path at the end.
        switch (primitiveConstructor.a.a) {
            case 8: {
                // The private value is turned into a BigInteger through z.i_2.m and z.i_2.c, then
                // into a JDK ECPrivateKey by the EC KeyFactory from factories, on the parameter
                // spec for the key's curve.
                w.f_2 privateKey = (w.f_2) key;
                E.e_2 curve = (E.e_2) E.d_2.g.x(privateKey.c.c.c);
                byte[] privateValue = z.i_2.m((BigInteger) privateKey.d.a);
                ECParameterSpec spec = A.a_2.J(curve);
                BigInteger secret = z.i_2.c(privateValue);
                ECPrivateKeySpec privateSpec = new ECPrivateKeySpec(secret, spec);
                ECPrivateKey ecPrivateKey = (ECPrivateKey) ((KeyFactory) factories.a("EC")).generatePrivate(privateSpec);
                byte[] empty = new byte[0];
                w.e_2 parameters = privateKey.c.c;
                F.a_2 optionalBytes = parameters.h;
                // When the parameters hold no optional bytes, an empty array is passed on instead
                // of null; case 9 does the same.
                byte[] extraBytes = optionalBytes != null ? optionalBytes.b() : empty;
                String algorithm = E.d_2.b(parameters.d);
                E.f_2 format = (E.f_2) E.d_2.h.x(parameters.e);
                x.b_2 helper = x.c_2.d(parameters);
                byte[] prefix = privateKey.d().d().b();
                primitive = new E.c_2(ecPrivateKey, extraBytes, algorithm, format, helper, prefix);
                break;
            }
            case 9: {
                w.g_2 publicKey = (w.g_2) key;
                C.c_2 curveTable = E.d_2.g;
                w.a_2 curveType = publicKey.c.c;
                E.e_2 curve = (E.e_2) E.d_2.g.x(curveType);
                ECPoint encodedPoint = publicKey.d;
                // toByteArray can add a leading zero sign byte, and new BigInteger(1, ...) reads
                // the bytes as unsigned, so the rebuilt coordinates equal the originals.
                byte[] affineX = encodedPoint.getAffineX().toByteArray();
                byte[] affineY = encodedPoint.getAffineY().toByteArray();
                ECParameterSpec spec = A.a_2.J(curve);
                BigInteger pointX = new BigInteger(1, affineX);
                BigInteger pointY = new BigInteger(1, affineY);
                ECPoint point = new ECPoint(pointX, pointY);
                z.b_2.b(point, spec.getCurve());
                ECPublicKeySpec publicSpec = new ECPublicKeySpec(point, spec);
                ECPublicKey ecPublicKey = (ECPublicKey) ((KeyFactory) factories.a("EC")).generatePublic(publicSpec);
                byte[] empty = new byte[0];
                w.e_2 parameters = publicKey.c;
                F.a_2 optionalBytes = parameters.h;
                byte[] extraBytes = optionalBytes != null ? optionalBytes.b() : empty;
                String algorithm = E.d_2.b(parameters.d);
                E.f_2 format = (E.f_2) E.d_2.h.x(parameters.e);
                x.b_2 helper = x.c_2.d(parameters);
                byte[] prefix = publicKey.f.b();
                primitive = new E.d_2(ecPublicKey, extraBytes, algorithm, format, helper, prefix);
                break;
            }
            case 10: {
                // Case 10 takes a key holding both a public part and private bytes; X-Wing goes
                // its own way below, and every other KEM ends in an x.g_2.
                w.l_2 hybridKey = (w.l_2) key;
                w.m_2 publicKey = hybridKey.c;
                w.k_2 parameters = publicKey.c;
                w.j_2 kem = parameters.c;
                F.a_2 privateBytes = (F.a_2) hybridKey.d.a;
                if (kem == xWingKem) {
                    byte[] staticBytes = x.s_2.e;
                    // X-Wing needs x.u_2.c() to report true and z.i_2.f() to return a provider;
                    // either failing throws GeneralSecurityException.
                    if (!x.u_2.c()) {
                        throw new GeneralSecurityException("Can't use X-Wing, as we might be in FIPS mode, Conscrypt is not available, or platform does not support X-Wing.");
                    }
                    Provider provider = z.i_2.f();
                    if (provider == null) {
                        throw new GeneralSecurityException("Can't use X-Wing as Conscrypt is not available");
                    }
                    w.j_2 kemId = parameters.c;
                    if (kemId != xWingKem) {
                        String message = "Currently unsupported KEM: ".concat(String.valueOf(kemId));
                        throw new GeneralSecurityException(message);
                    }
                    w.i_2 supportedKdf = w.i_2.d;
                    w.i_2 kdf = parameters.d;
                    // Only the KDF w.i_2.d is accepted for X-Wing.
                    if (kdf != supportedKdf) {
                        String message = "Currently unsupported KDF: ".concat(String.valueOf(kdf));
                        throw new GeneralSecurityException(message);
                    }
                    w.h_2 aes128 = w.h_2.d;
                    w.h_2 aead = parameters.e;
                    String algorithm;
                    // The AEAD picks the algorithm name: w.h_2.d gives AES_128_GCM, w.h_2.e
                    // AES_256_GCM, w.h_2.f CHACHA20POLY1305, and anything else throws.
                    if (aead == aes128) {
                        algorithm = "XWING/HKDF_SHA256/AES_128_GCM";
                    } else if (aead == w.h_2.e) {
                        algorithm = "XWING/HKDF_SHA256/AES_256_GCM";
                    } else {
                        if (aead != w.h_2.f) {
                            String message = "Unknown AEAD ID: ".concat(String.valueOf(aead));
                            throw new GeneralSecurityException(message);
                        }
                        algorithm = "XWING/HKDF_SHA256/CHACHA20POLY1305";
                    }
                    // The XWING KeyFactory comes from the provider found above, not from the
                    // default provider list.
                    KeyFactory xWingFactory = KeyFactory.getInstance("XWING", provider);
                    byte[] keyBytes = privateBytes.b();
                    PrivateKey xWingPrivateKey = xWingFactory.generatePrivate(new q_2(keyBytes, 0));
                    int kemLength = x.k_2.a(kemId);
                    byte[] prefix = hybridKey.d().d().b();
                    x.s_2 decrypter = new x.s_2(xWingPrivateKey, algorithm, kemLength, prefix);
                    x.u_2 encrypter = x.u_2.b(publicKey);
                    byte[] probe = x.s_2.f;
                    byte[] probeContext = x.s_2.g;
                    // Round-trip a fixed probe to make sure both halves of the key pair belong together.
                    if (!Arrays.equals(decrypter.a(encrypter.a(probe, probeContext), probeContext), probe)) {
                        throw new GeneralSecurityException("Public key and private key do not match, cannot create HybridDecrypt instance");
                    }
                    // Only a decrypter whose pair survived the probe round trip is returned.
                    primitive = decrypter;
                    break;
                }
                C.c_2 kemHelper = x.c_2.c(kem);
                p_2 kdfHelper = x.c_2.b(parameters.d);
                x.e_2 aeadHelper = x.c_2.a(parameters.e);
                w.j_2 kem32 = w.j_2.g;
                w.j_2 kemId = parameters.c;
                boolean isKem32 = kemId.equals(kem32);
                w.j_2 kem133 = w.j_2.f;
                w.j_2 kem97 = w.j_2.e;
                w.j_2 kem65 = w.j_2.d;
                int encodingLength;
                // The KEM fixes encodingLength: kem32 gives 32, kem65 gives 65, kem97 gives 97 and
                // kem133 gives 133; any other KEM throws.
                if (isKem32) {
                    encodingLength = 32;
                } else if (kemId.equals(kem65)) {
                    encodingLength = 65;
                } else if (kemId.equals(kem97)) {
                    encodingLength = 97;
                } else {
                    if (!kemId.equals(kem133)) {
                        throw new GeneralSecurityException("Unrecognized or not NIST HPKE KEM identifier");
                    }
                    encodingLength = 133;
                }
                w.j_2 checkedKem = parameters.c;
                if (!checkedKem.equals(kem32) && !checkedKem.equals(kem65) && !checkedKem.equals(kem97) && !checkedKem.equals(kem133)) {
                    throw new GeneralSecurityException("Unrecognized or not NIST HPKE KEM identifier");
                }
                F.a_2 privateCopy = F.a_2.a(privateBytes.b());
                F.a_2 publicBytes = publicKey.d;
                C.c_2 keyPair = new C.c_2(10, privateCopy, publicBytes);
                F.a_2 prefix = hybridKey.d().d();
                primitive = new x.g_2(keyPair, kemHelper, kdfHelper, aeadHelper, encodingLength, prefix);
                break;
            }
            default: {
                // The default path treats the key as a public key: X-Wing keys go to x.u_2.b, the
                // same builder case 10 uses for its probe encrypter, and other KEMs become an
                // x.h_2 from the public bytes, the three helpers and the prefix.
                w.m_2 publicKey = (w.m_2) key;
                w.k_2 parameters = publicKey.c;
                w.j_2 kem = parameters.c;
                if (kem == xWingKem) {
                    primitive = x.u_2.b(publicKey);
                    break;
                }
                C.c_2 kemHelper = x.c_2.c(kem);
                p_2 kdfHelper = x.c_2.b(parameters.d);
                x.e_2 aeadHelper = x.c_2.a(parameters.e);
                F.a_2 publicBytes = publicKey.d;
                F.a_2 prefix = publicKey.e;
                primitive = new x.h_2(publicBytes, kemHelper, kdfHelper, aeadHelper, prefix);
                break;
            }
        }
        // Every branch above either assigns primitive or throws before reaching here.
        return primitive;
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
