package app.pilot;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import app.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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

    /**
     * Confirms the shown code as the companion app would and marks that sensor's owner paid in its
     * record on the running stand-in server, which itself never sells a subscription.
     */
    static void confirmPaid(StandInServer server, String code, String label) throws Exception {
        String sensorId = server.confirm(code, label);
        Field devices = StandInServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        synchronized (server) {
            for (Object device : ((Map<?, ?>) devices.get(server)).values()) {
                Field id = device.getClass().getDeclaredField("sensorId");
                Field subscription = device.getClass().getDeclaredField("subscription");
                id.setAccessible(true);
                subscription.setAccessible(true);
                if (sensorId.equals(id.get(device))) subscription.set(device, "active");
            }
        }
    }

    /**
     * Waits until the repository's worker has no cycle running or queued: a marker posted behind
     * the cycles has run, so each cycle has ended with its state broadcast, and none is pending.
     */
    static void settle(ProbeController probe) throws Exception {
        Field field = ProbeController.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler worker = (Handler) field.get(probe);
        for (int i = 0; i < 100; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> { }, null);
            worker.post(marker);
            marker.get(20, TimeUnit.SECONDS);
            synchronized (probe) {
                if (!probe.probing && !probe.pending) return;
            }
        }
        fail("repository cycle timed out");
    }
}
