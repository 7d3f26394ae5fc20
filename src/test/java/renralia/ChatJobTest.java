/*
 * Runs one logged-in MIDlet against the local chat server for all tests, and each test starts from
 * Bob's open chat. The first test types and sends a message and follows it through the server's
 * typing record, its storage and the delivery mark. It then receives Bob's reply and checks the
 * acknowledgement, the read mark and Bob's typing row. The second test shows that Cecil's message
 * stays unread while another chat is shown and becomes read when his chat opens, and that a typing
 * notice with no stop ends by itself.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import localserver.State;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job: one-to-one chat with typing notices and delivery/read marks (one MIDlet for all tests). */
public class ChatJobTest {
    private static MidletHarness h;
    private static State st;
    private static UiSteps m;

    @BeforeClass
    public static void start() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        st = h.chat.getState();
        m = new UiSteps(h);
    }

    @AfterClass
    public static void stop() { if (h != null) h.stop(); }

    /** Each test starts on the contact list, Bob's row selected, and opens his chat with FIRE. */
    @Before
    public void openBobsChat() throws Exception {
        // A previous test may have left a chat open. The right soft key returns to the contact
        // list, so the FIRE below opens Bob's chat instead of acting inside another chat.
        if (view() != null) h.press(Toolkit.RIGHT_SOFT);                     // back from a chat
        h.await("Bob's row selected", 15000, () -> "Bob".equals(
                ((UserList) MainScreen.getInstance().getFocusedChild()).getSelectedEntry().getDisplayName()));
        m.game(Canvas.FIRE);
        h.await("chat with Bob open", 5000, () -> chat(1002) != null && view() != null);
    }

    private static ChatSession chat(int uin) { return Session.getInstance().findSessionById(uin); }

    private static Message last(int uin) { return (Message) chat(uin).messages.lastElement(); }

    /** The open chat's message list, or null. */
    private static WrappedListView view() {
        FormItem f = MainScreen.getInstance().getFocusedChild();
        return f instanceof WrappedListView ? (WrappedListView) f : null;
    }

    /** The chat's message list shows the typing notice as its last row (messages are laid-out texts). */
    private static boolean typingShown() {
        WrappedListView v = view();
        return v.itemAt(v.itemCount() - 1) instanceof FormItem;
    }

    @Test
    public void chatsWithBob() throws Exception {
        m.game(Canvas.FIRE);                                                  // "write": the device's text box
        h.await("text box", 5000, () -> h.current() instanceof TextBox);
        Thread.sleep(300);                                                   // the box takes its start length
        ((TextBox) h.current()).setString("Hi Bob");
        // The server records Ann's typing target as "uin:value"; here the 6 matches the length of
        // "Hi Bob".
        h.await("own typing notice (89) at the server", 5000,
                () -> "1002:6".equals(st.getAccount(1001).extra.get("typingTo")));
        h.command(Toolkit.OK_LABEL);
        h.await("text in the message input", 5000,
                () -> "Hi Bob".equals(MainScreen.getInstance().getFocusedChild().getText()));
        h.press(Toolkit.LEFT_SOFT);                                          // send
        h.await("server got 125", 5000, () -> st.chatBetween(1001, 1002).size() == 1);
        assertEquals("Hi Bob", st.chatBetween(1001, 1002).get(0).text);
        h.await("delivery mark (135): the not-yet-delivered icon is gone", 5000,
                () -> last(1002).hasFlag(2) && !last(1002).cachedLayout.hasFlag(16));

        // sendChat returns the id of the stored history entry, which the read-mark check looks up.
        long id = h.chat.sendChat(1002, 1001, "Hello Ann");
        h.await("Bob's message in the chat, under his name", 5000, () -> "Hello Ann".equals(last(1002).label)
                && "Bob".equals(((CellLabel) view().getProperty(last(1002).cachedLayout)).label));
        h.await("acknowledged (134)", 5000, () -> st.queueOf(1001).isEmpty());
        h.await("marked read (153)", 5000, () -> st.findHistory(id).read);

        assertTrue(h.chat.pushTyping(1002, 1001, 3));
        h.await("Bob typing", 5000, () -> chat(1002).isTyping() && typingShown());
        FormItem row = (FormItem) view().itemAt(view().itemCount() - 1);
        // The row's width must be at least the sum of its children's widths, so the pencil, the
        // name and the text fit side by side.
        int parts = 0;
        for (Object c : row.children) parts += ((FormItem) c).getRequestedWidth();
        assertTrue("the row laid out for pencil, name and text", row.getRequestedWidth() >= parts);
        h.chat.pushTyping(1002, 1001, 0);
        h.await("Bob stopped typing", 5000, () -> !chat(1002).isTyping() && !typingShown());
    }

    @Test
    public void otherChatIsReadOnlyWhenOpenedAndTypingNoticeExpires() throws Exception {
        long id = h.chat.sendChat(1003, 1001, "Hi from Cecil");
        h.await("Cecil's message received and acknowledged", 5000, () -> chat(1003) != null
                && chat(1003).hasPending() && st.queueOf(1001).isEmpty());
        // The pause gives the client time in which it could send a read mark, so the assertion
        // after it shows that none was sent.
        Thread.sleep(1000);
        assertFalse("not read while Bob's chat is shown", st.findHistory(id).read);
        m.game(Canvas.RIGHT);                                                 // the next chat: Cecil's
        h.await("Cecil's chat shown and marked read", 5000, () -> st.findHistory(id).read
                && "Hi from Cecil".equals(((Message) chat(1003).messages.elementAt(0)).label));

        h.chat.pushTyping(1003, 1001, 2);
        h.await("Cecil typing", 5000, () -> chat(1003).isTyping() && typingShown());
        // The 9 s limit leaves room above the 5 s expiry of the typing indicator.
        h.await("no stop notice: the indicator goes after 5 s", 9000, () -> !chat(1003).isTyping() && !typingShown());
    }
}
