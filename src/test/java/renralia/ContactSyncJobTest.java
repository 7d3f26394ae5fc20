/*
 * Checks through the UI what ContactListSync pushes to the local server: a new contact saved with
 * only a name and phone, and one save that clears an existing contact's phone and renames it. The
 * server's record of account 1001's list is read directly through served() and State, so each step
 * waits until the server and the shown list agree. The second part counts list version steps and
 * then checks that the edited contact has nothing left pending.
 */
package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import java.util.Map;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs: add and edit a contact; the pushes ContactListSync makes for a contact without a number
 * (no cid) and for one save that clears a field and changes another (two chained requests).
 */
public class ContactSyncJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    @Test
    public void numberlessContactAndAFieldClearedWithARename() throws Exception {
        // A live reference into the server's record of contact 1002, so later awaits see server
        // updates as they happen; the phone is seeded so the edit has a field to clear.
        Map<String, String> bob = State.shared().getAccount(1001).contacts.get(1002).attributes;
        bob.put("GGNumber", "1002");
        bob.put("ShowName", "Bob");
        bob.put("MobilePhone", "500100200");
        s = new ContactSteps();
        AddContactPanel form = s.addForm();
        UiSteps.type(form, field(form, 1), "Plumber");
        UiSteps.type(form, field(form, 2), "600100200");
        s.ui.soft(Toolkit.LEFT_SOFT);
        // The test expects the server to key the numberless contact under -2, and the list to
        // place it after the two existing contacts.
        s.h.await("the server gave it an id", 10000, () -> served().containsKey(-2) && rows().equals("Bob Cecil Plumber "));
        assertEquals("600100200", served().get(-2).attributes.get("MobilePhone"));
        assertEquals(-2, ((Chat) list().itemAt(2)).getUin());

        // Read before the edit so the pushes it causes can be counted.
        int version = State.shared().getAccount(1001).contactListVersion;
        form = s.editForm();                                         // Bob: the phone cleared, renamed
        UiSteps.type(form, field(form, 2), "");
        UiSteps.type(form, field(form, 1), "Robert");
        s.ui.soft(Toolkit.LEFT_SOFT);
        // The list re-sorts on the new name, so the renamed contact moves to the end.
        s.h.await("both changes on the server", 10000, () -> !bob.containsKey("MobilePhone")
                && "Robert".equals(bob.get("ShowName")) && rows().equals("Cecil Plumber Robert "));
        // Two version steps show the clear and the rename went as separate requests.
        assertEquals("a removal, then the change", version + 2, State.shared().getAccount(1001).contactListVersion);
        Chat robert = Session.getInstance().getContactById(1002);
        // After both pushes the contact should carry neither flag 2048 nor any attribute ids, and
        // no phone entry.
        s.h.await("nothing left to push", 5000, () -> !robert.hasFlag(2048) && robert.getAttributeIds(1).length == 0
                && robert.getAttributeIds(2).length == 0 && robert.getFieldEntry(ContactField.mobilePhoneKey) == null);
    }
}
