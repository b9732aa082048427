/*
 * Holds the fixed pairing guide content as static SensorGuideStep values: one standalone step,
 * backgroundStep, and the ordered list steps of four more. Each step is built from two escaped
 * strings, a list of Integer ids, a single int id and a boolean, and nothing is computed, so every
 * value comes straight from these constructor calls. The class is abstract and has only static
 * members, so callers read the fields without making an instance. Both fields are filled once,
 * when the class is initialized.
 */
package app.pilot;

import java.util.List;

import kotlin.collections.CollectionsKt;
import ua.callatix.sensor.pilot.R;

public abstract class PairingSteps {
   /**
    * Kept outside steps, so code that walks the list never reaches this step; within this file it
    * is referenced only through this field.
    */
   public static final SensorGuideStep backgroundStep = new SensorGuideStep(
      "\u0414\u043e\u0437\u0432\u043e\u043b\u044c\u0442\u0435 \u0440\u043e\u0431\u043e\u0442\u0443",
      "\u0423 \u00ab\u0414\u043e\u0437\u0432\u043e\u043b\u0430\u0445\u00bb \u0443\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c \u0441\u043f\u043e\u0432\u0456\u0449\u0435\u043d\u043d\u044f \u0439 \u0440\u043e\u0431\u043e\u0442\u0443 \u0443 \u0444\u043e\u043d\u0456.",
      CollectionsKt.listOf(new Integer[]{R.id.permission_action_button, R.id.permission_card}),
      R.drawable.guide_mascot_background,
      false
   );
   /**
    * It is final and assigned exactly once, in the static block below.
    */
   public static final List<SensorGuideStep> steps;

   static {
      // Static initializers run in source order, so backgroundStep already exists when this list
      // is built. Steps without ids pass an empty list rather than a built list, and only the
      // second step sets the final flag to true.
      steps = CollectionsKt.listOf(new SensorGuideStep[]{
         new SensorGuideStep(
            "\u041f\u043e\u043a\u0430\u0436\u0456\u0442\u044c \u043a\u043e\u0434",
            "\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0456-\u0434\u0430\u0442\u0447\u0438\u043a\u0443 \u043d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c \u00ab\u0417\u0433\u0435\u043d\u0435\u0440\u0443\u0432\u0430\u0442\u0438 QR-\u043a\u043e\u0434\u00bb.",
            CollectionsKt.listOf(new Integer[]{R.id.qr_heading, R.id.qr_button}),
            R.drawable.guide_mascot_show_code,
            false
         ),
         new SensorGuideStep(
            "\u041e\u0431\u0435\u0440\u0456\u0442\u044c \u0430\u0434\u0440\u0435\u0441\u0443 \u0443 \u00ab\u0421\u0432\u0456\u0442\u043b\u0456\u00bb",
            "\u041d\u0430 \u0456\u043d\u0448\u043e\u043c\u0443 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0456 \u043e\u0431\u0435\u0440\u0456\u0442\u044c \u0430\u0434\u0440\u0435\u0441\u0443 \u0432 \u00ab\u0421\u0432\u0456\u0442\u043b\u0456\u00bb. \u0412 \u00ab\u041e\u043f\u0446\u0456\u0457\u00bb \u2192 \u00ab\u0414\u0430\u0442\u0447\u0438\u043a\u0438\u00bb \u043d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c \u0437\u043d\u0430\u0447\u043e\u043a \u043f\u0456\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044f.",
            CollectionsKt.emptyList(),
            R.drawable.guide_mascot_address,
            true
         ),
         new SensorGuideStep(
            "\u041f\u0456\u0434\u0442\u0432\u0435\u0440\u0434\u044c\u0442\u0435 \u043f\u0456\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043d\u044f",
            "\u0412\u0456\u0434\u0441\u043a\u0430\u043d\u0443\u0439\u0442\u0435 QR \u0437 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430-\u0434\u0430\u0442\u0447\u0438\u043a\u0430 \u0430\u0431\u043e \u0432\u0438\u0431\u0435\u0440\u0456\u0442\u044c \u00ab\u0412\u0432\u0435\u0441\u0442\u0438 \u043a\u043e\u0434\u00bb \u0439 \u0432\u0432\u0435\u0434\u0456\u0442\u044c \u0448\u0456\u0441\u0442\u044c \u0446\u0438\u0444\u0440. \u041d\u0430\u0442\u0438\u0441\u043d\u0456\u0442\u044c \u00ab\u041f\u0456\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0438\u00bb.",
            CollectionsKt.emptyList(),
            R.drawable.guide_mascot_confirm,
            false
         ),
         new SensorGuideStep(
            "\u041f\u0435\u0440\u0435\u0432\u0456\u0440\u0442\u0435 \u043f\u0435\u0440\u0448\u0438\u0439 \u0441\u0438\u0433\u043d\u0430\u043b",
            "\u0414\u0430\u0442\u0447\u0438\u043a \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c\u0441\u044f \u0441\u0430\u043c. \u041a\u043e\u043b\u0438 \u0437\u2019\u044f\u0432\u0438\u0442\u044c\u0441\u044f \u0447\u0430\u0441 \u0441\u0438\u0433\u043d\u0430\u043b\u0443, \u043c\u043e\u0436\u043d\u0430 \u0432\u0438\u043c\u043a\u043d\u0443\u0442\u0438 \u0435\u043a\u0440\u0430\u043d. \u042f\u043a\u0449\u043e Wi\u2011Fi \u0437\u043d\u0438\u043a\u0430\u0454 \u0431\u0435\u0437 \u0441\u0432\u0456\u0442\u043b\u0430, \u0443\u0432\u0456\u043c\u043a\u043d\u0456\u0442\u044c \u043c\u043e\u0431\u0456\u043b\u044c\u043d\u0456 \u0434\u0430\u043d\u0456.",
            CollectionsKt.listOf(new Integer[]{R.id.monitor_button, R.id.status_row}),
            R.drawable.guide_mascot_first_signal,
            false
         )
      });
   }
}
