/*
 * Reads conversation archive data and deletes conversations, all asynchronously. Each public
 * method builds a URL from baseUrl (session.userSettings.getArchive()), an operation path and the
 * current profile's uin. It stores the callback in request.tag and queues the request under a
 * number 1 to 5 matching a case of handleResult's switch on request.purpose. handleResult parses
 * the reply with a streaming JsonReader into Interlocutor, ConversationInfo or ConversationMessage
 * objects and passes them to the callback. Fetching messages takes two steps: the messages reply
 * queues an attachments request, and onMessages fires once links are merged into the messages, or
 * at once if the first step fails.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Klient us³ugi konwersation.
 */

public final class ConversationClient implements RequestHandler
{
	private Session session;
	private String baseUrl;

	public ConversationClient(Session session)
	{
		this.session = session;
		this.baseUrl = session.userSettings.getArchive();
	}

	/**
	 * Example: "/interlocutors/user," with profile uin 12345 gives baseUrl +
	 * "/interlocutors/user,12345".
	 */
	private String buildUrl(String operation)
	{
		final UserRecord currentProfile = session.getCurrentProfile();
		return baseUrl + operation + Integer.toString(currentProfile.uin);
	}

	public void fetchInterlocutors(ConversationCallback listener)
	{
		final String url = buildUrl("/interlocutors/user,");
		final int queueNum = 1;
		final RequestDispatcher sender = session.getRequestDispatcher();
		final QueuedRequest request = sender.prepareGet(this, url, null);
		request.tag = listener;
		sender.queue(queueNum, request);
	}

	public void fetchConversationsInfo(ConversationCallback listener,
		String id, int type, String ref)
	{
		// Example: type 1 and no ref give ...?interlocutorType=1&interlocutorID=<url-encoded
		// id>&attachmentsMaxCount=0&limit=15. A ref is appended as given.
		final StringBuffer url = new StringBuffer(200);
		url.append(buildUrl("/conversationsInfo/user,"));
		url.append("?interlocutorType=").append(type);
		url.append("&interlocutorID=").append(ByteCodec.urlEncode(id));
		url.append("&attachmentsMaxCount=0");
		url.append("&limit=15");
		if (ref != null) {
			url.append("&referenceConversationID=").append(ref);
		}
		final int queueNum = 2;
		final RequestDispatcher sender = session.getRequestDispatcher();
		final QueuedRequest request = sender.prepareGet(this, url.toString(), null);
		request.tag = listener;
		sender.queue(queueNum, request);
	}

	public void fetchMessages(ConversationCallback listener,
		String convId)
	{
		// convId is inserted as given; the reply is handled by case 3 of handleResult.
		final String url = buildUrl("/conversations/user,") +
			"?conversationID=" + convId + "&stripHtml=true";
		final int queueNum = 3;
		final RequestDispatcher sender = session.getRequestDispatcher();
		final QueuedRequest request = sender.prepareGet(this, url, null);
		request.tag = listener;
		sender.queue(queueNum, request);
	}

