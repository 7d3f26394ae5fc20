/*
 * Checks that presence moves online contacts to the top and that typing over the list filters it.
 * A status pushed from the server for Cecil reorders the rows and sets his description and icon.
 * Typed keys then open a filter field as child 5 of the main screen. The filter matches names
 * without regard to case, or matches numbers, and cancelling removes the field and restores the
 * full list.
 */
package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Job: the contact list with its contacts' statuses, and the filter typed over it. */
public class ContactListJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    @Test
    public void presenceOrdersTheListAndTypingFiltersIt() throws Exception {
        s = new ContactSteps();
        MidletHarness h = s.h;
        UiSteps ui = s.ui;

        h.chat.setPresence(1003, State.STATUS_AVAILABLE, "at work");           // Cecil comes online
        h.await("online Cecil first", 10000, () -> rows().equals("Cecil Bob "));
        Chat cecil = (Chat) list().itemAt(0), bob = (Chat) list().itemAt(1);
        // The description arrives together with the status.
        assertEquals("at work", cecil.description);
        // Cecil's available status maps to the first icon, and Bob's untouched status maps to the
        // fourth.
        assertSame(AppConstants.statusIcons[0], AppConstants.getStatusIcon(cecil.status));
        assertSame(AppConstants.statusIcons[3], AppConstants.getStatusIcon(bob.status));
        h.screenshot("target/screens/contact-list.png");

        MainScreen main = MainScreen.getInstance();
        ui.typeKeys(main, "bO");              // the first key on the list opens the filter field
        h.await("filtered by name, case folded", 5000, () -> rows().equals("Bob "));
        FormItem filter = (FormItem) main.children.elementAt(5);
        UiSteps.type(main, filter, "1003");
        h.await("filtered by number, with the directory search", 5000,
                () -> rows().equals("Cecil [" + AppConstants.moreResultsMenuText + "] "));
        ui.soft(Toolkit.RIGHT_SOFT);         // cancel
        // Cancelling empties slot 5 again.
        h.await("whole list again", 5000, () -> rows().equals("Cecil Bob ") && main.children.elementAt(5) == null);
    }
}
