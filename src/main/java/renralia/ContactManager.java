/*
 * Holds the signed-in profile's contacts, groups and conferences in memory. Contacts and groups
 * are mirrored to per-profile record stores whose names end in the profile uin, and settings go to
 * a shared configuration store and a "prof-" store per account. setProfile must run before contact
 * or group persistence works, because every per-profile store name is built from profile.uin, and
 * it loads both lists. Contact edits go through syncContact, which opens the contact store lazily
 * and keeps it open until closeContactStore or a sync that asks to close it. Many edits clear
 * sortDirty so the next sortContacts call reorders the list in place.
 */
package renralia;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ContactManager {
   /**
    * Source and target of the settings that saveConfig writes and loadConfig reads back.
    */
   private Session app;
   /**
    * Kept unique by number through addConference; this class writes it to no store.
    */
   private Vector conferences = new Vector();
   /**
    * The live contact list; sortContacts reorders it in place and returns it, so callers holding
    * it see every later change.
    */
   private final ChatList contacts = new ChatList();
   /**
    * Filled by loadGroups and changed by addGroup and removeGroup, which also update the group
    * store.
    */
   private final Vector groups = new Vector();
   /**
    * True once sortContacts has run; false means the next sortContacts call sorts again.
    */
   private boolean sortDirty = false;
   /**
    * The current account, null until setProfile; while it is null, loadContacts, loadGroups and
    * both ensure methods do nothing.
    */
   UserRecord profile;
   /**
    * Set in start, so start must run before setContactFlag, updateContact or markContactDeleted,
    * which notify it.
    */
   private SessionManager listener;
   /**
    * Opened lazily by ensureContactStore; null when closed or when opening failed.
    */
   private RecordStoreWrapper contactStore = null;
   /**
    * Opened lazily by ensureGroupStore; null when closed or when opening failed.
    */
   private RecordStoreWrapper groupStore = null;

   public ContactManager(Session app) {
      this.app = app;
   }

   /**
    * Loads saved settings; any load failure, including a missing store or a version other than
    * "3.2", deletes the configuration store. The result is 0 in every case.
    */
   public final int start(SessionManager listener) {
      this.listener = listener;
      if (this.loadConfig() == 1) {
         (new RecordStoreWrapper("configuration")).deleteStore();
      }

      return 0;
   }

   /**
    * Returns a new list holding the same Chat objects, so callers may change its membership
    * without touching contacts. With excludeDeleted, entries carrying flag 4096, the flag
    * markContactDeleted sets, are left out.
    */
   public final ChatList getContacts(boolean excludeDeleted) {
      if (this.contacts == null) {
         return new ChatList();
      } else {
         ChatList result = new ChatList(this.contacts.size());

         for(int index = 0; index < this.contacts.size(); ++index) {
            Chat contact = (Chat)this.contacts.elementAt(index);
            if(!excludeDeleted || !contact.hasFlag(4096)) {
               result.addElement(this.contacts.elementAt(index));
            }
         }

         return result;
      }
   }

   /**
    * Copies into a new list the contacts for which hasFlag(6144) is true and hasFlag(1089) is
    * false.
    */
   public final ChatList getActiveContacts() {
      if(this.contacts == null) {
         return null;
      } else {
         ChatList result = new ChatList(this.contacts.size());

         for(int index = 0; index < this.contacts.size(); ++index) {
            Chat contact = (Chat)this.contacts.elementAt(index);
            if (contact.hasFlag(6144) && !contact.hasFlag(1089)) {
               result.addElement(contact);
            }
         }

         return result;
      }
   }

   /**
    * Walks from the end so that removing an element never shifts an entry not yet visited. Entries
    * with flag 2048 are committed and saved; otherwise entries with flag 4096 leave the list and
    * the store. Each sync passes closeAfter false, so the store stays open across the loop and is
    * closed once at the end.
    */
   public final void commitPending() {
      for(int index = this.contacts.size() - 1; index >= 0; --index) {
         Chat contact;
         if((contact = (Chat)this.contacts.elementAt(index)).hasFlag(2048)) {
            contact.commitChanges();
            this.syncContact(contact, false);
         } else if(contact.hasFlag(4096)) {
            this.contacts.removeElement(contact);
            this.syncDeletedContact(contact, false);
         }
      }

      this.closeContactStore();
   }

   /**
    * Sorts only when no sort has run since the last invalidation. sortDirty is set before sorting,
    * so a swallowed exception leaves the list partly ordered and it is not sorted again until
    * something clears the flag. Holding the vector's own lock keeps other threads' synchronized
    * Vector calls out during the sort.
    */
   public final Vector sortContacts() {
      if (!this.sortDirty) {
         this.sortDirty = true;
         synchronized(this.contacts) {
            try {
               int size = this.contacts.size();
               int position = size / 9;

               // Shell sort with the 3h+1 gap sequence
               int gap;
               // Grows the gap by 3h+1 while it stays at most size/9. For 100 contacts the bound
               // is 11 and gap goes 1, 4, 13, so passes run with gaps 13, 4 and 1. With fewer than
               // 9 contacts the bound is 0, gap stays 1 and a single insertion-sort pass runs.
               for(gap = 1; gap <= position; gap = 3 * gap + 1) {
               }

               while(gap > 0) {
                  for(position = gap; position < size; ++position) {
                     Chat current = (Chat)this.contacts.elementAt(position);

                     int slot;
                     // An element shifts right while Chat.compare(current, previous) is
                     // positive. So the final order puts an element first when compare ranks it
                     // higher, and equal elements keep their order. insertSorted depends on this
                     // same direction.
                     for(slot = position; slot >= gap; slot -= gap) {
                        Chat previous = (Chat)this.contacts.elementAt(slot - gap);
                        if(Chat.compare(current, previous) <= 0) {
                           break;
                        }

                        this.contacts.setElementAt(previous, slot);
                     }

                     this.contacts.setElementAt(current, slot);
                  }

                  // Integer division walks the sequence back down, 13 to 4 to 1 to 0, and gap 0
                  // ends the outer loop.
                  gap /= 3;
               }
            } catch (Exception e) {
            }
         }
      }

      return this.contacts;
   }

   public final int getContactCount() {
      return this.contacts.size();
   }

   /**
    * Counts entries carrying flag 1024, skipping null slots.
    */
   public final int countMarked() {
      int count = 0;

      for(int index = 0; index < this.contacts.size(); ++index) {
         Chat contact;
         if ((contact = (Chat)this.contacts.elementAt(index)) != null && contact.hasFlag(1024)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Looks the contact up by uin or secondary id; unknown ids, and 0 or -1, are ignored. A found
    * contact has flag 1 set or cleared, the listener is told, the contact is saved with the store
    * closed afterwards, and the next sortContacts re-sorts.
    */
   public final void setContactFlag(int id, boolean enabled) {
      Chat contact;
      if ((contact = this.findContactById(id)) == null) {
         return;
      }

      if(enabled) {
         contact.addFlag(1);
      } else {
         contact.clearFlag(1);
      }

      this.listener.updateContact(contact);
      this.syncContact(contact, true);
      this.sortDirty = false;
   }

   /**
    * Works like setContactFlag but toggles flag 3 and does not notify the listener.
    */
   public final void setContactHidden(int id, boolean hidden) {
      Chat contact;
      if ((contact = this.findContactById(id)) == null) {
         return;
      }

      if(hidden) {
         contact.addFlag(3);
      } else {
         contact.clearFlag(3);
      }
      this.syncContact(contact, true);
      this.sortDirty = false;
   }

   /**
    * With flag 8 the update is matched by name first, then by uin or secondary id. A match copies
    * the update's data; with no match the update object itself joins the list. Either way the
    * stored entry gains flag 2048, which commitPending later commits, and is saved with the store
    * closed afterwards.
    */
   public final void updateContact(Chat update) {
      Chat existing = null;
      if(update.hasFlag(8)) {
         existing = this.findContactByName(update.getName());
      }

      if(existing == null) {
         existing = this.findContactById(update.getUin());
      }

      if(existing != null) {
         existing.copyFrom(update);
      } else {
         this.contacts.addElement(update);
         existing = update;
      }

      existing.addFlag(2048);
      this.listener.updateContact(existing);
      this.syncContact(existing, true);
      this.sortDirty = false;
   }

   /**
    * Appends without a duplicate check and saves with closeAfter false, so the contact store stays
    * open until closeContactStore or a later sync that closes it.
    */
   public final void addContact(Chat contact) {
      this.contacts.addElement(contact);
      this.syncContact(contact, false);
      this.sortDirty = false;
   }

   /**
    * Only marks the entry: it stays in contacts with flag 4096 until commitPending removes it and
    * deletes its record. Nothing happens when findMatch finds no entry, and the sort flag is left
    * as it is.
    */
   public final void markContactDeleted(Chat contact) {
      Chat existing;
      if((existing = (Chat)this.contacts.findMatch(contact)) != null){
         existing.addFlag(4096);
         this.listener.clearContact(existing);
         this.syncContact(existing, true);
      }
   }

   /**
    * Unlike markContactDeleted, this drops the entry and its stored record at once; the contact
    * store stays open afterwards.
    */
   public final void removeContact(Chat contact) {
      Chat existing;
      if ((existing = (Chat)this.contacts.findMatch(contact)) != null) {
         this.contacts.removeElement(existing);
         this.syncDeletedContact(existing, false);
      }
   }

   /**
    * Matches by uin or secondary id only. It returns the updated entry, or null when none exists,
    * in which case nothing is added. The listener is not notified.
    */
   public final Chat replaceContact(Chat update) {
      Chat existing;
      if((existing = this.findContactById(update.getUin())) != null) {
         existing.copyFrom(update);
         existing.addFlag(2048);
         this.syncContact(existing, true);
         this.sortDirty = false;
      }

      return existing;
   }

   /**
    * Merges into the entry findMatch returns, passing overwrite on to Chat.merge, then refreshes
    * its state and saves it with the store left open. Returns null when nothing matches.
    */
   public final Chat mergeContact(Chat update, boolean overwrite) {
      Chat existing;
      if((existing = (Chat)this.contacts.findMatch(update)) != null){
         existing.merge(update, overwrite);
         existing.refreshState();
         this.syncContact(existing, false);
         this.sortDirty = false;
      }

      return existing;
   }

   /**
    * Empties only the in-memory list; stored records stay, so a later loadContacts brings them
    * back.
    */
   public final void clearContacts() {
      this.contacts.removeAllElements();
   }

   /**
    * Contacts with a positive uin get status 1 and no description; those with uin 0 or below keep
    * theirs. An exception ends the loop partway, and the sort flag is still cleared.
    */
   public final void resetContactStates() {
      try{
         for(int index = 0; index < this.contacts.size(); ++index) {
            Chat contact;
            if ((contact = (Chat)this.contacts.elementAt(index)).getUin() > 0) {
               contact.status = 1;
               contact.description = null;
            }
         }
      }	catch(Exception e) {
      }

      this.sortDirty = false;
   }

   /**
    * Ids 0 and -1 never match. The uin pass covers the whole list before the secondaryId pass, so
    * a uin match wins. If contact A has secondaryId 5 and a later contact B has uin 5, id 5
    * returns B.
    */
   public final Chat findContactById(int id) {
      if (id > 0 || id < -1) {
         for(int index = 0; index < this.contacts.size(); ++index) {
            Chat contact;
            if((contact = (Chat)this.contacts.elementAt(index)).getUin() == id) {
               return contact;
            }
         }

         for(int index = 0; index < this.contacts.size(); ++index) {
            Chat contact;
            if((contact = (Chat)this.contacts.elementAt(index)).secondaryId == id) {
               return contact;
            }
         }
      }

      return null;
   }

   private Chat findContactByName(String name) {
      Chat contact = null;

      try {
         Enumeration elements = this.contacts.elements();

         // Returns the first entry in list order whose name compares equal. Any exception during
         // the scan, such as one from a null name, ends it with null.
         do {
            if (!elements.hasMoreElements()) {
               return null;
            }
         } while((contact = (Chat)elements.nextElement()).getName().compareTo(name) != 0);
      } catch (Exception e) {
         return null;
      }

      return contact;
   }

   /**
    * Makes the next sortContacts call sort again.
    */
   public final void invalidateSort() {
      this.sortDirty = false;
   }

   /**
    * Places one contact without a full sort. Removing it first keeps it from appearing twice. The
    * scan steps past every element it does not rank higher than, so it lands after any equal
    * entries and before the first element it outranks, the same order sortContacts produces.
    * sortDirty is not changed.
    */
   public final void insertSorted(Chat contact) {
      int position = 0;
      this.contacts.removeElement(contact);

      try {
         while(position < this.contacts.size() && Chat.compare(contact, (Chat)this.contacts.elementAt(position)) <= 0) {
            ++position;
         }

         this.contacts.insertElementAt(contact, position);
      } catch (Exception e) {
      }
   }

   /**
    * Saves each contact with Chat.save while a progress box shows the share done,
    * written*100/total. The third of four contacts sets 75. On failure the box is hidden and the
    * exception rethrown, leaving the caller to deal with a partly written store.
    */
   private static void writeContacts(RecordStoreWrapper record, Vector contactList) throws InterruptedException {
      MainScreen.getInstance().showMessageBox(AppConstants.saveContactsText);
      Chat contact = null;
      int written = 0;
      int total = contactList.size();

      try {
         Enumeration elements = contactList.elements();

         while(elements.hasMoreElements()) {
            contact = (Chat)elements.nextElement();
            contact.save(record);
            ++written;
            // The 1 ms sleep lets other threads run between saves.
            Thread.sleep(1L);
            MainScreen.getInstance().setMessageBoxValue(written * 100 / total);
         }
      } catch (Exception e) {
         MainScreen.getInstance().hideMessageBox();
         throw e;
      }

      MainScreen.getInstance().hideMessageBox();
   }

   /**
    * Each record of the old-format store is parsed by ImportedContact.fromRecord, and entries with
    * flag 1097 are dropped. Progress updates on every 15th record starting with the first, so 60
    * records show 0, 25, 50 and 75.
    */
   private static Vector readContactRecords(RecordStoreWrapper record) throws InterruptedException {
      // Session.enabled stays false for the whole read and is restored on both the success path and
      // the failure path before rethrowing.
      Session.enabled = false;
      MainScreen.getInstance().showMessageBox(AppConstants.importOngoingText);
      Vector result = new Vector();

      try {
         int read = 0;
         int total = record.count();

         while(!record.isAtEnd()) {
            ImportedContact entry;
            if(!(entry = ImportedContact.fromRecord(record)).hasFlag(1097)) {
               result.addElement(entry);
            }

            if (read % 15 == 0) {
               Thread.sleep(1L);
               MainScreen.getInstance().setMessageBoxValue(read * 100 / total);
            }

            ++read;
         }
      } catch (Exception e) {
         MainScreen.getInstance().hideMessageBox();
         Session.enabled = true;
         throw e;
      }

      MainScreen.getInstance().hideMessageBox();
      Session.enabled = true;
      return result;
   }

   /**
    * Each record's bytes are fed into one reused UnicodeBytesReader behind a lenient JsonReader,
    * and Chat.readFrom builds a contact tagged with that record's id. No entries are filtered.
    * Session.enabled and the progress box are handled as in readContactRecords.
    */
   private static Vector readContactEntries(RecordStoreWrapper record) throws InterruptedException {
      Session.enabled = false;
      MainScreen.getInstance().showMessageBox(AppConstants.importOngoingText);
      UnicodeBytesReader bytesReader = new UnicodeBytesReader();
      JsonReader jsonReader;
      (jsonReader = new JsonReader(bytesReader)).setLenient(true);
      Vector result = new Vector();

      try {
         int[] progress = new int[1];
         int read = 0;
         int total = record.count();

         while(!record.isAtEnd()) {
            bytesReader.setData(record.nextRecord());
            result.addElement(Chat.readFrom(jsonReader, record.getCurrentId()));
            progress[0] = read * 100 / total;
            if(read % 15 == 0) {
               Thread.sleep(1L);
               MainScreen.getInstance().setMessageBoxValue(progress[0]);
            }

            ++read;
         }
      } catch (Exception e) {
         MainScreen.getInstance().hideMessageBox();
         Session.enabled = true;
         throw e;
      }

      MainScreen.getInstance().hideMessageBox();
      Session.enabled = true;
      return result;
   }

   /**
    * Returns the "contacts2v" store for the current profile, opened with mode 4, or null when
    * opening fails; profile must be non-null. Names are compared without case, and the scan stops
    * at the new name, so an old store listed after it is never noticed.
    */
   private RecordStoreWrapper openContactStore(int mode) {
      boolean oldStoreFound = false;
      boolean newStoreFound = false;
      String oldStoreName = new StringBuffer("contacts").append(String.valueOf(this.profile.uin)).toString();
      String newStoreName = new StringBuffer("contacts2v").append(String.valueOf(this.profile.uin)).toString();
      String[] storeNames = RecordStore.listRecordStores();

      for(int index = 0; index < storeNames.length; ++index) {
         if (storeNames[index].equalsIgnoreCase(newStoreName)) {
            newStoreFound = true;
            break;
         }

         if (storeNames[index].equalsIgnoreCase(oldStoreName)) {
            oldStoreFound = true;
         }
      }

      // Migrate contacts from the old store format to the new one
      if (!newStoreFound && oldStoreFound) {
         // Migration runs only when the new store is absent and an old "contacts" store exists. An
         // empty old store writes nothing new, yet contactListVersion is still reset to -1 and the
         // profile saved.
         RecordStoreWrapper newStore = new RecordStoreWrapper(newStoreName);
         try {
            RecordStoreWrapper oldStore = new RecordStoreWrapper(oldStoreName);
            oldStore.open(4);
            Vector migrated = readContactRecords(oldStore);
            oldStore.close();
            if(migrated.size() > 0) {
               newStore.open(7);
               writeContacts(newStore, migrated);
               newStore.close();
            }

            this.profile.contactListVersion = -1;
            this.saveProfile(this.profile);
         } catch (Exception e) {
            // A partly written new store is deleted, so the next open migrates again.
            newStore.close();
            newStore.deleteStore();
         }
      }

      try {
         RecordStoreWrapper store;
         // A nonzero result from open means failure, the convention every open check here follows.
         if((store = new RecordStoreWrapper(newStoreName)).open(4) != 0) {
            return null;
         } else {
            return store;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns 0 after replacing contacts with the stored ones, and 1 when there is no profile or
    * store or the read fails. The list is cleared only after the whole read succeeds, so a failed
    * read keeps the previous contacts.
    */
   private int loadContacts() {
      if (this.profile == null) {
         return 1;
      } else {
         RecordStoreWrapper store;
         if((store = this.openContactStore(4)) == null) {
            return 1;
         } else {
            try {
               Vector loaded = readContactEntries(store);
               this.contacts.removeAllElements();

               for(int index = 0; index < loaded.size(); ++index) {
                  this.contacts.addElement(loaded.elementAt(index));
               }

               this.sortDirty = false;
            } catch (Exception e) {
               store.close();
               MainScreen.getInstance().hideMessageBox();
               Session.enabled = true;
               return 1;
            }

            store.close();
            MainScreen.getInstance().hideMessageBox();
            Session.enabled = true;
            return 0;
         }
      }
   }

   /**
    * Opens with mode 5 only when no store is open. A failure leaves the field null, so saves are
    * skipped and the next sync tries again.
    */
   private void ensureContactStore() {
      if (this.profile != null && this.contactStore == null) {
         try {
            this.contactStore = new RecordStoreWrapper(new StringBuffer("contacts2v").append(String.valueOf(this.profile.uin)).toString());
            if(this.contactStore.open(5) != 0) {
               this.contactStore = null;
            }
         } catch (Exception e) {
            this.contactStore = null;
         }
      }
   }

   public final void closeContactStore() {
      if (this.contactStore != null) {
         this.contactStore.close();
         this.contactStore = null;
      }
   }

   /**
    * Save errors are swallowed, so the in-memory change stands even when it was not stored.
    * closeAfter true releases the store at once.
    */
   private void syncContact(Chat contact, boolean closeAfter) {
      this.ensureContactStore();
      if(this.contactStore != null) {
         try {
            contact.save(this.contactStore);
         } catch (Exception e) {
         }
      }

      if(closeAfter) {
         this.closeContactStore();
      }
   }

   /**
    * Deletes the record by the contact's record id and leaves the store open.
    */
   private void syncDeletedContact(Chat contact, boolean closeAfter) {
      this.ensureContactStore();
      if (this.contactStore != null) {
         this.contactStore.deleteRecord(contact.getRecordId());
      }
   }

   /**
    * Writes settings as strings in a fixed order, and loadConfig reads them back by 1-based
    * position, so the two lists must change together. Every position filled with a constant or a
    * blank string is skipped by loadConfig. Returns 0 on success and 1 on any failure.
    */
   public final int saveConfig() {
      RecordStoreWrapper store = new RecordStoreWrapper("configuration");

      try {
         if(store.open(7) != 0) {
            return 1;
         }

         store.addString("3.2");
         store.addString(String.valueOf(this.app.playSound));
         store.addString(String.valueOf(this.app.notifyAlways));
         store.addString(String.valueOf(Session.debugLogging));
         store.addString(String.valueOf(0));
         store.addString(String.valueOf(false));
         store.addString(String.valueOf(Session.lowBandwidth));
         store.addString("");
         store.addString("");
         store.addString("");
         // Without a profile, position 11 holds -1 and position 12 holds null; loadConfig parses
         // 11 into lastUin and reads 12 into accountKey.
         int uin = -1;
         String uinText = null;
         if(this.profile != null) {
            uin = this.profile.uin;
            uinText = String.valueOf(this.profile.uin);
         }

         store.addString(String.valueOf(uin));
         store.addString(uinText);
         store.addString(AppConstants.appVersion);
         store.addString(String.valueOf(0));
         store.addString(String.valueOf(false));
         store.addString(String.valueOf(false));
         // Stored inverted at position 17; loadConfig flips it back.
         store.addString(String.valueOf(!this.app.vibrate));
         store.addString(String.valueOf(false));
         store.addString(String.valueOf(this.app.unreadCount));
         store.addString(String.valueOf(this.app.messageCounter));
         store.addString(String.valueOf(0));
         store.addString(String.valueOf(0));
         store.addString(String.valueOf(this.app.getAwayTimeoutIndex()));
         store.addString("");
         store.addString(String.valueOf(this.app.active));
         store.addString(String.valueOf(this.app.statusMode));
         store.addString(String.valueOf(this.app.areEmoticonsShown()));
         store.addString(this.app.userSettings.configRevision);
         store.addString(this.app.userSettings.configHash);
         store.addString(String.valueOf(false));
         store.addString(this.app.userSettings.localDesc);
         store.addString(this.app.userSettings.skinDesc);
         store.addString(this.app.userSettings.skinImg);

         int index;
         // Font descriptions take positions 34 to 36 and the following loop's images 37 to 39.
         for(index = 0; index < 3; ++index) {
            store.addString(this.app.userSettings.fontDesc[index]);
         }

         for(index = 0; index < 3; ++index) {
            store.addString(this.app.userSettings.fontImg[index]);
         }

         store.addString(this.app.userSettings.emotsDesc);
         store.addString(this.app.userSettings.emotsImg);
         store.addString(this.app.userSettings.widgets);
         store.addString(this.app.userSettings.keysDesc);
         store.addString(this.app.userSettings.recommend);
         store.addString(this.app.userSettings.pubdir);
         store.addString(this.app.userSettings.unicontacter);
         store.addString(this.app.userSettings.archive);
         store.addString(this.app.userSettings.dictionaries);
         store.addString(this.app.userSettings.appMsg);
         store.addString(this.app.userSettings.accountSettings);
         store.addString(this.app.userSettings.authcenter);
         store.addString(this.app.userSettings.invitations);
         store.addString(this.app.userSettings.notificationsUrl);
         store.addString(this.app.userSettings.templates);
         store.addString(this.app.userSettings.icons);
         store.addString(this.app.userSettings.conversations);
         store.addString(this.app.userSettings.contactsLabel);
         store.addString(this.app.userSettings.chatLabel);
         store.addString(this.app.userSettings.flavorType);
         store.addString(app.userSettings.flavorExpire);
         store.addString(app.userSettings.operator);
         store.close();
         return 0;
      } catch (Exception e) {
         store.close();
         return 1;
      }
   }

   /**
    * Returns 1 when the store is missing, its position 1 is not "3.2", or any read or parse fails,
    * and 0 otherwise. Nothing is rolled back: for example, unparseable text at position 11 fails
    * the load after playSound, notifyAlways and both static flags were already replaced.
    */
   private int loadConfig() {
      RecordStoreWrapper store = new RecordStoreWrapper("configuration");

      try {
         if(store.open(4) != 0) {
            return 1;
         }

         this.app.configVersion = store.getString(1);
         if(!this.app.configVersion.equals("3.2")) {
            store.close();
            return 1;
         }

         this.app.playSound = store.getBoolean(2);
         this.app.notifyAlways = store.getBoolean(3);
         Session.debugLogging = store.getBoolean(4);
         Session.lowBandwidth = store.getBoolean(7);
         String uinText = store.getString(11);
         this.app.lastUin = Integer.parseInt(uinText);
         this.app.accountKey = store.getString(12);
         this.app.savedAppVersion = store.getString(13);
         this.app.vibrate = store.getBoolean(17);
         this.app.vibrate = !this.app.vibrate;

         // Bad counter text keeps the session's earlier value instead of failing the load.
         try {
            this.app.unreadCount = Integer.parseInt(store.getString(19));
         } catch (Exception e) {
         }

         try {
            this.app.messageCounter = Integer.parseInt(store.getString(20));
         } catch (Exception e) {
         }

         // Unparseable values fall back to 3 here and to 1 for statusMode.
         this.app.setAwayTimeoutIndex(DateTextUtil.parseIntOr(store.getString(23), 3));
         this.app.active = store.getBoolean(25);
         this.app.statusMode = DateTextUtil.parseIntOr(store.getString(26), 1);
         this.app.setEmoticonsShown(store.getBoolean(27));
         this.app.userSettings.configRevision = store.getString(28);
         this.app.userSettings.configHash = store.getString(29);
         this.app.userSettings.localDesc = store.getString(31);
         this.app.userSettings.skinDesc = store.getString(32);
         this.app.userSettings.skinImg = store.getString(33);

         int index;
         for(index = 0; index < 3; ++index) {
            this.app.userSettings.fontDesc[index] = store.getString(34 + index);
         }

         for(index = 0; index < 3; ++index) {
            this.app.userSettings.fontImg[index] = store.getString(37 + index);
         }

         this.app.userSettings.emotsDesc = store.getString(40);
         this.app.userSettings.emotsImg = store.getString(41);
         this.app.userSettings.widgets = store.getString(42);
         this.app.userSettings.keysDesc = store.getString(43);
         this.app.userSettings.recommend = store.getString(44);
         this.app.userSettings.pubdir = store.getString(45);
         this.app.userSettings.unicontacter = store.getString(46);
         this.app.userSettings.archive = store.getString(47);
         this.app.userSettings.dictionaries = store.getString(48);
         this.app.userSettings.appMsg = store.getString(49);
         this.app.userSettings.accountSettings = store.getString(50);
         this.app.userSettings.authcenter = store.getString(51);
         this.app.userSettings.invitations = store.getString(52);
         this.app.userSettings.notificationsUrl = store.getString(53);
         this.app.userSettings.templates = store.getString(54);
         this.app.userSettings.icons = store.getString(55);
         this.app.userSettings.conversations = store.getString(56);
         this.app.userSettings.contactsLabel = store.getString(57);
         this.app.userSettings.chatLabel = store.getString(58);
         this.app.userSettings.flavorType = store.getString(59);
         this.app.userSettings.flavorExpire = store.getString(60);
         this.app.userSettings.operator = store.getString(61);
         store.close();
         return 0;
      } catch (Exception e) {
         store.close();
         return 1;
      }
   }

   /**
    * Builds a UserRecord for each "prof-" store; substring(5) drops that five-character prefix,
    * leaving the uin text loadProfile rebuilds the name from. Profiles that fail to load are
    * skipped. The result is null only when the store list is null.
    */
   public final Vector listProfiles() {
      String[] storeNames;
      if ((storeNames = RecordStore.listRecordStores()) == null) {
         return null;
      } else {
         Vector result = new Vector(5);

         for (int index = 0; index < storeNames.length; ++index) {
            if(storeNames[index].startsWith("prof-")) {
               UserRecord record;
               if((record = loadProfile(storeNames[index].substring(5))) != null) {
                  result.addElement(record);
               }
            }
         }

         return result;
      }
   }

   public final void saveCurrentProfile() {
      this.saveProfile(this.profile);
   }

   /**
    * Writes the profile to "prof-" plus its uin, returning 1 for a null record or any failure and
    * 0 otherwise. It also changes the record, since its flags are replaced before they are
    * written.
    */
   protected final int saveProfile(UserRecord record) {
      if (record == null) {
         return 1;
      } else {
         RecordStoreWrapper store = new RecordStoreWrapper(new StringBuffer("prof-").append(String.valueOf(record.uin)).toString());

         try {
            if(store.open(7) != 0) {
               return 1;
            }

            // Positions run 1 uin, 2 first name, 3 encoded nick, 4 flags, 5 nick, 10 contact-list version,
            // 11 visible, 13 to 17 contact fields, 18 the gender byte and 19 status code. The
            // nick history starts at 20. loadProfile reads the index at 29, which holds only while
            // nickHistory has 9 entries.
            store.addString(String.valueOf(record.uin));
            store.addString(record.firstName);
            store.addRecord(record.getEncodedPassword());
            // While the app reports auto-away, 2 is passed to resolveStatus instead of the current
            // flags; the result goes back into the record and is written at position 4.
            record.setFlags(ProtocolSession.resolveStatus(this.app.isAutoAway() ? (byte)2 : record.getFlags(), record.nick));
            store.addString(String.valueOf(record.getFlags()));
            store.addString(record.nick);
            store.addString(String.valueOf(false));
            store.addString(String.valueOf(true));
            store.addString(String.valueOf(true));
            store.addString(String.valueOf(true));
            store.addString(String.valueOf(record.contactListVersion));
            store.addString(String.valueOf(record.visible));
            store.addString(String.valueOf(true));
            store.addString(record.lastName);
            store.addString(record.email);
            store.addString(record.phone);
            store.addString(record.city);
            store.addString(record.birthYear);
            byte maleByte = (byte)(record.male ? 1 : 0);
            // This is stored as a raw one-byte record, not a string. loadProfile reads it with
            // getFlagByte, and 1 means male.
            store.addRecord(new byte[]{maleByte});
            store.addString(String.valueOf(record.statusCode));

            for(int index = 0; index < record.nickHistory.length; ++index) {
               store.addString(record.nickHistory[index]);
            }

            store.addString(String.valueOf(record.index));
            store.addString(record.displayName);
            store.close();
            return 0;
         } catch (Exception e) {
            store.close();
            return 1;
         }
      }
   }

   /**
    * Returns null when the store cannot be opened or any read fails, such as a non-numeric uin or
    * flags value. The stored flags are run through resolveStatus with the nick, as in saveProfile.
    */
   protected static UserRecord loadProfile(String uinText) {
      RecordStoreWrapper store = new RecordStoreWrapper(new StringBuffer("prof-").append(uinText).toString());

      try {
    	  UserRecord record = new UserRecord();

    	  if(store.open(4) != 0) {
    		  return null;
    	  }

    	  record.uin = Integer.parseInt(store.getString(1));
    	  record.firstName = store.getString(2);

    	  byte[] encodedPassword;
    	  // A profile with no password record gets a single zero byte so setEncodedPassword always
    	  // receives data.
    	  if((encodedPassword = store.getRecord(3)) == null) {
    		  (encodedPassword = new byte[1])[0] = 0;
    	  }

    	  record.setEncodedPassword(encodedPassword);
    	  record.setFlags(Byte.parseByte(store.getString(4)));
    	  record.nick = store.getString(5);
    	  record.setFlags(ProtocolSession.resolveStatus(record.getFlags(), record.nick));
    	  record.contactListVersion = DateTextUtil.parseInt(store.getString(10));
    	  record.visible = store.getBoolean(11);
    	  record.lastName = store.getString(13);
    	  record.email = store.getString(14);
    	  record.phone = store.getString(15);
    	  record.city = store.getString(16);
    	  record.birthYear = store.getString(17);
    	  record.male = store.getFlagByte(18) == 1;
    	  record.statusCode = DateTextUtil.parseInt(store.getString(19));

    	  for(int index = 0; index < record.nickHistory.length; ++index) {
    		  record.nickHistory[index] = store.getString(index + 20);
    	  }

    	  record.index = DateTextUtil.parseInt(store.getString(29));
    	  record.displayName = store.getString(30);
    	  store.close();
    	  return record;
      } catch (Exception e) {
    	  store.close();
    	  return null;
      }
   }

   /**
    * The profile is assigned first because both loads build store names from its uin. Their
    * results are ignored: a failed contact load keeps the previous contacts, and a failed group
    * load can leave only part of the groups.
    */
   public final void setProfile(UserRecord profile) {
      this.profile = profile;
      this.loadContacts();
      this.loadGroups();
   }

   /**
    * Appends the group and writes it as JSON to the group store, which stays open; write errors
    * are ignored.
    */
   public final void addGroup(Group group) {
      this.groups.addElement(group);
      this.ensureGroupStore();
      if (this.groupStore != null) {
         try {
            group.writeJson(this.groupStore);
         }
         catch (Exception e) {
         }
      }
   }

   /**
    * Removes the first in-memory group with the same id, searching only when that id is positive,
    * then passes the id to deleteRecord on the group store in every case.
    */
   public final void removeGroup(Group group) {
      int groupId = group.getId();
      Group found = null;
      if (groupId > 0) {
         for (int index = 0; index < this.groups.size(); ++index) {
            Group candidate;
            if ((candidate = (Group)this.groups.elementAt(index)).getId() == groupId) {
               found = candidate;
               break;
            }
         }
      }

      if (found != null) {
         this.groups.removeElement(found);
      }
      this.ensureGroupStore();
      if (this.groupStore != null) {
         this.groupStore.deleteRecord(groupId);
      }
   }

   /**
    * Opens "groups2v" plus the uin with mode 5 only when none is open; a failure leaves the field
    * null so the next call tries again.
    */
   private void ensureGroupStore() {
      if (this.profile != null && this.groupStore == null) {
         try {
            this.groupStore = new RecordStoreWrapper(new StringBuffer("groups2v").append(String.valueOf(this.profile.uin)).toString());
            if(this.groupStore.open(5) != 0) {
               this.groupStore = null;
            }
         } catch (Exception e) {
            this.groupStore = null;
         }
      }
   }

   public final void closeGroupStore() {
      if (this.groupStore != null) {
         this.groupStore.close();
         this.groupStore = null;
      }
   }

   /**
    * Returns a new vector holding the same Group objects, so callers can iterate it while groups
    * changes.
    */
   public final Vector getGroups() {
      Vector result = new Vector();

      for (int index = 0; index < this.groups.size(); ++index) {
         result.addElement(this.groups.elementAt(index));
      }

      return result;
   }

   /**
    * Each record is read as lenient JSON into a Group carrying its record id. Existing groups are
    * removed before reading, so a failure midway leaves only the groups read so far. Progress
    * updates every 15th record, as in readContactEntries.
    */
   private int loadGroups() {
      if(this.profile == null) {
         return 1;
      } else {
         RecordStoreWrapper store;
         if((store = new RecordStoreWrapper(new StringBuffer("groups2v").append(String.valueOf(this.profile.uin)).toString())).open(4) != 0){
            return 1;
         } else {
            UnicodeBytesReader bytesReader = new UnicodeBytesReader();
            JsonReader jsonReader;
            (jsonReader = new JsonReader(bytesReader)).setLenient(true);
            int[] progress = new int[1];

            try {
               MainScreen.getInstance().showMessageBox(AppConstants.importOngoingText);
               this.groups.removeAllElements();
               int read = 0;
               int total = store.count();

               while(!store.isAtEnd()) {
                  bytesReader.setData(store.nextRecord());
                  Group group = Group.fromJson(jsonReader, store.getCurrentId());
                  this.groups.addElement(group);
                  progress[0] = read * 100 / total;
                  if (read % 15 == 0) {
                     Thread.sleep(1L);
                     MainScreen.getInstance().setMessageBoxValue(progress[0]);
                  }

                  ++read;
               }
            } catch (Exception e) {
               store.close();
               MainScreen.getInstance().hideMessageBox();
               return 1;
            }

            store.close();
            MainScreen.getInstance().hideMessageBox();
            return 0;
         }
      }
   }

   /**
    * Returns the live vector, so callers see later additions.
    */
   public final Vector getConferences() {
      return this.conferences;
   }

   /**
    * Linear search by number; returns null when no conference matches.
    */
   public final Conference findConference(long id) {
      for (int index = 0; index < this.conferences.size(); ++index) {
         Conference entry;
         if ((entry = (Conference)this.conferences.elementAt(index)).getNumber() == id) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Conferences are unique by id. A second one with an existing id is ignored, not replaced.
    */
   public final void addConference(Conference entry) {
      if (this.findConference(entry.getNumber()) == null) {
         this.conferences.addElement(entry);
      }

   }
}
