/*
 * Fetches the current profile's recent conversations with a queued GET and passes the parsed list
 * to a ResultListener once the reply is handled. The listener travels in the queued request's tag,
 * so handleResult finds it without any shared field. Parsing keeps only entries whose interlocutor
 * id could be turned into a positive number.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class LastConversations implements RequestHandler {
    private Session session;
    private String basePath;

    public LastConversations(Session context) {
        this.session = context;
        this.basePath = context.userSettings.getConversations();
    }

    /**
     * For current profile uin 7 the URL is basePath + "/lastConversations/user,7". The call
     * returns at once, and the listener is only called later from handleResult.
     */
    public final void fetchLastConversations(ResultListener listener) {
        RequestDispatcher dispatcher = this.session.getRequestDispatcher();
        QueuedRequest queued = dispatcher.prepareGet(this,
                this.basePath + "/lastConversations/"
                + "user,"
                + Integer.toString(this.session.getCurrentProfile().uin),
                null);
        queued.tag = listener;
        dispatcher.queue(1, queued);
    }

    /**
     * Reads only result.conversations; every other key at either level is skipped. A parse error
     * stops parsing and leaves whatever was already added to result.
     */
    private void parseConversations(InputStream stream, Vector result) {
        InputStreamReader streamReader = RequestDispatcher.utf8Reader(stream);
        JsonReader reader = new JsonReader(streamReader);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("result")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equalsIgnoreCase("conversations")) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Conversation c = parseConversation(reader);
                                // Entries left at -1 are dropped here, as are entries with id 0.
                                // An entry stays at -1 when its id is missing or its type is
                                // neither 1 nor 2.
                                if (c.interlocutorId > 0) {
                                    result.addElement(c);
                                }
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (RuntimeException e) { }
    }

    /**
     * The interlocutor id string is held until the whole object has been read, because the type
     * that decides how to parse it may come after it in the object.
     */
    private final Conversation parseConversation(JsonReader reader) {
        Conversation conversation = new Conversation(this);
        String error = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("lastMessageTime")) {
                // Seconds become milliseconds, so 1700 becomes 1700000; the multiplication is done
                // in long, so large values do not overflow int.
                conversation.lastMessageTime = reader.nextLong() * 1000;
            } else if (name.equals("interlocutorID")) {
                error = reader.nextString();
            } else if (name.equals("interlocutorType")) {
                conversation.interlocutorType = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // -1 marks an unusable id and stays for any type that has no case below.
        conversation.interlocutorId = -1;
        if (error != null) {
            switch (conversation.interlocutorType) {
                case 1:
                    // Type 1 ids are decimal; a non-numeric string throws NumberFormatException,
                    // which the catch above also stops.
                    conversation.interlocutorId = Integer.parseInt(error, 10);
                    break;
                case 2:
                    // Type 2 ids go through DateTextUtil.parseHex instead of decimal parsing.
                    conversation.interlocutorId = DateTextUtil.parseHex(error);
                    break;
            }
        }
        return conversation;
    }

    /**
     * Adds nothing; the conversations request is a GET prepared with no body.
     */
    public final void prepare(HttpRequestBase request) { }

    /**
     * For purpose 1 the listener is always called. It receives an empty vector when the reply is
     * not 200 or yields no usable entries. Always returns 0.
     */
    public final int handleResult(QueuedRequest queued) {

        switch (queued.purpose) {
            case 1:
                HttpRequestBase request = queued.request;
                ResultListener listener = (ResultListener) queued.tag;
                Vector conversations = new Vector(0, 10);
                if (request.getResponseCode() == 200) {
                    parseConversations(RequestDispatcher.decodedStream(request), conversations);
                }
                listener.deliver(conversations);
                break;
        }
        return 0;
    }

    public final QueuedRequest nextRequest() {
        return null;
    }
}
