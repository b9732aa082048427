/*
 * Text checks for the screens and the traffic budget.
 */
package app.text;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static int indexOf(CharSequence text, String part, int start, boolean ignoreCase) {
        return StringsKt.indexOf(text, part, start, ignoreCase);
    }
}
