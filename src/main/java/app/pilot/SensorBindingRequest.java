/*
 * The device-state update that enroll submits: it stores a new, unpinned transportV4 object with
 * the installation's signing key and recipient keyset, and derives the registration token from the
 * seed when the state has none. It refuses a state that already has a transport.
 */
package app.pilot;

import android.util.Base64;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class SensorBindingRequest implements Function1<JSONObject, Unit> {
    public final byte[] seed;
    public final byte[] publicKey;
    public final JSONObject recipient;

    public SensorBindingRequest(byte[] seed, byte[] publicKey, JSONObject recipient) {
        this.seed = seed;
        this.publicKey = publicKey;
        this.recipient = recipient;
    }

    @Override public Unit invoke(JSONObject data) {
        try {
            if (data.has("transportV4")) throw new IllegalStateException("transport_already_prepared");
            data.put("transportV4", new JSONObject()
                .put("installationId", UUID.randomUUID().toString())
                .put("epoch", 1)
                .put("counter", 0L)
                .put("pinned", false)
                .put("signingPublicKey", TransportCodec.encodeBase64Url(publicKey))
                .put("recipient", recipient));
            if (!data.has("registrationToken")) {
                data.put("registrationToken", "sr_" + Base64.encodeToString(seed, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            }
            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
