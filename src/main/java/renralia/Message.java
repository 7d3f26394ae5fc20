package renralia;

public final class Message
{
	public MessageInfo info;
	// The wrapped text WrappedListView builds from label and tags; null until first shown
	public TextWrapper cachedLayout;
	public long timestamp;
	public Contact contact;
	public String label;
	public long messageId;

	private byte flags = 0;
	public String[] tags;
	public int senderUin;
	public int status;

	public Message()
	{
		this.contact = null;
		this.messageId = 0;
		this.label = "";
		this.timestamp = 0;
		this.senderUin = -1;
	}
	
	public Message(Contact contact, String text, int senderUin, boolean send)
	{
		this.timestamp = Session.currentTimeOffset();
		this.contact = contact;
		this.messageId = 0;
		this.label = text;
		// Only send sets bit 0x01 of the flag byte.
		this.senderUin = senderUin;
		
		if(send)
			addFlag(0x01);
	}

	public Message(Contact recipient, long messageId, String text, int senderUin, boolean send)
	{
		this(recipient, text, senderUin, send);
		this.messageId = messageId;
	}

	public final void setTags(NumberedText[] t)
	{
		// Null or empty input leaves tags null.
		if(t == null || t.length <= 0){
			tags = null;
			return;
		}
		tags = new String[t.length];
		for(int i = 0; i < t.length; i++){
			String s = t[i].getText();
			// Entries failing isLinkAt stay null, so tags can hold nulls at those indexes.
			if(ByteCodec.isLinkAt(s.toLowerCase(), 0))
				tags[i] = s;
		}
	}

	public final boolean hasFlag(int mask)
	{
		return (flags & mask) > 0;
	}
	
	public final void addFlag(int flag)
	{
		flags |= flag;
	}
}
