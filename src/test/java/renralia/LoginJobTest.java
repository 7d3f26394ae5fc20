package renralia;

import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** Job: log in — a wrong password, then over the secure transport (the in-app TLS client). */
public class LoginJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void wrongPasswordThenSecureLogin() throws Exception {
        h = MidletHarness.start();
        h.submitLogin("1001", "wrong");
        h.await("wrong-password notice", 15000, () -> h.topTexts().contains(AppConstants.wrongLoginText));
        // A rejected login leaves Ann offline on the server.
        assertFalse(h.chat.isOnline(1001));
        // FIRE dismisses the notice.
        h.pressAction(Toolkit.FIRE_KEY);
        h.await("login screen again", 10000, () -> Toolkit.getTopWindow() instanceof AccountLoginScreen);

        // the secure path: appmsg answers ssl 1, the server speaks TLS 1.0 only, and this device has no ssl://
        h.chat.stop();
        // The server is restarted in TLS mode so the next login takes the secure path.
        h.chat.tls = true;
        h.chat.start(0);
        ImplFactory.registerGCF("ssl", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                throw new ConnectionNotFoundException("no ssl:// on this device");
            }
        });
        h.login("1001", "alpha1");
        h.await("logged in over TLS", 15000, () -> h.chat.isOnline(1001));
        // The session's transport must report TLS, not just a completed login.
        assertTrue(Session.getInstance().connection.transport.isTls());
    }
}
