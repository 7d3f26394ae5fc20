package renralia;

public class Chat extends Contact
{
	public Chat()
	{
		super((byte)1);
	}

	public long getNumber() { return 0; }

	public String getDisplayName() { return null; }

	public boolean isSameAs(Contact that) { return false; }
}
