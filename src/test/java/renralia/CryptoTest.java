package renralia;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TlsStream with DefaultCipherSpec (TLS 1.0) against the JDK's TLS server, and the login SHA-1.
 */
public class CryptoTest {
    private static final char[] PASS = "changeit".toCharArray();
    private static SSLContext serverContext;

    @BeforeClass
    public static void setUp() throws Exception {
        // TLS 1.0, RC4, MD5 and TLS_RSA_* are disabled by default; re-enable them before any SSL use.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        File dir = Files.createTempDirectory("crypto-test").toFile();
        dir.deleteOnExit();
        File ks = new File(dir, "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        while (p.getInputStream().read() != -1) {
        }
        assertEquals("keytool failed", 0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, PASS);
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    @Test
    public void handshakeAndEchoWithAes256CbcSha() throws Exception {
        echo("TLS_RSA_WITH_AES_256_CBC_SHA");
    }

    @Test
    public void handshakeAndEchoWithRc4Md5() throws Exception {
        echo("SSL_RSA_WITH_RC4_128_MD5"); // 0x0004
    }

    // The server accepts only TLS 1.0 and suite; it echoes the client's bytes upper-cased.
    private void echo(String suite) throws Exception {
        final SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "TLSv1" });
        server.setEnabledCipherSuites(new String[] { suite });
        server.setSoTimeout(20000);
        final String[] seen = new String[2];
        Thread t = new Thread() {
            public void run() {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.setSoTimeout(20000);
                    byte[] buf = new byte[5000];
                    new DataInputStream(s.getInputStream()).readFully(buf);
                    s.getOutputStream().write(new String(buf, "ISO-8859-1").toUpperCase().getBytes("ISO-8859-1"));
                    s.getOutputStream().flush();
                    seen[0] = s.getSession().getProtocol() + " " + s.getSession().getCipherSuite();
                } catch (Exception e) {
                    seen[1] = e.toString();
                }
            }
        };
        t.start();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            socket.setSoTimeout(20000);
            TlsStream tls = new TlsStream(socket.getInputStream(), socket.getOutputStream());
            tls.setCipherSpec(new DefaultCipherSpec()); // throws if the handshake fails
            StringBuffer sent = new StringBuffer();
            while (sent.length() < 5000)
                sent.append("hello tls ").append(sent.length()).append(' ');
            sent.setLength(5000);
            OutputStream out = tls.getOutputStream();
            out.write(sent.toString().getBytes("ISO-8859-1"));
            out.flush();
            byte[] back = new byte[5000];
            new DataInputStream(tls.getInputStream()).readFully(back);
            assertEquals(sent.toString().toUpperCase(), new String(back, "ISO-8859-1"));
        } finally {
            t.join(20000);
            server.close();
        }
        assertNull("server failed: " + seen[1], seen[1]);
        assertEquals("TLSv1 " + suite, seen[0]);
    }

    @Test
    public void loginDigestIsSha1() {
        HashB digest = new HashB();
        byte[] abc = { 'a', 'b', 'c' };
        digest.update(abc, 0, 3);
        byte[] out = new byte[digest.digestLength()];
        digest.digest(out, 0);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new String(HexCodec.encode(out)));
        assertEquals(20, digest.length());
    }
}
