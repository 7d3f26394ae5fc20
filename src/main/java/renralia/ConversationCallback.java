package renralia;

import java.util.Vector;

/**
 * Interfejs, który musi byæ zaimplementowany przez klasê biznesow¹
 * us³ugi Conversation.
 *
 */
public interface ConversationCallback {
	/**
	 * On failure each call gets an empty vector, not null.
	 */
	void onInterlocutors(Vector interlocutors);
	void onConversations(Vector conversations);
	void onMessages(Vector messages);
	void onFetched();
}
