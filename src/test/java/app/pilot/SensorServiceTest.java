/*
 * Runs SensorService under Robolectric against a freshly started local server, with a bound, paid
 * and enabled sensor. One test follows samples through the outbox: a tick on the service thread
 * queues one, a plug-in broadcast queues another, and a poller run uploads them. The other tests
 * check that withdrawing consent or destroying the service stops it and clears its flags.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import app.standin.StandInHost;
import app.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import ua.callatix.sensor.pilot.SensorService;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private OutboxDatabase store;
    /**
     * Device state read once in setUp; countPending counts queued events against it.
     */
    private JSONObject state;

    /** A bound sensor with monitoring on, on a charger that is unplugged. */
    @Before
    public void setUp() throws Exception {
        server = StandInHost.start();
        store = TestHost.consentedStore();
        ProbeController probe = ServiceLocator.getRepository(app);
        // Rotation is requested and settled twice, before and after the pairing code is confirmed
        // and marked paid, with the last flag differing between the two calls.
        probe.requestRotation(false, false, false);
        TestHost.settle(probe);
        TestHost.confirmPaid(server, store.cachedKey, "Addr 1");
        probe.requestRotation(false, false, true);
        TestHost.settle(probe);
        store.prefs.edit().putBoolean("enabled", true).commit();
        state = store.deviceState.getState();
        plug(0);
    }

    private void plug(int plugged) {
        // Sent sticky, so a later query for ACTION_BATTERY_CHANGED returns this plug state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void monitoringQueuesPowerChangesAndThePollerUploadsThem() throws Exception {
        SensorService service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(store.prefs.getBoolean("running", false));
        // After the poller's first tick on the service's thread, which samples too.
        FutureTask<Void> sample = new FutureTask<>(() -> service.observe(false), null);
        // The FutureTask lets the test block, for up to 5 s, until observe has run on the
        // service's handler thread.
        service.handler.post(sample);
        sample.get(5, TimeUnit.SECONDS);
        assertEquals(1, store.countPending(state));

        plug(BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Delivers the power-connected broadcast queued on the main looper; the second event is
        // written asynchronously, hence the poll of up to 100 × 50 ms.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && store.countPending(state) < 2; i++) Thread.sleep(50);
        assertEquals(2, store.countPending(state));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // With the clock 20 s ahead and lastSeenMs cleared, a ServicePoller is posted on the
        // service's handler, and the outbox is polled for up to 10 s until it drains.
        service.lastSeenMs = 0;
        service.handler.post(new ServicePoller(service, 1));
        for (int i = 0; i < 100 && store.countPending(state) > 0; i++) Thread.sleep(100);
        assertEquals(0, store.countPending(state));
        int on = 0;
        int off = 0;
        // Counts uploaded samples by powerState: at least one on and exactly one off are required.
        for (JSONObject event : server.events().values()) {
            if ("sample".equals(event.getString("eventType")) && "on".equals(event.optString("powerState"))) on++;
            if ("sample".equals(event.getString("eventType")) && "off".equals(event.optString("powerState"))) off++;
        }
        assertTrue(on >= 1);
        assertEquals(1, off);
    }

    @Test
    public void consentTakenAwayStopsTheService() {
        SensorService service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1).get();
        // Dropping the accepted consent version to 0 withdraws consent; idling the main looper
        // then delivers the change.
        app.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE).edit().putInt("acceptedVersion", 0).commit();
        ShadowLooper.idleMainLooper();
        assertTrue(service.stopped);
        assertFalse(store.prefs.getBoolean("enabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stoppingMonitoringEndsTheServiceAndItsLoop() {
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        SensorService service = controller.get();
        controller.destroy();
        assertTrue(service.stopped);
        assertFalse(store.prefs.getBoolean("running", true));
        // Passes when the service's looper thread has ended or its handler rejects a post, which
        // Handler.post signals by returning false once the looper quits.
        assertFalse(service.handler.getLooper().getThread().isAlive() && service.handler.post(() -> { }));
    }
}
