/*
 * The server no longer knows this pinned, unbound installation; the caller enrolls a recovery
 * installation with TransportManager.enrollRecovery.
 */
package app.pilot;

public final class InstallationMissingException extends TransportException {
    public InstallationMissingException(String code) {
        super(code);
    }
}
