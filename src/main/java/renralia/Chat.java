package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A contact of the list (type 1); the public-directory search results are Chats as well.
 *
 * <p>The attributes live in a field map keyed by the ContactField key constants. A field's
 * attributeId is the server's attribute id (aid, 0 until the server has it) and its flags the sync
 * state: 1 changed locally, 2 removed locally, both waiting to be pushed. Group memberships keep
 * the same states by group id. Contact flags used here: 8 the contact has no number, 2048 it has
 * changes to push, 4096 it is deleted locally and waits for the push.
 *
 * <p>Contact-list JSON (server and record store):
 * {"cid":12345,"gids":[1],"attributes":[{"aid":101,"name":"ShowName","value":"Ann"}]}. The cid is
 * the contact's id: its number for a numbered contact. The record store adds "flags", a "state"
 * per attribute and "groups":[{"gid":1,"state":1}] in place of "gids".
 */
public class Chat extends Contact
{
	public byte status = 1;
	public String description;
	public byte imageSizeLimit;
	public int secondaryId;
	public String title;
	public Object data;

	public int botCapsVersion;
	public String welcomeMessage;
	public String autoMessage;

	private int id;
	private int recordId;
	private final Hashtable fields = new Hashtable();
	private final Hashtable groups = new Hashtable();

	public Chat()
	{
		super((byte)1);
	}

	public Chat(int id)
	{
		this();
		setId(id);
	}

	public final long getNumber()
	{
		return id;
	}

	public final int getUin()
	{
		return id;
	}

	// A positive id is the number and is kept as the GGNumber attribute too.
	public final void setId(int id)
	{
		this.id = id;
		if (id > 0)
			setProperty(ContactField.ggNumberKey, String.valueOf(id));
	}

	public final String getName()
	{
		ContactField field = getFieldEntry(ContactField.showNameKey);
		return field == null ? null : field.stringValue;
	}

	public final void setName(String name)
	{
		setProperty(ContactField.showNameKey, name);
	}

	public final String getDisplayName()
	{
		String name = getName();
		if (name != null && name.length() > 0)
			return name;
		if (id > 0)
			return String.valueOf(id);
		return getField(ContactField.mobilePhoneKey);
	}

	public final String getTitle()
	{
		return title != null ? title : getName();
	}

	// Kind 1 is an ignored entry of the old list format ("i;;;;;;uin").
	public final void setKind(int kind)
	{
		setProperty(ContactField.flagIgnoredKey, kind == 1 ? "1" : null);
	}

	public final void setStatus(int status)
	{
		this.status = (byte) status;
	}

	public final boolean isBlocked()
	{
		return getBoolean(ContactField.flagIgnoredKey, false);
	}

	public final boolean isAuthorized()
	{
		return getBoolean(ContactField.flagFriendKey, false);
	}

	public final boolean isOnline()
	{
		switch (ProtocolSession.normalizeStatus(status))
		{
			case 2:
			case 3:
			case 23:
			case 25:
			case 33:
				return true;
		}
		return false;
	}

	public final boolean isOffline()
	{
		return status == 0 || ProtocolSession.normalizeStatus(status) == 1;
	}

	/**
	 * Same match as the list's: by id, or by name for contacts without a number.
	 */
	public final boolean isSameAs(Contact that)
	{
		if (that == null || that.getType() != 1)
			return false;
		Chat chat = (Chat) that;
		if (id == chat.id && id != 0 && id != -1)
			return true;
		String name = getName();
		return (hasFlag(8) || chat.hasFlag(8)) && name != null && name.equals(chat.getName());
	}

	public final boolean matchesFilter(String filter)
	{
		if (filter == null || filter.length() == 0)
			return true;
		return DateTextUtil.containsFolded(getDisplayName(), filter)
				|| (id > 0 && DateTextUtil.containsFolded(String.valueOf(id), filter));
	}

	/**
	 * Positive when a goes before b: online contacts first, then by display name.
	 */
	public static int compare(Chat a, Chat b)
	{
		boolean online = a.isOnline();
		if (online != b.isOnline())
			return online ? 1 : -1;
		return b.getDisplayName().toLowerCase().compareTo(a.getDisplayName().toLowerCase());
	}

	// Fields

