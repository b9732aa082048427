/*
 * Drives MainActivity under Robolectric the way a user would. Each test builds the activity with
 * start(), taps views found by their exact visible text or content description, and checks
 * dialogs, started activities and services, preferences and on-screen labels. setUp resets the
 * shared state: a new server from StandInHost, cleared ServiceLocator.storage and
 * ProbeController.instance, and a sticky battery broadcast reporting AC power. Time moves only
 * through the main looper. tick() advances its clock for countdowns and periodic refreshes, while
 * settle() waits for the repository's background work and then drains the looper. Helpers such as
 * bind() and grantAll() must run before start(), because the tests expect the activity to act on
 * that state as it is created.
 */
package app.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.ViewGroup;
import android.widget.TextView;

import app.standin.StandInHost;
import app.standin.StandInServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ua.callatix.sensor.pilot.MainActivity;
import ua.callatix.sensor.pilot.SensorService;

/** The screen's jobs, one test each, through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Preferences, shadows of system services and the lists of started services and activities are
     * all read through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set by start(). recreate() replaces the instance, so activity must be fetched from the
     * controller again afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server. bind() confirms codes on it, and the upload tests read
        // the events it received.
        server = StandInHost.start();
        // Clearing both singletons makes ServiceLocator build a fresh store and repository.
        // Without this, state from an earlier test would carry over.
        ServiceLocator.storage = null;
        ProbeController.instance = null;
        // AC power is the starting state. statusCardFollowsTheTickAndTheStateBroadcast later
        // reposts the broadcast with 0 to switch the card to battery.
        plug(BatteryManager.BATTERY_PLUGGED_AC);
    }

    @After
    public void tearDown() {
        // The activity is wound down in lifecycle order. The null check covers a test that failed
        // before reaching start().
        if (controller != null) controller.pause().stop().destroy();
        // Runs whatever the destruction posted, so nothing is left on the looper for the next
        // test.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setupDialogOnFirstStartOpensTheDownloadLinkAndClosesOnOutsideTapAndBack() {
        start();
        Dialog setup = activity.startDialog;
        assertTrue(setup.isShowing());
        tap("Завантажити «Світло»");
        // The download label starts a view intent, and the next started activity carries its link.
        assertEquals("https://vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Leaving and returning here keeps the dialog open, because the app was left through the
        // dialog's own link.
        controller.pause().stop().restart().resume();
        assertTrue("kept while away on its own link", setup.isShowing());
        // A tap near the window's top-left corner closes the setup dialog and also clears
        // activity.startDialog.
        tapAt(setup, 4, 4);
        assertFalse(setup.isShowing());
        assertNull(activity.startDialog);

        // A plain leave and return, not through the link, offers a new setup dialog.
        controller.pause().stop().restart().resume();
        Dialog again = activity.startDialog;
        assertTrue("offered again after leaving the app", again.isShowing());
        // Back, sent as a key down and up pair, closes this one as well.
        back(again);
        assertFalse(again.isShowing());
    }

    @Test
    public void consentOnTheFirstQrTapDeclinesOnBackOpensThePrivacyLinkAndAcceptShowsTheCode() throws Exception {
        start();
        // The setup dialog must close first. Otherwise findIn searches only inside it and cannot
        // reach the refresh label on the screen.
        back(activity.startDialog);
        tap("Оновити");
        ConsentDialog consent = activity.consentDialog;
        assertTrue(consent.isShowing());
        assertTrue(shown("Передавання даних"));
        // Calls the link's onClick directly with the body text view, as a tap on the link would,
        // and expects the privacy link to open.
        consent.contentView.policyLink.onClick(consent.contentView.bodyText);
        assertEquals("https://vendor.example/privacy/sensor/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Back declines consent: the dialog closes and nothing is granted.
        back(consent);
        assertFalse(consent.isShowing());
        assertFalse(activity.store.consent.isGranted());

        // Because declining stored nothing, the next refresh tap asks for consent again. Accepting
        // closes the dialog and clears activity.consentDialog.
        tap("Оновити");
        tap("Погоджуюсь");
        assertNull(activity.consentDialog);
        assertTrue(activity.store.consent.isGranted());
        // The code arrives from background work, so settle before reading the six-digit PIN.
        settle();
        assertTrue(pinCode().matches("\\d{6}"));
    }

    @Test
    public void refreshOnTheOpenCardOfAConsentedUnboundStartGetsACode() throws Exception {
        // Version 1 stored as accepted counts as consent given. The refresh tap below therefore
        // goes straight to a code with no consent dialog.
        app.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE).edit().putInt("acceptedVersion", 1).commit();
        start();
        back(activity.startDialog);
        tap("Оновити");
        settle();
        assertTrue(pinCode().matches("\\d{6}"));
    }

    @Test
    public void consentOnThePermissionAndMonitorTapsContinuesTheWaitingStep() throws Exception {
        // A bound sensor with consent then withdrawn. Both the permissions tap and the start tap
        // must now ask for consent first.
        bind(true);
        revokeConsent();
        start();
        tap("Дозволи");
        // (-20, -20) lies outside the floating consent dialog. The dialog closes without granting
        // consent, and no permission is requested.
        tapAt(activity.consentDialog, -20, -20);
        assertNull(activity.consentDialog);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        tap("Дозволи");
        tap("Погоджуюсь");
        // Accepting resumes the step that waited on consent. The notification permission is the
        // first permission asked for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With permissions granted and consent withdrawn again, a restart brings back the start
        // action on the monitor card.
        grantAll();
        revokeConsent();
        restart();
        tap("Запустити");
        assertTrue(activity.consentDialog.isShowing());
        tap("Погоджуюсь");
        // Accepting consent here starts SensorService directly, with no further tap.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void generatingTheQrCodeShowsImageCodeAndCountdownRefreshesCollapsesAndExpires() throws Exception {
        // Consent is stored but there is no binding, so the setup dialog still appears and is
        // closed with back.
        TestHost.consentedStore();
        start();
        back(activity.startDialog);
        // Expands the connection card so the generate button is reachable.
        tap("Підключення датчика");
        tap("Згенерувати QR-код");
        settle();
        DeviceScreen screen = activity.getScreen();
        assertEquals(View.VISIBLE, screen.qrImage.getVisibility());
        assertNotNull(screen.qrImage.getDrawable());
        String code = pinCode();
        assertTrue(code.matches("\\d{6}"));
        String countdown = screen.timerLabel.getText().toString();
        // Two seconds of looper time must change the countdown text.
        tick(2);
        assertNotEquals(countdown, activity.getScreen().timerLabel.getText().toString());

        // Setting the code's window end to now makes it expire on the next tick. The timer then
        // shows 00:00 and the expired-code notice appears.
        activity.store.cachedWindowEnd = SystemClock.elapsedRealtime();
        tick(1);
        assertEquals("00:00", activity.getScreen().timerLabel.getText().toString());
        assertTrue(shown("Код недійсний. Онови його!"));
        // A long press on the notice copies a diagnostic report. Its first line is the
        // CALLATIX_QR_DIAGNOSTIC header.
        find("Код недійсний. Онови його!").performLongClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("CALLATIX_QR_DIAGNOSTIC\n"));
        // Refreshing replaces the expired code with a different one and removes the notice.
        tap("Оновити");
        settle();
        assertNotEquals(code, pinCode());
        assertFalse(shown("Код недійсний. Онови його!"));

        // A second tap on the card header collapses it. The manual-entry label hides and the
        // generate button shows again.
        tap("Підключення датчика");
        assertFalse(shown("Код для ручного введення"));
        assertTrue(shown("Згенерувати QR-код"));
    }

    @Test
    public void monitoringStartsByItselfAfterBindingStopsAndStartsAgain() throws Exception {
        bind(true);
        grantAll();
        start();
        // Once the sensor is bound and permissions are granted, starting the activity starts
        // SensorService with no tap.
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Stopping stops the service and stores enabled as false. Starting reverses both, and the
        // card offers stop again.
        tap("Зупинити");
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activity.store.prefs.getBoolean("enabled", true));
        tap("Запустити");
        assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.store.prefs.getBoolean("enabled", false));
        assertTrue(shown("Зупинити"));
    }

    @Test
    public void sendNowAsksTheServiceForASampleAndRetryDrainsTheQueue() throws Exception {
        OutboxDatabase store = bind(true);
        grantAll();
        store.prefs.edit().putBoolean("enabled", true).commit();
        start();
        // Clears the service start made during start(), so the next started service is the one
        // caused by the send tap.
        shadowOf(app).clearStartedServices();
        tap("Надіслати");
        assertEquals("ua.callatix.sensor.pilot.SAMPLE", shadowOf(app).getNextStartedService().getAction());

        // Monitoring is turned off, and an urgent sample is queued directly into the outbox under
        // the current binding state.
        store.prefs.edit().putBoolean("enabled", false).commit();
        JSONObject queued = new SampleEventBuilder(store.bootId).buildSample("on", SystemClock.elapsedRealtime(), null, true);
        store.enqueue(store.deviceState.getState(), queued, true);
        // One second of looper time passes, then the retry tap must upload the queued event: the
        // server holds its eventId afterwards.
        tick(1);
        tap("Повторити");
        settle();
        assertTrue(server.events().containsKey(queued.getString("eventId")));
    }

    @Test
    public void permissionChainWalksNotificationBatteryBackgroundAndTheCardFollows() throws Exception {
        // Bound with nothing granted. The setup card shows and the activity asks for the
        // notification permission by itself, with request code 10.
        bind(true);
        start();
        assertTrue(shown("Налаштуйте датчик"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric records permission requests but never answers them, so the granted result is
        // delivered by hand.
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // The next step in the chain is the battery optimisation settings screen, started for a
        // result.
        ShadowActivity.IntentForResult battery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.intent.getAction());
        // The exemption is set before the result comes back. After a tick the setup card is gone.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(battery.intent, Activity.RESULT_OK, null);
        tick(1);
        assertFalse(shown("Налаштуйте датчик"));

        // Turning background restriction on makes the permissions tap open the app details
        // settings instead.
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        tick(1);
        tap("Дозволи");
        Intent background = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, background.getAction());

        // Lifting the restriction and enabling power saving before the result arrives makes the
        // card show the power-saving warning. Its action opens the battery saver settings.
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        shadowOf(activity).receiveResult(background, Activity.RESULT_OK, null);
        tick(1);
        assertTrue(shown("Енергозбереження"));
        tap("Налаштувати");
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void boundSensorWhoseOwnerHasNotPaidDoesNotStartMonitoring() throws Exception {
        // Confirmed without payment, so the subscription state ends up inactive.
        bind(false);
        start();
        tap("Дозволи");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Consuming this activity leaves the battery settings intent as the next one read below.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's prompt
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The notification permission is granted by hand, as in the permission chain test. The
        // next permissions tap then moves on to battery optimisation.
        activity.onRequestPermissionsResult(10, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        tap("Дозволи");
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        tick(1);
        assertFalse(shown("Налаштуйте датчик"));
        // Even with setup complete, no service starts. That holds after the battery result and
        // after dispatching Screen.MONITOR directly, and enabled stays false.
        assertEquals("inactive", activity.store.prefs.getString("subscriptionState", null));
        assertNull(shadowOf(app).getNextStartedService());
        activity.dispatch(Screen.MONITOR);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.store.prefs.getBoolean("enabled", false));
    }

    @Test
    public void detailsShowPhoneRestrictionsPrivacyAndDeletionLinks() throws Exception {
        bind(false);
        grantAll();
        // The manufacturer is set before start(), and the details section is then expected to
        // offer a restrictions row.
        ShadowBuild.setManufacturer("samsung");
        start();
        // The privacy row stays hidden until details are expanded, and hides again once they
        // collapse.
        assertFalse(shown("Політика конфіденційності"));
        tap("Деталі та налаштування датчика");
        tap("Обмеження");
        // Restrictions opens the app details settings. The privacy and deletion rows each start a
        // view intent with its link.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        tap("Політика конфіденційності");
        assertEquals("https://powerwatch.example/privacy/sensor/", shadowOf(activity).getNextStartedActivity().getDataString());
        tap("Видалити дані датчика");
        assertEquals("https://powerwatch.example/delete-account/", shadowOf(activity).getNextStartedActivity().getDataString());
        tap("Деталі та налаштування датчика");
        assertFalse(shown("Політика конфіденційності"));
    }

    @Test
    public void guideStepsBackAndNextHighlightsAndSurvivesRotation() throws Exception {
        bind(false);
        grantAll();
        start();
        tap("Як налаштувати?");
        BubbleDialog guide = activity.bubbleDialog;
        assertTrue(guide.isShowing());
        assertTrue(shown("Крок 1. Покажіть код"));
        // Back on the first step leaves stepIndex at 0.
        tap("Назад");
        assertEquals(0, guide.content.stepIndex);
        tap("Далі");
        assertTrue(shown("Крок 2. Оберіть адресу у «Світлі»"));
        // Setting step 0 directly and redrawing the highlight must point it at the QR button.
        guide.content.stepIndex = 0;
        guide.content.updateHighlight();
        assertEquals(activity.getScreen().qrButton, guide.content.highlightedView);
        // The keyboard opens and leaves 60 dp under a status bar that ends at the target's top.
        int[] target = new int[2], overlay = new int[2];
        activity.getScreen().qrButton.getLocationOnScreen(target);
        guide.content.getLocationOnScreen(overlay);
        // top is the target's offset below the overlay's top. The status bar takes top, and the
        // keyboard covers all but 60 dp below it. Example: height 1000, top 300 and 60 px at 1 px
        // per dp give a bottom inset of 640.
        int top = target[1] - overlay[1], dp60 = guide.content.dp(60);
        guide.content.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, top, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, guide.content.getHeight() - top - dp60)).build());
        ShadowLooper.idleMainLooper();
        // Squeezed that tightly, the guide must stay open.
        assertTrue(guide.isShowing());
        // Setting step 1 before recreating lets the test check that the step survives rotation.
        guide.content.stepIndex = 1;

        // recreate() builds a new MainActivity, so the field and the dialog reference are fetched
        // again.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        guide = activity.bubbleDialog;
        assertTrue(guide.isShowing());
        assertEquals(1, guide.content.stepIndex);
        // At most five next taps walk through the remaining steps. The loop stops as soon as the
        // guide closes itself.
        for (int i = 0; i < 5 && activity.bubbleDialog != null; i++) tap("Далі");
        assertNull(activity.bubbleDialog);
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertNull("a closed guide stays closed after rotation", activity.bubbleDialog);
    }

    @Test
    public void statusCardFollowsTheTickAndTheStateBroadcast() throws Exception {
        OutboxDatabase store = bind(true);
        grantAll();
        store.prefs.edit().putBoolean("enabled", true).commit();
        start();
        // settle waits for the status fetch, so the bound address, AC power and the
        // waiting-for-first-signal line can be checked.
        settle();
        assertTrue(shown("Kyiv, Khreshchatyk 1"));
        assertTrue(shown("Від мережі"));
        assertTrue(shown("Очікуємо перший сигнал"));

        // Battery unplugged (0) and lastAck stamped with the current time. After a tick the card
        // shows battery power and a signal time.
        plug(0);
        store.prefs.edit().putLong("lastAck", System.currentTimeMillis()).commit();
        tick(1);
        assertTrue(shown("Від батареї"));
        assertTrue(activity.getScreen().signalLabel.getText().toString().startsWith("Сигнал о "));

        // The connection error shows only once the STATE broadcast, addressed to this package,
        // reaches the activity. The label also carries the queue count, 0.
        store.prefs.edit().putString("lastError", "connection").commit();
        app.sendBroadcast(new Intent("ua.callatix.sensor.pilot.STATE").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(shown("Зв’язок втрачено · 0 в черзі"));
    }

    @Test
    public void pullToRefreshShowsThePromptAndAsksForANewCode() throws Exception {
        bind(false);
        grantAll();
        start();
        tap("Згенерувати QR-код");
        settle();
        String code = pinCode();
        activity.store.cachedWindowEnd = SystemClock.elapsedRealtime();
        tick(1);
        DeviceScreen screen = activity.getScreen();
        // The drag must pass the trigger distance of twice 72 dp plus 100 px, for example 244 px
        // at 1 px per dp.
        float pull = screen.dpToPx(72) * 2 + 100;
        // Down at y = 10, then a move to 60, then a move a full pull further shows the refresh
        // label. Lifting at that point hides it and asks for a new code.
        touch(screen.scrollView, MotionEvent.ACTION_DOWN, 10);
        touch(screen.scrollView, MotionEvent.ACTION_MOVE, 60);
        touch(screen.scrollView, MotionEvent.ACTION_MOVE, 60 + pull);
        assertEquals(View.VISIBLE, screen.refreshLabel.getVisibility());
        touch(screen.scrollView, MotionEvent.ACTION_UP, 60 + pull);
        assertEquals(View.GONE, screen.refreshLabel.getVisibility());
        settle();
        assertNotEquals(code, pinCode());
    }

    @Test
    public void rotationKeepsDetailsTheCollapsedQrAndTheDismissedSetupDialog() {
        TestHost.consentedStore();
        start();
        back(activity.startDialog);
        tap("Підключення датчика");
        tap("Деталі та налаштування датчика");
        // After rotation the setup dialog stays closed, details stay open, and the QR card stays
        // collapsed with its generate button.
        controller.recreate();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        assertNull(activity.startDialog);
        assertTrue(shown("Політика конфіденційності"));
        assertTrue(shown("Згенерувати QR-код"));
    }

    // ---- the user's hands and the host's clock

    private void start() {
        // setup() runs the activity through create, start, resume and visible. The idle then runs
        // what it posted while starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private void restart() {
        // Leaves and returns the way a user switching apps would, then runs what the return
        // posted.
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /** A bound sensor (consent given), paired through the stand-in server; paid: its owner has paid. */
    private OutboxDatabase bind(boolean paid) throws Exception {
        // The first rotation request fetches a code. The server confirms that code for an address,
        // paid or not, and the second request, with its last argument true, leaves the store
        // bound.
        OutboxDatabase store = TestHost.consentedStore();
        ProbeController probe = ServiceLocator.getRepository(app);
        probe.requestRotation(false, false, false);
        TestHost.settle(probe);
        if (paid) TestHost.confirmPaid(server, store.cachedKey, "Kyiv, Khreshchatyk 1");
        else server.confirm(store.cachedKey, "Kyiv, Khreshchatyk 1");
        probe.requestRotation(false, false, true);
        TestHost.settle(probe);
        return store;
    }

    private void revokeConsent() {
        // acceptedVersion 0 counts as consent not given, while 1 counts as given in
        // refreshOnTheOpenCardOfAConsentedUnboundStartGetsACode.
        app.getSharedPreferences("sensor_data_consent", Context.MODE_PRIVATE).edit().putInt("acceptedVersion", 0).commit();
    }

    private void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants only notifications and the battery exemption. Background restriction and power
        // saving keep their shadow defaults.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private void plug(int plugged) {
        // Sent sticky, so a later registration for ACTION_BATTERY_CHANGED receives this value at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private void settle() throws Exception {
        // Waits for the repository's background work first, then drains the main-looper callbacks
        // it posted.
        TestHost.settle(ServiceLocator.getRepository(app));
        ShadowLooper.idleMainLooper();
    }

    private void tick(int seconds) {
        // Advances the looper clock and runs each delayed post that falls due. For example, a
        // callback posted 1000 ms ahead runs within tick(1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void tap(String text) {
        // Clicks the clickable ancestor of the matching view, then runs the looper so the click's
        // effects are visible.
        find(text).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void back(Dialog dialog) {
        // Both key events are sent because a dialog acts on back only on a key up that follows its
        // down.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    /** A tap at this point of the dialog's window (negative: outside a floating window). */
    private void tapAt(Dialog dialog, float x, float y) {
        // Both events share one down time. x and y are relative to the dialog's window.
        long now = SystemClock.uptimeMillis();
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 100 and only y changes, so the view sees a purely vertical drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    private String pinCode() {
        return activity.getScreen().pinCodeView.getCode();
    }

    private boolean shown(String text) {
        // Counts only visible views, since find skips any subtree that is not shown.
        return findIn(text) != null;
    }

    /** The clickable view showing this text or description: in the top open dialog, else on the screen. */
    private View find(String text) {
        View found = findIn(text);
        // On failure the message lists every visible text on the activity's window, each followed
        // by |.
        assertNotNull("nothing visible reads \"" + text + "\" in " + texts(activity.getWindow().getDecorView()), found);
        // Climbs to the nearest clickable or long-clickable ancestor, because a label often sits
        // inside a clickable row. It stops at the root, whose parent is not a View.
        while (!found.isClickable() && !found.isLongClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        return found;
    }

    private View findIn(String text) {
        // The last dialog still showing, in the order Robolectric recorded them, counts as the top
        // one. With none showing, the activity's window is searched.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) top = dialog;
        }
        return find(top != null ? top.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
    }

    private static String texts(View view) {
        // Hidden subtrees add nothing. A TextView adds its text plus | and its children are not
        // visited.
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static View find(View view, String text) {
        // Depth-first in child order, and the first match wins. A view matches on the exact text
        // of a TextView or on its exact content description.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
