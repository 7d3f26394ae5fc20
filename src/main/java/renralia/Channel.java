package renralia;

/**
 * One contact channel of the account (userChannels): an e-mail address or a mobile number.
 */
public final class Channel
{
	public String value;
	// "email" or "mobile"
	public String type;
	public int flags;

	public Channel(String value, String type, int flags)
	{
		this.value = value;
		this.type = type;
		this.flags = flags;
	}

	// Flag 1 marks the primary channel of its type.
	public final boolean isPrimary()
	{
		// Other flag bits are ignored here, so flags 3 still counts as primary.
		return (flags & 0x01) != 0;
	}
}
