/*
 * Carries small kind-selected jobs behind the U.l_2 and U.a_2 interfaces. b edits a settings
 * JSONObject in place, a supplies a fresh ObserverExecutor, and create builds either a fixed
 * parameter set or a registry holding one serializer and one parser. The kind is fixed at
 * construction and only chooses the branch, and no other state is shared between calls. Checked
 * exceptions thrown inside b are rethrown unchecked through sneakyThrow.
 */
package app.pilot;

import kotlin.Unit;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public final class ConfigTask implements U.l_2, U.a_2 {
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
    public Object a() {
        // Every kind returns a new executor here, never a shared one.
        return new ObserverExecutor();
    }

    @Override
    public Object b(Object obj) {
        try {
            // All branches return the same unit value, because the JSON is changed in place.
            M.h_2 unit = Unit.INSTANCE;
            JSONObject json = (JSONObject) obj;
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
                    if (!migration.has("pending") && !TransportMigration.isSnapshotCurrent(json, migration)) {
                        migration.put("snapshot", TransportMigration.snapshot(json));
                    }
                    return unit;
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked JSON errors, without
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }

    // Kind 5 builds the supported parameter set; any other kind builds a serialization registry.
    public Object create() throws GeneralSecurityException {
        switch (this.kind) {
            // Builds six entries: two from one builder type at sizes 16 and 32 that share one
            // variant value, two from a second builder type at sizes 16 and 32 that share its two
            // enum settings, and two constructed directly.
            case 5: {
                HashSet set = new HashSet<>();
                q.b_2 builder16 = q.g_2.d();
                builder16.b();
                builder16.d(16);
                builder16.e();
                // The assignment expression yields the value it stores, so the same variant can be
                // reused for the 32-size builder below.
                q.e_2 variant = (q.e_2) (builder16.d = q.e_2.m);
                set.add(builder16.a());
                q.b_2 builder32 = q.g_2.d();
                builder32.b();
                builder32.d(32);
                builder32.e();
                builder32.d = variant;
                set.add(builder32.a());
                q.d_2 pairBuilder16 = q.f_2.d();
                pairBuilder16.b(16);
                pairBuilder16.c(32);
                pairBuilder16.e(16);
                pairBuilder16.d(16);
                // These chained assignments capture the stored values so the second pair builder
                // gets identical settings.
                q.e_2 hashType = pairBuilder16.e = q.e_2.e;
                q.e_2 pairVariant = pairBuilder16.f = q.e_2.j;
                set.add(pairBuilder16.a());
                q.d_2 pairBuilder32 = q.f_2.d();
                pairBuilder32.b(32);
                pairBuilder32.c(32);
                pairBuilder32.e(32);
                pairBuilder32.d(16);
                pairBuilder32.e = hashType;
                pairBuilder32.f = pairVariant;
                set.add(pairBuilder32.a());
                set.add(new q.h_2(q.e_2.p));
                u.b_2 algorithm = u.b_2.d;
                set.add(new u.c_2(64, algorithm));
                // Callers cannot modify the returned set, and entries that compare equal collapse
                // into one.
                return Collections.unmodifiableSet(set);
            }
            default: {
                // Registration is copy-on-write under the registry's monitor. Each block copies
                // the current snapshot into a builder, adds one entry, and publishes a new
                // snapshot.
                z.k_2 registry = new z.k_2();
                ConfigTask serializerTask = new ConfigTask(4);
                z.e_2 serializer = new z.e_2(serializerTask);
                synchronized (registry) {
                    q.b_2 builder = new q.b_2((z.y_2) registry.a.get());
                    HashMap serializers = (HashMap) builder.b;
                    // Registering for a class that already has an entry succeeds only when both
                    // entries are equal in both directions. Otherwise a GeneralSecurityException
                    // aborts create.
                    if (serializers.containsKey(z.g_2.class)) {
                        z.e_2 existing = (z.e_2) serializers.get(z.g_2.class);
                        if (!existing.equals(serializer) || !serializer.equals(existing)) {
                            throw new GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: "
                                    .concat(String.valueOf(z.g_2.class)));
                        }
                    } else {
                        serializers.put(z.g_2.class, serializer);
                    }
                    z.y_2 snapshot = new z.y_2(builder);
                    // The new snapshot replaces the previous one only after the map is complete.
                    registry.a.set(snapshot);
                }
                // The parser block repeats the same steps against the parser map builder.d, keyed
                // by z.h_2.
                ConfigTask parserTask = new ConfigTask(4);
                z.n_2 parser = new z.n_2(parserTask);
                synchronized (registry) {
                    q.b_2 builder = new q.b_2((z.y_2) registry.a.get());
                    HashMap parsers = (HashMap) builder.d;
                    if (parsers.containsKey(z.h_2.class)) {
                        z.n_2 existing = (z.n_2) parsers.get(z.h_2.class);
                        if (!existing.equals(parser) || !parser.equals(existing)) {
                            throw new GeneralSecurityException("Attempt to register non-equal serializer for already existing object of type: "
                                    .concat(String.valueOf(z.h_2.class)));
                        }
                    } else {
                        parsers.put(z.h_2.class, parser);
                    }
                    z.y_2 snapshot = new z.y_2(builder);
                    registry.a.set(snapshot);
                }
                return registry;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
