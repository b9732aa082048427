/*
 * The start, for this host only: starts the app under Robolectric as a phone would, with the
 * stand-in server and the device stand-ins running, and applies the user's steps given in the
 * system property "steps" (comma-separated):
 *   tap:TEXT      click the visible view whose text or description is TEXT (top dialog first)
 *   hold:TEXT     long-press it
 *   outside       tap outside the open dialog (screen corner)
 *   back          press back (to the top dialog, the screen, or to leave a launched screen)
 *   wait:SECONDS  let time pass (the clock and real time, so the server's expiries follow)
 *   confirm[:LABEL] confirm the shown six-digit code with the stand-in server's companion
 *                 command (a separate JVM), as the companion app would
 *   rotate        turn the phone (the activity is recreated)
 *   allow, deny   answer the open system prompt or settings screen the app asked for (allow
 *                 grants what it asks for there) and return to the app
 *   offline, online  the phone loses or regains its network (no default network; the stand-in
 *                 network refuses connections meanwhile)
 *   saver:on|off  battery saver; restrict:on|off  the phone's background restriction of the app
 *   pull          drag the screen down with a finger and let go (pull-to-refresh)
 * After the start and after each step it prints the visible texts of the screen and of any open
 * dialog, the toasts shown during the step and the clipboard when it changed, and saves
 * target/start/step-N.png. It plays the host's part only: it starts and stops
 * the services the app asks for, shows launched screens as "opened", and returns from them on
 * back. Not a test: excluded from "mvn test", run with -Dtest=StandInStart (see README "Start").
 */
package app.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.os.BatteryManager;

