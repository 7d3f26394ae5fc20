/*
 * Talks to the channel service through blocking HTTP calls on session.httpClient. Each method
 * builds a URL from baseUrl (session.userSettings.getAuthcenter()), an operation path and the
 * current user number, sends it, and reads the JSON reply. listChannels reads result.channels,
 * registerToken and requestToken return result.token, and deleteChannel checks the reply status.
 * In the first three methods, HTTP and JSON failures are caught and come back as an empty or
 * partial list, or as null.
 */
package renralia;

import java.util.Vector;

/**
 * Klient us³ugi channel.
 */

public final class ChannelService
{
	private Session session;
	private String baseUrl;

	public ChannelService(Session session)
	{
		this.session = session;
		this.baseUrl = session.userSettings.getAuthcenter();
	}

	/**
	 * Example: "/tokens/user," with uin 12345 gives baseUrl + "/tokens/user,12345"; further path
	 * segments are appended after the uin.
	 */
	private String buildUrl(String operation)
	{
		return baseUrl + operation + session.getCurrentUin();
	}

	public static Channel createChannel(String id, String type, int flags)
	{
		return new Channel(id, type, flags);
	}

	public Vector listChannels()
	{
		final Vector chans = new Vector();

		final RequestDispatcher sender = session.getRequestDispatcher();
		// Built directly rather than through newRequest, so no form Content-Type header is set.
		final HttpRequestBase request = sender.buildRequest(buildUrl("/userChannels/user,"), false, true);
		session.httpClient.fetch(request);
		if (request.getResponseCode() == 200) {
			try {
				final JsonObject json = new JsonObject(request.getResponseText());
				final JsonObject result = json.getObject("result");
				final JsonArray channels = result.getArray("channels");
				// A failure partway through keeps the channels already added.
				for (int i = 0; i < channels.length(); i++) {
					final JsonObject chan = channels.getObject(i);
					final String id = chan.getString("id");
					final String type = chan.getString("type");
					final int flags = chan.optInt("flags", 0);
					// Entries without a non-empty id and type are skipped; a missing flags value
					// counts as 0.
					if (id != null && id.length() > 0 && type != null && type.length() > 0) {
						chans.addElement(createChannel(id, type, flags));
					}
				}
			}
			catch (Exception e) {
			}
		}
		return chans;
	}

	public String registerToken(String address, String type)
	{
		String token = null;

		final HttpRequestBase request = newRequest(buildUrl("/tokens/user,"));
		final StringBuffer data = new StringBuffer();
		// Example body: id=<address after DateTextUtil.stripPlus>&type=<type>&tokenType=register,
		// encoded as UTF-8.
		data.append("id=").append(DateTextUtil.stripPlus(address));
		data.append("&type=").append(type);
		data.append("&tokenType=register");
		session.httpClient.post(request, ByteCodec.encode(data.toString(), "UTF-8"));
		// A non-200 reply, a parse failure or a missing token all leave null.
		if (request.getResponseCode() == 200) {
			try {
				final JsonObject json = new JsonObject(request.getResponseText());
				final JsonObject result = json.getObject("result");
				token = result.getString("token");
			}
			catch (Exception e) {
			}
		}

		return token;
	}

	public String requestToken(String address, String type)
	{
		String token = null;

		final StringBuffer url = new StringBuffer();
		// Gives <base>/userChannels/user,12345/type,T/id,<address after stripPlus>; deleteChannel
		// builds the same URL.
		url.append(buildUrl("/userChannels/user,"));
		url.append("/type,").append(type);
		url.append("/id,").append(DateTextUtil.stripPlus(address));
		final HttpRequestBase request = newRequest(url.toString());
		session.httpClient.post(request, ByteCodec.encode("needVerification=1&expirable=1", "UTF-8"));
		if (request.getResponseCode() == 200) {
			try {
				final JsonObject json = new JsonObject(request.getResponseText());
				final JsonObject result = json.getObject("result");
				token = result.getString("token");
			}
			catch (Exception e) {
			}
		}
		return token;
	}

	public boolean deleteChannel(String address, String type) {
		final StringBuffer url = new StringBuffer();
		url.append(buildUrl("/userChannels/user,"));
		url.append("/type,").append(type);
		url.append("/id,").append(DateTextUtil.stripPlus(address));
		final HttpRequestBase request = newRequest(url.toString());
		// Deletion goes out as a POST whose body carries _method=DELETE.
		session.httpClient.post(request, ByteCodec.encode("_method=DELETE", "UTF-8"));
		if (request.getResponseCode() == 200)
		{
			// Returns true only for HTTP 200 with a parsed status of 0.
			final int status = RequestDispatcher.parseStatus(RequestDispatcher.decodedStream(request));
			if (status == 0) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Used for the form POSTs; it adds the urlencoded Content-Type to a request built as in
	 * listChannels.
	 */
	private HttpRequestBase newRequest(String url)
	{
		final RequestDispatcher sender = session.getRequestDispatcher();
		final HttpRequestBase request = sender.buildRequest(url, false, true);
		request.setDefaultHeader("Content-Type", "application/x-www-form-urlencoded");
		return request;
	}
}
