/*
 * Runs the conference job end to end against the local server. Ann creates a conference with Bob
 * and Cecil through the menus, sends a line, receives one from Bob, sees members join and leave,
 * and then leaves. Most steps are a key press followed by an await on either the window tree or
 * the server State. The static helpers shows, downTo, focused and createConference are also used
 * by ConferenceErrorsJobTest.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Job: conferences (create from chosen contacts, send, receive, members joining and leaving, leave, errors). */
public class ConferenceJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    /**
     * Each game-action press is followed by 200 ms so the UI handles it before the next key or
     * check.
     */
    private static void key(MidletHarness h, int gameAction) throws InterruptedException {
        h.pressAction(gameAction);
        Thread.sleep(200);
    }

    private void key(int gameAction) throws InterruptedException { key(h, gameAction); }

    /** Whether some item of the window tree under o shows this text. */
    static boolean shows(Object o, String text) {
        // Only FormItems carry text to compare. Widgets are searched depth-first through their
        // children, stopping at the first match.
        if (o instanceof FormItem && text.equals(((FormItem) o).getText()))
            return true;
        if (o instanceof Widget && ((Widget) o).children != null)
            for (Object c : ((Widget) o).children)
                if (shows(c, text)) return true;
        return false;
    }

    /** Presses down (at most 10 times) until the top window's innermost focused item shows text. */
    private static void downTo(MidletHarness h, String text) throws InterruptedException {
        // Stops after ten presses even if the text never gets focus, so a missing entry leaves
        // focus on whatever item was reached.
        for (int i = 0; i < 10 && !text.equals(UiSteps.text(focused())); i++)
            key(h, Canvas.DOWN);
    }

    private static FormItem focused() {
        FormItem f = Toolkit.getTopWindow().getFocusedChild();
        while (f != null && f.getFocusedChild() != null && f.getFocusedChild() != f) f = f.getFocusedChild();
        return f;
    }

    /** Tools → "create conference", the named contacts checked, "create" pressed. */
    static void createConference(MidletHarness h, String... names) throws Exception {
        h.press(Toolkit.LEFT_SOFT);                                   // main menu, "tools" focused
        h.await("main menu", 5000, () -> Toolkit.getTopWindow() != Toolkit.getRootWindow());
        key(h, Canvas.FIRE);                                         // tools submenu
        downTo(h, AppConstants.createConferenceMenuText);
        key(h, Canvas.FIRE);
        // Names are checked only once the conference form is on top.
        h.await("conference form", 5000, () -> Toolkit.getTopWindow() instanceof ConferenceForm);
        for (String name : names) {
            downTo(h, name);
            key(h, Canvas.FIRE);
        }
        // Presses create without waiting; callers await the result on the server or on screen.
        h.press(Toolkit.LEFT_SOFT);
    }

    private static ChatSession session(long id) { return Session.getInstance().findSessionById(id); }

    @Test
    public void createsAConferenceTalksInItAndLeaves() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        h.await("contacts", 15000, () -> Session.getInstance().getContacts().size() == 2);
        final State st = h.chat.getState();
        createConference(h, "Bob", "Cecil");
        // Three members at the server: Ann and the two chosen contacts.
        h.await("conference at the server (71, 144)", 10000, () -> st.conferencesOf(1001).size() == 1
                && st.conferencesOf(1001).get(0).members.size() == 3);
        final long id = st.conferencesOf(1001).get(0).id;
        // The session is found by the server's conference id, and the main screen lists the other
        // members by name.
        h.await("conference open (147)", 5000, () -> session(id) != null
                && shows(MainScreen.getInstance(), "Bob, Cecil"));

        key(Canvas.FIRE);                                            // "write": the device's text box
        h.await("text box", 5000, () -> h.current() instanceof TextBox);
        ((TextBox) h.current()).setString("Hi all");
        h.command(Toolkit.OK_LABEL);
        h.await("text in the input", 5000, () -> "Hi all".equals(MainScreen.getInstance().getFocusedChild().getText()));
        h.press(Toolkit.LEFT_SOFT);                                  // send (141)
        // One entry in Bob's history shows the server relayed the line. It carries the conference
        // id and also involves Cecil.
        h.await("server relayed it to Bob and Cecil", 5000, () -> st.historyOf(1002).size() == 1);
        State.HistoryEntry sent = st.historyOf(1002).get(0);
        assertEquals(id, sent.conferenceId);
        assertEquals("Hi all", sent.text);
        assertTrue(sent.involves(1003));

        // Bob's message is injected from the server side, as if his own client had sent it.
        h.chat.sendConferenceMessage(1002, id, "Hello from Bob");   // 136
        h.await("Bob's message in the conference", 5000,
                () -> "Hello from Bob".equals(((Message) session(id).messages.lastElement()).label));
        // Ann's server queue empties once the client acknowledges the message.
        h.await("acknowledged (134 kind 2)", 5000, () -> st.queueOf(1001).isEmpty());

        assertTrue(h.chat.changeConferenceMember(id, 1004, true));  // 158 joined
        // 1004 is not one of Ann's contacts, so the member list shows her number in place of a
        // name.
        h.await("Dora (not a contact: her number) joined", 5000,
                () -> shows(MainScreen.getInstance(), "Bob, Cecil, 1004"));
        assertTrue(h.chat.changeConferenceMember(id, 1003, false)); // 158 left
        h.await("Cecil left", 5000, () -> shows(MainScreen.getInstance(), "Bob, 1004"));
        h.screenshot("/tmp/build-jobF/conference.png");

        h.press(Toolkit.LEFT_SOFT);                                  // session menu
        h.await("session menu", 5000, () -> Toolkit.getTopWindow() != Toolkit.getRootWindow());
        downTo(h, AppConstants.leaveChatMenuText);
        key(Canvas.FIRE);                                            // leave (82)
        // Leaving is checked twice: first Ann is gone from the server's member list, then the
        // session is closed locally.
        h.await("left at the server", 5000, () -> !st.getConference(id).members.contains(1001));
        h.await("conference closed", 5000, () -> session(id) == null);
    }
}
