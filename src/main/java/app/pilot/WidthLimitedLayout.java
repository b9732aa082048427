/*
 * A LinearLayout whose kind picks the source of the density and the width cap: kind 0 uses a
 * PairingPanel and caps at 520 dp, and kind 1 uses a DeviceScreen and caps at 414 dp.
 */
package app.pilot;

import android.app.Activity;
import android.widget.LinearLayout;

public final class WidthLimitedLayout extends LinearLayout {
   public final int kind;
   public final Object target;

   public WidthLimitedLayout(Activity activity, PairingPanel panel) {
      super(activity);
      this.kind = 0;
      this.target = panel;
   }

   public WidthLimitedLayout(DeviceScreen screen, Activity activity) {
      super(activity);
      this.kind = 1;
      this.target = screen;
   }

   // Caps the measured width to a fixed dp size.
   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      if (this.kind != 0) {
         DeviceScreen screen = (DeviceScreen)this.target;
         super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(screen.dpToPx(414), MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY), heightMeasureSpec);
         screen.getClass();
      } else {
         PairingPanel panel = (PairingPanel)this.target;
         // The children are measured against an exact width equal to the smaller of the cap and
         // the parent's offered size, while the height spec passes through unchanged. At density 3
         // on a 1080 px parent, min(1560, 1080) gives 1080.
         super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(panel.dp(520), MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.EXACTLY), heightMeasureSpec);
      }
   }
}
