/*
 * Drives account migration against the local servers. After login the server asks for migration,
 * and the question leads to the profile form. An empty save marks the fields named in the server's
 * 400, and filling them sends the data. The test then moves the server's migration state through
 * waiting for confirmation, confirmed, expired and waiting for the SMS code. At each step it
 * checks the screen the program shows and the account the chat server keeps. The form helpers read
 * and change rows through UiSteps.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

/** Job: account migration (packet 155, AccountRegistrar, ProfileEditForm, migrateAccount). */
public class MigrationJobTest {
    private MidletHarness h;
    private UiSteps d;

    /**
     * Runs after each test, failed ones too, so the MIDlet is destroyed and the servers stopped; h
     * is null only if the start itself threw.
     */
    @After
    public void stop() { if (h != null) h.stop(); }

    /** The rows the form marks as wrong (the red marker image). */
    private String marked() {
        StringBuilder sb = new StringBuilder();
        // Rows are checked in this fixed order and those with an image are appended, so the
        // expected string must follow the same order.
        for (String l : new String[] {AppConstants.optionFirstNameText, AppConstants.optionLastNameText,
                AppConstants.optionEmailText, AppConstants.optionPhoneText, AppConstants.optionCityText,
                AppConstants.optionRulesText})
            if (UiSteps.row(l).image != null)
                sb.append(l).append(' ');
        // trim drops the last space; with no row marked the result is empty.
        return sb.toString().trim();
    }

    /**
     * Focuses the named row, opens it with FIRE and types into the text box it brings up.
     */
    private void edit(String row, String text) throws Exception {
        d.focusRow(1, row);
        d.game(Canvas.FIRE);
        d.typeInBox(text);
    }

    @Test
    public void migratesAfterServerAsks() throws Exception {
        h = MidletHarness.start();
        d = new UiSteps(h);
        h.login("1001", "alpha1");
        WebApis.requireMigration(1001);
        h.await("question", 10000, () -> UiSteps.shows(AppConstants.migrationNotMigratedText));
        d.soft(Toolkit.LEFT_SOFT);
        h.await("form", 10000, () -> Toolkit.getTopWindow() instanceof ProfileEditForm
                && UiSteps.shows(AppConstants.optionRulesText));
        d.soft(Toolkit.LEFT_SOFT); // save with the form empty: the server's 400 names the fields
        h.await("fill in", 10000, () -> UiSteps.shows(AppConstants.fillAllFieldsText));
        // FIRE dismisses the fill-in message so the form is on top again when the markers are
        // read.
        d.game(Canvas.FIRE);
        // Phone is marked here but is not filled below, yet the later save goes through, so the
        // form accepts it empty on that attempt.
        assertEquals(AppConstants.optionFirstNameText + " " + AppConstants.optionEmailText + " "
                + AppConstants.optionPhoneText + " " + AppConstants.optionRulesText, marked());

        edit(AppConstants.optionFirstNameText, "Anna");
        edit(AppConstants.optionEmailText, "ann@example.pl");
        d.focusRow(1, AppConstants.optionRulesText);
        d.game(Canvas.FIRE); // ticks it
        d.soft(Toolkit.LEFT_SOFT);
        // The confirmation text has the typed address in place of %1.
        h.await("sent to", 10000, () -> UiSteps.shows(AppConstants.migrationEndEmailText.replace("%1", "ann@example.pl")));
        d.game(Canvas.FIRE);
        h.await("main screen", 5000, () -> Toolkit.getTopWindow() instanceof MainScreen);
        // The same account object is read again after later server changes, so its fields show the
        // current state, not a copy.
        localserver.State.Account a = h.chat.getState().getAccount(1001);
        assertEquals("waiting for the confirmation", 2, a.migrationState);
        assertEquals("Anna", a.profile.get("name"));

        WebApis.setMigrationState(1001, 2); // as at the next login
        h.await("reminder", 10000, () -> UiSteps.shows(AppConstants.migrationNotConfirmedText)
                && UiSteps.shows(AppConstants.howToDoMenuText));
        d.soft(Toolkit.RIGHT_SOFT); // where was it sent? read from the account's channels
        h.await("sent to, again", 10000, () -> UiSteps.shows(AppConstants.migrationEndEmailText.replace("%1", "ann@example.pl")));
        d.game(Canvas.FIRE);
        // Confirming the channel on the server must move this account to -1, the state the assert
        // calls migrated.
        assertTrue(WebApis.confirmChannel(1001, "ann@example.pl"));
        assertEquals("migrated", -1, a.migrationState);

        WebApis.setMigrationState(1001, 8); // the confirmation expired
        h.await("expired question", 10000, () -> UiSteps.shows(AppConstants.migrationExpiredText));
        d.soft(Toolkit.RIGHT_SOFT);
        // Declining the expired question must leave the account not online at the chat server.
        h.await("answered, status unavailable", 5000, () -> Toolkit.getTopWindow() instanceof MainScreen && !h.chat.isOnline(1001));
        WebApis.setMigrationState(1001, 4); // waiting for the SMS code: sent at the next login
        // Choosing the available status logs in again, and the server in state 4 answers that
        // login with the SMS text.
        d.menu(Toolkit.RIGHT_SOFT, AppConstants.statusAvailableText);
        h.await("the SMS text", 15000, () -> UiSteps.shows(AppConstants.subscrWaitText));
        d.game(Canvas.FIRE);
        h.await("closed", 5000, () -> Toolkit.getTopWindow() instanceof MainScreen);
    }
}
