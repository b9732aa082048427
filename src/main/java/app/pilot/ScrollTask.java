/*
 * Runnable that applies a saved vertical scroll position on MainActivity once it is posted, as
 * DialogDismissListener does after a dialog closes. Kinds 0 and 1 scroll the scanner view to
 * scrollY with x fixed at 0, and any other kind passes scrollY to scrollContent.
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
                int requestCode = MainActivity.REQUEST_CODE;
                // scrollTo sets an absolute offset, so running the same task twice leaves the same
                // position.
                mainActivity.getScreen().scannerView.scrollTo(0, scrollY);
                break;
            }
            case 1: {
                int requestCode = MainActivity.REQUEST_CODE;
                mainActivity.getScreen().scannerView.scrollTo(0, scrollY);
                break;
            }
            default: {
                int requestCode = MainActivity.REQUEST_CODE;
                mainActivity.scrollContent(scrollY);
                break;
            }
        }
    }
}
