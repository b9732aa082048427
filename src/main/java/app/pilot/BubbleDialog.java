/*
 * Full-screen dialog that hosts a TutorialOverlay, styles its window each time it starts and frees
 * the highlight snapshot when dismissed.
 */
package app.pilot;

import app.common.Encryptor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Window;

import android.app.Activity;

import ua.callatix.sensor.pilot.R;


public final class BubbleDialog extends Dialog {
  public final TutorialOverlay content;

  public BubbleDialog(Activity host, DeviceScreen screen, int initialStep) {
    // Тема диалога.
    super(host, R.style.GuideDialogTheme);
    // Next on the last step closes the guide.
    content = new TutorialOverlay(host, screen, initialStep, new Encryptor(8, this));
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(content);
    // Touches outside do not close it, but back still cancels it.
    setCanceledOnTouchOutside(false);
    setCancelable(true);
  }
  @Override public void dismiss() {
      Bitmap snapshot = content.highlightBitmap;
      // Recycling and nulling the bitmap before closing releases its pixels, and BubbleOverlayView
      // then skips drawing.
      if (snapshot != null) snapshot.recycle();
      content.highlightBitmap = null;
      content.highlightedView = null;
      super.dismiss();
  }

  @Override public void onStart() {
    super.onStart();
    Window window = getWindow();
    if (window != null) {
      Closeables.dimFullScreen(window);
    }
    // Posted to the overlay, so it runs on the UI thread after onStart returns.
    content.post(new ActionRunnable(2, this));
  }
}
