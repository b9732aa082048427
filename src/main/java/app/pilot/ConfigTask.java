/*
 * Carries small kind-selected jobs behind the Function1 and Function0 interfaces. invoke(json)
 * edits a settings JSONObject in place and invoke() supplies a fresh ObserverExecutor. The kind is
 * fixed at construction and only chooses the branch, and no other state is shared between calls. Checked
 * exceptions thrown inside invoke(json) are rethrown unchecked through sneakyThrow.
 */
package app.pilot;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import android.util.Base64;

import java.security.SecureRandom;

import org.json.JSONObject;

public final class ConfigTask implements Function0, Function1 {
    public final int kind;

    public ConfigTask(int kind) {
        this.kind = kind;
    }

    /**
     * The second argument is ignored.
     */
    public ConfigTask(int kind, Object unused) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Every kind returns a new executor here, never a shared one.
        return new ObserverExecutor();
    }

    @Override
    public Object invoke(Object settings) {
        try {
            // All branches return the same unit value, because the JSON is changed in place.
            Unit unit = Unit.INSTANCE;
            JSONObject json = (JSONObject) settings;
            switch (this.kind) {
                // Kind 0 drops the three stream binding keys. Removing an absent key does nothing,
                // so this can run repeatedly.
                case 0:
                    json.remove("ingestToken");
                    json.remove("bindingEpoch");
                    json.remove("streamId");
                    return unit;
                case 2:
                    // Kind 2 only fills in a token when none exists, so an existing one is never
                    // replaced.
                    if (!json.has("registrationToken")) {
                        byte[] bytes = new byte[32];
                        new SecureRandom().nextBytes(bytes);
                        // Flags 11 give URL-safe Base64 with no padding and no line wraps. The 32
                        // random bytes become 43 characters, and the stored value is 46 characters
                        // with the sr_ prefix.
                        json.put("registrationToken", "sr_" + Base64.encodeToString(bytes, 11));
                    }
                    return unit;
                default:
                    // Every other kind, such as 4, needs a transportMigration object.
                    // getJSONObject throws when it is absent, and that error leaves through
                    // sneakyThrow.
                    JSONObject migration = json.getJSONObject("transportMigration");
                    // A new snapshot is taken only when no migration is pending and the current
                    // snapshot is out of date, so a pending migration keeps the snapshot it
                    // started with.
                    if (!migration.has("pending") && !SensorProtocol.matchesSnapshot(json, migration)) {
                        migration.put("snapshot", SensorProtocol.snapshotOf(json));
                    }
                    return unit;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked JSON errors, without
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
