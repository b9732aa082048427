package app.pilot;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/** Set-up shared by the tests that run the app against the stand-in server. */
final class TestHost {
    private TestHost() {
    }

    /** A fresh store of the app (consent given), as ServiceLocator hands it out. */
    static OutboxDatabase consentedStore() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE).edit().putInt("acceptedVersion", 1).commit();
        ServiceLocator.storage = null;
        ProbeController.instance = null;
        return ServiceLocator.getStorage(app);
    }

    /** Waits until the repository's worker has no cycle running or queued. */
    static void settle(ProbeController probe) throws InterruptedException {
        Thread.sleep(50);
        for (int i = 0; i < 400; i++) {
            synchronized (probe) {
                if (!probe.probing && !probe.pending) return;
            }
            Thread.sleep(50);
        }
        fail("repository cycle timed out");
    }
}
