/*
 * Unit tests of the contact model with no device or server. They cover parsing contacts from list
 * JSON, tracking local edits as changed, added and removed attribute ids, merging a server list
 * into the stored one, sorting, and storing contacts, groups and old-format records. Record stores
 * come from an in-memory manager installed once before all tests. The merge test repeats, step by
 * step, the split between stored and incoming lists, then applies its three results to a
 * ContactManager in the order add, remove, merge.
 */
package renralia;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The contact model: list JSON, local changes as ContactListSync pushes them, merge, order, store.
 * The pushes themselves reach the local server in ContactSyncJobTest and ContactEditJobTest, a
 * server list merged through Session in ContactListChangedJobTest.
 */
public class ContactModelTest {

    /** RMS for RecordStoreWrapper: MicroEmulator's in-memory record stores, no emulator UI. */
    @BeforeClass
    public static void memoryRecordStores() {
        // The proxy answers getRecordStoreManager with this in-memory manager and returns null for
        // every other method, so only record stores are backed.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, m, args) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    private static Chat read(String json) {
        Chat chat = new Chat();
        // Parses one contact object from JSON into a new Chat.
        chat.parse(new JsonReader(new StringReader(json)));
        return chat;
    }

    /** A contact as the server lists it: number cid, one group, GGNumber and ShowName attributes. */
    private static String contact(int cid, int gid, String name, String more) {
        // Attribute ids come from the number: cid*10+1 for GGNumber and cid*10+2 for ShowName, so
        // contact 123 gets 1231 and 1232, and contact 4 gets 41 and 42. The extra object is a key
        // the parser must pass over.
        return "{\"cid\":" + cid + ",\"gids\":[" + gid + "],\"attributes\":[{\"aid\":" + (cid * 10 + 1)
                + ",\"name\":\"GGNumber\",\"value\":\"" + cid + "\"},{\"aid\":" + (cid * 10 + 2)
                + ",\"name\":\"ShowName\",\"value\":\"" + name + "\"}" + more + "],\"extra\":{\"x\":[1]}}";
    }

    @Test
    public void contactFromListJsonAndItsChangesAsPushed() {
        Chat c = read(contact(123, 1, "Ann", ",{\"aid\":1235,\"name\":\"Email\",\"value\":\"ann@x.pl\"},"
                + "{\"aid\":1236,\"name\":\"Unknown\",\"value\":\"x\"}"));
        assertTrue(c.getUin() == 123 && c.getDisplayName().equals("Ann"));
        assertTrue(c.getField(ContactField.emailKey).equals("ann@x.pl") && c.fieldCount() == 3 && c.getGroupId() == 1);
        // Neither flag is set right after parsing.
        assertFalse(c.hasFlag(8) || c.hasFlag(2048));

        c.setProperty(ContactField.showNameKey, "Anna");      // changed
        c.setProperty(ContactField.emailKey, "");             // removed
        c.setProperty(ContactField.flagFriendKey, "1");       // added
        // After refreshState, the three setProperty calls are pending changes and flag 2048 is
        // set.
        c.refreshState();
        assertTrue(c.hasFlag(2048) && c.getBoolean(ContactField.flagFriendKey, false));
        assertNull(c.getFieldEntry(ContactField.emailKey));
        // Kind 1 lists changed and added ids: 1232 for ShowName and 0 for FlagFriend, which has no
        // aid yet.
        int[] changed = c.getAttributeIds(1);
        Arrays.sort(changed);
        assertArrayEquals(new int[] {0, 1232}, changed);
        // Kind 2 lists removed ids: 1235, the Email attribute's id.
        assertArrayEquals(new int[] {1235}, c.getAttributeIds(2));
        String fields = c.getContactFields(true);
        // A changed attribute is pushed with its aid and an added one without; the removed Email
        // is left out.
        assertTrue(fields.indexOf("{\"aid\":1232,\"name\":\"ShowName\",\"value\":\"Anna\"}") > 0);
        assertTrue(fields.indexOf("{\"name\":\"FlagFriend\",\"value\":\"1\"}") > 0);
        assertTrue(fields.indexOf("Email") < 0 && c.getGroupFields(true).equals("\"gids\":[]"));
        // The pushed entry is JSON the client itself reads back.
        Chat echo = read("{\"cid\":123," + fields + "," + c.getGroupFields(true) + "}");
        assertEquals("Anna", echo.getName());

        // commitChanges clears flag 2048 and both pending lists.
        c.commitChanges();                                                 // the push went through
        assertTrue(!c.hasFlag(2048) && c.getAttributeIds(1).length + c.getAttributeIds(2).length == 0);
        int[] all = c.getAttributeIds(0);
        Arrays.sort(all);
        // Email's 1235 is gone, and the added field, listed as 0 before, is not among the ids.
        assertArrayEquals(new int[] {1231, 1232}, all);
    }