	/**
	 * Sets a field as read from the directory; null and empty values are ignored. The number
	 * field sets the id too.
	 */
	public final void setField(Integer key, String value)
	{
		if (value != null && value.length() > 0)
		{
			fields.put(key, new ContactField(0, key, value));
			if (key.equals(ContactField.ggNumberKey))
				id = DateTextUtil.parseIntOr(value, id);
		}
	}

	/**
	 * Sets a field as a local change to push. A null or empty value removes the field; one the
	 * server already has stays, marked removed, until the push.
	 */
	public final void setProperty(Integer key, String value)
	{
		ContactField field = (ContactField) fields.get(key);
		if (value == null || value.length() == 0)
		{
			if (field != null)
			{
				if (field.attributeId > 0)
					field.markRemoved();
				else
					fields.remove(key);
			}
		}
		else if (field == null)
		{
			fields.put(key, new ContactField(0, key, value, 1));
		}
		else if (field.hasFlag(2) || !value.equals(field.stringValue))
		{
			field.stringValue = value;
			field.markChanged();
		}
	}

	// Null when the field is absent or removed locally.
	public final ContactField getFieldEntry(Integer key)
	{
		ContactField field = (ContactField) fields.get(key);
		return field == null || field.hasFlag(2) ? null : field;
	}

	// An absent field reads as "".
	public final String getField(Integer key)
	{
		ContactField field = getFieldEntry(key);
		return field == null ? "" : field.stringValue;
	}

	public final boolean getBoolean(Integer key, boolean defaultValue)
	{
		ContactField field = getFieldEntry(key);
		return field == null ? defaultValue : field.parseFlag(defaultValue);
	}

	public final int fieldCount()
	{
		int count = 0;
		Enumeration e = fields.elements();
		while (e.hasMoreElements())
		{
			if (!((ContactField) e.nextElement()).hasFlag(2))
				count++;
		}
		return count;
	}

	// Groups

	// The first group the contact is in, or 0.
	public final int getGroupId()
	{
		int[] gids = getGroupIds(0);
		return gids.length > 0 ? gids[0] : 0;
	}

	// Whether the contact list shows the contact in the session's phase: none before the session
	// starts (0); once started (2), those not removed locally from every group they were in.
	public final boolean belongsTo(int phase)
	{
		if (phase == 0)
			return false;
		if (groups.isEmpty())
			return true;
		return getGroupIds(0).length > 0;
	}

	/**
	 * Mode 0 gives the groups the contact is in, 1 those added locally, 2 those removed locally.
	 */
	public final int[] getGroupIds(int mode)
	{
		Vector result = new Vector();
		Enumeration e = groups.keys();
		while (e.hasMoreElements())
		{
			Integer gid = (Integer) e.nextElement();
			int state = ((Integer) groups.get(gid)).intValue();
			if (mode == 0 ? state != 2 : state == mode)
				result.addElement(gid);
		}
		return toArray(result);
	}

	/**
	 * Attribute ids: mode 0 all those the server has, 1 those of fields changed locally (0 for a
	 * new field), 2 those of fields removed locally.
	 */
	public final int[] getAttributeIds(int mode)
	{
		Vector result = new Vector();
		Enumeration e = fields.elements();
		while (e.hasMoreElements())
		{
			ContactField field = (ContactField) e.nextElement();
			if (mode == 0 ? field.attributeId > 0 : field.hasFlag(mode))
				result.addElement(new Integer(field.attributeId));
		}
		return toArray(result);
	}

