/*
 * Checked exception whose message carries a transport failure code.
 */
package app.pilot;

public final class TransportException extends Exception {
    public TransportException(String code) {
        super(code);
    }
}
