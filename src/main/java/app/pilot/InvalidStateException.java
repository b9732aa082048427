/*
 * IllegalStateException subtype that only passes its message to the superclass.
 */
package app.pilot;

public final class InvalidStateException extends IllegalStateException {
    public InvalidStateException(String str) {
        super(str);
    }
}
