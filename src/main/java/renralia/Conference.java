package renralia;

import java.util.Vector;

/**
 * A conference (type 2): its id and its members, the contacts the server named for it apart from
 * the own number.
 */
public final class Conference extends Contact
{
	private long id;
	private final Vector members = new Vector();

	/**
	 * The second argument is not used (the callers pass null).
	 */
	public Conference(long id, Object unused)
	{
		// isSameAs checks type 2, so a Conference only ever matches a conference with the same id.
		super((byte)2);
		this.id = id;
	}

	public final long getNumber()
	{
		return id;
	}

	public final boolean contains(Chat member)
	{
		for (int i = 0; i < members.size(); i++)
		{
			// Membership goes by isSameAs. A contact without a number matches by name, and id 0 or
			// -1 never matches by id.
			if (((Chat) members.elementAt(i)).isSameAs(member))
				return true;
		}
		return false;
	}

	// A contact already among the members is not added again.
	public final void addMember(Chat member)
	{
		if (member != null && !contains(member))
			members.addElement(member);
	}

	public final void removeMember(Chat member)
	{
		for (int i = 0; i < members.size(); i++)
		{
			if (((Chat) members.elementAt(i)).isSameAs(member))
			{
				// Only the first match goes; addMember keeps each contact in the list at most
				// once.
				members.removeElementAt(i);
				return;
			}
		}
	}

	// The members' names joined by ", ", or the conference text while there are none.
	public final String getDisplayName()
	{
		if (members.size() == 0)
			return AppConstants.conferenceChatText != null ? AppConstants.conferenceChatText : "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < members.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(((Chat) members.elementAt(i)).getDisplayName());
		}
		return sb.toString();
	}

	// The participants heading, then one member per line.
	public final String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		if (AppConstants.conferenceParticipantText != null)
			sb.append(AppConstants.conferenceParticipantText);
		for (int i = 0; i < members.size(); i++)
		{
			// The line break goes before each member after the heading. With no heading, the first
			// member gets none.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(((Chat) members.elementAt(i)).getDisplayName());
		}
		return sb.toString();
	}

	public final boolean isSameAs(Contact that)
	{
		return that != null && that.getType() == 2 && that.getNumber() == id;
	}
}
