package renralia;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;

/** Jobs: access point choice after a failed connection; reconnect after the server drops the connection. */
public class AccessPointJobTest {
    private MidletHarness h;

    @After
    public void stop() {
        // Clears the address override so later tests reach the local server.
        LocalServer.setSocketAddress(null);
        if (h != null) h.stop();
    }

    @Test
    public void choosesAccessPointAndReconnects() throws Exception {
        h = MidletHarness.start();
        int closed;
        // Binds a free port and closes it at once, so connecting there is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        LocalServer.setSocketAddress("127.0.0.1:" + closed); // appmsg names a port nobody listens on
        h.submitLogin("1001", "alpha1");
        h.await("connection failure notice", 20000, () -> h.topTexts().contains(AppConstants.connectionFailedText));
        h.pressAction(Toolkit.FIRE_KEY);
        // The menu order is fixed: one DOWN from Automatycznie selects Internet.
        h.await("access point menu", 5000, () -> h.topTexts().equals("Automatycznie|Internet|WAP Plus|WAP Era|WAP Orange|WAP Play|"));
        LocalServer.setSocketAddress(null); // the server is reachable again
        h.pressAction(Toolkit.DOWN_KEY);
        // Lets the selection move before FIRE is pressed.
        Thread.sleep(200);
        h.pressAction(Toolkit.FIRE_KEY); // Internet: no gateway
        h.awaitLoggedIn();
        assertTrue(h.chat.isOnline(1001));
        assertNull(Session.getInstance().connection.transport.getProxy());

        h.chat.drop(1001); // the connection is lost without a word from the server
        long dropped = System.currentTimeMillis();
        h.await("offline", 5000, () -> !h.chat.isOnline(1001));
        h.await("reconnected", 20000, () -> h.chat.isOnline(1001));
        long after = System.currentTimeMillis() - dropped;
        // After a silent drop, the client must wait at least 4.5 s before it reconnects.
        assertTrue("reconnected after " + after + " ms", after >= 4500);
        h.awaitLoggedIn(); // the import question of the new login answered: while it is open, packets wait

        h.chat.disconnect(1001); // packet 11: the server closes the session, no reconnect
        h.await("offline", 5000, () -> !h.chat.isOnline(1001));
        // waitFor returns false when the condition never holds within 8 s.
        assertFalse("no reconnect after packet 11", h.waitFor(8000, () -> h.chat.isOnline(1001)));
    }
}
