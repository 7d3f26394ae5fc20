/*
 * Starts the app against its own LocalServer, reached as the HTTP proxy, which answers the
 * local.json look file with an empty body. Start-up must stop with an alert whose text ends in c4.
 * Closing that alert must end the MIDlet, with no other alert and no screen built.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;

/** Job: start-up when a look file comes back empty (its own start, so its own class). */
public class StartErrorsJobTest {
    private MidletHarness h;
    private LocalServer http;

    @After
    public void stop() {
        if (h != null) h.stop();
        if (http != null) http.stop();
    }

    @Test
    public void anEmptyLookFileEndsTheStart() throws Exception {
        LocalServer.setVerbose(false);
        // Port 0 takes a free port, which the proxy properties below then point at.
        http = new LocalServer().start(0);
        http.register(LocalServer.P_GFX + "/local.json", r -> LocalServer.Response.json(200, ""));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        h = MidletHarness.start(MidletHarness.MIDLET, MidletHarness.TEST_JAD, false);
        h.await("the look error", 30000, () -> h.current() instanceof Alert);
        String error = ((Alert) h.current()).getString();
        assertTrue(error, error.endsWith("c4"));
        assertTrue(h.command(AppConstants.closeText));
        // Waits for either outcome, so a second, different alert fails the assertion below quickly
        // instead of timing out.
        h.await("ended or shown", 15000, () -> !h.isRunning() || h.current() instanceof Alert && !error.equals(((Alert) h.current()).getString()));
        assertFalse("no screen built without the texts", h.isRunning());
    }
}
