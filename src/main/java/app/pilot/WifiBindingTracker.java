/*
 * Watches transport responses for a confirmed device binding and checks that binding against the
 * current Wi-Fi network. onTransportResponse turns a qualifying status response into an
 * SignedToken stamped with the current time and the pinned network's handle. It then
 * hands the observation to the RequestTracker in trackerLazy for replay on its executor.
 * isWifiBindingValid and findMatchingNetwork, reached through WifiBindingSourceFactory, decide
 * whether an observation still holds: same network, still active, unmetered validated Wi-Fi, and a
 * stored pin and binding epoch that match.
 */
package app.pilot;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.Dispatcher;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

public final class WifiBindingTracker {
    public final OutboxDatabase store;
    public final Lazy trackerLazy;
    public final Lazy executorLazy;

    public WifiBindingTracker(OutboxDatabase store) {
        super();
        this.store = store;
        this.executorLazy = LazyKt.lazy(new ConfigTask(1));
        this.trackerLazy = LazyKt.lazy(new WifiBindingSourceFactory(this));
    }

    /**
     * Builds an observation only for a plain request, not recovery, migration or fallback. The
     * original path must be the control endpoint, the request identity version 2 to the v4 devices
     * path, and the action status. The response must report schemaVersion 1, bound true, status
     * "bound" and a positive bindingEpoch. For any other response the method has no effect.
     */
    public final void onTransportResponse(PendingTransport pendingTransport, JSONObject responseJson, PinnedNetwork pinnedNetwork) throws JSONException {
        SignedToken observation = null;
        BootElapsedTime now = this.currentObservationTime();
        long networkHandle = pinnedNetwork.network.getNetworkHandle();
        TransportRequest request;
        if (!pendingTransport.recovery && !pendingTransport.migration && !pendingTransport.retried) {
            request = pendingTransport.request;
            if (!pendingTransport.originalPath.equals("/api/v1/sensor-devices/control") || request.identity.op != 2 || !request.path.equals("/api/v4/sensor-devices") || !Intrinsics.areEqual(pendingTransport.packet.optString("action"), "status") || responseJson.optInt("schemaVersion") != 1 || !responseJson.optBoolean("bound") || !Intrinsics.areEqual(responseJson.optString("status"), "bound") || responseJson.optLong("bindingEpoch") <= 0L) {
                request = null;
            }
            if (request != null) {
                // bindingEpoch is stored as decimal text, and isWifiBindingValid later compares it
                // with the stored epoch converted the same way.
                observation = new SignedToken(request, now, networkHandle, String.valueOf(responseJson.getLong("bindingEpoch")));
            }
        }
        if (observation != null) {
            RequestTracker tracker = (RequestTracker) this.trackerLazy.getValue();
            if ((Boolean) tracker.enabled.invoke()) {
                AtomicBoolean inFlight = tracker.inFlight;
                // Only one replay runs at a time; the flag is released if scheduling fails.
                if (inFlight.compareAndSet(false, true)) {
                    try {
                        ObserverExecutor executor = tracker.executor;
                        Dispatcher action = new Dispatcher(1, tracker, observation);
                        // The action runs through the executor's delegate. On success the flag is
                        // still set when this method returns.
                        executor.executor.execute(new ActionRunnable(0, action));
                    } catch (Exception e) {
                        inFlight.set(false);
                    }
                }
            }
        }

    }

    /**
     * Returns true only when every check passes: consent granted, prefs enabled and bound, and a
     * matched network routed as WIFI with the observation's handle. That network must also have
     * capabilities and still be the active one. Any failing step returns false at once.
     */
    public final boolean isWifiBindingValid(SignedToken observation, PinnedNetwork admittedNetwork) {
        OutboxDatabase store = this.store;
        if (store.consent.isGranted() && store.prefs.getBoolean("enabled", false) && store.prefs.getBoolean("bound", false) && admittedNetwork != null) {
            ConnectivityManager connectivityManager = store.context.getSystemService(ConnectivityManager.class);
            if (connectivityManager == null) {
                return false;
            } else if (admittedNetwork.route != NetworkRoute.WIFI) {
                return false;
            } else {
                Network admittedSystemNetwork = admittedNetwork.network;
                if (admittedSystemNetwork.getNetworkHandle() != observation.networkHandle) {
                    return false;
                } else {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(admittedSystemNetwork);
                    if (capabilities == null) {
                        return false;
                    } else {
                        boolean admittedNetworkIsActive = Intrinsics.areEqual(connectivityManager.getActiveNetwork(), admittedSystemNetwork);
                        // Wi-Fi only, neither cellular nor VPN, with internet, validated and not
                        // metered. The active network must also not be reported as metered.
                        boolean capabilitiesBoundToAdmittedWiFi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) && !connectivityManager.isActiveNetworkMetered();
                        if (admittedNetworkIsActive && capabilitiesBoundToAdmittedWiFi) {
                            // The stored transportV4 pin must be set and match the observation's
                            // installationId and epoch. The stored bindingEpoch, read as 0 when
                            // absent, must equal the observation's as text. An absent stored epoch
                            // therefore never matches, because observations only carry positive
                            // ones.
                            JSONObject stateJson = store.deviceState.getState();
                            JSONObject pin = stateJson.optJSONObject("transportV4");
                            if (pin == null) {
                                return false;
                            } else if (!pin.optBoolean("pinned") || !Intrinsics.areEqual(pin.optString("installationId"), observation.installationId) || pin.optInt("epoch") != observation.epoch) {
                                return false;
                            } else {
                                return Intrinsics.areEqual(String.valueOf(stateJson.optLong("bindingEpoch", 0L)), observation.bindingEpoch);
                            }
                        }
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the active network labeled as a WIFI route when its handle equals the observation's,
     * and null otherwise, including when there is no ConnectivityManager or active network. The
     * label is not checked here; isWifiBindingValid inspects the network's capabilities itself.
     */
    public final PinnedNetwork findMatchingNetwork(SignedToken observation) {
        ConnectivityManager connectivityManager = this.store.context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return null;
        } else {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return null;
            } else {
                return activeNetwork.getNetworkHandle() == observation.networkHandle ? new PinnedNetwork(activeNetwork, NetworkRoute.WIFI) : null;
            }
        }
    }

    /**
     * Pairs the time since boot, which keeps counting through deep sleep, with the device state's
     * bootId.
     */
    public final BootElapsedTime currentObservationTime() {
        OutboxDatabase store = this.store;
        return new BootElapsedTime(SystemClock.elapsedRealtime(), store.bootId);
    }
}
