/*
 * Foreground service that monitors the charging state while monitoring is enabled. All its work
 * runs on one handler thread: ServicePoller ticks there, and the power broadcasts and network
 * callbacks are forwarded there as NetworkEventTasks. observe turns the sticky battery state into
 * "sample" events and queues them for the current binding; uploads go through the shared
 * ProbeController. Taking consent away stops it (PrefsListener, ServicePoller).
 */
package ua.callatix.sensor.pilot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import app.pilot.FlagState
import app.pilot.OutboxDatabase
import app.pilot.PrefsListener
import app.pilot.SampleEventBuilder
import app.pilot.ServiceEventReceiver
import app.pilot.ServiceLocator
import app.pilot.ServiceNetworkCallback
import app.pilot.ServicePoller

class SensorService : Service() {
    lateinit var store: OutboxDatabase
    /** Set once in onCreate and kept, so late posts after onDestroy go to a quit looper. */
    @JvmField @Volatile var handler: Handler? = null
    @JvmField @Volatile var stopped = false
    @JvmField var wakeLock: PowerManager.WakeLock? = null
    /** Elapsed time of the last wake-lock acquire. */
    @JvmField var startedAtMs = 0L
    /** Elapsed time of the last probe. */
    @JvmField var lastSeenMs = 0L
    /** Whether the QR window was open on the previous tick. */
    @JvmField var observing = false
    /** The final probe after the QR window closed has been made. */
    @JvmField var bindingSeen = false
    /** The handle of the tracked network, and whether it is validated. */
    @JvmField val networkState = FlagState()

    private var thread: HandlerThread? = null
    private lateinit var builder: SampleEventBuilder
    private val receiver = ServiceEventReceiver(this, 1)
    private val networkCallback = ServiceNetworkCallback(this)
    /** Kept here because SharedPreferences holds its listeners weakly. */
    private val consentListener = PrefsListener(this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = ServiceLocator.getStorage(this)
        val thread = HandlerThread("SensorService").apply { start() }
        this.thread = thread
        val handler = Handler(thread.looper)
        this.handler = handler
        wakeLock = getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "callatix:sensor")
            .apply { setReferenceCounted(false) }
        store.prefs.edit().putBoolean("running", true).apply()
        builder = SampleEventBuilder(store.bootId)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
        getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback)
        (store.consent.host as SharedPreferences).registerOnSharedPreferenceChangeListener(consentListener)
        handler.post(ServicePoller(this, 1))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        if (!store.consent.isGranted()) {
            stopMonitoring()
            return Service.START_NOT_STICKY
        }
        if (intent?.action == ACTION_SAMPLE) handler?.post { observe(true) }
        return Service.START_STICKY
    }

    override fun onDestroy() {
        stopped = true
        handler?.removeCallbacksAndMessages(null)
        runCatching { unregisterReceiver(receiver) }
        runCatching { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback) }
        (store.consent.host as SharedPreferences).unregisterOnSharedPreferenceChangeListener(consentListener)
        wakeLock?.let { if (it.isHeld) it.release() }
        store.prefs.edit().putBoolean("running", false).apply()
        thread?.quitSafely()
        super.onDestroy()
    }

    /** Consent was taken away: clears the monitoring flags, ends the loop and stops. */
    fun stopMonitoring() {
        store.stopMonitoring()
        stopped = true
        handler?.removeCallbacksAndMessages(null)
        stopSelf()
    }

    /**
     * Queues a sample when monitoring is enabled for a confirmed binding. The time comes from the
     * clock anchor, so consecutive samples line up exactly and get coverage; without a consistent
     * anchor it is null. A change of the power state, or force, makes the event urgent.
     */
    fun observe(force: Boolean) {
        val prefs = store.prefs
        if (!store.consent.isGranted() || !prefs.getBoolean("enabled", false) || !prefs.getBoolean("bound", false)) return
        val state = store.deviceState.getState()
        if (!store.isBindingConfirmed(state)) return
        val plugged = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        val power = if (plugged < 0) null else if (plugged == 0) "off" else "on"
        val elapsed = SystemClock.elapsedRealtime()
        val anchor = store.loadClock()
        val utc = if (anchor != null && anchor.isConsistent(System.currentTimeMillis(), elapsed)) anchor.wall + (elapsed - anchor.elapsed) else null
        val previous = builder.lastPowerState
        val event = builder.buildSample(power, elapsed, utc, force) ?: return
        try {
            store.enqueue(state, event, force || power != previous)
        } catch (e: IllegalArgumentException) {
            store.recordError(e.message ?: "local_queue_capacity")
        }
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.sensor_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_sensor)
            .setContentText(getString(R.string.sensor_notification_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    companion object {
        const val ACTION_SAMPLE = "ua.callatix.sensor.pilot.SAMPLE"
        private const val CHANNEL_ID = "sensor"
        private const val NOTIFICATION_ID = 1

        /**
         * Tracks the validated default network. When a network becomes usable while an error,
         * a Wi-Fi drain or an urgent event waits, the repository is asked for a probe.
         */
        @JvmStatic
        fun handleNetworkChange(service: SensorService, network: Network, available: Boolean) {
            val caps = service.getSystemService(ConnectivityManager::class.java)!!.getNetworkCapabilities(network)
            val usable = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val state = service.networkState
            val handle = network.networkHandle
            if (!usable) {
                if (state.networkHandle == handle) state.validated = false
                return
            }
            val fresh = available || state.networkHandle != handle || !state.validated
            state.networkHandle = handle
            state.validated = true
            val prefs = service.store.prefs
            if (fresh && (!prefs.getString("lastError", "").isNullOrEmpty() || prefs.getBoolean("wifiDrainRequested", false) ||
                    prefs.contains("urgentEventId"))
            ) ServiceLocator.getRepository(service).probe(false)
        }
    }
}
