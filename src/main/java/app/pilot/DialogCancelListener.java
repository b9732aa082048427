/*
 * Runs an ActionHandler when a dialog is cancelled. For kind 0 the target is the handler itself;
 * for any other kind the target is a ConsentDialog, and its listener field runs. A target of the
 * wrong type fails the cast with ClassCastException.
 */
package app.pilot;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
   public final int kind;
   public final Object target;

   public DialogCancelListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      switch(this.kind) {
      case 0:
         ((Function0)this.target).invoke();
         break;
      default:
         ((ConsentDialog)this.target).listener.invoke();
      }

   }
}
