/*
 * Starts the MIDlet under the harness and logs in as 1001. The server must see 1001 online, both
 * seeded contacts must arrive, and the widgets section must be kept exactly as sent; a screenshot
 * of the main screen is then written to target/screens.
 */
package renralia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Jobs: start-up and look; log in. */
public class StartAndLoginTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void startsWithItsLookAndLogsIn() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        assertTrue(h.chat.isOnline(1001));
        h.await("contacts from the server", 15000, () -> Session.getInstance().getContacts().size() == 2);
        assertEquals("the widgets section kept as sent", "{\"var\":[]}", Session.getInstance().userSettings.widgets);
        h.screenshot("target/screens/main.png");
    }
}
