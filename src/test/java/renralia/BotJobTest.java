/*
 * Makes account 1005 a bot in the local server's state, adds it to Ann's contacts and pushes its
 * capabilities. It then checks what the client sends for each bot window: the auto message when
 * the chat opens, a dialog accepted with the left soft key, a list answered on its second item,
 * and a form with a text field and a choice. Each answer is read back from the server's record of
 * Ann's chat with the bot and compared with the expected JSON.
 */
package renralia;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Canvas;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Job: bots (a bot contact's dialog, list and form windows; the user's answers sent back). */
public class BotJobTest {
    private MidletHarness h;
    private State st;

    @After
    public void stop() { if (h != null) h.stop(); }

    private void key(int gameAction) throws InterruptedException {
        h.pressAction(gameAction);
        Thread.sleep(200);
    }

    /** The bot (1005) sends JSON written with ' for ". */
    private void botSays(String json) { h.chat.sendChat(1005, 1001, json.replace('\'', '"')); }

    /** What Ann's client sent to the bot as its n-th message there (1-based: chats alternate). */
    private String answer(int n) throws Exception {
        // Ann's and the bot's messages alternate, so Ann's n-th message is entry 2n−2 and at least
        // 2n−1 entries must exist. For n = 3, the test waits for 5 entries and reads index 4.
        h.await("answer " + n + " at the server", 5000, () -> st.chatBetween(1001, 1005).size() >= 2 * n - 1);
        return st.chatBetween(1001, 1005).get(2 * n - 2).text;
    }

    private static FormItem shown() { return MainScreen.getInstance().getFocusedChild(); }

    @Test
    public void answersTheBotsDialogListAndForm() throws Exception {
        h = MidletHarness.start();
        st = h.chat.getState();
        st.addAccount(1005, "bot5", "Bot").profile.put("bot", "1");
        st.getAccount(1001).putContact(1005, null);
        h.login("1001", "alpha1");
        h.await("contacts", 15000, () -> Session.getInstance().getContacts().size() == 3);
        final Chat bot = Session.getInstance().getContactById(1005);
        assertTrue(h.chat.pushUserData(1001, 1005, "botCaps", 1,
                "{\"welcomeMsg\":\"start\",\"autoMsg\":\"menu\"}".getBytes(StandardCharsets.UTF_8)));
        h.await("bot caps (68)", 5000, () -> "menu".equals(bot.autoMessage));

        UserList users = (UserList) shown();
        for (int i = 0; i < 3 && users.getSelectedEntry() != bot; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);                                            // opens the bot: its auto message goes out
        assertEquals("menu", answer(1));

        botSays("{'type':'dialog','id':1,'text':'Order?','ok':'Yes','cancel':'No'}");
        h.await("dialog", 5000, () -> ConferenceJobTest.shows(Toolkit.getTopWindow(), "Order?")
                && ConferenceJobTest.shows(Toolkit.getTopWindow().getMenu(), "Yes"));
        h.press(Toolkit.LEFT_SOFT);
        assertEquals("{\"type\":\"dialog\",\"id\":\"1\",\"ok\":true}", answer(2));

        botSays("{'type':'list','id':2,'ok':'Pick','cancel':'Cancel','list':[{'text':'Pizza'},{'text':'Kebab'}]}");
        h.await("list", 5000, () -> ConferenceJobTest.shows(shown(), " Kebab"));
        h.screenshot("/tmp/build-jobF/bot-list.png");
        key(Canvas.DOWN);
        h.press(Toolkit.LEFT_SOFT);
        // The list answer carries the chosen index counted from the first item: one DOWN from
        // Pizza selects Kebab, which is sent as 1.
        assertEquals("{\"type\":\"list\",\"id\":\"2\",\"ok\":true,\"list\":1}", answer(3));

        botSays("{'type':'form','id':3,'title':'Order','ok':'Send','cancel':'Cancel','fields':{"
                + "'name':{'type':'text','name':'Name'},'size':{'type':'list','name':'Size','items':['S','M','L'],'default':1}}}");
        h.await("form", 5000, () -> ConferenceJobTest.shows(shown(), "Size"));
        final FormItem form = shown();
        // Holding the toolkit lock keeps this text change from running alongside UI work that
        // holds the same lock.
        synchronized (Toolkit.getLock()) {
            ((FormItem) form.children.elementAt(1)).getSecondChild().setText("Ann \"A\"");
        }
        for (int i = 0; i < 3 && form.getFocusedChild() != form.children.elementAt(2); i++) key(Canvas.DOWN);
        key(Canvas.FIRE);                                            // the size choices
        h.await("choices", 5000, () -> ConferenceJobTest.shows(Toolkit.getTopWindow(), "L"));
        key(Canvas.DOWN);
        key(Canvas.FIRE);                                            // L: fire also sends the form
        String sent = answer(4);
        assertTrue(sent, sent.startsWith("{\"type\":\"form\",\"id\":\"3\",\"ok\":true,\"fields\":{"));
        // The quotes typed into the name must arrive escaped in the JSON. The size goes out as the
        // chosen index: from the default 1 (M), one DOWN gives L, which is sent as "2".
        assertTrue(sent, sent.contains("\"name\":\"Ann \\\"A\\\"\"") && sent.contains("\"size\":\"2\""));
    }
}
