package renralia;

public final class Conversation2 extends Contact
{
	public Conversation2()
	{
		super((byte)2);
	}

	public long getNumber() { return 0; }

	public String getDisplayName() { return null; }

	public boolean isSameAs(Contact that) { return false; }
}
