/*
 * Runs several local jobs on one MIDlet logged in once for the class, so each test must leave the
 * contact list on top for the next, and onContactList() waits for that first. The checks read the
 * program's own state: Session's traffic counters for the statistics text, the platform property
 * for the about text, and private statics of Toolkit, reached by reflection, for suspending, idle
 * time and the lock window. The last test opens a chat, has the chat server send a message into
 * it, clears and closes it, and checks the sessions tab.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs: traffic statistics, about, minimize, key lock, clear and close a chat (one MIDlet for all). */
public class LocalJobsTest {
    /**
     * Static because the class-level setup and teardown are static and every test shares the one
     * MIDlet.
     */
    private static MidletHarness h;
    private static UiSteps m;

    @BeforeClass
    public static void start() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        m = new UiSteps(h);
    }

    @AfterClass
    public static void stop() { if (h != null) h.stop(); }

    private static MainScreen main() { return MainScreen.getInstance(); }

    /** Each job starts on the contact list (no window over it) with Bob's row selected. */
    @Before
    public void onContactList() throws Exception {
        // Awaited rather than asserted, giving a window that the previous test closed with its
        // last key press time to go.
        h.await("Bob's row selected", 15000, () -> Toolkit.getTopWindow() == main()
                && "Bob".equals(((UserList) main().getFocusedChild()).getSelectedEntry().getDisplayName()));
    }

    @Test
    public void trafficShowsSentAndReceived() throws Exception {
        m.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        m.pick(AppConstants.statisticMenuText);
        String text = m.message();
        Session s = Session.getInstance();
        // Three lines, each a label, the Session's formatted value and the kilobyte unit, in the
        // order sent, received, total.
        assertTrue(text, text.startsWith(AppConstants.statisticSentAmountText + s.getSentText() + AppConstants.kiloBytesText
                + "\n" + AppConstants.statisticReceivedAmountText + s.getReceivedText() + AppConstants.kiloBytesText
                + "\n" + AppConstants.statisticDataAmountText + s.getSizeText() + AppConstants.kiloBytesText));
        double sent = Double.parseDouble(s.getSentText()), received = Double.parseDouble(s.getReceivedText());
        assertTrue(text, sent > 0 && received > 0);
        assertTrue("HTTP bodies sent are smaller than those received",
                s.httpClient.getBytesSent() < s.httpClient.getBytesReceived());
        // The total must equal sent plus received within 0.0015, allowing for the rounding of the
        // displayed values.
        assertEquals(sent + received, Double.parseDouble(s.getSizeText()), 0.0015);
        // FIRE closes the message so the next test starts on the list.
        m.game(Canvas.FIRE);
    }

    @Test
    public void aboutShowsTheProgramAndMemory() throws Exception {
        m.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        m.pick(AppConstants.aboutMenuText);
        String text = m.message();
        String[] lines = text.split("\n");
        assertEquals("renralia 1.0.1", lines[0]);                  // the descriptor's name, version, revision
        // The model line uses the platform property lower-cased.
        String model = System.getProperty("microedition.platform").toLowerCase();
        assertEquals(AppConstants.aboutModelText + " " + model, lines[1]);
        assertEquals("Klient testowy z lokalnym serwerem.", lines[2]);   // the server's look texts
        assertEquals("http://renralia.example/", lines[4]);
        assertEquals(AppConstants.buildLabel + " 1", lines[6]);
        String kb = AppConstants.kiloBytesText;
        // The memory line ends in two whole kilobyte numbers separated by a slash.
        assertTrue(text, lines[7].matches(AppConstants.aboutMemoryText + " \\d+" + kb + "/\\d+" + kb));
        m.game(Canvas.FIRE);
    }

    /** A private static of Toolkit (what the program keeps of the device's state). */
    private static java.lang.reflect.Field toolkit(String name) throws Exception {
        // getDeclaredField reaches the private static, and callers read or write it with a null
        // receiver.
        java.lang.reflect.Field f = Toolkit.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void minimizesAndComesBack() throws Exception {
        m.menu(Toolkit.LEFT_SOFT, AppConstants.minimizeMenuText);
        // SUSPENDED turns true once the menu entry has hidden the program.
        h.await("sent to the background", 5000, () -> toolkit("SUSPENDED").getBoolean(null));
        // the device brings the program back: its canvas is shown again
        javax.microedition.lcdui.Display.getDisplay(h.midlet()).setCurrent(h.current());
        h.await("back in the foreground", 5000, () -> !toolkit("SUSPENDED").getBoolean(null));
    }

    @Test
    public void locksAfterIdleTimeAndUnlocksWithStarAndOk() throws Exception {
        Toolkit.setKeyLock(true);                                    // as while connecting
        // Moves the last activity 600000 ms, ten minutes, before Toolkit.NOW_MILLIS; the
        // half-second sleep gives the idle check time to run while the key lock is on.
        toolkit("LAST_ACTIVITY").setLong(null, Toolkit.NOW_MILLIS - 600000L);   // ten minutes idle
        Thread.sleep(500);
        assertFalse("no lock while the key lock is on", Toolkit.isPaused());
        Toolkit.setKeyLock(false);
        toolkit("LAST_ACTIVITY").setLong(null, Toolkit.NOW_MILLIS - 600000L);   // ten minutes idle
        h.await("locked after the idle time", 5000, Toolkit::isPaused);
        // The lock screen is the window in LOADING_WINDOW; its third child holds the hint, either
        // of two Toolkit texts.
        Window lock = (Window) toolkit("LOADING_WINDOW").get(null);
        String hint = ((FormItem) lock.children.elementAt(2)).getText();
        assertTrue(hint, hint.equals(Toolkit.UNLOCK_HINT) || hint.equals(Toolkit.LOCKED_MESSAGE));
        m.game(Canvas.FIRE);
        assertTrue("OK alone does not unlock", Toolkit.isPaused());
        // FIRE while locked must not open 1002's chat, so no session exists for it.
        assertNull("the key does not reach the contact list", Session.getInstance().findSessionById(1002));
        // Star, then OK, unlocks.
        h.press('*');
        m.game(Canvas.FIRE);
        h.await("unlocked", 5000, () -> !Toolkit.isPaused());
    }

    @Test
    public void clearsAndClosesAChat() throws Exception {
        m.game(Canvas.FIRE);                                            // Bob's chat
        h.await("chat open", 5000, () -> main().getFocusedChild() instanceof WrappedListView);
        // The chat server sends a message from 1002 to 1001 into the open chat.
        h.chat.sendChat(1002, 1001, "Hello Ann");
        ChatSession bob = Session.getInstance().findSessionById(1002);
        WrappedListView view = (WrappedListView) main().getFocusedChild();
        // Waits for both the session's stored message and a row in the view.
        h.await("message shown", 5000, () -> bob.messages.size() == 1 && view.itemCount() > 0);
        m.menu(Toolkit.LEFT_SOFT, AppConstants.clearChatMenuText);
        // Clearing empties both the stored messages and the view.
        h.await("chat cleared", 5000, () -> bob.messages.isEmpty() && view.itemCount() == 0);
        m.menu(Toolkit.LEFT_SOFT, AppConstants.closeChatMenuText);
        h.await("session closed", 5000, () -> Session.getInstance().findSessionById(1002) == null
                && main().getFocusedChild() instanceof UserList);
        m.game(Canvas.RIGHT);                                           // the sessions tab
        h.await("sessions tab", 5000, () -> main().getFocusedChild() instanceof ChatItem);
        ChatItem sessions = (ChatItem) main().getFocusedChild();
        java.util.List<Object> rows = new java.util.ArrayList<Object>();
        for (int i = 0; i < sessions.itemCount(); i++) rows.add(sessions.itemAt(i));
        // Rows are collected while the sessions tab shows; LEFT then returns to the contact list
        // for the next test before the assertions run.
        m.game(Canvas.LEFT);
        assertFalse("no open chats: " + rows, rows.contains(AppConstants.activeGroupText));
        Chat bobRow = Session.getInstance().getContactById(1002);     // listed among the last chats only
        int header = rows.indexOf(AppConstants.lastGroupText);
        // The closed chat's contact must appear after the last-chats header and have flag 512 set.
        assertTrue(rows.toString(), header >= 0 && header < rows.indexOf(bobRow) && bobRow.hasFlag(512));
    }
}
