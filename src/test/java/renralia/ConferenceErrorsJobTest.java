/*
 * Drives the client against the local server through two conference failures and checks that each
 * one shows its message. A block set directly in the server state makes Bob refuse the conference,
 * so the warning names 1002 while Cecil still joins. Filling the server with conferences for Ann
 * then makes the next creation from the UI fail. awaitShown waits for the text, closes the message
 * with FIRE and waits for the root window again, so the second step starts from the contact list.
 */
package renralia;

import static org.junit.Assert.*;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Job: conferences, their errors: a refused member (159) and a failed creation (70) are shown. */
public class ConferenceErrorsJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    private void awaitShown(String text) throws Exception {
        h.await("shown: " + text, 10000, () -> ConferenceJobTest.shows(Toolkit.getTopWindow(), text));
        h.screenshot("/tmp/build-jobF/conference-error.png");
        h.pressAction(javax.microedition.lcdui.Canvas.FIRE);           // OK
        h.await("message closed", 5000, () -> Toolkit.getTopWindow() == Toolkit.getRootWindow());
    }

    @Test
    public void refusedMemberAndFailedCreationAreShown() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        h.await("contacts", 15000, () -> Session.getInstance().getContacts().size() == 2);
        final State st = h.chat.getState();
        st.getAccount(1002).notifyList.put(1001, State.NOTIFY_BLOCKED);    // Bob blocks Ann
        ConferenceJobTest.createConference(h, "Bob", "Cecil");
        awaitShown(AppConstants.conferenceWarningText.replace("%1", "1002"));
        // Two members, Ann and Cecil, because Bob's block kept him out.
        assertEquals("Cecil joined, Bob did not", 2, st.conferencesOf(1003).get(0).members.size());

        // Each call creates a conference for 1001 directly in the server state until one returns
        // null, so the UI's attempt below finds no room left.
        while (st.createConference(1001) != null) { /* up to the server's limit */ }
        h.press(Toolkit.RIGHT_SOFT);                                        // back from the conference
        // Gives the back press time to take effect before the menu keys that follow.
        Thread.sleep(300);
        ConferenceJobTest.createConference(h, "Cecil");
        awaitShown(AppConstants.conferenceCreationFailedText);
    }
}