	/**
	 * Groups consecutive attachments that share a ggMessageID and copies each group into the first
	 * message with that messageId. Example: A(m1), B(m1), C(m2): at C the group [A,B] goes to m1
	 * and the group restarts as [C]; after the loop [C] goes to m2. A group with no matching
	 * message is dropped. A later group with the same id replaces an earlier array.
	 */
	private int parseAttachments(HttpRequestBase request, AttachmentRequest attRequest)
	{
		// Stays 2 unless the whole reply is read without a RuntimeException.
		int status = 2;
		if (request.getResponseCode() == 200) {
			final InputStream input = RequestDispatcher.decodedStream(request);
			final Vector messages = attRequest.messages;
			final InputStreamReader reader = RequestDispatcher.utf8Reader(input);
			final JsonReader jsonReader = new JsonReader(reader);
			final Vector currentAttachments = new Vector(10, 5);
			String currentMessageId = null;
			try {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					final String key = jsonReader.nextName();
					if (key.equalsIgnoreCase("result")) {
						jsonReader.beginObject();
						while (jsonReader.hasNext()) {
							final String resultKey = jsonReader.nextName();
							if (resultKey.equalsIgnoreCase("attachments")) {
								jsonReader.beginArray();
								while (jsonReader.hasNext()) {
									String messageId = null;
									String attStr = null;
									jsonReader.beginObject();
									while (jsonReader.hasNext()) {
										final String key2 = jsonReader.nextName();
										if (key2.equalsIgnoreCase("ggMessageID")) {
											messageId = jsonReader.nextString();
										}
										else if (key2.equalsIgnoreCase("content")) {
											attStr = jsonReader.nextString();
										}
										else {
											jsonReader.skipValue();
										}
									}
									jsonReader.endObject();
									// Attachments with null content, or for which
									// ByteCodec.isLinkAt on the lowercased content at index 0 is
									// false, are skipped before grouping. So they neither start
									// nor close a group.
									if (attStr == null || !ByteCodec.isLinkAt(attStr.toLowerCase(), 0)) {
										continue;
									}
									// A change of message id flushes the finished group before the
									// new attachment starts the next one.
									if (currentMessageId != null && !currentMessageId.equals(messageId)) {
										if (!currentAttachments.isEmpty()) {
											for (int j = 0; j < messages.size(); j++) {
												final ConversationMessage msg = (ConversationMessage)messages.elementAt(j);
												if (msg.messageId.equals(currentMessageId)) {
													msg.attachments = new String[currentAttachments.size()];
													for (int k = 0; k < msg.attachments.length; k++) {
														msg.attachments[k] = (String)currentAttachments.elementAt(k);
													}
													break;
												}
											}
											currentAttachments.removeAllElements();
										}
										currentAttachments.addElement(attStr);
									}
									else {
										currentAttachments.addElement(attStr);
									}
									currentMessageId = messageId;
								}
								jsonReader.endArray();
							}
							else {
								jsonReader.skipValue();
							}
						}
						jsonReader.endObject();
					}
					else {
						jsonReader.skipValue();
					}
				}
				jsonReader.endObject();
				// The last group never sees a change of id inside the loop, so it is flushed here.
				if (currentMessageId != null && !currentAttachments.isEmpty()) {
					for (int j = 0; j < messages.size(); j++) {
						final ConversationMessage msg = (ConversationMessage)messages.elementAt(j);
						if (msg.messageId.equals(currentMessageId)) {
							msg.attachments = new String[currentAttachments.size()];
							for (int k = 0; k < msg.attachments.length; k++) {
								msg.attachments[k] = (String)currentAttachments.elementAt(k);
							}
							break;
						}
					}
				}
				status = 0;
			}
			catch (RuntimeException e) {
			}
		}

		// Called on every path, including non-200 and parse failure, with whatever attachments
		// were assigned by then.
		attRequest.listener.onMessages(attRequest.messages);

