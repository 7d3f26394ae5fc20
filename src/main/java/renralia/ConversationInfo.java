/*
 * Holds one conversation summary; beginTime is the reply value times 1000.
 */
package renralia;

public final class ConversationInfo {
	public String conversationId = null;
	public long beginTime = 0;
	public String contentPreview = null;
}
