/*
 * A send that was not attempted because the mobile traffic budget could not reserve its bytes.
 * The caller reschedules it for Wi-Fi instead of counting a failure.
 */
package app.pilot;

public final class TransportDeferredException extends TransportException {
    public TransportDeferredException(String code) {
        super(code);
    }
}
