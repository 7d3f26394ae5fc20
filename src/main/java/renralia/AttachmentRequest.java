/*
 * Carries parsed messages and their callback on to the attachments reply.
 */
package renralia;

import java.util.Vector;

final class AttachmentRequest {
	public Vector messages;
	public ConversationCallback listener;
}
