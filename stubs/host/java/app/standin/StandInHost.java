/*
 * Entry point of the stand-in host, for tests and the start only. start() installs the stand-in
 * AndroidKeyStore provider, makes HttpsURLConnection trust the stand-in certificate, starts a
 * StandInServer on an ephemeral port, puts that port in the system property standin.port (read by
 * ShadowStandInNetwork) and writes it to the port file (system property standin.portFile, default
 * target/stand-in.port). The JVM must run with -Djdk.net.hosts.file=stubs/host/resources/hosts.
 */
package app.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public final class StandInHost {
    public static final String PORT_PROPERTY = "standin.port";
    public static final String PORT_FILE_PROPERTY = "standin.portFile";
    private static StandInServer running;

    private StandInHost() {
    }

    /**
     * Returns the running server, starting one (with empty state) when none runs.
     */
    public static synchronized StandInServer start() throws IOException, GeneralSecurityException, JSONException {
        if (running != null) {
            return running;
        }
        StandInKeyStore.install();
        StandInTls.trustStandIn();
        StandInServer server = StandInServer.start(0);
        System.setProperty(PORT_PROPERTY, Integer.toString(server.port()));
        Path portFile = Path.of(portFile());
        if (portFile.getParent() != null) {
            Files.createDirectories(portFile.getParent());
        }
        Files.writeString(portFile, server.port() + "\n");
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stop();
            running = null;
            System.clearProperty(PORT_PROPERTY);
        }
    }

    static String portFile() {
        return System.getProperty(PORT_FILE_PROPERTY, "target/stand-in.port");
    }
}
