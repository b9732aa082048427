/*
 * Lazily creates single process-wide OutboxDatabase and ProbeController instances with
 * double-checked locking on INSTANCE's monitor.
 */
package app.pilot;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceLocator {
    /**
     * volatile, so a thread that reads a non-null value also sees the fully built OutboxDatabase.
     */
    public static volatile OutboxDatabase storage;
    public static final ServiceLocator INSTANCE = new ServiceLocator();

    public static OutboxDatabase getStorage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        OutboxDatabase instance = storage;
        if (instance == null) {
            synchronized (INSTANCE) {
                instance = storage;
                if (instance == null) {
                    // Built from the application context, so the cached instance does not keep the
                    // caller's context.
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    OutboxDatabase created = new OutboxDatabase(applicationContext);
                    storage = created;
                    instance = created;
                }
            }
        }
        return instance;
    }

    public static ProbeController getRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ProbeController repository = ProbeController.instance;
        if (repository == null) {
            synchronized (INSTANCE) {
                repository = ProbeController.instance;
                if (repository == null) {
                    // getStorage locks the same monitor again, which Java allows re-entrantly.
                    repository = new ProbeController(getStorage(context));
                    ProbeController.instance = repository;
                }
            }
        }
        return repository;
    }
}
