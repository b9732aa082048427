/*
 * No current network to send on; the message is the failure type that
 * TransportUtils.isLocalNoNetworkError recognises.
 */
package app.pilot;

public final class NetworkUnavailableException extends java.io.IOException {
    public NetworkUnavailableException() {
        super("LocalNetworkUnavailable");
    }
}
