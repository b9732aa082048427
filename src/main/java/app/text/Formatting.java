/*
 * Message texts built from a fixed prefix and a value.
 */
package app.text;

public final class Formatting {
    private Formatting() {
    }

    public static String concat(Object value, String prefix) {
        return prefix + value;
    }
}
