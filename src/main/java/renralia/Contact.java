/*
 * Base for contact kinds, holding a type byte fixed at construction, timing fields and a flag
 * bitmask that the flag methods share.
 */
package renralia;

public abstract class Contact
{
	public int flags = 0;
	public long timestamp;
	public long lastMessageTime;
	public long lastActivity;

	private byte type;

	public Contact(byte type)
	{
		this.type = type;
	}
	
	public final byte getType()
	{
		return type;
	}
	
	public abstract long getNumber();

	public abstract String getDisplayName();

	public abstract boolean isSameAs(Contact that);
	
	public final boolean hasFlag(int mask)
	{
		// Tests for a result greater than 0, so a set sign bit on its own never counts as set.
		return (flags & mask) > 0;
	}

	public final void addFlag(int flag)
	{
		flags |= flag;
	}
	
	// Also clears the sign bit
	public final void clearFlag(int mask)
	{
		flags &= 0x7fffffff ^ mask;
	}
}