	private static int[] toArray(Vector v)
	{
		int[] result = new int[v.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) v.elementAt(i)).intValue();
		return result;
	}

	/**
	 * "attributes":[...]. For the server only the fields changed locally, without state; for the
	 * record store every field with its state.
	 */
	public final String getContactFields(boolean forServer)
	{
		StringBuffer sb = new StringBuffer("\"attributes\":[");
		Enumeration e = fields.elements();
		while (e.hasMoreElements())
		{
			ContactField field = (ContactField) e.nextElement();
			String name = field.keyName();
			if (name == null || (forServer && !field.hasFlag(1)))
				continue;
			sb.append('{');
			if (field.attributeId > 0)
				sb.append("\"aid\":").append(field.attributeId).append(',');
			sb.append("\"name\":");
			appendQuoted(sb, name);
			sb.append(",\"value\":");
			appendQuoted(sb, field.stringValue);
			if (!forServer && field.getFlags() != 0)
				sb.append(",\"state\":").append(field.getFlags());
			sb.append("},");
		}
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		return sb.append(']').toString();
	}

	/**
	 * For the server "gids":[...] of the groups added locally; for the record store
	 * "groups":[{"gid":1,"state":1}...] of all groups.
	 */
	public final String getGroupFields(boolean forServer)
	{
		StringBuffer sb = new StringBuffer(forServer ? "\"gids\":[" : "\"groups\":[");
		Enumeration e = groups.keys();
		while (e.hasMoreElements())
		{
			Integer gid = (Integer) e.nextElement();
			int state = ((Integer) groups.get(gid)).intValue();
			if (forServer)
			{
				if (state == 1)
					sb.append(gid.intValue()).append(',');
			}
			else
			{
				sb.append("{\"gid\":").append(gid.intValue());
				if (state != 0)
					sb.append(",\"state\":").append(state);
				sb.append("},");
			}
		}
		if (sb.charAt(sb.length() - 1) == ',')
			sb.setLength(sb.length() - 1);
		return sb.append(']').toString();
	}

	private static void appendQuoted(StringBuffer sb, String text)
	{
		sb.append('"');
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(c < 0x10 ? "\\u000" : "\\u001").append(Integer.toHexString(c & 0x0f));
			else
				sb.append(c);
		}
		sb.append('"');
	}

	// Sync state

	/**
	 * A local edit: every field of update is taken as a change to push, its groups as groups
	 * added, and its id when positive.
	 */
	public final void copyFrom(Chat update)
	{
		Enumeration e = update.fields.elements();
		while (e.hasMoreElements())
		{
			ContactField field = (ContactField) e.nextElement();
			setProperty(field.keyId, field.hasFlag(2) ? null : field.stringValue);
		}
		e = update.groups.keys();
		while (e.hasMoreElements())
		{
			Integer gid = (Integer) e.nextElement();
			Integer state = (Integer) groups.get(gid);
			if (((Integer) update.groups.get(gid)).intValue() == 2)
			{
				if (state != null)
					groups.put(gid, new Integer(2));
			}
			else if (state == null || state.intValue() == 2)
			{
				groups.put(gid, new Integer(1));
			}
		}
		if (update.id > 0)
			id = update.id;
	}

	/**
	 * Takes the server's copy of this contact. Fields and groups the server has are taken with
	 * its attribute ids; a local change not yet pushed is kept unless overwrite is set. With
	 * overwrite, synced fields and groups the server no longer has are dropped. A contact matched
	 * by name takes the server's id and keeps the old one as secondaryId.
	 */
	public final void merge(Chat update, boolean overwrite)
	{
		if (update.id != id && update.id != 0 && update.id != -1)
		{
			secondaryId = id;
			id = update.id;
		}
		Enumeration e = update.fields.elements();
		while (e.hasMoreElements())
		{
			ContactField theirs = (ContactField) e.nextElement();
			ContactField ours = (ContactField) fields.get(theirs.keyId);
			if (ours == null)
			{
				fields.put(theirs.keyId, new ContactField(theirs.attributeId, theirs.keyId, theirs.stringValue));
			}
			else
			{
				ours.attributeId = theirs.attributeId;
				if (overwrite || ours.getFlags() == 0)
				{
					ours.stringValue = theirs.stringValue;
					ours.removeFlags(3);
				}
			}
		}
		e = update.groups.keys();
		while (e.hasMoreElements())
		{
			Integer gid = (Integer) e.nextElement();
			if (overwrite || !groups.containsKey(gid))
				groups.put(gid, new Integer(0));
		}
		if (overwrite)
		{
			Vector gone = new Vector();
			e = fields.elements();
			while (e.hasMoreElements())
			{
				ContactField ours = (ContactField) e.nextElement();
				if (ours.getFlags() == 0 && !update.fields.containsKey(ours.keyId))
					gone.addElement(ours.keyId);
			}
			for (int i = 0; i < gone.size(); i++)
				fields.remove(gone.elementAt(i));
			gone.removeAllElements();
			e = groups.keys();
			while (e.hasMoreElements())
			{
				Integer gid = (Integer) e.nextElement();
				if (((Integer) groups.get(gid)).intValue() == 0 && !update.groups.containsKey(gid))
					gone.addElement(gid);
			}
			for (int i = 0; i < gone.size(); i++)
				groups.remove(gone.elementAt(i));
		}
	}

	// Sets 2048 while anything waits to be pushed and 8 while the contact has no number.
	public final void refreshState()
	{
		clearFlag(2048 | 8);
		if (getFieldEntry(ContactField.ggNumberKey) == null)
			addFlag(8);
		if (getAttributeIds(1).length > 0 || getAttributeIds(2).length > 0
				|| getGroupIds(1).length > 0 || getGroupIds(2).length > 0)
			addFlag(2048);
	}

	// After a push: removals are dropped, changes become synced.
	public final void commitChanges()
	{
		Vector gone = new Vector();
		Enumeration e = fields.elements();
		while (e.hasMoreElements())
		{
			ContactField field = (ContactField) e.nextElement();
			if (field.hasFlag(2))
				gone.addElement(field.keyId);
			else
				field.removeFlags(3);
		}
		for (int i = 0; i < gone.size(); i++)
			fields.remove(gone.elementAt(i));
		gone.removeAllElements();
		e = groups.keys();
		while (e.hasMoreElements())
		{
			Integer gid = (Integer) e.nextElement();
			if (((Integer) groups.get(gid)).intValue() == 2)
				gone.addElement(gid);
			else
				groups.put(gid, new Integer(0));
		}
		for (int i = 0; i < gone.size(); i++)
			groups.remove(gone.elementAt(i));
		clearFlag(2048);
	}

	// Reading and writing

	public final void parse(JsonReader json)
	{
		json.beginObject();
		while (json.hasNext())
		{
			String key = json.nextName();
			if (key.equalsIgnoreCase("cid"))
			{
				id = json.nextInt();
			}
			else if (key.equalsIgnoreCase("flags"))
			{
				flags = json.nextInt();
			}
			else if (key.equalsIgnoreCase("gids"))
			{
				json.beginArray();
				while (json.hasNext())
					groups.put(new Integer(json.nextInt()), new Integer(0));
				json.endArray();
			}
			else if (key.equalsIgnoreCase("groups"))
			{
				json.beginArray();
				while (json.hasNext())
				{
					int gid = 0;
					int state = 0;
					json.beginObject();
					while (json.hasNext())
					{
						String k = json.nextName();
						if (k.equalsIgnoreCase("gid"))
							gid = json.nextInt();
						else if (k.equalsIgnoreCase("state"))
							state = json.nextInt();
						else
							json.skipValue();
					}
					json.endObject();
					groups.put(new Integer(gid), new Integer(state));
				}
				json.endArray();
			}
			else if (key.equalsIgnoreCase("attributes"))
			{
				json.beginArray();
				while (json.hasNext())
				{
					int aid = 0;
					int state = 0;
					String name = null;
					String value = null;
					json.beginObject();
					while (json.hasNext())
					{
						String k = json.nextName();
						if (k.equalsIgnoreCase("aid"))
							aid = json.nextInt();
						else if (k.equalsIgnoreCase("name"))
							name = json.nextString();
						else if (k.equalsIgnoreCase("value") && json.peek() != 9)
							value = json.nextString();
						else if (k.equalsIgnoreCase("state"))
							state = json.nextInt();
						else
							json.skipValue();
					}
					json.endObject();
					Integer fieldKey;
					// Unknown names and null values are dropped.
					if (name != null && value != null && (fieldKey = ContactField.keyForName(name)) != ContactField.noKey)
						fields.put(fieldKey, new ContactField(aid, fieldKey, value, state));
				}
				json.endArray();
			}
			else
			{
				json.skipValue();
			}
		}
		json.endObject();
		refreshState();
	}

	public static Chat readFrom(JsonReader json, int recordId)
	{
		Chat chat = new Chat();
		chat.parse(json);
		// Ties the contact to the record it was read from, so save updates that record in place.
		chat.recordId = recordId;
		return chat;
	}

	public final void save(RecordStoreWrapper store)
	{
		StringBuffer json = new StringBuffer("{\"cid\":");
		json.append(id).append(",\"flags\":").append(flags).append(',');
		json.append(getContactFields(false)).append(',').append(getGroupFields(false)).append('}');
		// A record id above 0 overwrites that record. Otherwise the new record id is kept so the
		// next save updates it.
		if (recordId > 0)
			store.setString(recordId, json.toString());
		else
			recordId = store.addString(json.toString());
	}

	public final int getRecordId()
	{
		return recordId;
	}
}
