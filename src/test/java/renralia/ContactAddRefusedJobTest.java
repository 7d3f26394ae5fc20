/*
 * Checks that the add-contact form refuses four kinds of entry, each with its own message, and
 * sends nothing. refusal presses save, reads the message window that replaces the form, closes it
 * with FIRE and waits for the form again, so each case starts from the same open form. The
 * server's contact-list version is read before and compared after, which shows that no change
 * reached the server.
 */
package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import javax.microedition.lcdui.Canvas;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Job: adding a contact; what the form refuses, telling why, with nothing sent to the server. */
public class ContactAddRefusedJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    /** Saves the form and returns the message it shows, closing it (OK). */
    private String refusal(AddContactPanel form) throws Exception {
        s.ui.soft(Toolkit.LEFT_SOFT);
        s.h.await("a message", 5000, () -> Toolkit.getTopWindow() != form);
        String text = UiSteps.text(Toolkit.getTopWindow());
        s.ui.game(Canvas.FIRE);
        s.h.await("back on the form", 5000, () -> Toolkit.getTopWindow() == form);
        return text;
    }

    @Test
    public void refusesEmptyListedOwnAndMalformedEntries() throws Exception {
        s = new ContactSteps();
        // Read before any save, so any push to the server would show up as a changed version.
        int version = State.shared().getAccount(1001).contactListVersion;
        AddContactPanel form = s.addForm();
        assertEquals(AppConstants.fillOneFieldText, refusal(form));
        UiSteps.type(form, field(form, 0), "1002");
        assertEquals(AppConstants.contactExistsText, refusal(form));
        UiSteps.type(form, field(form, 0), "1001");
        assertEquals(AppConstants.cantTalkToSelfText, refusal(form));
        UiSteps.type(form, field(form, 0), "");
        // Field 0 was cleared first, so only the field at index 4 holds a value.
        UiSteps.type(form, field(form, 4), "ann@example");
        assertEquals(AppConstants.invalidEmailText, refusal(form));
        assertEquals(version, State.shared().getAccount(1001).contactListVersion);
        // The list still holds just the two starting contacts.
        assertEquals("Bob Cecil ", rows());
    }
}
