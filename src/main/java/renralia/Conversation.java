/*
 * Holds one recent-conversation entry: the interlocutor's id and type, and the time of the last
 * message.
 */
package renralia;

public final class Conversation {
    public long interlocutorId;
    public int interlocutorType;
    public long lastMessageTime;

    public Conversation(LastConversations owner) {
    }
}
