/*
 * Reads and writes the account's mobile settings slot with blocking HTTP calls through the
 * session's client, not through the dispatcher's queue. load fetches the slot and parses
 * result.settings into a tree of SettingItem objects. save flattens that tree into a form body of
 * name=ON or name=OFF pairs and sends it as a POST carrying _method=PUT. It reports success only
 * when the reply is 200 with status 0.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public final class SettingsStore
{
	private Session session;
	private String basePath;

	/**
	 * The account settings base path is read once here and reused for every request.
	 */
	public SettingsStore(Session p) { session = p; basePath = session.userSettings.getAccountSettings(); }

	// build full store URI
	private String buildPath(String path)
	{
		UserRecord user = session.getCurrentProfile();
		// basePath comes first, then the path with %1 replaced by the current profile's uin; uin
		// 42 turns "/settings/user,%1" into "/settings/user,42".
		return new StringBuffer()
			.append(basePath)
			.append(DateTextUtil.replaceAll(path, "%1", Integer.toString(user.uin)))
			.toString();
	}

	public final Vector load()
	{
		String path;

		path = buildPath("/settings/user,%1/slot,mobile-settings");
		// load remote settings
		RequestDispatcher disp;
		disp = session.getRequestDispatcher();

		// newRequest adds the JSON, deflate and authorization headers.
		HttpRequestBase request = disp.newRequest(path);
		session.httpClient.fetch(request);
		// Any other status gives null, which the settings screen treats as no server items;
		// exceptions from fetch reach the caller.
		if (request.getResponseCode() == 200)
		{
			return parseSettings(disp.decodedStream(request));
		}
		return null;
	}

	/**
	 * Returns false at once, without any request, for a null or empty vector.
	 */
	public final boolean save(Vector parts)
	{
		if (parts != null)
		if (parts.size() > 0)
		{
			String path;

			path = buildPath("/settings/user,%1/slot,mobile-settings");
			RequestDispatcher disp = session.getRequestDispatcher();
			HttpRequestBase request;
			request = disp.newRequest(path);
			request.setDefaultHeader("Content-Type", "application/x-www-form-urlencoded");

			StringBuffer sb = new StringBuffer(50);
			// The form field _method=PUT asks for PUT semantics although the request goes out as a
			// POST.
			sb.append("_method=PUT&");
			for (int i = 0; i < parts.size(); i++)
			{
				// A leaf adds its own pair, a group adds only its children's pairs and an empty
				// group adds nothing. Leaf a on plus a group holding b off gives
				// "_method=PUT&a=ON&b=OFF" once trimmed.
				SettingItem st = (SettingItem) parts.elementAt(i);

				// raw setting
				if (st.items == null)
					sb.append(st.name).append('=')
						.append(st.value ? "ON" : "OFF").append('&');
				else
				if (st.items.size() > 0)
				for (int j = 0; j < st.items.size(); j++)
				{
					SettingItem sub = (SettingItem) st.items.elementAt(j);
					sb.append(sub.name).append('=')
						.append(sub.value ? "ON" : "OFF").append('&');
				}
			}
			// Drops the trailing '&'; the buffer always ends with one, if only from
			// "_method=PUT&".
			sb.setLength(sb.length() - 1);

			// upload changed settings
			session.httpClient.post(request, sb.toString().getBytes());
			if (request.getResponseCode() == 200)
			{
				int status;
				// parseStatus gives -1 when the status is missing or unreadable, so only an
				// explicit 0 counts as saved.
				status = disp.parseStatus(disp.decodedStream(request));

				if (status == 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Items that parseItem rejects are dropped. If result or settings is absent the vector is
	 * empty, and an IOException partway returns whatever was collected before it.
	 */
	private Vector parseSettings(InputStream is)
	{
		Vector vec = new Vector(3, 2);
		InputStreamReader isr = RequestDispatcher.utf8Reader(is);
		JsonReader reader = new JsonReader(isr);
		String s1;

		try
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				if ((s1 = reader.nextName()).equalsIgnoreCase("result"))
				{
					reader.beginObject();
					while (reader.hasNext())
					{
						if ((s1 = reader.nextName()).equalsIgnoreCase("settings"))
						{
							// root settings list items
							reader.beginArray();
							while (reader.hasNext())
							{
								SettingItem st;
								if ((st = parseItem(reader)) != null)
									vec.addElement(st);
							}
							reader.endArray();
						}
						else reader.skipValue();
					}
					reader.endObject();
				}
				else reader.skipValue();
			}
			reader.endObject();
		}
		catch (IOException e) { }
		return vec;
	}

	/**
	 * Recursive, so groups can nest. Keys are matched ignoring case and unknown keys are skipped.
	 * type stays 0 for anything but switch or group, value is true only for ON in any case, and
	 * the item is kept only when both name and title were read.
	 */
	private SettingItem parseItem(JsonReader reader) throws IOException
	{
		SettingItem st = new SettingItem(this);
		String s;

		reader.beginObject();
		while (reader.hasNext())
		{
			if ((s = reader.nextName()).equalsIgnoreCase("name"))
				st.name = reader.nextString();
			else
			if (s.equalsIgnoreCase("type"))
			{
				String value;
				if ((value = readValue(reader)) != null)
				{
					if (value.equalsIgnoreCase("switch"))
						st.type = 1;
					else
					if (value.equalsIgnoreCase("group"))
						st.type = 2;
				}
			}
			else
			if (s.equalsIgnoreCase("title"))
				st.title = readValue(reader);
			else
			if (s.equalsIgnoreCase("value"))
			{
				String value;
				if ((value = readValue(reader)) != null)
					st.value = (value.equalsIgnoreCase("ON"));
			}
			else
			if (s.equalsIgnoreCase("items"))
			{
				// Any items key, even an empty array, makes the item a group, since save and the
				// screen test items against null.
				st.items = new Vector(1, 2);

				reader.beginArray();
				while (reader.hasNext())
				{
					SettingItem sub;
					if ((sub = parseItem(reader)) != null)
						st.items.addElement(sub);
				}
				reader.endArray();
			}
			else
				reader.skipValue();
		}
		reader.endObject();
		if (st.name != null &&
			st.title != null)
		{ return st; }

		return null;
	}

	// read a string or number value, skipping any other
	private static String readValue(JsonReader reader) throws IOException
	{
		int event;
		if ((event = reader.peek()) == 6 ||
			event == 7)
		{ return reader.nextString(); }
		else
		reader.skipValue();
		return null;
	}
}
