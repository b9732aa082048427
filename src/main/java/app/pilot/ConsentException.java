/*
 * Checked exception that carries only a message, with no extra fields.
 */
package app.pilot;

public final class ConsentException extends Exception {
    public ConsentException(String message) {
        super(message);
    }
}
