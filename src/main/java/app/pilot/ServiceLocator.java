/*
 * Lazily creates single process-wide AppComponents and ProbeController instances with
 * double-checked locking on this object's monitor.
 */
package app.pilot;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceLocator {
    /**
     * volatile, so a thread that reads a non-null value also sees the fully built AppComponents.
     */
    public static volatile AppComponents storage;
    public static final ServiceLocator INSTANCE = new ServiceLocator();

    public AppComponents getStorage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppComponents instance = storage;
        if (instance == null) {
            synchronized (this) {
                instance = storage;
                if (instance == null) {
                    // Built from the application context, so the cached instance does not keep the
                    // caller's context.
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    AppComponents created = new AppComponents(applicationContext);
                    storage = created;
                    instance = created;
                }
            }
        }
        return instance;
    }

    public ProbeController getRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ProbeController repository = ProbeController.instance;
        if (repository == null) {
            synchronized (this) {
                repository = ProbeController.instance;
                if (repository == null) {
                    // When this is INSTANCE, getStorage locks the same monitor again, which Java
                    // allows re-entrantly.
                    repository = new ProbeController(INSTANCE.getStorage(context));
                    ProbeController.instance = repository;
                }
            }
        }
        return repository;
    }
}
