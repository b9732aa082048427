/*
 * Static helpers for status and navigation bar appearance, a fixed Ukrainian-language
 * expanded-state description, and the SDK extension version.
 */
package app.pilot;

import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;

public abstract class AccessibilityUtil {
    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        // Mask 8 is APPEARANCE_LIGHT_STATUS_BARS and 16 is APPEARANCE_LIGHT_NAVIGATION_BARS.
        // Passing the mask as the value sets the flag and passing 0 clears it, leaving other flags
        // untouched.
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }

    public static void setExpandedStateDescription(LinearLayout linearLayout) {
        linearLayout.setStateDescription("Розгорнуто");
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }

    public static int getSdkExtensionVersion() {
        // 31 is the API level of Android S, so this reads that extension's version.
        return SdkExtensions.getExtensionVersion(31);
    }
}
