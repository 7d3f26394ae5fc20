/*
 * Holds a contact group read from JSON and saved as a JSON string record. fromJson fills the
 * fields through readFrom and keeps the record id, and writeJson overwrites that record or adds a
 * new one and remembers its id.
 */
package renralia;

public final class Group
{
	public String groupName;
	public int groupId;

	private int id;
	/**
	 * Bit 0x01 marks the special type and bit 0x02 marks expanded.
	 */
	private int	flags;

	public Group()
	{
		id = 0;
		flags = 0;
		
		groupId = 0;
		groupName = "";
	}

	private void setFlag(int flag)
	{
		flags |= flag;
	}

	public final void readFrom(JsonReader json)
	{
		json.beginObject();
		
		while(json.hasNext())
		{
			String key = json.nextName();
			
			// Keys match case-insensitively, and unknown keys are skipped so later fields still
			// parse.
			if(key.equalsIgnoreCase("gid"))
			{
				groupId = json.nextInt();
			}
			else if(key.equalsIgnoreCase("name"))
			{
				groupName = json.nextString();
			}
			else if(key.equalsIgnoreCase("type"))
			{
				String v = json.nextString();
				
				if(v.equalsIgnoreCase("special"))
					setFlag(0x01);
			}
			else if(key.equalsIgnoreCase("expanded"))
			{
				int v = json.nextInt();
				
				if(v != 0) setFlag(0x02);
			}
			else json.skipValue();
		}
		
		json.endObject();
	}

	public final void writeJson(RecordStoreWrapper store)
	{
		Group i = this;
		
		String json = "{\"gid\":";
		json += String.valueOf(i.groupId);
		json += ",\"name\":\"";
		json += MainScreen.escapeJson(i.groupName);
		json += "\",\"type\":\"";
		// Only gid, name and type are written; the expanded bit is not stored, so it reads back as
		// unset.
		json += ((i.flags & 0x01) > 0) ? "special" : "custom";
		json += "\"}";
		
		if(json == null) return;
		
		// An id of 0 means no record exists yet; the id returned by addString is kept so the next
		// write overwrites that record.
		if(id > 0) store.setString(id, json);
		else id = store.addString(json);
	}

	public static Group fromJson(JsonReader json, int id)
	{
		Group g = new Group();
		g.readFrom(json);
		g.id = id;
		return g;
	}

	public final int getId()
	{
		return id;
	}
}
