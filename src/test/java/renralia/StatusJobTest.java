/*
 * Walks the status menu, opened with the right soft key. Each change is typed into the description
 * field through the device text box, chosen by moving a counted number of rows down, and then
 * checked on the server account's status and description. The test sets busy with a description,
 * then available with another, reuses the older one from the last-descriptions list, goes offline
 * and back online keeping it, and finally logs out from the main menu and in again from the stored
 * account. The pick numbers depend on the menu's row order below the description field.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Jobs: own status, description and its history (the status menu); log out, and in again with the stored account. */
public class StatusJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void statusDescriptionHistoryAndLogout() throws Exception {
        h = MidletHarness.start();
        // The city's spaces, accented letter and ampersand are checked again at the end, in the
        // arguments of the configs request.
        h.chat.getState().getAccount(1001).profile.put("city", "Nowa Wieś & okolice");
        h.login("ann", "alpha1"); // by name: the server's login packet gives the uin
        State.Account ann = h.chat.getState().getAccount(1001);
        h.chat.pushProfileVersion(1001, 1);                                  // the own profile read again, with its city
        h.await("the profile's city", 10000, () -> "Nowa Wieś & okolice".equals(Session.getInstance().getCurrentProfile().city));
        assertEquals("log-in status: the profile's (available, no description)", State.STATUS_AVAILABLE, ann.status);
        assertEquals("", ann.description);

        openStatusMenu();
        type("w pracy");
        pick(4); // Zaraz wracam
        h.await("busy with a description on the server", 5000, () -> ann.status == 5 && "w pracy".equals(ann.description));
        h.await("own description on the main screen", 5000, () -> h.topTexts().contains("|w pracy|"));
        openStatusMenu();
        // The field opens holding the current description, so the window's texts start with it.
        assertTrue(h.topTexts().startsWith("w pracy|"));
        type("obiad");
        pick(3); // Dostępny
        h.await("available with a description", 5000, () -> ann.status == State.STATUS_AVAILABLE_DESC && "obiad".equals(ann.description));

        openStatusMenu();
        pick(1); // Ostatnie opisy
        // The history lists the newest first: obiad, then w pracy.
        h.await("description history", 5000, () -> h.topTexts().startsWith(AppConstants.lastDescText + "|"));
        assertEquals(AppConstants.lastDescText + "|obiad|w pracy|", h.topTexts());
        pick(1); // w pracy
        h.await("the chosen description back in the field", 5000, () -> h.topTexts().startsWith("w pracy|"));
        pick(3);
        h.await("the earlier description again", 5000, () -> ann.status == State.STATUS_AVAILABLE_DESC && "w pracy".equals(ann.description));

        openStatusMenu();
        pick(7); // Niedostępny
        // Going offline keeps the description, so the server records the offline-with-description
        // status.
        h.await("offline with the description", 5000, () -> !h.chat.isOnline(1001) && ann.status == State.STATUS_OFFLINE_DESC);
        openStatusMenu();
        pick(3); // Dostępny: connects again
        h.await("online again", 15000, () -> h.chat.isOnline(1001) && ann.status == State.STATUS_AVAILABLE_DESC
                && "w pracy".equals(ann.description));
        // Reconnecting asked for the configs again, with the profile's city as the last argument.
        assertTrue(h.http.lastConfigsArgs, h.http.lastConfigsArgs.endsWith("&city=Nowa Wieś & okolice"));

        h.press(Toolkit.LEFT_SOFT); // Opcje
        h.await("main menu", 5000, () -> h.topTexts().contains("|" + AppConstants.logoutMenuText + "|"));
        moveDown(5); // Zamknij
        h.pressAction(Toolkit.FIRE_KEY);
        h.await("its submenu", 5000, () -> h.topTexts().startsWith(AppConstants.restartLabel + "|"));
        moveDown(1); // Wyloguj
        h.pressAction(Toolkit.FIRE_KEY);
        h.await("login screen", 5000, () -> Toolkit.getTopWindow() instanceof AccountLoginScreen);
        h.await("offline on the server", 5000, () -> !h.chat.isOnline(1001));
        assertEquals(State.STATUS_OFFLINE_DESC, ann.status);
        assertEquals("w pracy", ann.description);

        FormItem fields = (FormItem) Toolkit.getTopWindow().children.elementAt(0);
        // The login screen is filled from the stored account, with the password row (field 2)
        // shown as plain text.
        assertEquals("the stored password, readable", "alpha1", ((FormItem) fields.children.elementAt(2)).getSecondChild().getText());
        UiSteps.type(Toolkit.getTopWindow(), ((FormItem) fields.children.elementAt(1)).getSecondChild(), new String("ann")); // typed again
        h.press(Toolkit.RIGHT_SOFT); // Zaloguj
        h.awaitLoggedIn();
        assertTrue(h.chat.isOnline(1001));
        // The description the server kept through the logout is still there after the new login.
        assertEquals("the stored account's description", "w pracy", ann.description);
    }

    private void openStatusMenu() throws Exception {
        h.press(Toolkit.RIGHT_SOFT);
        // The last-descriptions row appears only in the status menu, so its text shows that the
        // menu is open.
        h.await("status menu", 5000, () -> h.topTexts().contains("|" + AppConstants.lastDescText + "|"));
    }

    /** The description field (focused when the menu opens) opens the device's text editor. */
    private void type(String description) throws Exception {
        h.pressAction(Toolkit.FIRE_KEY);
        h.await("text editor", 5000, () -> h.current() instanceof TextBox);
        ((TextBox) h.current()).setString(description);
        h.command(Toolkit.OK_LABEL);
        // Waits until the native box has closed and the new text comes first in the window, so the
        // next pick acts on the updated menu.
        h.await("typed", 5000, () -> !(h.current() instanceof TextBox) && h.topTexts().startsWith(description + "|"));
    }

    /** Moves down to the row'th row below the description field (one key per frame) and selects it. */
    private void pick(int row) throws Exception {
        moveDown(row);
        h.pressAction(Toolkit.FIRE_KEY);
    }

    private void moveDown(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            h.pressAction(Toolkit.DOWN_KEY);
            // The UI thread keeps only one pending key, so pressing without a pause could replace
            // a key it has not yet taken.
            Thread.sleep(200); // one key per frame
        }
    }
}