		return status;
	}

	public void fetchConversation(ConversationCallback listener,
		String convId)
	{
		final String url = buildUrl("/conversations/user,");
		final int queueNum = 5;
		final RequestDispatcher sender = session.getRequestDispatcher();
		// Sent as a DELETE, with the query string passed separately; case 5 handles the reply.
		final QueuedRequest request = sender.prepareDelete(this, url,
			"?conversationID="+convId, null);
		request.tag = listener;
		sender.queue(queueNum, request);
	}

	/**
	 * Appends each interlocutor under result.interlocutors that has an id. An IOException stops
	 * parsing but keeps the entries already appended.
	 */
	private void parseInterlocutors(InputStream input, Vector vector)
	{
		final InputStreamReader reader = RequestDispatcher.utf8Reader(input);
		final JsonReader jsonReader = new JsonReader(reader);
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				final String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("result")) {
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						final String name2 = jsonReader.nextName();
						if (name2.equalsIgnoreCase("interlocutors")) {
							jsonReader.beginArray();
							while (jsonReader.hasNext()) {
								Interlocutor inter;
								inter = parseInterlocutor(jsonReader);
								if (inter.id != null) {
									vector.addElement(inter);
								}
							}
							jsonReader.endArray();
						}
						else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
				}
				else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();
		}
		catch(IOException e) {
		}
	}

	private Interlocutor parseInterlocutor(JsonReader jsonReader) throws IOException {
		final Interlocutor inter = new Interlocutor();
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			final String name2 = jsonReader.nextName();
			if (name2.equalsIgnoreCase("interlocutorType"))
				inter.type = jsonReader.nextInt();
			else if (name2.equalsIgnoreCase("interlocutorID"))
				inter.id = jsonReader.nextString();
			else if (name2.equalsIgnoreCase("participants"))
			{
				final String escapedList = jsonReader.nextString();
				final Tokenizer t = new Tokenizer(escapedList);
				String uin = null;
				// Each field Tokenizer returns for ',' becomes one participant string, until it
				// returns null.
				while ((uin = t.nextField(',')) != null) {
					inter.participants.addElement(uin);
				}
			}
			else if (name2.equalsIgnoreCase("lastConversationEndTime"))
			{
				// Read only to move past it; endTime stays null.
				jsonReader.nextLong();
			}
			else
				jsonReader.skipValue();
		}
		jsonReader.endObject();
		// -1 remains for a missing id or another type. Example: type 1 with id "12345" gives
		// 12345, and type 2 goes through DateTextUtil.parseHex.
		inter.numericId = -1;
		if (inter.id != null) {
			switch (inter.type) {
			case Interlocutor.TYPE_CHAT:
				inter.numericId = Integer.parseInt(inter.id, 10);
				break;
			case Interlocutor.TYPE_ROOM:
				inter.numericId = DateTextUtil.parseHex(inter.id);
				break;
			}
		}
		return inter;
	}

	/**
	 * Flattens result.conversationsInfo[].conversations[] into one vector of ConversationInfo.
	 */
	private void parseConversations(InputStream stream, Vector vector) {
		final InputStreamReader reader = RequestDispatcher.utf8Reader(stream);
		final JsonReader jsonReader = new JsonReader(reader);
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				final String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("result")) {
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						final String name2 = jsonReader.nextName();
						if (name2.equalsIgnoreCase("conversationsInfo")) {
							jsonReader.beginArray();
							while (jsonReader.hasNext()) {
								jsonReader.beginObject();
								while (jsonReader.hasNext()) {
									final String name3 = jsonReader.nextName();
									if (name3.equalsIgnoreCase("conversations")) {
										jsonReader.beginArray();
										while (jsonReader.hasNext()) {
											vector.addElement(parseConversation(jsonReader));
										}
										jsonReader.endArray();
									}
									else {
										jsonReader.skipValue();
									}
								}
								jsonReader.endObject();
							}
							jsonReader.endArray();
						}
						else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
				}
				else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();
		}
		catch(IOException e) {
		}
	}

	private ConversationInfo parseConversation(JsonReader jsonReader) throws IOException
	{
		final ConversationInfo conv = new ConversationInfo();
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			final String key = jsonReader.nextName();
			if (key.equalsIgnoreCase("conversationID")) {
				conv.conversationId = jsonReader.nextString();
			}
			else if (key.equalsIgnoreCase("beginTime")) {
				// The reply value is scaled by 1000; for example 1700 becomes 1700000.
				conv.beginTime = jsonReader.nextLong() * 1000L;
			}
			else if (key.equalsIgnoreCase("contentPreview")) {
				conv.contentPreview = jsonReader.nextString();
			}
			else {
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
		return conv;
	}

	/**
	 * Appends messages from every conversation in the reply. It returns the conversationID read
	 * last, or null if none appeared; a null return makes case 3 treat the reply as failed.
	 */
	private String parseMessages(InputStream stream, Vector vector) {
		String result = null;
		final InputStreamReader reader = RequestDispatcher.utf8Reader(stream);
		final JsonReader jsonReader = new JsonReader(reader);
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				final String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("result")) {
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						final String name2 = jsonReader.nextName();
						if (name2.equalsIgnoreCase("conversations")) {
							jsonReader.beginArray();
							while (jsonReader.hasNext()) {
								jsonReader.beginObject();
								while (jsonReader.hasNext()) {
									final String name3 = jsonReader.nextName();
									if (name3.equalsIgnoreCase("conversationID")) {
										result = jsonReader.nextString();
									}
									else if (name3.equalsIgnoreCase("messages")) {
										jsonReader.beginArray();
										while (jsonReader.hasNext()) {
											vector.addElement(parseMessage(jsonReader));
										}
										jsonReader.endArray();
									}
									else {
										jsonReader.skipValue();
									}
								}
								jsonReader.endObject();
							}
							jsonReader.endArray();
						}
						else {
							jsonReader.skipValue();
						}
					}
					jsonReader.endObject();
				}
				else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();
		}
		catch (IOException e) {
		}
		return result;
	}

	private ConversationMessage parseMessage(JsonReader jsonReader) throws IOException {
		final ConversationMessage msg = new ConversationMessage();
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			final String name = jsonReader.nextName();

			if (name.equalsIgnoreCase("ggMessageID")) {
				msg.messageId = jsonReader.nextString();
			}
			else if (name.equalsIgnoreCase("messageType")) {
				msg.messageType = jsonReader.nextInt();
			}
			else if (name.equalsIgnoreCase("sentTime")) {
				// Scaled by 1000 like beginTime.
				msg.sentTime = jsonReader.nextLong() * 1000L;
			}
			else if (name.equalsIgnoreCase("senderType")) {
				msg.senderType = jsonReader.nextInt();
			}
			else if (name.equalsIgnoreCase("senderID")) {
				msg.senderId = jsonReader.nextString();
			}
			else if (name.equalsIgnoreCase("content")) {
				msg.content = jsonReader.nextString();
			}
			else {
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
		// For any other senderType, or a missing senderId, senderNumericId keeps its default 0.
		if (msg.senderId != null) {
			switch (msg.senderType) {
			case ConversationMessage.TYPE_SENDER_USER:
				msg.senderNumericId = Integer.parseInt(msg.senderId, 10);
				break;
			case ConversationMessage.TYPE_SENDER_ROOM:
				msg.senderNumericId = DateTextUtil.parseHex(msg.senderId);
				break;
			}
		}
		return msg;
	}

	public void prepare(final HttpRequestBase request)
	{
	}

	/**
	 * Returns 2 when a reply could not be used and 0 otherwise. Cases 1 to 3 build the result
	 * vector before calling back, so callbacks get an empty vector rather than null on failure.
	 */
	public int handleResult(final QueuedRequest request)
	{
		int status = 0;
		switch (request.purpose)
		{
		case 1:
		{
			final HttpRequestBase httpRequest = request.request;
			final ConversationCallback listener = (ConversationCallback)request.tag;

			status = 2;

			final Vector inter = new Vector(0, 5);
			// A non-200 reply still reaches the callback, with an empty vector and status 2.
			if (httpRequest.getResponseCode() == 200) {
				parseInterlocutors(RequestDispatcher.decodedStream(httpRequest), inter);
				status = 0;
			}
			listener.onInterlocutors(inter);
			break;
		}
		case 2:
		{
			final HttpRequestBase httpRequest = request.request;
			final ConversationCallback listener = (ConversationCallback)request.tag;

			status = 2;

			final Vector conv = new Vector(0, 5);
			if (httpRequest.getResponseCode() == 200) {
				parseConversations(RequestDispatcher.decodedStream(httpRequest), conv);
				status = 0;
			}
			listener.onConversations(conv);
			break;
		}
		case 3:
		{
			final HttpRequestBase httpRequest = request.request;
			final ConversationCallback listener = (ConversationCallback)request.tag;

			final Vector messages = new Vector(0, 5);
			String convId = null;
			// Both a 200 reply and a conversationID are needed; otherwise onMessages gets the
			// messages parsed so far at once.
			if (httpRequest.getResponseCode() == 200
				&& (convId = parseMessages(RequestDispatcher.decodedStream(httpRequest), messages)) != null) {
				status = 0;
				AttachmentRequest attRequest = new AttachmentRequest();
				attRequest.listener = listener;
				attRequest.messages = messages;
				// Example: convId "c1" gives baseUrl +
				// "/attachments/user,12345?conversationID=c1&attachmentTypes=all&noAttachmentMetaData=true".
				final String url = buildUrl("/attachments/user,") + "?conversationID=" + convId
					+ "&attachmentTypes=all&noAttachmentMetaData=true";
				final int queueNum = 4;
				final RequestDispatcher sender = session.getRequestDispatcher();
				final QueuedRequest queuedRequest = sender.prepareGet(this, url, null);
				// The tag here is an AttachmentRequest, not the callback; case 4 casts it
				// accordingly.
				queuedRequest.tag = attRequest;
				sender.queue(queueNum, queuedRequest);
			}
			else {
				status = 2;
				listener.onMessages(messages);
			}
			break;
		}
		case 4:
		{
			status = parseAttachments(request.request, (AttachmentRequest)request.tag);
			break;
		}
		case 5:
		{
			// onFetched is called without checking the response code.
			final ConversationCallback listener = (ConversationCallback)request.tag;
			listener.onFetched();
			status = 0;
			break;
		}
		}

		return status;
	}

	/**
	 * Nie u¿ywane.
	 */
	public QueuedRequest nextRequest() {
		return null;
	}
}
