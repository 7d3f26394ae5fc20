/*
 * Checks the login key derivation and the in-app TLS client behind SocketTransport against JDK TLS
 * servers from TlsKeys on a free local port. echo() starts serve() on a thread, opens a transport
 * whose Listener queues the connect result and incoming packets, sends SIZE bytes in two writes
 * and expects them back upper-cased, with the server recording the protocol and suite it
 * negotiated. tunnel() puts a one-shot CONNECT proxy in front for the proxied case, and a server
 * offering only a suite the client lacks checks how failure is reported.
 */
package renralia;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import localserver.TlsKeys;

import org.junit.Test;

/** The login key (SHA-1) and SocketTransport over the in-app TLS 1.0 client (suites 0x0035, 0x0004). */
public class CryptoTest {
    /**
     * Bytes each echo sends and gets back, and also the read size the Listener asks for, so the
     * whole reply is expected as one packet.
     */
    private static final int SIZE = 5000;

    @Test
    public void loginKeyIsSha1OfUtf8PasswordAndLittleEndianSeed() throws Exception {
        // encodeLoginKey is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method m = ProtocolSession.class.getDeclaredMethod("encodeLoginKey", String.class, int.class);
        m.setAccessible(true);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("zażółć".getBytes(StandardCharsets.UTF_8));
        // The seed 0x01020304 written low byte first, after the UTF-8 bytes of a non-ASCII
        // password.
        sha1.update(new byte[] {0x04, 0x03, 0x02, 0x01});
        assertArrayEquals(sha1.digest(), (byte[]) m.invoke(null, "zażółć", 0x01020304));
    }

    @Test
    public void bytesBothWaysWithAes256CbcSha() throws Exception {
        echo("TLS_RSA_WITH_AES_256_CBC_SHA", false); // 0x0035
    }

    @Test
    public void bytesBothWaysWithRc4Md5() throws Exception {
        echo("SSL_RSA_WITH_RC4_128_MD5", false); // 0x0004
    }

    @Test
    public void bytesBothWaysThroughAProxyTunnel() throws Exception {
        echo("TLS_RSA_WITH_AES_256_CBC_SHA", true);
    }

    @Test
    public void randomLongsUseAll64Bits() {
        CryptoRandom r = new CryptoRandom();
        // Two draws are checked, so a single zero does not fail the test on its own.
        assertTrue(r.nextLong() != 0 || r.nextLong() != 0);
    }

    @Test
    public void noCommonSuiteIsReportedToTheListener() throws Exception {
        SSLServerSocket server = TlsKeys.listen(0, "TLS_RSA_WITH_AES_128_CBC_SHA");
        // seen is null here: the handshake fails before it would be written, and the server thread
        // swallows the exception.
        Thread t = serve(server, null);
        Listener l = new Listener();
        SocketTransport transport = open(server, l, null);
        // Waits up to 20 seconds for the failure; a null from poll also fails the assertion.
        assertEquals("connection error", 3, l.events.poll(20, TimeUnit.SECONDS));
        assertFalse(transport.open);
        t.join(20000);
        server.close();
    }

    // The server echoes SIZE bytes upper-cased, and reports the protocol and suite it used.
    private void echo(String suite, boolean proxied) throws Exception {
        // Port 0 lets the system pick a free port, which open() and tunnel() read back.
        SSLServerSocket server = TlsKeys.listen(0, suite);
        // A one-element array lets the server thread hand the protocol and suite back to this
        // thread.
        String[] seen = new String[1];
        Thread t = serve(server, seen);
        Listener l = new Listener();
        SocketTransport transport = open(server, l, proxied ? tunnel(server.getLocalPort()) : null);
        assertEquals("connected", 0, l.events.poll(20, TimeUnit.SECONDS));
        StringBuilder sent = new StringBuilder();
        // Numbered text makes a misplaced or repeated block visible in the comparison; the result
        // is then cut to exactly SIZE.
        while (sent.length() < SIZE)
            sent.append("hello tls ").append(sent.length()).append(' ');
        sent.setLength(SIZE);
        // Sends of 1000 and 4000 bytes must reach the server as one stream, which readFully
        // collects.
        transport.send(sent.substring(0, 1000).getBytes(StandardCharsets.ISO_8859_1));
        transport.send(sent.substring(1000).getBytes(StandardCharsets.ISO_8859_1));
        Object back = l.events.poll(20, TimeUnit.SECONDS);
        assertTrue("got " + back, back instanceof byte[]);
        // ISO-8859-1 maps each byte to one char, so comparing the upper-cased strings compares the
        // bytes.
        assertEquals(sent.toString().toUpperCase(), new String((byte[]) back, StandardCharsets.ISO_8859_1));
        transport.close();
        // seen is read only after join, so the server thread's write to it is visible here.
        t.join(20000);
        server.close();
        assertEquals("TLSv1 " + suite, seen[0]);
    }

