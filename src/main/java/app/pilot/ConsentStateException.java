/*
 * Checked exception that carries only a message, with no extra fields.
 */
package app.pilot;

public final class ConsentStateException extends Exception {
    public ConsentStateException(String message) {
        super(message);
    }
}
