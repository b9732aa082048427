/*
 * When a dialog is dismissed, clears the activity's bubbleDialog and posts a kind 0 ScrollTask to
 * the scroll view. The task restores the saved position later through the view's message queue
 * rather than inside the dismiss callback.
 */
package app.pilot;

import android.content.DialogInterface;

import ua.callatix.sensor.pilot.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final int position;

    public DialogDismissListener(MainActivity mainActivity, int position) {
        this.activity = mainActivity;
        this.position = position;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.bubbleDialog = null;
        mainActivity.getScreen().scrollView.post(new ScrollTask(mainActivity, this.position, 0));
    }
}
