/*
 * The TLS 1.0 listener of the secure path: ChatServer's TLS mode and the loopback
 * servers of the crypto tests.  The key is a self-signed RSA key made once per JVM with the JDK's
 * keytool.  The client's own TLS stack offers only TLS 1.0 with suites 0x0035 and 0x0004, which
 * the JDK disables by default: context() lifts that for this JVM alone through a test-only
 * security setting (jdk.tls.disabledAlgorithms emptied), before any TLS use.
 */
package localserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class TlsKeys {

    /** The suites the client offers: 0x0035 and 0x0004. */
    public static final String[] CLIENT_SUITES = {"TLS_RSA_WITH_AES_256_CBC_SHA", "SSL_RSA_WITH_RC4_128_MD5"};

    private static SSLContext context;

    private TlsKeys() {
    }

    /** The server context with the self-signed key (made on first use). */
    public static synchronized SSLContext context() throws IOException {
        if (context != null) return context;
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        char[] pass = "changeit".toCharArray();
        File ks = File.createTempFile("localserver-tls", ".p12");
        ks.delete();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).start();
            while (p.getInputStream().read() != -1) {
            }
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            return context = c;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS key: " + e, e);
        } finally {
            ks.delete();
        }
    }

    /** A TLS 1.0 server socket on 127.0.0.1:port (0 = any free port) with only these suites. */
    public static SSLServerSocket listen(int port, String... suites) throws IOException {
        SSLServerSocket s = (SSLServerSocket) context().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        s.setEnabledProtocols(new String[] {"TLSv1"});
        s.setEnabledCipherSuites(suites);
        return s;
    }
}