    @Test
    public void serverListMergedIntoStoredOne() {
        ContactManager manager = new ContactManager(null);
        Chat changed = read(contact(2, 1, "Old", "")), deletedHere = read(contact(4, 1, "Deleted", ""));
        // Contact 5 exists only locally; flag 1 keeps it out of the server merge.
        Chat temporary = new Chat(5);
        temporary.addFlag(1);
        Chat[] stored = {read(contact(1, 1, "Kept", "")), changed, read(contact(3, 1, "Gone", "")), deletedHere, temporary};
        for (int i = 0; i < stored.length; i++) manager.addContact(stored[i]);
        // Contact 4 is marked for deletion here while the server still lists it.
        deletedHere.addFlag(4096);   // what markContactDeleted does; its listener is the UI

        // Compared with the stored contacts 1 to 5: 1 is unchanged, 2 is renamed, 3 is missing, 4
        // is still listed and 6 is new. Contact 6 goes into group 2 through i == 3 below.
        String[][] roster = {{"1", "Kept"}, {"2", "New name"}, {"4", "Deleted"}, {"6", "Added"}};
        // Session.onContactListLoaded's split (every roster contact here has a group)
        ChatList left = manager.getContacts(false), incoming = new ChatList(), added = new ChatList();
        for (int i = 0; i < roster.length; i++) {
            Chat c = read(contact(Integer.parseInt(roster[i][0]), i == 3 ? 2 : 1, roster[i][1], ""));
            incoming.addElement(c);
            added.addElement(c);
        }
        // added starts as 1, 2, 4 and 6 and drops every contact that matches a stored one, leaving
        // 6. incoming then drops 6, leaving 1, 2 and 4.
        for (int i = 0; i < left.size(); i++) added.removeMatch(left.entryAt(i));
        for (int i = 0; i < added.size(); i++) incoming.removeElement(added.elementAt(i));
        // left drops the stored contacts the server still lists. The flag test then spares contact
        // 5, whose flag 1 is part of 1089, so only 3 is removed.
        for (int i = 0; i < incoming.size(); i++) left.removeMatch(incoming.entryAt(i));
        for (int i = left.size() - 1; i >= 0; i--) if (left.entryAt(i).hasFlag(1089)) left.removeElementAt(i);
        for (int i = 0; i < added.size(); i++) manager.addContact(added.entryAt(i));
        for (int i = 0; i < left.size(); i++) manager.removeContact(left.entryAt(i));
        // Merging updates the stored Chat in place, so contact 2 keeps its identity while taking
        // the new name.
        for (int i = 0; i < incoming.size(); i++) manager.mergeContact(incoming.entryAt(i), true);

        assertNull(manager.findContactById(3));                       // deleted on the server
        assertSame(changed, manager.findContactById(2));
        assertEquals("New name", changed.getName());
        assertFalse(changed.hasFlag(2048));
        assertEquals(2, manager.findContactById(6).getGroupId());          // added on the server
        assertSame(temporary, manager.findContactById(5));                 // flag 1: not the server's
        // Five contacts remain: 1, 2, 4, 5 and 6.
        assertEquals(5, manager.getContactCount());
        assertEquals(4, manager.getContacts(true).size());
        // Only contact 4 is still waiting for its deletion to be pushed.
        ChatList toPush = manager.getActiveContacts();                   // pending local delete
        assertTrue(toPush.size() == 1 && toPush.entryAt(0) == deletedHere);
        int[] aids = deletedHere.getAttributeIds(0);
        Arrays.sort(aids);
        assertArrayEquals(new int[] {41, 42}, aids);   // pushed with "gids":[] as a deletion
        manager.commitPending();     // after the push went through
        // commitPending carries out the pending deletion.
        assertNull(manager.findContactById(4));
    }

