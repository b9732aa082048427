/*
 * Robolectric shadow of android.net.Network, a stand-in for tests only. openConnection(URL) opens
 * the URL with the JVM's own java.net connection; a URL for service.example on the default port
 * is sent to the port of the running stand-in (system property standin.port), keeping the host
 * name so that TLS checks the stand-in certificate. While the phone has no default network (the
 * start's "offline"), it refuses connections to service.example. Everything else ShadowNetwork
 * does is kept.
 * Use with @Config(shadows = ShadowStandInNetwork.class).
 */
package app.standin;

import android.net.ConnectivityManager;
import android.net.Network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowStandInNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().equals(StandInTls.HOST) && (url.getPort() == -1 || url.getPort() == 443)) {
            if (RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
                throw new ConnectException("network unreachable: the phone has no network");
            }
            String port = System.getProperty(StandInHost.PORT_PROPERTY);
            if (port == null) {
                throw new IOException("stand-in server not started (" + StandInHost.PORT_PROPERTY + " unset)");
            }
            url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(port), url.getFile());
        }
        return url.openConnection();
    }
}
