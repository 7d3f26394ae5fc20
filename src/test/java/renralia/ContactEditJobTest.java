/*
 * Walks one session through adding, refusing, renaming, blocking and removing contacts. Each step
 * is checked both in the server's stored attributes and in the rendered rows. The steps depend on
 * their order: Dora's addition changes the rows that later checks expect, and the row selected
 * after editing Bob decides which contact the profile and remove steps act on.
 */
package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import javax.microedition.lcdui.Canvas;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/** Jobs: add, edit, remove and block a contact, each reaching the server's contact list. */
public class ContactEditJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    @Test
    public void addsEditsBlocksAndRemovesContacts() throws Exception {
        s = new ContactSteps();
        AddContactPanel form = s.addForm();
        UiSteps.type(form, field(form, 0), "1004");
        s.ui.soft(Toolkit.LEFT_SOFT);                                // save: the directory names her
        s.h.await("Dora added on the server and listed", 10000,
                () -> served().containsKey(1004) && rows().equals("Bob Cecil Dora "));
        // The form sent only the number; the name comes from the server's directory.
        assertEquals("Dora", served().get(1004).attributes.get("ShowName"));

        form = s.addForm();                                          // a number the full-screen editor refuses
        UiSteps.type(form, field(form, 0), "3000000000");            // past the int range of a NUMERIC TextBox
        s.ui.game(Canvas.FIRE);
        // The check is that no modal window stays up after FIRE on the oversized number.
        s.h.await("the form works on", 5000, () -> !Toolkit.hasModal());
        s.ui.soft(Toolkit.RIGHT_SOFT);                               // back
        s.h.await("the contact list again", 5000, () -> Toolkit.getTopWindow() == MainScreen.getInstance());

        form = s.editForm();                                         // Bob, the selected row
        UiSteps.type(form, field(form, 1), "Bobby");
        // The form's second child is a row of choices. The loop below moves to its last entry,
        // which FIRE then ticks.
        TextRowItem fields = (TextRowItem) form.children.elementAt(1);
        while (fields.getSelectedIndex() < fields.itemCount() - 1) s.ui.game(Canvas.DOWN);
        s.ui.game(Canvas.FIRE);                                      // "ignore contact" ticked
        s.ui.soft(Toolkit.LEFT_SOFT);
        // The rename and the block both arrive as attributes of contact 1002: ShowName and
        // FlagIgnored.
        s.h.await("Bob renamed and blocked on the server", 10000,
                () -> "Bobby".equals(served().get(1002).attributes.get("ShowName"))
                        && "1".equals(served().get(1002).attributes.get("FlagIgnored")));
        // Bob keeps first place after the rename, and his Chat reports that he is blocked.
        s.h.await("shown blocked", 5000, () -> rows().equals("Bobby Cecil Dora ") && ((Chat) list().itemAt(0)).isBlocked());
        // The block also appears in Ann's notify list on the server as NOTIFY_BLOCKED for 1002.
        s.h.await("blocked alone on the server's notify list", 5000,
                () -> Integer.valueOf(State.NOTIFY_BLOCKED).equals(State.shared().getAccount(1001).notifyList.get(1002)));

        s.ui.game(Canvas.DOWN);                                      // Cecil
        s.profile();
        s.ui.menu(Toolkit.LEFT_SOFT, AppConstants.removeContactMenuText);
        // The confirmation question names the contact.
        s.h.await("asked", 5000, () -> UiSteps.tree(Toolkit.getTopWindow()).contains("Cecil?"));
        s.ui.soft(Toolkit.LEFT_SOFT);                                // yes
        // Cecil must be gone from both the server and the rows.
        s.h.await("Cecil removed on the server and from the list", 10000,
                () -> !served().containsKey(1003) && rows().equals("Bobby Dora "));
    }
}
