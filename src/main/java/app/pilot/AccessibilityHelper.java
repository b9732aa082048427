/*
 * Marks a TextView as an accessibility heading.
 */
package app.pilot;

import android.widget.TextView;

public abstract class AccessibilityHelper {
    public static void setHeading(TextView view) {
        view.setAccessibilityHeading(true);
    }
}
