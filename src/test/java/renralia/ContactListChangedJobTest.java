package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import localserver.State;

import org.junit.After;
import org.junit.Test;

/**
 * Job: the contact list from the server's contact list; changed there (as by another device),
 * announced with packet 92, fetched again and merged into the stored list (ContactManager).
 */
public class ContactListChangedJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    @Test
    public void contactsAddedRenamedAndRemovedOnTheServerReachTheList() throws Exception {
        s = new ContactSteps();
        Chat cecil = Session.getInstance().getContactById(1003);
        State st = State.shared();
        int version;
        // Changed under the state's lock and the version bumped inside it, so the server thread
        // never serves a half-changed list.
        synchronized (st) {
            State.Account ann = st.getAccount(1001);
            ann.putContact(1004, null);                              // the server names her
            ann.contacts.get(1003).attributes.put("ShowName", "Cecilia");
            ann.contacts.remove(1002);
            version = st.touchContactList(1001);
        }
        // Packet 92 with the new version makes the client fetch the list again.
        s.h.chat.pushContactListVersion(1001, version);
        s.h.await("the server's list shown", 10000, () -> rows().equals("Cecilia Dora "));
        // The same object, updated in place rather than replaced.
        assertSame("merged into the stored contact", cecil, Session.getInstance().getContactById(1003));
    }
}
