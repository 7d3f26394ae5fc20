/*
 * Seeds two chats for Ann (1001): her message with a picture to Dora (1004), who is neither a
 * contact nor a session, and Bob's text to her. It then logs in and walks the UI. The Sessions tab
 * must list Dora among recent chats, and the archive must show both interlocutors, one day of
 * conversation with Dora, and the message followed by its picture link, which FIRE opens through
 * the platform. Deleting the conversation must then remove Ann's side on the server and from the
 * list, while Dora's copy stays. shown reads the list's private items by reflection.
 */
package renralia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import localserver.State;
import standins.PlatformRequests;

import org.junit.After;
import org.junit.Test;

/** Jobs: last conversations (the Sessions tab) and the archive (Tools, archive). */
public class ArchiveJobTest {
    private MidletHarness h;
    private UiSteps ui;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void recentListThenArchiveByDayAndDelete() throws Exception {
        h = MidletHarness.start();
        ui = new UiSteps(h);
        State st = h.chat.getState();
        h.chat.sendPicture(1001, 1004, "hi Dora", new byte[] {2, 13, 0, 0, 0, -128, 9, 1, 4, 0, 0, 0, 0, 0, 0, 0}); // with a picture
        h.chat.sendChat(1002, 1001, "hello Ann");
        h.login("1001", "alpha1");
        h.await("contacts listed", 10000, () -> Session.getInstance().getContacts().size() == 2);
        Thread.sleep(300);
        ui.game(Canvas.RIGHT); // the Sessions tab fetches the last conversations
        h.await("Dora (no contact, no session) among the recent", 10000, () -> recentUins().contains(1004));

        ui.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        ui.pick(AppConstants.archiveMenuText);
        ArchivePanel archive = ui.top(ArchivePanel.class);
        ArchiveList list = (ArchiveList) archive.children.elementAt(1);
        h.await("both interlocutors", 10000, () -> list.itemCount() == 2);
        // Moves down at most three times until Dora's entry is selected, so the test does not
        // depend on the order in which the two interlocutors are listed.
        for (int i = 0; i < 3 && !(list.getSelectedItem() instanceof Interlocutor
                && "1004".equals(((Interlocutor) list.getSelectedItem()).id)); i++)
            ui.game(Canvas.DOWN);
        ui.game(Canvas.FIRE);
        h.await("Dora's conversations by day", 10000, () -> list.getSelectedItem() instanceof ConversationInfo);
        assertEquals(1, list.itemCount());
        ui.game(Canvas.FIRE);
        h.await("the conversation's message and its picture's link", 10000,
                () -> archive.level == 2 && shown(list).startsWith("hi Dora http"));
        h.screenshot("target/screens/archive-messages.png");
        String link = shown(list).substring(8, shown(list).length() - 1);
        PlatformRequests.clear();
        // The link may sit on a wrapped line below the selection. Each round presses FIRE, waits
        // half a second for the request, and only then moves down, for up to five tries.
        for (int i = 0; i < 5 && !PlatformRequests.requested().contains(link); i++) { // FIRE on the link's line
            ui.game(Canvas.FIRE);
            if (!h.waitFor(500, () -> PlatformRequests.requested().contains(link))) ui.game(Canvas.DOWN);
        }
        assertTrue("the picture's link opened", PlatformRequests.requested().contains(link));

        ui.soft(Toolkit.RIGHT_SOFT); // back to the conversations
        h.await("conversations again", 5000, () -> list.getSelectedItem() instanceof ConversationInfo);
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.removeArchiveMenuText);
        h.await("removal question", 5000, () -> h.topTexts().contains(AppConstants.removeConversationQuestionText));
        ui.soft(Toolkit.LEFT_SOFT);
        h.await("removed on the server", 10000, () -> st.chatBetween(1001, 1004).isEmpty());
        h.await("and from the list", 5000, () -> !(list.getSelectedItem() instanceof ConversationInfo));
        assertEquals("Dora still has it", 1, st.chatBetween(1004, 1001).size());
    }

    private static Vector<Integer> recentUins() {
        Vector<Integer> out = new Vector<Integer>();
        for (Object o : Session.getInstance().getRecentContacts())
            if (o instanceof Chat) out.add(((Chat) o).getUin());
        return out;
    }

    /** The texts of the messages the archive's list shows. */
    private static String shown(ArchiveList list) throws Exception {
        Field f = WrappedListView.class.getDeclaredField("items");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        for (Object o : (Vector<?>) f.get(list)) sb.append(((TextWrapper) o).text).append('|');
        return sb.toString();
    }
}
