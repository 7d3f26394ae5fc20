/*
 * Keeps the account's contact list in step with a contact list service over HTTP. fetchContactList
 * queues a GET that asks only for changes since the stored version, or for the whole list when
 * that version is -1. pushContactChanges turns flagged chats into a DELETE and a POST, chaining
 * the POST behind the DELETE when both are needed. prepare stamps JSON and version headers on
 * requests, and handleResult parses replies, hands contacts and groups to the listener, and resets
 * the stored version on some conflicts. The version stored on the current profile is the state
 * shared by request building, headers and result handling.
 */
package renralia;

import java.io.InputStream;
import java.util.Vector;

/**
 * Syncs the contact list. The stored list version (the account's contactListVersion) drives
 * delta fetches and the version header.
 */
public final class ContactListSync implements RequestHandler {
	
	private RequestDispatcher rd;
	private Session session;
	private ContactListListener listener;
	/**
	 * Read once from the user settings when the object is built, so later settings changes are not
	 * seen here.
	 */
	private String baseUrl;
	
	public ContactListSync(Session ctx, ContactListListener callbacks) {
		session = ctx;
		rd = ctx.getRequestDispatcher();
		listener = callbacks;
		baseUrl = ctx.userSettings.getUnicontacter();
	}
	
	/**
	 * Appends the current profile's UIN straight after uri, so uri "/contactList/user," and UIN
	 * 123 give baseUrl + "/contactList/user,123".
	 */
	private String buildPath(String uri) {
		UserRecord selfRec = session.getCurrentProfile();
		StringBuffer url = new StringBuffer();
		url.append(baseUrl).append(uri).append(Integer.toString(selfRec.uin));
		return url.toString();
	}
	
	/**
	 * A stored version of 0 or more adds changedFromVersion, so the server returns only changes;
	 * -1 leaves it out and the full list is requested.
	 */
	private QueuedRequest createListRequest() {
		UserRecord selfRec = session.getCurrentProfile();
		// create url path to "/contactList/user,uin" contactlist service
		String path = buildPath("/contactList/user,");
		// prepare query string
		String query = "?having=GGNumber;Email;MobilePhone&attributes=GGNumber,FirstName,LastName,ShowName,NickName,Email,MobilePhone,HomePhone,FlagFriend,NoArchive&groups=all";
		if (selfRec.contactListVersion >= 0) {
			// append parameter with last stored list version
			StringBuffer q = new StringBuffer();
			q.append(query).append("&changedFromVersion=")
			.append(String.valueOf(selfRec.contactListVersion));
			query = q.toString();
		}
		return rd.prepareGet(this, path, query);
	}

	public final void fetchContactList() {
		QueuedRequest entry = createListRequest();
		// Queued under 1, the value the list branch of handleResult handles.
		rd.queue(1, entry);
	}
	
	/**
	 * Version -1 is saved, so the next fetch requests the full list.
	 */
	private void resetVersion() {
		// The account is saved right away, so the stored record holds -1 as well as the in-memory
		// profile.
		UserRecord selfRec = session.getCurrentProfile();
		selfRec.contactListVersion = -1;
		session.saveAccount(selfRec);
	}
	