import app.pilot.ProbeController;
import app.pilot.ServiceLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ua.callatix.sensor.pilot.MainActivity;
import ua.callatix.sensor.pilot.SensorService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StandInStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<SensorService> service;
    private int serviceStarts;
    /** A screen the app launched that the user is now in; back returns from it. */
    private Intent away;
    /** An open system permission prompt: its request code and permissions. */
    private ShadowActivity.PermissionsRequest prompt;
    private ShadowActivity.PermissionsRequest lastPrompt;
    private int step;
    private int toastsShown;
    private String clipboard;

    @Test
    public void start() throws Exception {
        StandInHost.start();
        ServiceLocator.storage = null;
        ProbeController.instance = null;
        // The phone is a Samsung (a brand whose restriction settings the app offers) on a charger.
        ShadowBuild.setManufacturer("samsung");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        show("start");
        String steps = System.getProperty("steps", "");
        for (String given : steps.split(",")) {
            String s = given.trim();
            if (s.isEmpty()) continue;
            apply(s);
            settle();
            show(s);
        }
    }

    private void apply(String s) throws Exception {
        String arg = s.contains(":") ? s.substring(s.indexOf(':') + 1).trim() : "";
        String verb = s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
        switch (verb) {
            case "tap":
                find(arg).performClick();
                break;
            case "hold":
                find(arg).performLongClick();
                break;
            case "outside":
                outside();
                break;
            case "back":
                back();
                break;
            case "wait":
                long ms = (long) (Double.parseDouble(arg) * 1000);
                for (long done = 0; done < ms; done += 100) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                }
                break;
            case "confirm":
                confirm(arg);
                break;
            case "allow":
            case "deny":
                answer(verb.equals("allow"));
                break;
            case "offline":
            case "online":
                shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(verb.equals("online"));
                break;
            case "saver":
                shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(arg.equals("on"));
                app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
                break;
            case "restrict":
                shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(arg.equals("on"));
                break;
            case "pull":
                pull();
                break;
            case "rotate":
                boolean land = app.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                controller.recreate();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s);
        }
    }

    /** The visible view with this text or description, in the top dialog or else the screen. */
    private View find(String text) {
        List<Window> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i).getDecorView(), text);
            if (found != null) {
                while (!found.isClickable() && !found.isLongClickable() && found.getParent() instanceof View) {
                    found = (View) found.getParent();
                }
                return found;
            }
            if (i > 0) break; // an open dialog takes the taps
        }
        throw new IllegalStateException("nothing visible reads \"" + text + "\"");
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view.getContentDescription() != null && text.equals(view.getContentDescription().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void outside() {
        Dialog dialog = topDialog();
        if (dialog == null) throw new IllegalStateException("no dialog is open");
        View decor = dialog.getWindow().getDecorView();
        int[] offset = offset(decor);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 4, 4, 0);
            event.offsetLocation(-offset[0], -offset[1]);
            dialog.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A finger drags the screen down by 320 dp in steps and lets go. */
    private void pull() {
        View decor = controller.get().getWindow().getDecorView();
        float dp = app.getResources().getDisplayMetrics().density;
        float x = decor.getWidth() / 2f;
        float y = decor.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 17; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 17 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 16L * i, action, x, y + Math.min(i, 16) * 20 * dp, 0);
            decor.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The user allows or denies in the system prompt or settings screen the app opened. */
    private void answer(boolean allow) {
        MainActivity activity = controller.get();
        if (prompt != null) {
            ShadowActivity.PermissionsRequest asked = prompt;
            prompt = null;
            if (allow) shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            controller.resume();
            return;
        }
        if (away == null) throw new IllegalStateException("no system prompt or settings screen is open");
        if (allow) {
            String action = String.valueOf(away.getAction());
            if (action.equals(Settings.ACTION_APP_NOTIFICATION_SETTINGS)) {
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
            } else if (action.equals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) {
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            } else if (action.equals(Settings.ACTION_BATTERY_SAVER_SETTINGS)) {
                shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
            } else if (action.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
            }
        }
        back();
    }

    private void back() {
        if (away != null) {
            // Leaving the launched screen: the app gets its result (if it asked for one) and resumes.
            Intent left = away;
            away = null;
            MainActivity activity = controller.get();
            ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(left)) {
                shadowOf(activity).receiveResult(left, Activity.RESULT_OK, null);
            }
            controller.restart().resume();
            return;
        }
        Dialog dialog = topDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (dialog != null) dialog.dispatchKeyEvent(key);
            else controller.get().dispatchKeyEvent(key);
        }
    }

    private void confirm(String label) throws Exception {
        String code = null;
        for (String text : texts(controller.get().getWindow().getDecorView())) {
            if (text.matches("\\d{6}")) code = text;
        }
        if (code == null) throw new IllegalStateException("no six-digit code is shown");
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file", "stubs/host/resources/hosts"),
                "-D" + StandInHost.PORT_FILE_PROPERTY + "=" + StandInHost.portFile(),
                "-cp", classPath, "app.standin.StandInServer", "confirm", code));
        if (!label.isEmpty()) command.add(label);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println("companion: StandInServer confirm " + code + (label.isEmpty() ? "" : " " + label)
                + " -> exit " + process.waitFor() + ": " + out);
    }

    /** Runs what is due on the main thread until the repository's worker is idle, as the host. */
    private void settle() throws InterruptedException {
        ProbeController probe = ServiceLocator.getRepository(app);
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 3; i++) {
            ShadowLooper.idleMainLooper();
            host();
            Thread.sleep(50);
            boolean busy;
            synchronized (probe) {
                busy = probe.probing || probe.pending;
            }
            quiet = busy ? 0 : quiet + 1;
        }
        ShadowLooper.idleMainLooper();
    }

    /** The host's part: services the app starts or stops, and screens it launches. */
    private void host() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(SensorService.class, intent).create();
            else service.withIntent(intent);
            service.startCommand(0, ++serviceStarts);
            System.out.println("host: service started " + intent);
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            stopService("stopped " + intent);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService("stopped itself");
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        if (asked != null && prompt == null && asked != lastPrompt) {
            lastPrompt = prompt = asked;
            controller.pause();
            System.out.println("host: system asks for " + String.join(", ", asked.requestedPermissions) + " (allow/deny)");
        }
        Intent launched = shadowOf(controller.get()).peekNextStartedActivity();
        if (launched != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(launched.getAction())) {
            shadowOf(controller.get()).getNextStartedActivity(); // shown as the prompt above
        } else if (launched != null && away == null) {
            shadowOf(controller.get()).getNextStartedActivity();
            away = launched;
            controller.pause().stop();
            System.out.println("host: opened " + launched + " (back returns)");
        }
    }

    private void stopService(String why) {
        if (service == null) return;
        service.destroy();
        service = null;
        System.out.println("host: service " + why);
    }

    private List<Window> windows() {
        List<Window> windows = new ArrayList<>();
        windows.add(controller.get().getWindow());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) windows.add(dialog.getWindow());
        }
        return windows;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) top = dialog;
        }
        return top;
    }

    private void show(String what) throws Exception {
        System.out.println();
        System.out.println("== step " + step + ": " + what + (away != null ? "  [app left for " + away.getAction() + "]" : ""));
        List<Toast> toasts = shadowOf(app).getShownToasts();
        Field toastText = ShadowToast.class.getDeclaredField("text");
        toastText.setAccessible(true);
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + toastText.get(shadowOf(toasts.get(toastsShown))));
        }
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        String copied = clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText());
        if (copied != null && !copied.equals(clipboard)) {
            System.out.println("clipboard: " + copied.replace("\n", " / "));
        }
        clipboard = copied;
        List<Window> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            Window window = windows.get(i);
            System.out.println(i == 0 ? "-- screen" : "-- dialog " + window.getCallback().getClass().getSimpleName());
            for (String text : texts(window.getDecorView())) System.out.println("   " + text);
        }
        File file = new File("target/start/step-" + step + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            screenshot(windows).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
        step++;
    }

    /** The visible texts in drawing order; a row of one-character cells reads as one text. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            text = text.replace("\n\n", " / ").replace("\n", " ");
            if (!text.isEmpty()) texts.add(view.isEnabled() ? text : text + " (disabled)");
            return;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getContentDescription() != null) {
            texts.add("[image: " + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder cells = new StringBuilder();
            boolean allCells = group.getChildCount() > 1;
            for (int i = 0; i < group.getChildCount() && allCells; i++) {
                View child = group.getChildAt(i);
                allCells = child instanceof TextView && ((TextView) child).getText().length() <= 1;
                if (allCells) cells.append(((TextView) child).getText());
            }
            if (allCells) {
                if (cells.length() > 0) texts.add(cells.toString());
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    private Bitmap screenshot(List<Window> windows) {
        View screen = windows.get(0).getDecorView();
        int width = Math.max(1, screen.getWidth());
        int height = Math.max(1, screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (int i = 1; i < windows.size(); i++) {
            Window window = windows.get(i);
            View decor = window.getDecorView();
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(window.getAttributes().dimAmount * 255), 0, 0, 0));
            }
            int[] offset = offset(decor);
            canvas.save();
            canvas.translate(offset[0], offset[1]);
            decor.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** Where a dialog window sits on the screen: centred, as the window manager puts a floating one. */
    private int[] offset(View decor) {
        View screen = controller.get().getWindow().getDecorView();
        return new int[] {Math.max(0, (screen.getWidth() - decor.getWidth()) / 2), Math.max(0, (screen.getHeight() - decor.getHeight()) / 2)};
    }
}
