/*
 * Walks the invitation flow against the local server's web APIs: the logged-in client invites from
 * a chat menu and by e-mail through the add-contact prompt, and other accounts invite it through
 * invite(), which posts as their own clients would. invitationFor() reads the server's
 * notifications for an account to confirm what was sent, and openInvitation() selects the
 * notification in the sessions tab and returns the question window. Received invitations are then
 * declined, accepted into a profile, and opened after the server has lost them.
 */
package renralia;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import localserver.LocalServer;
import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

/** Job: invitations (invite a friend by number and by e-mail; open a received invitation). */
public class InvitationJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    /** The invitation notification the server made for uin, or null. */
    private static String invitationFor(int uin) {
        // Matches on the application name set off by spaces in a notification's text form and
        // returns the first match in the map's iteration order.
        for (String n : WebApis.notifications(uin).values()) if (n.contains(" invitations ")) return n;
        return null;
    }

    /** from invites to through the web API, as from's own client would. */
    private void invite(int from, int to) throws Exception {
        // The request carries an IMToken the server issued for from, so it is accepted as from's
        // own request.
        HttpURLConnection c = (HttpURLConnection) new URL(h.http.baseUrl() + LocalServer.P_INVITATIONS + "/invitations.json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "IMToken " + WebApis.issueToken(from));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            // Form-encoded body naming the recipient user and the sender's contacts as context.
            o.write(("recipient=user," + to + "&context=contacts," + from).getBytes("UTF-8"));
        }
        // getResponseCode sends the request; 200 is taken to mean the server stored the
        // invitation.
        assertEquals(200, c.getResponseCode());
    }

    /** Moves to the (only) notification in the sessions tab and opens it: the question shown. */
    private static Window openInvitation(UiSteps ui) throws Exception {
        // Presses UP until the selection is a Notification, then FIRE until the main screen is no
        // longer on top.
        ui.pressUntil(ui.key(Canvas.UP), "on the invitation", () -> UiSteps.tabList().getSelectedItem() instanceof Notification);
        ui.pressUntil(ui.key(Canvas.FIRE), "opening", () -> !(Toolkit.getTopWindow() instanceof MainScreen));
        return ui.top(MessageForm.class);
    }

    @Test
    public void invitesByNumberAndByEmailAndOpensReceivedOnes() throws Exception {
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        h.login("1001", "alpha1");
        // Both contacts must be listed before the first key press.
        h.await("contacts", 15000, () -> Session.getInstance().getContacts().size() == 2);
        // Gives account 1004 an e-mail address, so the address typed later leads to that account.
        h.chat.getState().getAccount(1004).profile.put("email", "dora@example.com");
        // FIRE on the first row opens a chat with 1002, whose menu then sends the invitation.
        ui.pressUntil(ui.key(Canvas.FIRE), "chat with Bob, the first contact",
                () -> Session.getInstance().findSessionById(1002) != null);
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.sendInvitationMenuText);
        h.await("Bob invited", 10000, () -> invitationFor(1002) != null);
        assertTrue(invitationFor(1002), invitationFor(1002).contains("senderId=1001"));

        ui.pressUntil(Toolkit.RIGHT_SOFT, "back to the contacts", () -> UiSteps.tabList() instanceof UserList);
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.addContactMenuText);   // "number or e-mail"
        InputForm prompt = ui.top(InputForm.class);
        ui.typeKeys(prompt, "dora@example.com");
        // The first LEFT_SOFT accepts the address and the same prompt comes back holding the
        // suggested invitation text; the second accepts that text unchanged.
        ui.pressUntil(Toolkit.LEFT_SOFT, "message prompt", () -> Toolkit.getTopWindow() == prompt
                && AppConstants.invitationMsgText.equals(prompt.getText()));
        ui.pressUntil(Toolkit.LEFT_SOFT, "prompt closed", () -> Toolkit.getTopWindow() != prompt);  // the offered message
        h.await("Dora invited by e-mail", 10000, () -> invitationFor(1004) != null);
        // The server's notification carries the offered text as its message.
        assertTrue(invitationFor(1004), invitationFor(1004).contains("message=" + AppConstants.invitationMsgText));

        invite(1002, 1001);                                     // Bob invites Ann: she is online
        ui.pressUntil(Toolkit.RIGHT_KEY, "the sessions tab", () -> UiSteps.tabList() instanceof ChatItem);
        // Ann is online, so the notification reaches the client without a new login; the test
        // waits for it to be the only active one.
        h.await("invitation listed", 10000, () -> Session.getInstance().getActiveNotifications().size() == 1);
        Notification n = (Notification) Session.getInstance().getActiveNotifications().elementAt(0);
        assertEquals("invitations", n.appName);
        assertEquals("Bob zaprasza Cię do grona znajomych.", n.text);
        Window asked = openInvitation(ui);
        assertTrue(UiSteps.tree(asked), UiSteps.tree(asked).contains("'Bob zaprasza Cię do'"));   // the sender's label and message
        // RIGHT_SOFT declines; the server then marks the notification deleted and the client drops
        // it from the list.
        ui.pressUntil(Toolkit.RIGHT_SOFT, "turned down", () -> Toolkit.getTopWindow() instanceof MainScreen);
        h.await("deleted on the server", 10000, () -> invitationFor(1001).startsWith("NS_DELETED"));
        h.await("gone from the list", 10000, () -> Session.getInstance().getActiveNotifications().isEmpty());

        invite(1003, 1001);
        h.await("Cecil's invitation", 10000, () -> Session.getInstance().getActiveNotifications().size() == 1);
        openInvitation(ui);
        // LEFT_SOFT accepts: the client marks the notification read and opens the sender's
        // profile.
        ui.pressUntil(Toolkit.LEFT_SOFT, "adding Cecil: his profile", () -> Toolkit.getTopWindow() instanceof ProfilePanel);
        assertTrue(WebApis.notifications(1001).values().toString().contains("NS_READ"));
        // The profile fills in once the sender's data arrives, so its name is awaited.
        h.await("Cecil's profile loaded", 10000, () -> UiSteps.tree(Toolkit.getTopWindow()).contains("'Cecil'"));

        ui.pressUntil(Toolkit.RIGHT_SOFT, "back", () -> Toolkit.getTopWindow() instanceof MainScreen);
        invite(1004, 1001);
        h.await("Dora's invitation", 10000, () -> Session.getInstance().getActiveNotifications().size() == 1);
        ((List<?>) h.chat.getState().getAccount(1001).extra.get("invitations")).clear();  // lost on the server
        ui.pressUntil(ui.key(Canvas.UP), "on the invitation", () -> UiSteps.tabList().getSelectedItem() instanceof Notification);
        // The client shows invitationUnavailableText instead of the question.
        ui.pressUntil(ui.key(Canvas.FIRE), "unavailable",
                () -> UiSteps.tree(Toolkit.getTopWindow()).contains(AppConstants.invitationUnavailableText));
    }
}
