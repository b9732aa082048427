/*
 * Runs one of several MainActivity actions chosen by kind when a() is called, and applies insets
 * to the scanner view when b() is called with an InsetsCompat. Kinds 0 and 4 open fixed URLs. Kind
 * 2 saves the consent choice and then continues with the step that was waiting on it. Kind 3 drops
 * that step and resets the store, and any other kind clears a flag and closes the sheet. Both
 * methods return Unit.INSTANCE, and every branch except the two URL kinds ends with
 * mainActivity.refresh() so the screen shows the change.
 */
package app.pilot;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import compat.InsetsCompat;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import ua.callatix.sensor.pilot.MainActivity;

public final class ActionHandler implements U.a_2, U.l_2 {
    // Selects which action this handler runs.
    public final int kind;
    public final MainActivity activity;

    public ActionHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                int requestCode = MainActivity.REQUEST_CODE;
                mainActivity.openUrl("https://vendor.example/");
                break;
            }
            case 4: {
                int requestCode = MainActivity.REQUEST_CODE;
                mainActivity.openUrl("https://vendor.example/privacy/sensor/");
                break;
            }
            case 2: {
                StartupStep startupStep = mainActivity.pendingStep;
                // The step is applied only while one is pending and the activity is resumed and
                // not finishing; otherwise the tap does nothing and the step stays pending.
                if (startupStep != null && mainActivity.resumed && !mainActivity.isFinishing()) {
                    Object result;
                    try {
                        OutboxDatabase appComponents = mainActivity.store;
                        if (appComponents == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            throw null;
                        }
                        // commit() writes synchronously and reports success. A false result is
                        // turned into an exception so it reaches the same catch as a null store
                        // and ends up wrapped in M.c_2.
                        if (!((SharedPreferences) appComponents.consent.host).edit().putInt("acceptedVersion", 1).commit()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        result = unit;
                    } catch (Throwable error) {
                        result = new M.c_2(error);
                    }
                    if (!(result instanceof M.c_2)) {
                        // Clearing pendingStep before the dialog is dismissed means a repeated tap
                        // finds no step and does nothing.
                        mainActivity.pendingStep = null;
                        Dialog dialog = mainActivity.dialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        mainActivity.dialog = null;
                        mainActivity.refresh();
                        // QR (ordinal 0) calls startQr, MONITOR (1) switches to ActionType.MONITOR
                        // and PERMISSIONS (2) calls showPermissions(false), so reordering
                        // StartupStep changes which action runs.
                        int ordinal = startupStep.ordinal();
                        if (ordinal == 0) {
                            mainActivity.startQr();
                        } else if (ordinal == 1) {
                            mainActivity.switchTo(ActionType.MONITOR);
                        } else {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            mainActivity.showPermissions(false);
                        }
                    }
                    // When the save failed, pendingStep and the dialog are left untouched, so the
                    // user can tap again after this long toast.
                    if (M.d_2.a(result) != null) {
                        Toast.makeText(mainActivity, "Не вдалося зберегти вибір. Повторіть спробу.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 3: {
                // Declining clears the step and the dialog before touching the store, so a store
                // that was never set throws only after the dialog is already gone.
                mainActivity.pendingStep = null;
                Dialog dialog2 = mainActivity.dialog;
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                mainActivity.dialog = null;
                OutboxDatabase appComponents3 = mainActivity.store;
                if (appComponents3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                appComponents3.reset();
                mainActivity.refresh();
                break;
            }
            default: {
                mainActivity.flags.enabled = false;
                Dialog dialog3 = mainActivity.sheet;
                if (dialog3 != null) {
                    dialog3.dismiss();
                }
                mainActivity.sheet = null;
                mainActivity.refresh();
                break;
            }
        }
        return unit;
    }

    @Override
    public final Object b(Object obj) {
        InsetsCompat insetsCompat = (InsetsCompat) obj;
        int requestCode = MainActivity.REQUEST_CODE;
        // obj must be a non-null InsetsCompat; any other type fails the cast above before this
        // check runs.
        Intrinsics.checkNotNullParameter(insetsCompat, "safe");
        DeviceScreen screen = this.activity.getScreen();
        int left = insetsCompat.left;
        int top = insetsCompat.top;
        screen.scannerView.setPadding(left, top, insetsCompat.right, insetsCompat.bottom);
        return Unit.INSTANCE;
    }
}
