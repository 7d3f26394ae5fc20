/*
 * Checks that an archive message whose first attachment record comes without content still keeps
 * the attachments after it. The local HTTP server answers the attachments request with two records
 * for one message id: one bare, and one carrying a link. After login, the test fetches that
 * conversation directly through the conversation client and expects exactly the link as the
 * message's attachments.
 */
package renralia;

import static org.junit.Assert.*;

import java.util.Vector;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;

/** Job: the archive's messages with attachments (an attachment the server sends without content). */
public class ArchiveAttachmentJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    /** ConversationClient:107: an attachment without content must not drop those after it. */
    @Test
    public void attachmentWithoutContentKeepsTheOthers() throws Exception {
        h = MidletHarness.start();
        final long id = h.chat.sendChat(1002, 1001, "photo");
        final String link = "http://127.0.0.1/p.png";
        h.http.register(LocalServer.P_ARCHIVE + "/attachments", r -> LocalServer.Response.json(200,
                "{\"result\":{\"attachments\":[{\"ggMessageID\":\"" + id + "\"},{\"ggMessageID\":\"" + id
                + "\",\"content\":\"" + link + "\"}]}}"));
        h.login("1001", "alpha1");
        // The test waits for two contacts as its sign that login has also obtained the web token
        // that the archive requests need.
        h.await("the web token (contacts loaded)", 15000, () -> Session.getInstance().getContacts().size() == 2);
        final Vector got = new Vector();
        Session.getInstance().getConversationClient().fetchMessages(new ConversationCallback() {
            public void onInterlocutors(Vector v) { }
            public void onConversations(Vector v) { }
            public void onMessages(Vector v) { got.addAll(v); }
            public void onFetched() { }
        }, "c" + id);
        h.await("messages", 10000, () -> got.size() == 1);
        assertArrayEquals(new String[] {link}, ((ConversationMessage) got.elementAt(0)).attachments);
    }
}
