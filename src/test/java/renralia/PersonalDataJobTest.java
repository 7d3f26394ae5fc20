package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import java.util.Map;

import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

/** Job: personal data with e-mail/phone verification (PersonalDataPanel, PersonClient, ChannelService). */
public class PersonalDataJobTest {
    private MidletHarness h;
    private UiSteps d;

    @After
    public void stop() { if (h != null) h.stop(); }

    private String shown() { return UiSteps.texts(Toolkit.getTopWindow()); }

    /** Opens Profil from the main menu and waits for the own data. */
    private void openProfile(String loaded) throws Exception {
        d.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        d.pick(AppConstants.profileMenuText);
        // Waits for a value from the loaded data, not only for the panel, whose rows may still be
        // empty.
        h.await("profile with " + loaded, 10000, () -> Toolkit.getTopWindow() instanceof PersonalDataPanel
                && shown().contains(loaded));
    }

    /** FIRE on a contact row, then the program's input window: text typed, OK. */
    private void addContact(String row, String text) throws Exception {
        d.focusRow(1, row);
        d.game(Canvas.FIRE);
        h.await("input window", 5000, () -> Toolkit.getTopWindow() instanceof InputForm);
        // FIRE in the input window opens its text box before typing.
        d.game(Canvas.FIRE);
        d.typeInBox(text);
        d.soft(Toolkit.LEFT_SOFT); // ends the editing
        d.soft(Toolkit.LEFT_SOFT); // OK
    }

    /** FIRE on a text row and the text typed into the program's text box. */
    private void edit(String row, String text) throws Exception {
        d.focusRow(1, row);
        d.game(Canvas.FIRE);
        d.typeInBox(text);
    }

    /** Chooses the birth date's day, month and year (a choice takes the option its text names). */
    private static void setBirth(String day, String month, String year) {
        FormItem row = UiSteps.row(AppConstants.optionBirthText); // label, day, month, year
        // Set under the Toolkit lock because the choices are changed from the test thread.
        synchronized (Toolkit.getLock()) {
            ((FormItem) row.children.elementAt(1)).setText(day);
            ((FormItem) row.children.elementAt(2)).setText(month);
            ((FormItem) row.children.elementAt(3)).setText(year);
        }
    }

    private void awaitMessage(String text) throws Exception {
        h.await("message " + text, 10000, () -> shown().contains(text));
        d.game(Canvas.FIRE);
    }

    @Test
    public void editsProfileAndAddsEmailForVerification() throws Exception {
        h = MidletHarness.start();
        d = new UiSteps(h);
        h.login("1001", "alpha1");
        h.await("contacts (the web token is there)", 15000, () -> Session.getInstance().getContacts().size() == 2);
        openProfile("Warszawa");
        assertTrue(shown().contains("Nowak"));

        addContact(AppConstants.personalEmailText, "ann@example.pl");
        // Rows are separated by newlines. The new address sits directly above the add-new row, so
        // one e-mail row was added.
        h.await("new e-mail row", 10000, () -> shown().contains("ann@example.pl\n" + AppConstants.addNewEmailText));
        assertTrue("the server holds the channel to verify", WebApis.confirmChannel(1001, "ann@example.pl"));

        edit(AppConstants.optionCityText, "Gdynia");
        // Month "3", not "03": a choice takes the option whose text is given.
        setBirth("17", "3", "1985");
        d.soft(Toolkit.LEFT_SOFT); // save: education and profession are still empty
        awaitMessage(AppConstants.incompleteDataText);
        for (String choice : new String[] {AppConstants.optionEducationText, AppConstants.optionProfessionText}) {
            d.focusRow(1, choice);
            d.game(Canvas.FIRE); // the choice's list: its second entry
            d.game(Canvas.DOWN);
            d.game(Canvas.FIRE);
        }
        d.soft(Toolkit.LEFT_SOFT);
        h.await("saved and closed", 10000, () -> Toolkit.getTopWindow() instanceof MainScreen);
        Map<String, String> p = h.chat.getState().getAccount(1001).profile;
        assertEquals("Gdynia", p.get("city"));
        // The second entry of the education choice is stored as this value.
        assertEquals("gimnazjalne", p.get("education"));
        // Only the date part is fixed. The month is zero-padded at the server although "3" was
        // chosen.
        assertTrue("as the program writes it: " + p.get("birth"), p.get("birth").startsWith("1985-03-17T"));

        openProfile("Gdynia");
        FormItem birth = UiSteps.row(AppConstants.optionBirthText);
        // Read back unpadded, as the choices' texts.
        assertEquals("the birth date read back", "17.3.1985", ((FormItem) birth.children.elementAt(1)).getText() + "."
                + ((FormItem) birth.children.elementAt(2)).getText() + "." + ((FormItem) birth.children.elementAt(3)).getText());
        assertTrue("the channel read back", shown().contains(AppConstants.personalEmailText + "\nann@example.pl\n"));
        addContact(AppConstants.mobilePhoneText, "12"); // not a number the server takes
        awaitMessage(AppConstants.saveFailText);
        // The phone label directly followed by the add-new row means no phone was added.
        assertTrue("no phone row", shown().contains(AppConstants.mobilePhoneText + "\n" + AppConstants.addNewPhoneText));
        // 120 'w' characters: the address is 7 + 120 + 3 = 130 characters long.
        edit(AppConstants.optionWwwText, "http://" + new String(new char[120]).replace('\0', 'w') + ".pl");
        d.soft(Toolkit.LEFT_SOFT); // the server refuses an address this long
        awaitMessage(AppConstants.saveFailText);
        assertTrue("the panel stays open", Toolkit.getTopWindow() instanceof PersonalDataPanel);
        // wwwUrl stays unset after the refused save.
        assertNull(p.get("wwwUrl"));
    }
}
