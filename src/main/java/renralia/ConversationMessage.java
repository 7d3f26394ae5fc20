/*
 * Filled by ConversationClient.parseMessage; attachments come later from the attachments reply.
 */
package renralia;

/**
 * One message of a Conversation API reply.
 */
public final class ConversationMessage {
	/**
	 * USER sender ids parse as decimal; ROOM ids go through DateTextUtil.parseHex.
	 */
	public static final int TYPE_SENDER_USER = 1;
	public static final int TYPE_SENDER_ROOM = 2;

	public String messageId = null;
	public long sentTime = 0;
	public int senderType = 0;
	public int messageType = 0;
	public long senderNumericId = 0;
	public String senderId = null;
	public String content = null;
	public String plainText = null;
	public String[] attachments = null;
}