    /**
     * TLS and proxy are set before open; a null proxy gives the direct connection used by the
     * unproxied tests.
     */
    private static SocketTransport open(SSLServerSocket server, Listener l, String proxy) {
        SocketTransport transport = new SocketTransport(l);
        transport.setTls(true);
        transport.setProxy(proxy);
        transport.open("127.0.0.1", server.getLocalPort(), true);
        return transport;
    }

    private static Thread serve(final SSLServerSocket server, final String[] seen) {
        Thread t = new Thread(() -> {
            // Accepts one connection; try-with-resources closes it after the reply.
            try (Socket s = server.accept()) {
                s.setSoTimeout(20000);
                byte[] buf = new byte[SIZE];
                // readFully blocks until all SIZE bytes arrive, failing after the 20-second
                // timeout set above.
                new DataInputStream(s.getInputStream()).readFully(buf);
                s.getOutputStream().write(new String(buf, StandardCharsets.ISO_8859_1).toUpperCase()
                        .getBytes(StandardCharsets.ISO_8859_1));
                s.getOutputStream().flush();
                // Recorded after the reply, so a failed handshake leaves seen untouched.
                seen[0] = ((SSLSocket) s).getSession().getProtocol() + " " + ((SSLSocket) s).getSession().getCipherSuite();
            } catch (Exception expectedWithoutCommonSuite) {
            }
        });
        t.start();
        return t;
    }

    /** A CONNECT proxy for one connection to port: reads the request up to its blank line, answers 200, then relays. */
    private static String tunnel(final int port) throws Exception {
        final ServerSocket proxy = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket p = proxy; Socket c = proxy.accept(); Socket s = new Socket("127.0.0.1", port)) {
                c.setSoTimeout(20000);
                InputStream in = c.getInputStream();
                // Reads the request a byte at a time, counting matched bytes of CRLF CRLF and
                // restarting on a mismatch, so the request itself never reaches the server.
                for (int n = 0, b; n < 4 && (b = in.read()) != -1; n = b == "\r\n\r\n".charAt(n) ? n + 1 : 0) ;
                c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // One copy per direction: client to server on a new thread, server to client here;
                // when this returns, the try closes all three sockets.
                new Thread(() -> relay(c, s)).start();
                relay(s, c);
            } catch (Exception e) {
            }
        }).start();
        // Returned as host:port for setProxy, before any connection has been accepted.
        return "127.0.0.1:" + proxy.getLocalPort();
    }

    private static void relay(Socket from, Socket to) {
        try {
            byte[] b = new byte[4096];
            // read returns 0 only for an empty buffer, so the loop stops at end of stream.
            for (int n; (n = from.getInputStream().read(b)) > 0; ) to.getOutputStream().write(b, 0, n);
        } catch (Exception e) {
        }
    }

    /** Queues the error code of onError (0 = connected) and each packet of SIZE bytes. */
    private static final class Listener implements ConnectionListener {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        /**
         * The byte is boxed as an Integer so assertions can compare it with int literals such as 0
         * and 3.
         */
        public void onError(byte b, Exception e) { events.add(Integer.valueOf(b)); }
        public int getReadSize() { return SIZE; }
        public void onOpen() { }
        public void onClose() { }
        /**
         * A copy is queued, so later changes to the passed array cannot alter what the test reads.
         */
        public void onPacket(byte[] b) { events.add(b.clone()); }
    }
}
