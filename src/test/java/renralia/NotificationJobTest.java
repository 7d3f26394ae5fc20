/*
 * Follows notifications through their states. One created before login arrives in the list pushed
 * at login, and one created after appears in the sessions tab. Both sit under a group header, with
 * texts from the message template and icons loaded. Seeing the tab postpones both on the server,
 * and opening one marks it read and removes it. A template cache round trip checks that saved
 * templates survive a reload. Two system messages pushed by the chat server are then confirmed;
 * the second carries FORCE_CLOSE, so its confirmation ends the MIDlet.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

/** Job: notifications (the list at login and new ones in the sessions tab, read/postponed states, system messages). */
public class NotificationJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    /**
     * The server's state text for a notification of account 1001; the asserts check only its
     * prefix.
     */
    private static String state(String id) {
        return WebApis.notifications(1001).get(id);
    }

    /**
     * A system-message body: the first %s is the plain text under pl, the second the flags list,
     * left empty or given FORCE_CLOSE.
     */
    private static final String SYSTEM = "{\"message\":{\"pl\":{\"plain\":\"%s\"}},"
            + "\"confirmButton\":{\"pl\":{\"caption\":\"Got it\",\"targetUrl\":\"\"}},\"flags\":[%s]}";

    @Test
    public void showsMarksAndConfirms() throws Exception {
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        String before = WebApis.notify(1001, "Before login");
        h.login("1001", "alpha1");
        // Only the notification made before login is in the list pushed at login.
        h.await("the list pushed at login", 10000, () -> Session.getInstance().getActiveNotifications().size() == 1);
        String fresh = WebApis.notify(1001, "Hello there");
        // Presses RIGHT until the focused tab's list is a ChatItem, the tab where notifications
        // are listed.
        ui.pressUntil(Toolkit.RIGHT_KEY, "the sessions tab", () -> UiSteps.tabList() instanceof ChatItem);
        ItemList list = UiSteps.tabList();
        // Three items: the group header, then both notifications in creation order.
        h.await("both listed", 10000, () -> list.itemCount() == 3);
        assertEquals(AppConstants.notificationsGroupText, list.itemAt(0));
        for (int i = 1; i <= 2; i++) {
            Notification n = (Notification) list.itemAt(i);
            assertEquals(i == 1 ? "Before login" : "Hello there", n.text);      // template "message"
            h.await("icon " + i, 10000, () -> n.image != null);               // from the icons API
        }
        TemplateCache stored = new TemplateCache();                             // as a later start: none read yet
        stored.load();
        // Saving a cache that has just loaded the stored templates must keep them, so a fresh
        // cache loading afterwards still finds message.
        stored.save();
        stored = new TemplateCache();
        stored.load();
        assertNotNull("stored templates kept by a save", stored.getTemplate("message"));
        // acknowledged when shown, postponed once the tab has been seen for two seconds
        h.await("postponed", 10000, () -> state(before).startsWith("NS_POSTPONED received")
                && state(fresh).startsWith("NS_POSTPONED received"));
        // After the postponement the first notification loses its pending mark.
        h.await("no longer new", 5000, () -> !((Notification) list.itemAt(1)).isPending());

        // FIRE on the selected notification opens it in a message form.
        ui.pressUntil(ui.key(Canvas.FIRE), "opened", () -> Toolkit.getTopWindow() instanceof MessageForm);
        assertTrue(UiSteps.tree(Toolkit.getTopWindow()).contains("'Before login'"));
        ui.pressUntil(Toolkit.RIGHT_SOFT, "closed", () -> Toolkit.getTopWindow() instanceof MainScreen);
        // Closing the opened one marks it read on the server and drops it from the active list,
        // while the one never opened stays postponed.
        h.await("read on the server", 10000, () -> state(before).startsWith("NS_READ"));
        h.await("gone from the list", 10000, () -> Session.getInstance().getActiveNotifications().size() == 1);
        assertTrue(state(fresh).startsWith("NS_POSTPONED"));

        // The last argument is the system message's id; the server records it among the account's
        // confirmed messages once the confirm button is used.
        h.chat.pushNotification(1001, "notifications/system-message", String.format(SYSTEM, "Maintenance at noon", ""), 77L);
        MessageForm shown = ui.top(MessageForm.class);
        assertTrue(UiSteps.tree(shown), UiSteps.tree(shown).contains("'Maintenance at noon'"));
        assertTrue(UiSteps.tree(shown.getMenu()).contains("'Got it'"));           // the confirm button
        ui.pressUntil(ui.key(Canvas.FIRE), "confirmed", () -> h.chat.getState().getAccount(1001).confirmedSystemMessages.contains(77L));
        // Without flags, confirming leaves the MIDlet running.
        assertTrue(h.isRunning());

        h.chat.pushNotification(1001, "notifications/system-message", String.format(SYSTEM, "Update now", "\"FORCE_CLOSE\""), 78L);
        ui.top(MessageForm.class);
        // With FORCE_CLOSE, FIRE on the confirm ends the MIDlet, and the server has still recorded
        // id 78 as confirmed.
        ui.pressUntil(ui.key(Canvas.FIRE), "closed by FORCE_CLOSE", () -> !h.isRunning());
        assertTrue(h.chat.getState().getAccount(1001).confirmedSystemMessages.contains(78L));
    }
}
