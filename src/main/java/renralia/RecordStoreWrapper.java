/*
 * Wraps one named MIDP record store: open chooses how it is opened, then records are added,
 * replaced, read by id or walked in order with nextRecord, and close ends the use. Strings are
 * stored as two bytes per char through Session.packChars and read back through
 * Session.unpackChars. Failures are swallowed and reported as 0, null, false, -1 or an empty
 * string, so callers check those values instead of catching exceptions.
 */
package renralia;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RecordStoreWrapper {
	private RecordStore store = null;
	private RecordEnumeration enumerator = null;
	private boolean atEnd = true;
	private String storeName;
	private int currentId = 0;

	public RecordStoreWrapper(String name) {
		this.storeName = name;
	}

	/**
	 * Counts through the enumeration, so it is 0 after opening with 5 or 7, which create none.
	 */
	public final int count() {
		if (this.enumerator != null) {
			return this.enumerator.numRecords();
		}

		return 0;
	}

	// 4 and 6 open an existing store for reading, 5 opens or creates it, 7 recreates it empty
	public final int open(int mode) {
		try {
			switch (mode) {
			case 4:
				this.store = RecordStore.openRecordStore(this.storeName, false);
				this.enumerator = this.store.enumerateRecords(null, null, false);

				// atEnd starts true and only turns false when the store holds a record, so a loop
				// on isAtEnd skips an empty store.
				if (this.enumerator.hasNextElement()) {
					this.atEnd = false;
				}

				return 0;
			case 5:
				break;
			case 6:
				this.store = RecordStore.openRecordStore(this.storeName, false);
				this.enumerator = this.store.enumerateRecords(null, null, false);

				if (this.enumerator.hasNextElement()) {
					this.atEnd = false;
				}

				return 0;
			case 7:
				deleteStore();
				break;
			default:
				return 1;
			}

			// Modes 5 and 7 leave no enumeration, so nextRecord then returns null.
			this.enumerator = null;
			this.atEnd = true;
			this.store = RecordStore.openRecordStore(this.storeName, true);

			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	public final void close() {
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public final boolean isAtEnd() {
		return this.atEnd;
	}

	public final int addRecord(byte[] data) {
		try {
			// Returns the new record id; 0 means failure, since record ids start at 1. Null data
			// stores an empty record.
			return this.store.addRecord(data, 0, data != null ? data.length : 0);
		} catch (Exception e) {
		}
		return 0;
	}

	public final int addString(String value) {
		char[] chars;
		byte[] bytes;
		if (value == null)
			value = "";
		// Each char takes two bytes, so "ab" becomes a four-byte record.
		Session.packChars(bytes = new byte[(chars = value.toCharArray()).length << 1], 0, chars, 0,
				chars.length);
		return addRecord(bytes);
	}

	private boolean setRecord(int recordId, byte[] data) {
		try {
			this.store.setRecord(recordId, data, 0, data != null ? data.length : 0);

			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public final boolean setString(int recordId, String value) {
		char[] chars;
		byte[] bytes;
		if (value == null)
			value = "";
		Session.packChars(bytes = new byte[(chars = value.toCharArray()).length << 1], 0, chars, 0,
				chars.length);
		return setRecord(recordId, bytes);
	}

	public final byte[] getRecord(int recordId) {
		try {
			return this.store.getRecord(recordId);
		} catch (Exception e) {
		}
		return null;
	}

	public final String getString(int recordId) {
		byte[] bytes;
		if ((bytes = getRecord(recordId)) != null) {
			char[] chars;
			// An odd trailing byte is dropped by the halving; a missing record reads as an empty
			// string, never null.
			int i = bytes.length / 2;
			Session.unpackChars(chars = new char[i], bytes, 0, i);

			return new String(chars);
		}

		return new String("");
	}

	// the first byte of the record, or -1 when it is missing or empty
	public final byte getFlagByte(int recordId) {
		try {
			byte[] bytes;
			return (bytes = getRecord(recordId))[0];
		} catch (Exception e) {
		}
		return -1;
	}

	public final boolean getBoolean(int recordId) {
		String str;
		if (((str = getString(recordId)) != null) && (str.length() > 0) && (str.charAt(0) == 't')) {
			return true;
		}

		return false;
	}

	public final byte[] nextRecord() {
		try {
			if (this.enumerator.hasNextElement()) {
				this.currentId = this.enumerator.nextRecordId();

				byte[] bytes = getRecord(this.currentId);
				// atEnd turns true as soon as the last record is returned, so reading while
				// isAtEnd() is false gets each record once.
				if (!this.enumerator.hasNextElement()) {
					this.atEnd = true;
				}

				return bytes;
			}

			this.atEnd = true;

		} catch (Exception e) {
		}

		return null;
	}

	public final int getCurrentId() {
		return this.currentId;
	}

	public final void deleteRecord(int recordId) {
		try {
			// Forgets currentId when that record is deleted; id 0 is never a record and is
			// skipped.
			if (recordId == this.currentId)
				this.currentId = 0;
			if (recordId != 0)
				this.store.deleteRecord(recordId);
		} catch (Exception e) {
		}
	}

	public final void deleteStore() {
		try {
			// The enumeration is destroyed before the store is deleted; a store that is absent or
			// cannot be deleted is ignored.
			if (this.enumerator != null) {
				this.enumerator.destroy();
				this.enumerator = null;
			}

			RecordStore.deleteRecordStore(this.storeName);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
	}
}
