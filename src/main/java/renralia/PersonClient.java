/*
 * Queries a person directory service. requestPersons and requestPerson queue GETs that carry their
 * PersonListener in the entry's tag, and handleResult parses the JSON reply and reports back to
 * that listener. Search results become Chat entries, and single lookups become PersonInfo objects.
 * The offset field is shared paging state: any nextOffset parsed by either parser replaces it,
 * requestPersons sends it, and resetOffset sets it back to 0. updatePerson runs outside the queue,
 * posting a form-encoded body and waiting for the reply.
 */
package renralia;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PersonClient implements RequestHandler {

	private Session session;
	private String baseUrl;
	private int offset = 0;
	
	public PersonClient(Session ctx) {
		session = ctx;
		baseUrl = ctx.userSettings.getPubdir();
	}
	
	public final void resetOffset() {
		offset = 0;
	}
	
	/**
	 * Prefixes the text with "any=" and does not encode it, so "abc" yields "any=abc".
	 */
	public static String anyQueryParam(String query) {
		return new StringBuffer()
		.append("any=").append(query).toString();
	}
	
	/**
	 * Returns without ever calling back when the session has no dispatcher. The query goes into
	 * the URL itself and the query argument stays empty, so with offset 20 the URL is baseUrl +
	 * "/persons.json?any=abc&offset=20".
	 */
	public final void requestPersons(PersonListener callback, String query) {
		RequestDispatcher rd;
		if ((rd = session.getRequestDispatcher()) == null)
			return;
		
		StringBuffer url = new StringBuffer();
		url.append(baseUrl)
		.append("/persons.json")
		.append("?").append(query).append("&offset=").append(String.valueOf(offset));
		
		QueuedRequest entry = rd.prepareGet(this, url.toString(), "");
		// The tag carries the listener to handleResult, which casts it back to PersonListener.
		entry.tag = callback;
		// Queued under 1, the search branch of handleResult.
		rd.queue(1, entry);
	}
	
	/**
	 * Looks up one UIN, so 123 becomes baseUrl + "/persons/123.json". The request is queued under
	 * 2 for the profile branch of handleResult.
	 */
	public final void requestPerson(PersonListener callback, int uin) {
		RequestDispatcher rd;
		if ((rd = session.getRequestDispatcher()) == null)
			return;
		
		StringBuffer url = new StringBuffer();
		url.append(baseUrl)
		.append("/persons/").append(uin)
		.append(".json");
		
		QueuedRequest entry = rd.prepareGet(this, url.toString(), "");
		entry.tag = callback;
		rd.queue(2, entry);
	}
	
	/**
	 * Sent as a POST whose form carries _method=PUT. Returns true only for a 200 reply whose
	 * parsed status is 0, and false on an encoding failure, when there is no dispatcher, or for
	 * any other reply.
	 */
	public final boolean updatePerson(PersonInfo info) {
		StringBuffer encoded = new StringBuffer();
		try {
			encoded.append("_method=PUT&");
			// Sent as 1 when true and 2 when false; parseProfile reads it back as true only for
			// "1".
			encoded.append("labelSrc=").append(info.labelSrc ? '1' : '2');
			encoded.append("&name=").append(encodeField(info.firstName));
			encoded.append("&surname=").append(encodeField(info.lastName));
			encoded.append("&nick=").append(encodeField(info.nick));
			encoded.append("&birth=").append(encodeField(info.birth));
			// gender is numeric and is appended without encoding.
			encoded.append("&gender=").append(info.gender);
			encoded.append("&city=").append(encodeField(info.city));
			encoded.append("&wwwUrl=").append(encodeField(info.wwwUrl));
			encoded.append("&education=").append(encodeField(info.education));
			encoded.append("&profession=").append(encodeField(info.profession));
		} catch (UnsupportedEncodingException uee) {
			return false;
		}
		RequestDispatcher rd;
		if ((rd = session.getRequestDispatcher()) == null)
			return false;
		
		StringBuffer url = new StringBuffer();
		url.append(baseUrl)
		.append("/persons/").append(session.getCurrentUin())
		.append(".json");
		
		HttpRequestBase http = rd.newRequest(url.toString());
		http.setDefaultHeader("Content-Type", "application/x-www-form-urlencoded");
		session.httpClient.post(http, ByteCodec.encode(encoded.toString(), "UTF-8"));
		
		if (http.getResponseCode() == 200) {
			int status;
			// parse JSON object from status response
			if ((status = RequestDispatcher.parseStatus(
					RequestDispatcher.decodedStream(http))) == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Null and empty values both become an empty parameter, so the field is still sent, but blank.
	 */
	static String encodeField(String value)
	throws UnsupportedEncodingException {
		if (value == null || value.length() <= 0)
			return "";
		return UrlEncodedFlags.encodeUrl(value, "UTF-8");
	}
	
	/**
	 * Entries that parsePerson rejects as empty are dropped. A nextOffset inside result replaces
	 * the shared offset.
	 */
	private void parsePersons(InputStream in, Vector out) {
		JsonReader json = new JsonReader(RequestDispatcher.utf8Reader(in));
		String k; json.beginObject();
		while (json.hasNext()) {
			k = json.nextName();
			if (k.equalsIgnoreCase("result")) {
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("users")) {
						json.beginArray();
						while (json.hasNext()) {
							Chat ent = parsePerson(json);
							if (ent != null)
								out.addElement(ent);
						}
						json.endArray();
					} else if (k.equalsIgnoreCase("nextOffset")) {
						offset = json.nextInt();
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
	}
	
	/**
	 * Maps known keys of one user object onto contact fields, and keeps age, city, label and the
	 * bot property for the steps after the object is closed. Returns null when no field was set.
	 */
	private final Chat parsePerson(JsonReader json) {
		Chat person = new Chat();
		String age = null, city = null, label = null;
		boolean bot = false;
		json.beginObject();
		while (json.hasNext()) {
			String k = json.nextName();
			if (k.equals("id")
					|| k.equalsIgnoreCase("uin")
					|| k.equalsIgnoreCase("_uin")) {
				// The id is stored only when peek reports 6; any other token is skipped, and the
				// GG number stays unset.
				if (json.peek() == 6)
					person.setField(ContactField.ggNumberKey, json.nextString());
				else json.skipValue();
			} else if (k.equalsIgnoreCase("age")) {
				age = readStringValue(json);
			} else if (k.equalsIgnoreCase("status")) {
				person.status = (byte) json.nextInt();
			} else if (k.equalsIgnoreCase("nick")) {
				person.setField(ContactField.nickNameKey, readStringValue(json));
			} else if (k.equalsIgnoreCase("name")) {
				person.setField(ContactField.firstNameKey, readStringValue(json));
			} else if (k.equalsIgnoreCase("city")) {
				city = readStringValue(json);
				person.setField(ContactField.cityKey, city);
			} else if (k.equalsIgnoreCase("label")) {
				label = readStringValue(json);
			} else if (k.equalsIgnoreCase("birth")) {
				person.setField(ContactField.birthKey, readStringValue(json));
			} else if (k.equalsIgnoreCase("gender")) {
				// "1" maps to "f" and "2" to "m"; anything else, including null or empty, maps to
				// "u".
				String gstr = readStringValue(json);
				String gender = "u"; // unspecified
				if (gstr != null && gstr.length() != 0) {
					if (gstr.equals("1"))
						gender = "f";
					else if (gstr.equals("2"))
						gender = "m";
				}
				person.setField(ContactField.genderKey, gender);
			} else if (k.equalsIgnoreCase("properties")) {
				// bot may be inside a _content object or directly in properties; whichever comes
				// later wins.
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("_content")) {
						if (json.peek() == 3) {
							json.beginObject();
							while (json.hasNext()) {
								k = json.nextName();
								if (k.equalsIgnoreCase("bot"))
									bot = json.nextBoolean();
								else json.skipValue();
							}
							json.endObject();
						} else {
							json.skipValue();
						}
					} else if (k.equals("bot")) {
						bot = json.nextBoolean();
					} else {
						json.skipValue();
					}
				}
				json.endObject();
			} else {
				json.skipValue(); // skip next value
			}
		}
		json.endObject();

		// make label
		if (label == null || label.length() == 0)
			label = person.getField(ContactField.ggNumberKey);
		// When no label is given, the GG number is used, so the show name is never left to an
		// empty label.
		person.setField(ContactField.showNameKey, label);
		
		// prepare title
		String title = person.getField(ContactField.firstNameKey);
		if (age != null) {
			if (title.length() > 0)
				title += ", ";
			title += age;
		}
		if (city != null) {
			if (title.length() > 0)
				title += ", ";
			title += city;
		}
		person.title = title;
		
		// apply bot flag
		if (bot) {
			// Flag 4 records the bot property on the entry.
			person.addFlag(4);
		}
		
		if (person.fieldCount() > 0)
			return person;
		return null;
	}
	
	/**
	 * Unlike parsePersons, every entry is kept with no null check, so handleResult can count
	 * exactly what was returned.
	 */
	private void parseProfiles(InputStream in, Vector out) {
		JsonReader json = new JsonReader(RequestDispatcher.utf8Reader(in));
		String k; json.beginObject();
		while (json.hasNext()) {
			k = json.nextName();
			if (k.equalsIgnoreCase("result")) {
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("users")) {
						json.beginArray();
						while (json.hasNext())
							out.addElement(parseProfile(json));
						json.endArray();
					} else if (k.equalsIgnoreCase("nextOffset")) {
						offset = json.nextInt();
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
	}
	
	private final PersonInfo parseProfile(JsonReader json) {
		PersonInfo info = new PersonInfo();
		json.beginObject();
		while (json.hasNext()) {
			String k = json.nextName();
			if (k.equals("id")
					|| k.equalsIgnoreCase("uin")
					|| k.equalsIgnoreCase("_uin")) {
				// Read with nextString without checking the token, unlike parsePerson, which
				// checks peek first.
				info.id = json.nextString();
			} else if (k.equalsIgnoreCase("age")) {
				readStringValue(json); // ignored
			} else if (k.equalsIgnoreCase("nick")) {
				info.nick = readStringValue(json);
			} else if (k.equalsIgnoreCase("name")) {
				info.firstName = readStringValue(json);
			} else if (k.equalsIgnoreCase("surname")) {
				info.lastName = readStringValue(json);
			} else if (k.equalsIgnoreCase("city")) {
				info.city = readStringValue(json);
			} else if (k.equalsIgnoreCase("wwwUrl")) {
				info.wwwUrl = readStringValue(json);
			} else if (k.equalsIgnoreCase("email")) {
				readStringValue(json); // ignored
			} else if (k.equalsIgnoreCase("label")) {
				info.label = readStringValue(json);
			} else if (k.equalsIgnoreCase("birth")) {
				info.birth = readStringValue(json);
			} else if (k.equalsIgnoreCase("gender")) {
				String gstr = readStringValue(json);
				// Stays 0 unless the value is "1" (giving 1) or "2" (giving 2).
				info.gender = 0; // unspecified
				if (gstr != null && gstr.length() != 0) {
					if (gstr.equals("1"))
						info.gender = 0x01;
					else if (gstr.equals("2"))
						info.gender = 0x02;
				}
			} else if (k.equalsIgnoreCase("education")) {
				info.education = readStringValue(json);
			} else if (k.equalsIgnoreCase("profession")) {
				info.profession = readStringValue(json);
			} else if (k.equalsIgnoreCase("properties")) {
				json.beginObject();
				while (json.hasNext()) {
					k = json.nextName();
					if (k.equalsIgnoreCase("_content")) {
						if (json.peek() == 3) {
							json.beginObject();
							while (json.hasNext()) {
								k = json.nextName();
								if (k.equalsIgnoreCase("bot"))
									info.bot = json.nextBoolean();
								else json.skipValue();
							}
							json.endObject();
						} else {
							json.skipValue();
						}
					} else if (k.equals("bot")) {
						info.bot = json.nextBoolean();
					} else {
						json.skipValue();
					}
				}
				json.endObject();
			} else if (k.equalsIgnoreCase("labelSrc")) {
				// A missing, null or empty _content makes readStringValue return null, which is
				// read as not "1".
				info.labelSrc = "1".equals(readStringValue(json));
			} else {
				json.skipValue(); // skip next value
			}
		}
		json.endObject();
		// make label
		if (info.label == null || info.label.length() == 0)
			info.label = info.id;
		return info;
	}
	
	/**
	 * Accepts either a plain value or an object holding it under _content. For an object, a
	 * missing, null or empty _content yields null. Any other token is returned from nextString as
	 * is.
	 */
	private static String readStringValue(JsonReader json) {
		// may be string or object with _content
		String val = null;
		switch (json.peek()) {
		case 3:
			json.beginObject();
			while (json.hasNext()) {
				String k = json.nextName();
				if (k.equalsIgnoreCase("_content")) {
					// A peek of 9 is consumed with nextNull rather than nextString.
					if (json.peek() != 9) {
						if ((val = json.nextString()).length() == 0)
							val = null;
					} else {
						json.nextNull();
						val = null;
					}
				} else {
					json.skipValue();
				}
			}
			json.endObject();
			break;
		default:
			val = json.nextString();
		}
		return val;
	}

	/**
	 * Requests go out without extra headers.
	 */
	public final void prepare(HttpRequestBase http) {
	}

	/**
	 * No follow-up request is ever offered.
	 */
	public final QueuedRequest nextRequest() {
		return null;
	}
	
	/**
	 * Always returns 0 and always calls the listener. A failed search reports an empty vector, and
	 * a lookup reports null unless exactly one profile was parsed.
	 */
	public final int handleResult(QueuedRequest entry) {
		switch (entry.purpose) {
		case 1: {
			HttpRequestBase http = entry.request;
			Object callback = entry.tag;
			PersonListener plistener = (PersonListener) callback;
			
			Vector persons = new Vector(10, 5);
			// check if request was answered with ok response
			if (http.getResponseCode() == 200) {
				parsePersons(
						RequestDispatcher.decodedStream(http), persons);
			}
			plistener.onPersonsLoaded(persons);
			break;
		}
		case 2: {
			HttpRequestBase http = entry.request;
			Object callback = entry.tag;
			PersonListener plistener = (PersonListener) callback;
			
			PersonInfo info = null;
			// check if request was answered with ok response
			if (http.getResponseCode() == 200) {
				Vector profiles = new Vector(1);
				parseProfiles(
						RequestDispatcher.decodedStream(http), profiles);
				
				if (profiles.size() == 1)
					info = (PersonInfo) profiles.firstElement();
			}
			plistener.onPersonLoaded(info);
			break;
		}
		}
		return 0;
	}
}
