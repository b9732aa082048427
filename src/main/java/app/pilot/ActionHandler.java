/*
 * Runs one of several MainActivity actions chosen by kind when invoke() is called, and applies
 * insets to the scroll view when invoke(Insets) is called. Kinds 0 and 4 open fixed URLs. Kind
 * 2 saves the consent choice and then continues with the step that was waiting on it. Kind 3 drops
 * that step and stops monitoring in the store, and any other kind clears a flag and closes the
 * sheet. Both methods return Unit.INSTANCE, and every branch except the two URL kinds ends with
 * mainActivity.refresh() so the screen shows the change.
 */
package app.pilot;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import ua.callatix.sensor.pilot.MainActivity;

public final class ActionHandler implements Function0<Unit>, Function1<Insets, Unit> {
    // Selects which action this handler runs.
    public final int kind;
    public final MainActivity activity;

    public ActionHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                mainActivity.openUrl("https://vendor.example/");
                break;
            }
            case 4: {
                mainActivity.openUrl("https://vendor.example/privacy/sensor/");
                break;
            }
            case 2: {
                StartupStep startupStep = mainActivity.startupStep;
                // The step is applied only while one is pending and the activity is resumed and
                // not finishing; otherwise the tap does nothing and the step stays pending.
                if (startupStep != null && mainActivity.resumed && !mainActivity.isFinishing()) {
                    Object result;
                    try {
                        OutboxDatabase store = mainActivity.store;
                        if (store == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("store");
                            throw null;
                        }
                        // commit() writes synchronously and reports success. A false result is
                        // turned into an exception so it reaches the same catch as a null store
                        // and ends up wrapped in a Result failure.
                        if (!((SharedPreferences) store.consent.host).edit().putInt("acceptedVersion", 1).commit()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        result = unit;
                    } catch (Throwable error) {
                        result = ResultKt.createFailure(error);
                    }
                    if (!(result instanceof Result.Failure)) {
                        // Clearing startupStep before the dialog is dismissed means a repeated tap
                        // finds no step and does nothing.
                        mainActivity.startupStep = null;
                        Dialog dialog = mainActivity.consentDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        mainActivity.consentDialog = null;
                        mainActivity.refresh();
                        // QR (ordinal 0) calls showQr, MONITOR (1) dispatches Screen.MONITOR and
                        // PERMISSIONS (2) calls requestNextPermission(false), so reordering
                        // StartupStep changes which action runs.
                        int ordinal = startupStep.ordinal();
                        if (ordinal == 0) {
                            mainActivity.showQr();
                        } else if (ordinal == 1) {
                            mainActivity.dispatch(Screen.MONITOR);
                        } else {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            mainActivity.requestNextPermission(false);
                        }
                    }
                    // When the save failed, startupStep and the dialog are left untouched, so the
                    // user can tap again after this long toast.
                    if (result instanceof Result.Failure) {
                        Toast.makeText(mainActivity, "Не вдалося зберегти вибір. Повторіть спробу.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 3: {
                // Declining clears the step and the dialog before touching the store, so a store
                // that was never set throws only after the dialog is already gone.
                mainActivity.startupStep = null;
                Dialog dialog = mainActivity.consentDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                mainActivity.consentDialog = null;
                OutboxDatabase store = mainActivity.store;
                if (store == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("store");
                    throw null;
                }
                store.stopMonitoring();
                mainActivity.refresh();
                break;
            }
            default: {
                mainActivity.introFlags.enabled = false;
                Dialog dialog = mainActivity.startDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                mainActivity.startDialog = null;
                mainActivity.refresh();
                break;
            }
        }
        return unit;
    }

    @Override
    public final Unit invoke(Insets safe) {
        Intrinsics.checkNotNullParameter(safe, "safe");
        DeviceScreen screen = this.activity.getScreen();
        int left = safe.left;
        int top = safe.top;
        screen.scrollView.setPadding(left, top, safe.right, safe.bottom);
        return Unit.INSTANCE;
    }
}
