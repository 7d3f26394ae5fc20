/*
 * Checks the settings screen with deflated server replies. The first pass flips the
 * directory-visibility row (an account setting) and the new-message sound (a local option). The
 * change must then show on the server account, in record 2 of the 'configuration' store, and in a
 * fresh ContactManager read. The second pass flips both back, with the account save failing with
 * HTTP 500; the sound option must still be saved. The third pass makes the settings reply
 * truncated JSON, after which the screen shows the local options only.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;

/**
 * Job: settings (SettingsScreen: local options in the 'configuration' store, the account settings
 * API). Also: replies deflated as asked (RequestDispatcher.decodedStream), configs parsed from
 * one, a malformed settings reply.
 */
public class SettingsJobTest {
    private static final String VISIBLE = "Widoczność w katalogu publicznym"; // the server's title
    private MidletHarness h;
    private UiSteps d;

    @After
    public void stop() {
        // Deflation is a static switch on LocalServer, so it is cleared here, or later tests would
        // get deflated replies.
        LocalServer.setDeflate(false);
        if (h != null) h.stop();
    }

    private static String shown() { return UiSteps.texts(Toolkit.getTopWindow()); }

    /** Whether the checkbox row showing label is ticked. */
    private static boolean ticked(String label) {
        // The rows are in child 2 of the settings window; only FormItem rows are checked, and the
        // first whose texts include the label decides.
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(2);
        for (int i = 0; i < list.itemCount(); i++)
            if (list.itemAt(i) instanceof FormItem && UiSteps.hasLine(list.itemAt(i), label))
                return ((FormItem) list.itemAt(i)).activeState();
        // A missing row is an error rather than false, so an absent option is never mistaken for
        // an unticked one.
        throw new AssertionError("no row " + label);
    }

    private void openSettings() throws Exception {
        d.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        d.pick(AppConstants.settingsMenuText);
        // Waiting for the other-options group title shows that the screen has been filled, not
        // just opened.
        h.await("settings", 10000, () -> Toolkit.getTopWindow() instanceof SettingsScreen
                && shown().contains(AppConstants.optionGroupOtherText));
    }

    @Test
    public void changesALocalOptionAndAnAccountSetting() throws Exception {
        // Turned on before the start, so the configs reply at login also comes deflated and must
        // be inflated to be parsed.
        LocalServer.setDeflate(true);
        h = MidletHarness.start();
        d = new UiSteps(h);
        h.login("1001", "alpha1");
        Session s = Session.getInstance();
        // The account settings address is the base URL plus /account; getting it back proves the
        // deflated configs reply was read.
        assertEquals("from the configs reply", h.http.baseUrl() + "/account", s.userSettings.getAccountSettings());
        h.await("contacts (the web token is there)", 15000, () -> s.getContacts().size() == 2);
        openSettings();
        assertTrue(ticked(VISIBLE));
        assertTrue(ticked(AppConstants.optionNewMessageSoundText));
        // Each row is focused by its label and fired once, which flips its tick.
        for (String row : new String[] {VISIBLE, AppConstants.optionNewMessageSoundText}) {
            d.focusRow(2, row);
            d.game(Canvas.FIRE);
        }
        d.soft(Toolkit.LEFT_SOFT);
        h.await("saved and closed", 10000, () -> Toolkit.getTopWindow() instanceof MainScreen);
        // The server stores the visibility choice as "OFF" in the account's settings map.
        assertEquals("OFF", ((java.util.Map<?, ?>) h.chat.getState().getAccount(1001).extra.get("settings")).get("pubdirVisible"));
        assertFalse(s.playSound);
        RecordStore rs = RecordStore.openRecordStore("configuration", false);
        // The sound option is kept in record 2 as UTF-16LE text.
        assertEquals("false", new String(rs.getRecord(2), "UTF-16LE"));
        rs.closeRecordStore();
        s.playSound = true; // as before a restart
        new ContactManager(s).start(null); // reads the store as the login does
        assertFalse("read back", s.playSound);

        openSettings();
        assertFalse(ticked(VISIBLE));
        assertFalse(ticked(AppConstants.optionNewMessageSoundText));
        h.http.register("/account/settings", r -> LocalServer.Response.json(500, "{}")); // the account save fails
        for (String row : new String[] {VISIBLE, AppConstants.optionNewMessageSoundText}) {
            d.focusRow(2, row);
            d.game(Canvas.FIRE);
        }
        d.soft(Toolkit.LEFT_SOFT);
        // The failure is shown as a message; fire dismisses it before the main screen returns.
        h.await("the failure told", 10000, () -> shown().contains(AppConstants.saveFailText));
        d.game(Canvas.FIRE);
        h.await("closed", 10000, () -> Toolkit.getTopWindow() instanceof MainScreen);
        // This pass turned the sound back on, and that was saved even though the account save
        // failed.
        assertTrue("the local option saved all the same", s.playSound);

        // The body breaks off inside the first setting's name, so it cannot be parsed.
        h.http.register("/account/settings", r -> LocalServer.Response.json(200, "{\"result\":{\"settings\":[{\"name\":"));
        openSettings();
        assertFalse("a broken reply leaves the local options only", shown().contains(VISIBLE));
        // The sound is still on from the second pass.
        assertTrue(ticked(AppConstants.optionNewMessageSoundText));
    }
}
