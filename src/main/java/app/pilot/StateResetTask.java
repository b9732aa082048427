/*
 * Calls ProbeController.refresh on its target with the same arguments for every kind. For kind 0
 * it first clears target.pendingRefresh while holding the target's monitor, and it releases the
 * monitor before refreshing.
 */
package app.pilot;

public final class StateResetTask implements Runnable {
   public final int kind;
   public final ProbeController target;

   public StateResetTask(ProbeController target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      ProbeController target = this.target;
      switch(kind) {
      case 0:
         synchronized(target) {
            target.pendingRefresh = null;
         }

         target.refresh();
         break;
      case 1:
         target.refresh();
         break;
      default:
         target.refresh();
      }

   }
}
