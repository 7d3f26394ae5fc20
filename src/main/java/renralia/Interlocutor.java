/*
 * Holds one interlocutor from an archive reply; ConversationClient sets numericId, which stays -1
 * for other types.
 */
package renralia;

import java.util.Vector;

/**
 * Fragment odpowiedzi z is³ugi Conversation API
 */
public final class Interlocutor {
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_ROOM = 2;

	public int type = 0;
	public long numericId = 0;
	public String id = null;
	public Vector participants = new Vector(1, 5);
	public String endTime = null;
}