    @Test
    public void listOrderIsOnlineFirstThenByName() {
        ContactManager manager = new ContactManager(null);
        String[] names = {"bob", "Ann", "carl", "Dora"};
        // Statuses 4 and 3 sort ahead of 21 and 1. Within each pair, names compare without regard
        // to case, giving carl, Dora, Ann, bob.
        byte[] statuses = {1, 21, 4, 3};
        for (int i = 0; i < names.length; i++) {
            Chat c = read(contact(10 + i, 1, names[i], ""));
            c.status = statuses[i];
            manager.addContact(c);
        }
        Vector list = manager.sortContacts();
        String order = "";
        for (int i = 0; i < list.size(); i++) order += ((Chat) list.elementAt(i)).getName() + " ";
        assertEquals("carl Dora Ann bob ", order);
        // compare ranks the first contact of the sorted list above the last one.
        assertTrue(Chat.compare((Chat) list.elementAt(0), (Chat) list.elementAt(3)) > 0);
    }

    @Test
    public void contactSavedToRecordStoreAndReadBack() {
        // The Java literal is the JSON escape Zo\"e, which parses to Zo"e.
        Chat c = read(contact(7, 3, "Zo\\\"e", ""));
        c.setProperty(ContactField.mobilePhoneKey, "+48 600");
        c.refreshState();
        RecordStoreWrapper store = new RecordStoreWrapper("contacts2v7");
        // open(7) returns 0 here. The store holds nothing from before, as the count of one record
        // after two saves shows.
        assertEquals(0, store.open(7));
        c.save(store);
        int id = c.getRecordId();
        // The second save overwrites the record given by getRecordId instead of adding a new one.
        c.save(store);                                                     // same record again
        assertTrue(id > 0 && c.getRecordId() == id && c.getName().equals("Zo\"e"));
        store.close();
        JsonReader json = firstRecord(store);
        // The record id comes from the store position the reader is on.
        Chat back = Chat.readFrom(json, store.getCurrentId());
        store.close();
        assertTrue(back.getRecordId() == id && back.getUin() == 7 && back.getName().equals("Zo\"e"));
        assertTrue(back.getField(ContactField.mobilePhoneKey).equals("+48 600") && back.flags == c.flags);
        // The added mobile phone is still pending after reloading, listed as 0 because it has no
        // aid.
        assertArrayEquals(new int[] {0}, back.getAttributeIds(1));
        // Group 3 from the list JSON survives the round trip.
        assertArrayEquals(new int[] {3}, back.getGroupIds(0));
        // Each character takes two bytes, low byte first, so six bytes hold abc, and a read of two
        // chars returns exactly two.
        char[] two = new char[2];                                          // a buffer sized to the read
        UnicodeBytesReader bytes = new UnicodeBytesReader();
        bytes.setData(new byte[] {'a', 0, 'b', 0, 'c', 0});
        assertTrue(bytes.read(two, 0, 2) == 2 && new String(two).equals("ab"));
    }

    @Test
    public void groupsSavedToRecordStoreAndReadBack() {
        Group g = new Group();
        g.groupId = 5;
        // The quotes and backslash check that the JSON written for the group escapes them.
        g.groupName = "\"Work\" \\ home";
        RecordStoreWrapper store = new RecordStoreWrapper("groups2v8");
        assertEquals(0, store.open(7));
        g.writeJson(store);
        store.close();
        JsonReader json = firstRecord(store);
        Group back = Group.fromJson(json, store.getCurrentId());
        store.close();
        assertTrue(back.groupId == 5 && back.groupName.equals("\"Work\" \\ home"));
    }

    @Test
    public void oldFormatRecordKeepsItsKey() {
        RecordStoreWrapper store = new RecordStoreWrapper("contacts9");
        assertEquals(0, store.open(7));
        // An old semicolon-separated record, not JSON.
        store.addString("a;b;c;Ann;o;123;x;1;2;3;4;z");
        store.close();
        assertEquals(0, store.open(4));
        ImportedContact entry = ImportedContact.fromRecord(store);
        store.close();
        assertTrue(entry.getUin() == 123 && entry.getName().equals("Ann"));
        // From a;b;c;Ann;o;123;x;…, the fourth field is the name and the sixth is the number. data
        // keeps c, a, b, x and o in that order, followed by two empty entries.
        assertEquals("c;a;b;x;o;;", entry.data);
    }

    /** The store's only record, opened for reading as the contact manager reads it. */
    private static JsonReader firstRecord(RecordStoreWrapper store) {
        // Calls open(4) and requires exactly one record. The store stays open for the caller,
        // which closes it after reading.
        assertTrue(store.open(4) == 0 && store.count() == 1);
        UnicodeBytesReader bytes = new UnicodeBytesReader();
        JsonReader json = new JsonReader(bytes);
        // Lenient mode is set before the record bytes are supplied.
        json.setLenient(true);
        bytes.setData(store.nextRecord());
        return json;
    }
}
