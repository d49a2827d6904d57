/*
 * Stand-in TLS material for the stand-in servers of stubs/: the build makes one self-signed
 * certificate (target/stubs.p12, for localhost, 127.0.0.1 and the real API host names that the
 * JVM's hosts file points here) and the tests and the start trust it, as a device trusts its CAs.
 */
package stubs;

import java.io.FileInputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubTls {
    public static final String PASSWORD = "stubpass";

    private StubTls() {
    }

    /** A server-side context holding the stand-in certificate and its key. */
    public static SSLContext serverContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stubs.p12"))) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
