/*
 * Runnable that applies a saved vertical scroll position on MainActivity once it is posted, as
 * DialogDismissListener does after a dialog closes. Kinds 0 and 1 scroll the screen's scroll view
 * to scrollY with x fixed at 0, and any other kind passes scrollY to showGuide as the guide step.
 */
package app.pilot;

import ua.callatix.sensor.pilot.MainActivity;

public final class ScrollTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int scrollY;

    public ScrollTask(MainActivity mainActivity, int scrollY, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.scrollY = scrollY;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        int scrollY = this.scrollY;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                // scrollTo sets an absolute offset, so running the same task twice leaves the same
                // position.
                mainActivity.getScreen().scrollView.scrollTo(0, scrollY);
                break;
            }
            case 1: {
                mainActivity.getScreen().scrollView.scrollTo(0, scrollY);
                break;
            }
            default: {
                mainActivity.showGuide(scrollY);
                break;
            }
        }
    }
}