	/**
	 * Splits changes into two JSON bodies: pushContactGroups holds per-contact group and attribute
	 * ids for a DELETE, and pushGroups holds contact and group fields for a POST. Each object is
	 * appended with a trailing comma, which is trimmed after the loop.
	 */
	public final void pushContactChanges(ChatList changes) {
		// prepare path to "/contactList/user,uin" contactlist service
		String path = buildPath("/contactList/user,");
		
		StringBuffer pushContactGroups = new StringBuffer();
		StringBuffer pushGroups = new StringBuffer();
		
		for (int i = 0; i < changes.size(); i++) {
			Chat chat = changes.entryAt(i);
			// A chat with flag 4096 goes only into the DELETE body, with empty gids and the ids
			// from getAttributeIds(0); the else branch is not run for it.
			if (chat.hasFlag(4096)) {
				// contact with no groups left
				pushContactGroups.append("{\"cid\":");
				pushContactGroups.append(chat.getUin());
				pushContactGroups.append(",\"gids\":[],\"aids\":[");
				
				int[] aids = chat.getAttributeIds(0);
				for (int j = 0; j < aids.length; j++) {
					pushContactGroups.append(aids[j]);
					pushContactGroups.append(",");
				}
				// remove last ',' coma
				if (pushContactGroups.charAt(
						pushContactGroups.length() - 1) == ',')
					pushContactGroups.setLength(pushContactGroups.length() - 1);
				// complete json object
				pushContactGroups.append("]},");
			} else {
				// check if groups or accounts were changed
				int[] gids = chat.getGroupIds(2);
				// Ids selected with 2 feed the DELETE body below, and ids selected with 1 feed the
				// POST body further down.
				int[] aids = chat.getAttributeIds(2);
			
				if (gids.length > 0 || aids.length > 0) {
					// prepare contact with pending groups or accounts
					pushContactGroups.append("{\"cid\":");
					pushContactGroups.append(chat.getUin());
					pushContactGroups.append(",\"gids\":[");
					// If gids is empty, the last character is '[', so the trim below removes
					// nothing and the array stays [].
					for (int j = 0; j < gids.length; j++) {
						// Group ids are written as absolute values, so -3 and 5 become [3,5].
						pushContactGroups.append(Math.abs(gids[j]));
						pushContactGroups.append(",");
					}
					// remove last ',' coma
					if (pushContactGroups.charAt(
							pushContactGroups.length() - 1) == ',')
						pushContactGroups.setLength(pushContactGroups.length() - 1);
					pushContactGroups.append("],\"aids\":[");
					for (int j = 0; j < aids.length; j++) {
						pushContactGroups.append(aids[j]);
						pushContactGroups.append(",");
					}
					// remove last ',' coma
					if (pushContactGroups.charAt(
							pushContactGroups.length() - 1) == ',')
						pushContactGroups.setLength(pushContactGroups.length() - 1);
					// complete json object
					pushContactGroups.append("]},");
				}
			
				gids = chat.getGroupIds(1);
				aids = chat.getAttributeIds(1);
				if (gids.length > 0 || aids.length > 0) {
					pushGroups.append("{");
					// Only a positive UIN gets a cid; otherwise the object carries just its
					// contact and group fields.
					if (chat.getUin() > 0)
						pushGroups.append("\"cid\":").append(chat.getUin()).append(",");
					
					pushGroups.append(chat.getContactFields(true));
					pushGroups.append(",").append(chat.getGroupFields(true));
					pushGroups.append("},");
				}
			}
		}
		
		// combine request data
		QueuedRequest req = null;
		QueuedRequest batch;
		
		// The DELETE is built first. When both bodies exist, the POST becomes its next request and
		// gets purpose 2, so handleResult can pass the DELETE's resulting version on to it.
		if (pushContactGroups.length() > 0) {
			// remove trailing coma
			pushContactGroups.setLength(pushContactGroups.length() - 1);
			pushContactGroups.insert(0, "{\"gids\":[], \"contacts\":[");
			pushContactGroups.append("]}");
			req = rd.prepareDelete(this, path, "", pushContactGroups.toString());
		}
		if (pushGroups.length() > 0) {
			// remove trailing coma
			pushGroups.setLength(pushGroups.length() - 1);
			pushGroups.insert(0, "{\"groups\":[], \"contacts\":[");
			pushGroups.append("]}");
			batch = rd.preparePost(this, path, "", pushGroups.toString());
			
			if (req == null)
				req = batch;
			else {
				// chain second request after the first one
				req.next = batch;
				batch.purpose = 2;
			}
		}
		
		// The head request is queued under 2, the updateList branch of handleResult.
		rd.queue(2, req);
	}
	
