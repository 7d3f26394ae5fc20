package renralia;

import java.util.Vector;

public interface GaduListener {
    void onMessageReceived(UnifiedUserId sender, long time, int type, String text, Vector extras, NumberedText[] items, long id);

    void onMessageSent(UnifiedUserId recipient, long time, int type, String text, NumberedText[] items, long id);

    ProtocolContact[] getContactFlags();

    void onUserStatusChanged(final int status, final long value);

    void onServerStatus(final int status);

    void onConnected();

    void onError(final int code, final Exception error);

    void onDisconnected();

    void onEntriesReceived(final UserDescriptor[] entries);

    void onEntryReceived(final UserDescriptor entry);

    void onNotify(final int value);

    void onFilesReceived(final int count, final NumberedText[] items);

    void onBinaryReceived(final int type, final long id, final String name, final byte[] data);

    void onAttachmentLoaded(final Attachment attachment);

    void onAttachmentReceived(final UnifiedUserId sender, final Attachment attachment);

    void onGroupsReceived(final EntryGroup[] groups);

    void onRecordsReceived(final ParsedRecord[] records);

    void onServerMessage(final String message);

    void onEvent(final short type, final int value);

    void onTimeSync(final long time);

    void onLoggedOut();

    void onListReceived(final long id, final KeyValueList list);

    void onContactStateChanged(final long id, final UnifiedUserId userId, final int state);

    void onSearchResult(final long id, final int first, final int second, final long value, final String text, final long time);

    void onSearchResultDetailed(final long id, final int first, final int second, final long value, final String text, final long time, final long extra);

    void onDirectoryReceived(final KeyValue[] entries);

    void onUsersListed(final int type, final UnifiedUserId[] users);

    void onUserInfoReceived(final UnifiedUserId userId, final String name, final long value, final String text, final long time);

    void onChatMessageDetailed(final int type, final UnifiedUserId sender, final long id, final String name, final int flags, final long value, final String text, final long time, final long sequence, final NumberedText[] items);

    void onPongReceived(final long time);
}
