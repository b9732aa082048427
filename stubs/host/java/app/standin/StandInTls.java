/*
 * Stand-in TLS material for the stand-in server, for tests and the start only. The PKCS12 file
 * stand-in-tls.p12 (a resource beside this code) holds a self-signed certificate for
 * service.example and its key. serverContext serves it; trustStandIn makes the JVM's default
 * HttpsURLConnection socket factory trust that certificate, and only it.
 */
package app.standin;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInTls {
    public static final String HOST = "service.example";
    static final String RESOURCE = "/stand-in-tls.p12";
    static final char[] PASSWORD = "stand-in-tls".toCharArray();

    private StandInTls() {
    }

    static KeyStore load() throws IOException, GeneralSecurityException {
        try (InputStream in = StandInTls.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("stand-in resource missing: " + RESOURCE);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD);
            return store;
        }
    }

    // Default providers: under Robolectric, Conscrypt (installed first) serves TLS, otherwise SunJSSE.
    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void trustStandIn() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, load().getCertificate(HOST));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
