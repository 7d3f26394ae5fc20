/*
 * Callback interface that the application implements to receive protocol events and to supply
 * contact data. EventDispatcher calls onMessageReceived, onMessageSent, onDisconnected,
 * onEntryReceived, onEntriesReceived, onNotification, onAttachmentLoaded and onAttachmentReceived
 * from its own thread and ignores any Exception they throw. Implementations must therefore
 * synchronize with their UI or other threads themselves.
 */
package renralia;

import java.util.Vector;

public interface GaduListener {
    /**
     * time arrives in milliseconds, converted by EventDispatcher from the seconds value it queued.
     */
    void onMessageReceived(UnifiedUserId sender, long time, int type, String text, Vector extras, NumberedText[] items, long id);

    /**
     * Same milliseconds convention as onMessageReceived.
     */
    void onMessageSent(UnifiedUserId recipient, long time, int type, String text, NumberedText[] items, long id);

    /**
     * The only method here that returns data: the implementation supplies ProtocolContact entries,
     * whose flags byte packs the relation bits.
     */
    ProtocolContact[] getContactFlags();

    void onLoggedIn(final int uin, final long time);

    void onLoginFailed(final int status);

    void onDisconnected();

    void onError(final int code, final Exception error);

    void onConnecting();

    void onEntriesReceived(final UserDescriptor[] entries);

    void onEntryReceived(final UserDescriptor entry);

    void onContactListVersion(final int version);

    void onMessageAck(final int count, final NumberedText[] items);

    void onNotification(final int type, final long id, final String name, final byte[] data);

    /**
     * Called after an Attachment has been queued as loaded, typically once its buffer is complete.
     */
    void onAttachmentLoaded(final Attachment attachment);

    void onAttachmentReceived(final UnifiedUserId sender, final Attachment attachment);

    void onUserData(final EntryGroup[] groups);

    void onOtherConnections(final ParsedRecord[] records);

    void onToken(final String token);

    void onTypingNotice(final short value, final int uin);

    void onConferenceCreated(final long conferenceId);

    void onConferenceFailed();

    void onConferenceMembers(final long conferenceId, final KeyValueList members);

    void onConferenceMemberChanged(final long conferenceId, final UnifiedUserId member, final int change);

    void onConferenceMessage(final long conferenceId, final int senderUin, final int messageClass, final long time, final String text, final long messageId);

    void onOwnConferenceMessage(final long id, final int first, final int second, final long value, final String text, final long time, final long extra);

    void onOptions(final KeyValue[] entries);

    void onConferenceError(final int code, final UnifiedUserId[] users);

    void onSystemMessage(final UnifiedUserId sender, final String senderName, final long time, final String text, final long messageId);

    void onChatMessageDetailed(final int type, final UnifiedUserId sender, final long id, final String name, final int flags, final long value, final String text, final long time, final long sequence, final NumberedText[] items);

    void onPongReceived(final long time);
}