	/**
	 * Returns result.x-contactlist-version as soon as it is found, without reading the rest of the
	 * body. Returns 0 when result or the key is absent.
	 */
	private static int readListVersion(HttpRequestBase http) {
		JsonReader json = new JsonReader(RequestDispatcher.utf8Reader(
				RequestDispatcher.decodedStream(http)));
		String k; json.beginObject();
		while (json.hasNext()) {
			k = json.nextName();
			if (k.equalsIgnoreCase("result")) {
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("x-contactlist-version"))
						return json.nextInt();
					else json.skipValue();
				}
				json.endObject();
			} else {
				json.skipValue();
			}
		}
		json.endObject();
		return 0;
	}
	
	/**
	 * Appends each groups entry as a Group and each contacts entry as a Chat to the given vectors.
	 * The version key is matched exactly here, and the version is 0 when the key is absent.
	 */
	private static int parseContactList(InputStream in, Vector contacts, Vector groups) {
		int ver = 0;
		JsonReader json = new JsonReader(RequestDispatcher.utf8Reader(in));
		String k; json.beginObject();
		while (json.hasNext()) {
			k = json.nextName();
			if (k.equalsIgnoreCase("result")) {
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("groups")) {
						json.beginArray();
						while (json.hasNext()) {
							Group g = new Group();
							g.readFrom(json);
							groups.addElement(g);
						}
						json.endArray();
					} else if (k.equalsIgnoreCase("contacts")) {
						json.beginArray();
						while (json.hasNext()) {
							Chat c = new Chat();
							c.parse(json);
							contacts.addElement(c);
						}
						json.endArray();
					} else if (k.equals("x-contactlist-version")) {
						ver = json.nextInt();
					} else {
						json.skipValue();
					}
				}
				json.endObject();
			} else {
				json.skipValue();
			}
		}
		json.endObject();
		return ver;
	}

	public final void prepare(HttpRequestBase http) {
		UserRecord selfRec = session.getCurrentProfile();
		http.setDefaultHeader("Content-Type", "application/json");
		// Sends the stored version, which is -1 after a reset.
		http.setDefaultHeader("x-contactlist-version", String.valueOf(selfRec.contactListVersion));
	}

	/**
	 * Returns 0 when the reply was handled, 2 for unexpected status codes, and 1 on the conflict
	 * and not-found paths. nextRequest builds a new list request, which asks for the full list
	 * after resetVersion.
	 */
	public final int handleResult(QueuedRequest entry) {
		switch (entry.purpose) {
		case 1: { // list
			HttpRequestBase http = entry.request;
			
			// 409 resets the stored version to -1 before returning 1, so the next list request
			// leaves out changedFromVersion.
			if (http.getResponseCode() == 409) {
				// reload contact list from server
				resetVersion();
				return 1;
			} else if (http.getResponseCode() == 304) {
				listener.onNotModified();
			} else if (http.getResponseCode() == 200) {
				// parse contact list
				Vector contacts = new Vector();
				Vector groups = new Vector();
				int version = parseContactList(
						RequestDispatcher.decodedStream(http), contacts, groups);
				
				listener.onContactListLoaded(contacts, groups, version);
			} else {
				return 2;
			}
			break;
		}
		case 2: { // updateList
			HttpRequestBase http = entry.request;
			QueuedRequest next = entry.next;
			
			// For updates, 409 returns 1 and keeps the stored version, while 404 resets it first.
			if (http.getResponseCode() == 409) {
				return 1;
			} else if (http.getResponseCode() == 404) {
				// reset stored list version
				resetVersion();
				return 1;
			} else if (http.getResponseCode() == 200) {
				// Only the last request of a chain parses its body as a contact list. An earlier
				// one just reads the new version into the next request's header, so the chained
				// POST carries the version produced by the DELETE.
				if (next == null) {
					// parse contact list
					Vector contacts = new Vector();
					Vector groups = new Vector();
					int version = parseContactList(
							RequestDispatcher.decodedStream(http), contacts, groups);
					
					listener.onContactsChanged(contacts, groups, version);
				} else {
					int version = readListVersion(http);
					// pass list version on to the chained request
					
					next.request.setDefaultHeader("x-contactlist-version",
							String.valueOf(version));
				}
			} else {
				return 2;
			}
			break;
		}
		}
		return 0;
	}

	/**
	 * Built from whatever version is stored at the moment of the call.
	 */
	public final QueuedRequest nextRequest() {
		return createListRequest();
	}
}
