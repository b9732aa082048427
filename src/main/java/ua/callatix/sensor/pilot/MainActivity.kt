/*
 * Drives the sensor's single screen. It reads stored flags, device state, battery, cached QR data
 * and a permission snapshot into a SensorUiState, renders that state through DeviceScreen, and
 * turns user taps into preference writes, service starts, repository calls and permission prompts.
 * Taps enter through dispatch, and buildState gathers the data. refresh renders the state, caches
 * the QR bitmap and throttles rotation requests. The lifecycle callbacks share the resumed,
 * qrActive and accessInFlight flags: onResume sets resumed and starts the receiver and poller,
 * onPause undoes both and drops the bitmap, and most actions do nothing until the screen is
 * resumed and consent is granted. Permission prompts run one at a time, chained through request
 * codes 10 and 11 back into requestNextPermission.
 */
package ua.callatix.sensor.pilot

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.core.view.ViewCompat
import app.pilot.ActionHandler
import app.pilot.AttachStateListener
import app.pilot.BackKeyListener
import app.pilot.BubbleDialog
import app.pilot.Closeables
import app.pilot.ConsentDialog
import app.pilot.DeviceScreen
import app.pilot.DialogCancelListener
import app.pilot.FlagPair
import app.pilot.InsetsListener
import app.pilot.OutboxDatabase
import app.pilot.PairingPanel
import app.pilot.Permission
import app.pilot.Screen
import app.pilot.SensorUiState
import app.pilot.ServiceEventReceiver
import app.pilot.ServiceLocator
import app.pilot.ServicePoller
import app.pilot.SetupDialog
import app.pilot.StartupStep
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import permissions.DeviceState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Bound to the main looper, so the poller and every posted block run on the UI thread after
     * the current callback returns.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    lateinit var store: OutboxDatabase
    private lateinit var access: DeviceState
    private val stateReceiver = ServiceEventReceiver(this, 0)
    lateinit var screen: DeviceScreen
    @JvmField var consentDialog: ConsentDialog? = null
    @JvmField var startupStep: StartupStep? = null
    @JvmField var startDialog: SetupDialog? = null
    @JvmField var bubbleDialog: BubbleDialog? = null
    private var guideStep: Int? = null
    /**
     * Holds "runtime" while a POST_NOTIFICATIONS request is open and "settings" while a settings
     * screen launched for result is open. It is null otherwise. While it is non-null, new prompts,
     * the pending-monitor check and the startup dialog are blocked, and onStop keeps the dialogs.
     */
    private var accessInFlight: String? = null
    private var details = false
    private var qrOpen = false
    private var qrActive = false
    private var qrCollapsed = false
    private var wasBound = false
    @JvmField var resumed = false
    /**
     * Last seen value of the stored connectionRevision. refresh compares it with the stored value
     * to notice a newer connection and then resets the QR section.
     */
    private var connectionRevision = 0L
    /**
     * Set when a pending monitor start was tried and the flag is still set. It stops
     * checkPendingMonitor from retrying until the next onResume clears it.
     */
    private var pendingChecked = false
    /**
     * elapsedRealtime of the last automatic rotation request, used to space requests at least
     * QR_POLL_MS apart.
     */
    private var lastRefreshMs = 0L
    // QR bitmap cache — regenerate only when manualCode changes
    private var qrBitmap: Bitmap? = null
    /**
     * Text the current qrBitmap was encoded from. It is cleared in onPause so the next visible
     * code is always re-encoded.
     */
    private var lastQrText: String? = null
    /**
     * Bumped each time a new bitmap is made. refresh passes it to the screen, which skips
     * re-setting the drawable when the revision is unchanged.
     */
    private var qrRevision = 0L
    /**
     * Retained across configuration changes by onRetainNonConfigurationInstance. enabled allows
     * the startup dialog. externalReturn is raised while this activity has launched an external screen
     * itself, so onStop does not treat that stop as leaving the app.
     */
    @JvmField var introFlags = FlagPair(true, false)

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(newBase) }

    private val poller = ServicePoller(this, 0)

    /**
     * Bound and not marked expired or inactive. A missing subscription state is not in the set, so
     * it counts as subscribed.
     */
    private fun isBoundSubscribed(): Boolean = store.prefs.getBoolean("bound", false) && store.prefs.getString("subscriptionState", null) !in setOf("expired", "inactive")

    fun openUrl(url: String) {
        // Raised before the launch so the following onStop keeps dialogs. It is lowered again if
        // no activity can handle the link.
        introFlags.externalReturn = true
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                introFlags.externalReturn = false
                Toast.makeText(this, "Не вдалося відкрити посилання.", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Tries the given settings intent first and falls back to the app settings page. externalReturn is
     * lowered only when both launches throw.
     */
    private fun launch(intent: Intent) {
        introFlags.externalReturn = true
        val launched = runCatching { startActivity(intent); Unit }.isSuccess
        if (!launched && runCatching { startActivity(access.appSettings()); Unit }.isFailure) introFlags.externalReturn = false
    }

    fun showQr() {
        val repo = ServiceLocator.getRepository(this)
        // Ignored while a submission is already running, so repeated taps do not stack requests.
        if (repo.isSubmitting) return
        // Stale data is allowed only when the state still needs a QR code and a cached sample
        // exists to show.
        val sample = buildState().needsQrCode() && store.cachedSample != null
        qrActive = true
        qrOpen = true
        qrCollapsed = false
        // The collapsed state is persisted so onCreate can restore it when there is no saved
        // bundle.
        store.prefs.edit().putBoolean("qrCollapsed", false).apply()
        connectionRevision = store.prefs.getLong("connectionRevision", 0L)
        repo.requestRotation(allowStale = sample)
        refresh()
    }

    fun dispatch(action: Screen) {
        if (startDialog?.isShowing == true) return
        // Before consent is granted, the actions only lead into the consent flow (MONITOR only
        // when bound and subscribed, PERMS only when bound), open links, toggle details or show
        // the guide. Other actions are ignored, and nothing reaches the normal handling below.
        if (!store.consent.isGranted()) { when (action) { Screen.MONITOR -> if (isBoundSubscribed()) showStep(StartupStep.MONITOR); Screen.PERMISSIONS -> if (store.prefs.getBoolean("bound", false)) showStep(StartupStep.PERMISSIONS); Screen.GUIDE -> showGuide(0); Screen.DETAILS -> { details = !details; refresh() }; Screen.QR, Screen.QR_REFRESH -> showStep(StartupStep.QR); Screen.PRIVACY -> openUrl(PRIVACY_URL); Screen.DELETION -> openUrl(DELETION_URL); else -> {} }; return }
        when (action) {
            Screen.PERMISSIONS -> requestNextPermission(startup = false)
            Screen.SAVER -> launch(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
            Screen.PHONE -> launch(access.appSettings())
            Screen.DETAILS -> { details = !details; refresh() }
            Screen.QR -> showQr()
            Screen.QR_REFRESH -> {
                // A retry works once the QR section was opened in this resumed session (onPause
                // clears qrActive), or while the open card still waits for its first code.
                if (qrActive || buildState().needsQrCode()) showQr()
            }
            // Closing the QR section cancels the repository work, persists collapsed=true and
            // clears the image before refreshing.
            Screen.QR_COLLAPSE -> { qrActive = false; qrOpen = false; qrCollapsed = true; ServiceLocator.getRepository(this).cancel(); store.prefs.edit().putBoolean("qrCollapsed", true).apply(); screen.clearQr(); refresh() }
            Screen.QR_DIAGNOSTIC -> {
                // Copy diagnostics to the clipboard
                val repo = ServiceLocator.getRepository(this)
                val connectivity = getSystemService(ConnectivityManager::class.java)
                // With no active network, activeNetwork is null, getNetworkCapabilities returns
                // null, and networkValidated is reported as false.
                val active = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
                val perms = access.snapshot()
                val sdk = Build.VERSION.SDK_INT
                val pending = repo.isSubmitting
                val busy = synchronized(repo) { repo.isSending || repo.isQueued }
                // A missing retry time is reported as 0, and any other value is clamped to
                // 0..3602.
                val retrySec = repo.retrySeconds()?.coerceIn(0, 3602) ?: 0
                val lastHttpStatus = store.prefs.getInt("lastHttpStatus", 0)
                val lastApiCode = store.prefs.getString("lastApiCode", "") ?: ""
                val lastTransport = store.prefs.getString("failureType", "") ?: ""
                val lastPhase = store.prefs.getString("failurePhase", "") ?: ""
                val networkOk = active?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                val powerSaver = perms.powerSaveMode
                // Free-text values pass through Closeables.sanitize before being joined into the
                // key=value report.
                val safeVersion = Closeables.sanitize("1.0.11")
                val safeCode = Closeables.sanitize(lastApiCode)
                val safeTransport = Closeables.sanitize(lastTransport)
                val safePhase = Closeables.sanitize(lastPhase)
                // An HTTP status outside 100..599, including the stored default 0, is written as
                // 0. For example, a stored 42 becomes http=0.
                val payload = "CALLATIX_QR_DIAGNOSTIC\n" + "app=${safeVersion}\n" + "sdk=${sdk}\n" + "pending=${pending}\n" + "busy=${busy}\n" + "retrySeconds=${retrySec}\n" + "http=${if (lastHttpStatus in 100..599) lastHttpStatus else 0}\n" + "code=${safeCode}\n" + "transport=${safeTransport}\n" + "phase=${safePhase}\n" + "networkValidated=${networkOk}\n" + "powerSaver=${powerSaver}"
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("Діагностика QR · Світло", payload))
                Toast.makeText(this, "Діагностику скопійовано. Можна надіслати розробнику.", Toast.LENGTH_LONG).show()
            }
            Screen.MONITOR -> {
                // Works as a toggle. When enabled, it clears the flag and any pending start, then
                // stops the service. When disabled and subscribed, it starts at once if all access
                // is granted. Otherwise it stores pendingMonitorStart and opens the permission
                // chain, so the start can happen later in checkPendingMonitor. commit() makes the
                // flag durable before the service is touched.
                if (store.prefs.getBoolean("enabled", false)) { store.prefs.edit().putBoolean("enabled", false).remove("pendingMonitorStart").commit(); stopService(Intent(this, SensorService::class.java)); refresh() } else if (isBoundSubscribed()) { if (access.snapshot().isFullyAllowed()) enableMonitoring(startup = false) else { store.prefs.edit().putBoolean("pendingMonitorStart", true).commit(); requestNextPermission(startup = false) } }
            }
            Screen.RETRY -> {
                if (isBoundSubscribed()) {
                    // With monitoring on, a SAMPLE action is sent to the running service. With it
                    // off, a drain is only requested when the stored queue is non-empty, and a
                    // read failure counts as 0 pending.
                    if (store.prefs.getBoolean("enabled", false)) startForegroundService(Intent(this, SensorService::class.java).setAction("ua.callatix.sensor.pilot.SAMPLE"))
                    else if (runCatching { store.countPending(store.deviceState.getState()) }.getOrDefault(0) > 0) store.prefs.edit().putBoolean("drainRequested", true).commit()
                    ServiceLocator.getRepository(this).requestRotation(requestCode = true)
                    if (!store.prefs.getBoolean("bound", false)) Toast.makeText(this, "Очікуємо підключення за QR-кодом.", Toast.LENGTH_SHORT).show()
                }
            }
            Screen.PRIVACY -> openUrl(PRIVACY_URL)
            Screen.DELETION -> openUrl(DELETION_URL)
            Screen.GUIDE -> showGuide()
            Screen.SETUP -> {}
        }
    }

    private fun buildState(): SensorUiState {
        val prefs = store.prefs
        // An unreadable device state is treated as an empty JSONObject, so the rest of the state
        // can still be built.
        val state = runCatching { store.deviceState.getState() }.getOrElse { JSONObject() }
        val boundInitial = prefs.getBoolean("bound", false)
        // Pending items are counted only once bound. An unbound device always shows 0.
        val pendingCount = if (boundInitial) store.countPending(state) else 0
        val ackTs = prefs.getLong("lastAck", 0L)
        val error = prefs.getString("lastError", "") ?: ""
        // Registering a null receiver returns the sticky battery intent without subscribing. When
        // that is null, plugged becomes -1.
        val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // Seconds left in the cached QR window, rounded up and capped at 900. A window end 1,500
        // ms ahead gives 2, a past end gives 0, and 1,200,000 ms ahead gives 900. Without a cached
        // sample or window end, the value is null.
        val remaining = if (store.cachedSample != null && store.cachedWindowEnd != 0L) {
            val delta = store.cachedWindowEnd - SystemClock.elapsedRealtime()
            ceil(max(0L, delta) / 1000.0).toInt().coerceAtMost(900)
        } else null
        val brand = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val enabledInitial = prefs.getBoolean("enabled", false)
        // -1 (unknown) maps to null, 0 to "off", and any plugged source to "on".
        val powerState = if (plugged < 0) null else if (plugged == 0) "off" else "on"
        // These stored errors mark the device offline at once. Otherwise it is offline only after
        // a first ack, once the time since that ack exceeds lastNetworkLivenessMs (default 900,000
        // ms, 15 minutes).
        val alreadyPersisted = error in setOf("connection", "tls", "server", "event_conflict", "event_rejected")
        val livenessOffline = !alreadyPersisted && ackTs > 0 &&
            System.currentTimeMillis() - ackTs > prefs.getLong("lastNetworkLivenessMs", 900000L)
        val offline = alreadyPersisted || livenessOffline
        // Both times show "—" until a first ack is recorded.
        val signalTime = if (ackTs == 0L) "—" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ackTs))
        val signalFull = if (ackTs == 0L) "—" else SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(ackTs))
        val perms = access.snapshot()
        // Positional: SensorUiState is a Java class (enabled, bound, power, pending, offline,
        // signalTime, signalTimeFull, access, oem, details, qrVisible, qrAvailable, qrLoading,
        // qrSeconds, qrRevision, manualCode, qrCollapsed, statusKnown, addressLabel,
        // subscriptionState, qrError, qrRetrySeconds).
        return SensorUiState(
            enabledInitial, boundInitial, powerState,
            pendingCount, offline, signalTime,
            signalFull, perms,
            listOf("samsung", "xiaomi", "redmi", "poco").any { brand.contains(it) },
            details, qrOpen,
            resumed && !prefs.contains("qrRotationRequest") && store.cachedSample != null && store.cachedKey != null && remaining != null && remaining > 0,
            ServiceLocator.getRepository(this).isSubmitting,
            remaining,
            qrRevision,
            store.cachedKey,
            qrCollapsed,
            prefs.getBoolean("statusKnown", false),
            prefs.getString("boundAddress", null),
            prefs.getString("subscriptionState", "unknown") ?: "",
            prefs.getLong("qrErrorAt", 0L) > 0L,
            ServiceLocator.getRepository(this).retrySeconds()
        )
    }

    /**
     * Data-class style copy for the Java SensorUiState: copy$default takes the three values given
     * here, and its mask keeps qrVisible, qrAvailable, qrLoading and qrCollapsed from this state.
     */
    private fun SensorUiState.copy(enabled: Boolean = this.enabled, qrRevision: Long = this.qrRevision, statusKnown: Boolean = this.statusKnown) =
        SensorUiState.`copy$default`(this, enabled, qrRevision, statusKnown, 2048 or 4096 or 8192 or 131072)

    /**
     * Requires consent and an active binding. All access must also be granted, unless monitoring
     * is already flagged as enabled, as when onResume restarts it.
     */
    private fun enableMonitoring(startup: Boolean) {
        if (!store.consent.isGranted() || !isBoundSubscribed()) return
        if (!store.prefs.getBoolean("enabled", false) && !access.snapshot().isFullyAllowed()) return
        // The flag is written before the start so the service sees enabled=true. A failed start
        // reverts it, and pendingMonitorStart keeps the startup value so that only a startup
        // attempt is retried by checkPendingMonitor.
        store.prefs.edit().putBoolean("enabled", true).remove("pendingMonitorStart").commit()
        runCatching {
            startForegroundService(Intent(this, SensorService::class.java))
        }.onFailure {
            store.prefs.edit().putBoolean("enabled", false).putBoolean("pendingMonitorStart", startup).commit()
            store.recordError("start_required")
        }
        refresh()
    }

    private fun checkPendingMonitor() {
        // Runs only when resumed with consent, with no setup or consent dialog shown and no
        // permission flow in flight.
        if (!store.consent.isGranted() || !resumed || startDialog?.isShowing == true || consentDialog?.isShowing == true || accessInFlight != null || isFinishing) return
        if (!pendingChecked && store.prefs.getBoolean("pendingMonitorStart", false)) {
            // Re-reads the stored flags and requires a confirmed binding with subscription exactly
            // "active". A read failure counts as false. pendingChecked ends up true only when the
            // start failed and left the flag set, so the next retry waits for onResume.
            if (runCatching { val state = store.deviceState.getState(); val prefs = store.prefs; prefs.getBoolean("pendingMonitorStart", false) && prefs.getBoolean("bound", false) && prefs.getString("subscriptionState", null) == "active" && store.isBindingConfirmed(state) }.getOrDefault(false) && access.snapshot().isFullyAllowed()) { enableMonitoring(startup = true); pendingChecked = store.prefs.getBoolean("pendingMonitorStart", false) }
        }
    }

    fun requestNextPermission(startup: Boolean) {
        // Only one prompt may be open at a time. In startup mode the device must also be bound and
        // subscribed.
        if (!store.consent.isGranted() || startDialog?.isShowing == true || consentDialog?.isShowing == true || !resumed || accessInFlight != null || isFinishing || startup && !isBoundSubscribed()) return
        val perms = access.snapshot()
        // With nothing missing, the chain ends by trying a pending monitor start and refreshing.
        if (perms.isFullyAllowed()) { checkPendingMonitor(); refresh(); return }
        // Permissions already prompted once are kept as boolean flags under their enum names in
        // access.prefs.
        val done = Permission.entries.filter { access.prefs.getBoolean(it.name, false) }.toSet()
        val missing = listOfNotNull(
            Permission.NOTIFICATION.takeUnless { perms.runtimeNotification && perms.visibleNotification },
            Permission.BATTERY.takeIf { !perms.batteryExempt }, Permission.BACKGROUND.takeIf { perms.backgroundRestricted }, Permission.DATA.takeIf { perms.dataRestricted })
        // Missing items are tried in a fixed order: notification, battery, background, data. In
        // startup mode those already prompted are skipped, so each is shown once automatically. A
        // user-started chain re-prompts the first missing one.
        val next = missing.firstOrNull { !startup || it !in done } ?: return
        // The prompt is marked as asked before launching it, and check() fails if that write
        // cannot be committed.
        check(access.prefs.edit().putBoolean(next.name, true).commit())
        // On API 33+ the runtime dialog is used only for a first notification request. Later
        // requests fall through to the settings intent. Code 10 returns in
        // onRequestPermissionsResult.
        if (next == Permission.NOTIFICATION && Build.VERSION.SDK_INT >= 33 && !perms.runtimeNotification && next !in done) { accessInFlight = "runtime"; requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10); return }
        accessInFlight = "settings"
        // Falls back to the app settings page. If both launches throw, the in-flight marker is
        // cleared so later prompts are not blocked, and the error is recorded. Code 11 returns in
        // onActivityResult.
        try { startActivityForResult(access.permissionIntent(next), 11) } catch (_: Exception) { try { startActivityForResult(access.appSettings(), 11) } catch (_: Exception) { accessInFlight = null; store.recordError("permission_settings") } }
    }

    private fun showStep(step: StartupStep) {
        // Used only before consent is granted. Monitoring and repository work are stopped, and the
        // screen is refreshed before the consent dialog opens with the chosen step.
        if (store.consent.isGranted() || consentDialog?.isShowing == true || !resumed || isFinishing) return
        store.stopMonitoring()
        ServiceLocator.getRepository(this).cancel()
        refresh()
        startupStep = step
        val dlg = ConsentDialog(this, ActionHandler(this, 2), ActionHandler(this, 3), ActionHandler(this, 4))
        consentDialog = dlg.also { it.show() }
    }

    fun showGuide(step: Int = 0) {
        if (consentDialog?.isShowing == true || bubbleDialog?.isShowing == true || isFinishing) return
        // The scroll position is captured so it can be restored after the guide is dismissed,
        // posted to run after layout.
        val scrollY = screen.scrollView.scrollY
        val guide = BubbleDialog(this, screen, step)
        guide.setOnDismissListener { bubbleDialog = null; screen.scrollView.post { screen.scrollView.scrollTo(0, scrollY) } }
        bubbleDialog = guide.also { it.show() }
    }

    fun refresh() {
        // refresh can run before onCreate assigns screen, and it does nothing until then.
        if (!::screen.isInitialized) return
        screen.root.visibility = View.VISIBLE
        screen.root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        val consented = store.consent.isGranted()
        if (consented && qrActive && resumed) {
            val repo = ServiceLocator.getRepository(this)
            synchronized(repo) {
                // Asks for a rotation only when a submission is marked but the repository is
                // started, registered, in the foreground, not sending and not backing off. The
                // repository lock keeps these checks consistent with each other.
                if (repo.isSubmitting && repo.isStarted && repo.isRegistered && repo.store.foreground && !repo.isSending && repo.backoffRemaining() == 0L) repo.requestRotation()
            }
        }
        var state = buildState()
        // Without consent, monitoring is shown as off. With no binding and no open QR session, the
        // revision is zeroed and the status is treated as known.
        if (!consented || (!qrActive && !state.bound)) {
            state = state.copy(enabled = if (consented) state.enabled else false, qrRevision = 0, statusKnown = if (!state.bound) true else state.statusKnown)
        }
        val revision = store.prefs.getLong("connectionRevision", 0L)
        // On a fresh binding, or a newer connection revision, while a QR code is still needed, the
        // QR section is collapsed and cleared. The state is rebuilt, and a new rotation is
        // requested.
        if (state.bound && (!wasBound || revision > connectionRevision) && state.needsQrCode()) {
            qrOpen = false; qrCollapsed = true
            ServiceLocator.getRepository(this).cancel()
            store.prefs.edit().putBoolean("qrCollapsed", true).apply()
            screen.clearQr()
            state = buildState()
            ServiceLocator.getRepository(this).requestRotation()
        }
        wasBound = state.bound
        connectionRevision = revision
        // Cache QR bitmap — regenerate only when manualCode changes
        val manualCode = if (state.qrAvailable && resumed) store.cachedKey else null
        // The QR is re-encoded only when the code text changes, because it is a 640×640 pixel
        // build.
        if (manualCode != null && manualCode != lastQrText) {
            val hints = mapOf(EncodeHintType.MARGIN to 4, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
            val raw = Closeables.encodeQr(manualCode, hints)
            val pix = IntArray(QR_SIZE * QR_SIZE) { i ->
                if (raw.get(i % QR_SIZE, i / QR_SIZE)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            qrBitmap = Bitmap.createBitmap(pix, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
            lastQrText = manualCode; qrRevision++
        }
        state = state.copy(qrRevision = qrRevision)
        val qrScreenVisible = resumed && state.qrAvailable && state.needsQrCode()
        // FLAG_SECURE is on only while a usable code is on screen. It is cleared only while
        // resumed, so a paused window keeps its flag.
        if (qrScreenVisible) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) else if (resumed) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // QR bitmap is 640×640
        val bitmap = if (resumed) qrBitmap else null
        // Render
        screen.state = state
        val bigText = screen.fontScale >= BIG_FONT_SCALE
        // This list acts as a change key, and a full render runs only when one of these inputs
        // differs from the last render.
        val items = listOf(true, state.enabled, state.bound,
            state.noAccess, state.access.powerSaveMode,
            state.details, state.needsQrCode(), state.isQrTimedOut,
            state.isUsable(), state.`getAttentionNeeded$app_pilot_release`(),
            state.needsAttention(), state.getDetailsKind(), bigText,
            if (!state.details) "collapsed" else state.access)
        if (items != screen.items) { screen.items = items; screen.render(state) }
        // Status card
        val status = screen.addressLabel
        status.text = state.getAddressText()
        status.contentDescription = state.getAddressText() + if (state.`getQrExpired$app_pilot_release`()) ". Оновіть підписку" else ""
        status.setTextColor(if (state.`getQrExpired$app_pilot_release`()) screen.errorColor else screen.secondaryTextColor)
        screen.subscriptionLabel.visibility = if (state.`getQrExpired$app_pilot_release`()) View.VISIBLE else View.GONE
        val powerState = state.getPowerState()
        val statusColor = when (powerState) { "on" -> screen.statusColor; "off" -> screen.errorColor; else -> screen.secondaryTextColor }
        // Text is set only when it differs, which avoids needless layout and accessibility
        // updates.
        if (screen.powerLabel.text.toString() != state.getPowerLabel()) screen.powerLabel.text = state.getPowerLabel()
        screen.powerLabel.setTextColor(statusColor)
        // Sensor icon
        val sensorIcon = screen.sensorIcon
        if ("sensor" != sensorIcon.iconName) { sensorIcon.iconName = "sensor"; sensorIcon.icon = sensorIcon.loadIcon() }
        sensorIcon.state = state.getStatusKind(); sensorIcon.color = statusColor; sensorIcon.invalidate()
        // Status text + TalkBack summary
        val signal = screen.signalLabel
        if (signal.text.toString() != state.getStatusText()) signal.text = state.getStatusText()
        signal.setTextColor(if (state.offline) screen.warningColor else screen.secondaryTextColor)
        val statusSummary = state.getStatusText()
        // The last signal time is added to the spoken summary only when monitoring is on, bound,
        // and a signal was received.
        val signalTimeStr = if (state.enabled && state.bound && state.signalTimeFull != "—") ". Останній сигнал: ".plus(state.signalTimeFull) else ""
        signal.contentDescription = statusSummary + signalTimeStr
        // Monitoring toggle
        screen.monitorButton?.isEnabled = state.enabled || state.`getAttentionNeeded$app_pilot_release`()
        screen.monitorButton?.alpha = if (state.enabled || state.`getAttentionNeeded$app_pilot_release`()) 1f else 0.42f
        // Retry button
        screen.sendButton?.isEnabled = state.isMonitorAvailable
        screen.sendButton?.alpha = if (state.isMonitorAvailable) 1f else 0.42f
        val qrVisible = state.needsQrCode()
        val loading = state.qrLoading
        // The QR is hidden when it is not needed or while loading.
        if (!qrVisible || loading) screen.hideOverlay(false)
        // Progress bar
        screen.progressBar?.visibility = if (loading) View.VISIBLE else View.GONE
        // Timer
        val retryLeft = state.qrRetrySeconds
        // A pending retry countdown takes priority over the code's remaining time. For example,
        // 125 seconds shows "02:05", and no value shows "—:—".
        val timerLeft = retryLeft ?: state.qrSeconds
        screen.timerLabel?.text = if (timerLeft != null) String.format("%02d:%02d", timerLeft / 60, timerLeft % 60) else "—:—"
        val timerColor = if (retryLeft != null || state.isQrTimedOut) screen.warningColor else screen.secondaryTextColor
        screen.timerLabel?.setTextColor(timerColor)
        screen.timerLabel?.let { it.contentDescription = (if (retryLeft != null) "Наступна спроба через " else "Термін дії коду ") + it.text }
        // Clock icon
        val clockIcon = screen.timerIcon
        if (clockIcon != null) {
            if ("clock" != clockIcon.iconName) { clockIcon.iconName = "clock"; clockIcon.icon = clockIcon.loadIcon() }
            clockIcon.state = null; clockIcon.color = timerColor; clockIcon.invalidate()
        }
        // A code is drawn only when available, the queue is not empty, and a bitmap exists, which
        // is never the case after onPause.
        val hasCode = state.qrAvailable && !state.isQrTimedOut && bitmap != null
        screen.invalidCodeLayout?.visibility = if (!state.isQrTimedOut && !state.isQrPlaceholderShown()) View.GONE else View.VISIBLE
        screen.invalidCodeLabel?.text = if (state.isQrPlaceholderShown()) {
            if (retryLeft == null && !loading) "Перевір інтернет і натисни «Оновити»."
            else "Зачекай декілька секунд, оновлюю код для тебе"
        } else "Код недійсний. Онови його!"
        val showCountdown = !state.isQrTimedOut && !state.isQrPlaceholderShown()
        screen.qrHintLabel?.let { label ->
            label.visibility = if (showCountdown) View.VISIBLE else View.GONE
            val parent = label.parent as View
            val expectedLabel = if (showCountdown) "Згорнути підключення датчика. " + label.text
                else "Згорнути підключення датчика"
            // Avoid repeated TalkBack announcements on every refresh()
            if (parent.contentDescription != expectedLabel) parent.contentDescription = expectedLabel
        }
        // QR image
        screen.qrImage?.visibility = if (hasCode) View.VISIBLE else View.GONE
        // -1 is opaque white as a color int, matching the white QR background.
        screen.qrPanel?.background = screen.makeRoundBackground(if (hasCode) -1 else screen.cardColor, 12, false)
        screen.qrLoadingLabel?.visibility = if (!hasCode && !state.isQrTimedOut && !state.isQrPlaceholderShown()) View.VISIBLE else View.GONE
        screen.qrLoadingLabel?.text = "Отримуємо код…"
        screen.pinCodeView?.visibility = if (hasCode) View.VISIBLE else View.GONE
        screen.manualCodeLabel?.visibility = if (hasCode) View.VISIBLE else View.GONE
        // Refresh button
        screen.qrButton?.isEnabled = !loading
        screen.qrButton?.alpha = if (loading) 0.42f else 1f
        run qrImageBlock@{ if (hasCode) {
                screen.pinCodeView?.setCode(state.manualCode)
                val revision = state.qrRevision
                // The same revision with a drawable already set means the bitmap is unchanged, so
                // setting it again is skipped.
                if (screen.shownQrRevision == revision && screen.qrImage?.drawable != null) return@qrImageBlock
                screen.qrImage?.let { imageView ->
                    val drawable = BitmapDrawable(screen.activity.resources, bitmap)
                    // Filtering and anti-aliasing are turned off so scaled modules keep hard
                    // edges.
                    drawable.isFilterBitmap = false; drawable.setAntiAlias(false)
                    imageView.setImageDrawable(drawable)
                }
                screen.shownQrRevision = revision
        } else { screen.clearQr() } }
        // Footer buttons
        val rotateBtn = screen.content.findViewById<View>(R.id.rotate_qr_button)
        // Rotating stays possible with consent or an existing binding. Otherwise the button is
        // dimmed.
        if (rotateBtn != null) { rotateBtn.isEnabled = consented || state.bound; rotateBtn.alpha = if (rotateBtn.isEnabled) 1f else 0.42f }
        if (!consented) screen.content.findViewById<View>(R.id.retention_button)?.let { it.isEnabled = false; it.alpha = 0.42f }
        bubbleDialog?.takeIf { it.isShowing }?.content?.updateHighlight()
        // Auto-poll
        if (resumed && consented && qrActive && state.needsQrCode() && state.qrAvailable) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastRefreshMs >= QR_POLL_MS) {
                lastRefreshMs = now
                ServiceLocator.getRepository(this).requestRotation(showProgress = true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("accessInFlight", accessInFlight)
        outState.putBoolean("details", details)
        outState.putBoolean("qrOpen", qrOpen)
        outState.putBoolean("qrCollapsed", qrCollapsed)
        outState.putLong("connectionRevision", connectionRevision)
        outState.putInt("scrollY", screen.scrollView.scrollY)
        // -1 means no guide was open. onCreate drops negative values.
        outState.putInt("guideStep", bubbleDialog?.content?.stepIndex ?: -1)
        // Saved so that a recreated activity knows it was away on its own external launch and does
        // not reopen the startup dialog.
        outState.putBoolean("introExternalReturn", introFlags.externalReturn)
        super.onSaveInstanceState(outState)
    }

    /**
     * Keeps the same FlagPair instance across a configuration change, so the intro flags survive
     * rotation without the bundle.
     */
    override fun onRetainNonConfigurationInstance(): Any = introFlags

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        store = ServiceLocator.getStorage(this)
        access = DeviceState(this)

        store.stopMonitoring()

        // Restore state from saved bundle
        accessInFlight = savedInstanceState?.getString("accessInFlight")

        val introReturned = savedInstanceState?.getBoolean("introExternalReturn", false) == true
        // A retained instance wins. Otherwise the flags are rebuilt: the first is true only when
        // not returning from an external launch and with no permission flow in flight, and the
        // second carries the saved external-return value.
        introFlags = (lastNonConfigurationInstance as? FlagPair)
            ?: FlagPair(!introReturned && accessInFlight == null, introReturned)
        details = savedInstanceState?.getBoolean("details") ?: false
        guideStep = savedInstanceState?.getInt("guideStep", -1)?.takeIf { it >= 0 }
        qrOpen = savedInstanceState?.getBoolean("qrOpen") ?: false
        // The bundle value wins. Otherwise the persisted preference is used.
        qrCollapsed = savedInstanceState?.getBoolean("qrCollapsed") ?: store.prefs.getBoolean("qrCollapsed", false)
        wasBound = store.prefs.getBoolean("bound", false)
        connectionRevision = savedInstanceState?.getLong("connectionRevision") ?: store.prefs.getLong("connectionRevision", 0L)
        if (store.consent.isGranted() && store.prefs.getBoolean("bound", false)) {
            if (runCatching { synchronized(store) { } }.isFailure) store.recordError("private_storage")
        }

        // Every tap on the screen is routed into dispatch.
        screen = DeviceScreen(this) { dispatch(it) }
        setContentView(screen.root)
        Closeables.setupWindow(window, true)

        ViewCompat.setOnApplyWindowInsetsListener(screen.scrollView, InsetsListener(true, ActionHandler(this, 1)))
        // Insets are requested at once when attached. Otherwise an attach listener is added.
        if (screen.scrollView.isAttachedToWindow) ViewCompat.requestApplyInsets(screen.scrollView) else screen.scrollView.addOnAttachStateChangeListener(AttachStateListener())

        // Render state immediately — before onResume
        refresh()

        val restoredScrollY = savedInstanceState?.getInt("scrollY", 0) ?: 0
        // Restoring the scroll is posted so it runs after the first layout.
        if (restoredScrollY > 0) {
            screen.scrollView.post { screen.scrollView.scrollTo(0, restoredScrollY) }
        }

        screen.root.isFocusableInTouchMode = true
        screen.root.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Mark app as in foreground for the service
        store.foreground = true
        pendingChecked = false
        // On API 33+ the receiver is registered as not exported. Older versions instead require
        // senders to hold the given permission.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, IntentFilter("ua.callatix.sensor.pilot.STATE"), Context.RECEIVER_NOT_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(stateReceiver, IntentFilter("ua.callatix.sensor.pilot.STATE"), "ua.callatix.sensor.PRIVATE_STATE", null)
        handler.post(poller)
        // Returning to the foreground ends any external launch this activity started.
        introFlags.externalReturn = false
        // Once bound, the startup dialog is no longer offered and any open one is closed.
        if (store.prefs.getBoolean("bound", false)) { introFlags.enabled = false; startDialog?.dismiss(); startDialog = null }
        // Show guide restored from saved state
        guideStep?.let { step -> guideStep = null; introFlags.enabled = false; screen.content.post { showGuide(step) }; return }
        // Show start dialog while not bound
        val startupDialogBlocked = consentDialog?.isShowing == true || bubbleDialog?.isShowing == true || accessInFlight != null
        // The startup dialog opens only while unbound, allowed by the flags, and not blocked by
        // another dialog or a permission flow.
        val shouldShowStartup = !startupDialogBlocked && introFlags.enabled && !store.prefs.getBoolean("bound", false)
        if (shouldShowStartup) {
            if (!resumed || isFinishing || startDialog?.isShowing == true || consentDialog?.isShowing == true || bubbleDialog?.isShowing == true || store.prefs.getBoolean("bound", false)) return
            val dismissHandler = ActionHandler(this, 5)
            val downloadHandler = ActionHandler(this, 0)
            SetupDialog(this, R.style.SetupDialogTheme).also { dlg ->
                val content = PairingPanel(this, dismissHandler, downloadHandler)
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dlg.setContentView(content)
                dlg.setCanceledOnTouchOutside(true)
                dlg.setCancelable(true)
                dlg.setOnCancelListener(DialogCancelListener(0, dismissHandler))
                dlg.setOnKeyListener(BackKeyListener(0, dismissHandler))
                startDialog = dlg.also { it.show() }
            }
            return
        }
        // Without consent, monitoring and repository work are stopped and only a refresh happens.
        if (!store.consent.isGranted()) { store.stopMonitoring(); ServiceLocator.getRepository(this).cancel(); refresh(); return }
        if (resumed && startDialog?.isShowing != true && store.consent.isGranted()) {
            runCatching { synchronized(store) { } }
            if (store.prefs.getBoolean("bound", false)) {
                // Bound devices ask for a fresh code and restart the service when monitoring was
                // left enabled.
                ServiceLocator.getRepository(this).requestRotation(requestCode = true)
                if (store.prefs.getBoolean("enabled", false)) enableMonitoring(startup = false)
            }
            // Posted so it runs after onResume returns. It re-renders, tries a pending start, then
            // walks the startup permission chain.
            handler.post { screen.render(buildState()); checkPendingMonitor(); requestNextPermission(startup = true); refresh() }
        }
    }

    override fun onStop() {
        super.onStop()
        val completedExternal = introFlags.externalReturn
        // A configuration change or this activity's own external launch or permission flow leaves
        // the dialogs in place. Any other stop resets them, and the intro is re-enabled only while
        // unbound.
        if (!isChangingConfigurations) {
            if (!completedExternal && accessInFlight == null) {
                introFlags.enabled = !store.prefs.getBoolean("bound", false)
                startupStep = null
                consentDialog?.dismiss(); consentDialog = null
                startDialog?.dismiss(); startDialog = null
                bubbleDialog?.dismiss(); bubbleDialog = null
                guideStep = null
            }
        }
    }

    override fun onPause() {
        resumed = false
        // Mark app as no longer in foreground for the service
        store.foreground = false
        // Undoes onResume: the poller stops, the receiver is removed (a failure is ignored), and
        // repository work is cancelled.
        handler.removeCallbacks(poller)
        runCatching { unregisterReceiver(stateReceiver) }
        ServiceLocator.getRepository(this).cancel()
        qrActive = false
        screen.hideOverlay(false)
        screen.clearQr()
        // Dropping the bitmap and its source text forces re-encoding on the next visible refresh
        // and keeps the code out of memory while paused.
        qrBitmap = null
        lastQrText = null
        super.onPause()
    }

    override fun onDestroy() {
        startupStep = null
        // Open dialogs are dismissed before destruction so their windows do not outlive the
        // activity.
        startDialog?.dismiss(); startDialog = null
        bubbleDialog?.dismiss(); bubbleDialog = null
        consentDialog?.dismiss(); consentDialog = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grantResults)
        // Refreshes at once, then posts a second refresh and the next prompt, so the chain
        // continues after the result is applied. It continues in startup mode, so an item the user
        // just refused is not prompted again.
        if (code == 10) { accessInFlight = null; refresh(); handler.post { refresh(); requestNextPermission(startup = true) } }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, result: Int, data: Intent?) { super.onActivityResult(requestCode, result, data); if (requestCode == 11) { accessInFlight = null; handler.post { refresh(); requestNextPermission(startup = true) } } }

    // ── Constants ───────────────────────────────────────────────────────────

    companion object {
        private const val PRIVACY_URL = "https://powerwatch.example/privacy/sensor/"
        private const val DELETION_URL = "https://powerwatch.example/delete-account/"
        /**
         * Minimum spacing between automatic rotation requests in refresh.
         */
        private const val QR_POLL_MS = 5_000L
        /**
         * Side length in pixels of the encoded QR bitmap.
         */
        private const val QR_SIZE = 640
        /**
         * Font scale at or above which bigText is set in the render key.
         */
        private const val BIG_FONT_SCALE = 1.5f
    }

}
