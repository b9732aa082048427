/*
 * Static helpers for status and navigation bar appearance, a fixed Ukrainian-language
 * expanded-state description, and the SDK extension version.
 */
package app.pilot;

import android.os.Build;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;
import android.widget.LinearLayout;

public abstract class AccessibilityUtil {
    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        // Mask 8 is APPEARANCE_LIGHT_STATUS_BARS and 16 is APPEARANCE_LIGHT_NAVIGATION_BARS.
        // Passing the mask as the value sets the flag and passing 0 clears it, leaving other flags
        // untouched.
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setExpandedStateDescription(LinearLayout linearLayout) {
        linearLayout.setStateDescription("Розгорнуто");
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static int getSdkExtensionVersion() {
        // 31 is the API level of Android S, so this reads that extension's version.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }
}
