/*
 * Talks to a web service directly through the session's HTTP client, outside the request queue.
 * sendInfo posts text supplied by the caller, and fetchPaymentInfo reads a payment object. Both
 * methods build the URL from the protocol prefix, Session.decode() and the current UIN, and read
 * the reply right after the call.
 */
package renralia;

public final class UserInfoClient {
	
	private Session session;
	private String host = "";
	
	public final boolean sendInfo(String info) {
		// getBytes() uses the platform default encoding, and the text is posted unchanged under a
		// form-urlencoded content type.
		byte[] data = info.getBytes();
		StringBuffer query = new StringBuffer();
		
		query.append("http://");
		query.append(AppConstants.protocolPrefix);
		query.append(Session.decode());
		query.append("/web/setinfo.php?ggid=");
		query.append(session.getCurrentUin());
		query.append("&type=");
		query.append(AppConstants.appDescription);
		
		HttpRequestBase http = session.httpClient.createRequest(query.toString());
		// post urlencoded information
		http.setDefaultHeader("Content-Type",
				"application/x-www-form-urlencoded");
		session.httpClient.post(http, data);
		
		// Only a 200 counts as success; the response body is not read.
		if (http.getResponseCode() == 200)
			return true;
		return false;
	}
	
	public final JsonObject fetchPaymentInfo() {
		boolean signed = false;
		// cert is sent as 1 when the JAD attribute MIDlet-Jar-RSA-SHA1 is present, and as 0
		// otherwise.
		String cert = Toolkit.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1");
		if (cert != null) {
			signed = true;
		}
		
		StringBuffer query = new StringBuffer();
		query.append("http://");
		query.append(AppConstants.protocolPrefix);
		query.append(Session.decode());
		query.append("/web/getinfo2.php?ggid=").append(session.getCurrentUin())
		.append("&type=").append(AppConstants.appDescription)
		.append("&vendor=").append(AppConstants.deviceModelName)
		.append("&platform=").append(Toolkit.getVendor())
		.append("&ver=").append(AppConstants.platformInfo)
		.append("&cert=").append(signed ? 1 : 0)
		.append("&sizex=").append(Toolkit.getScreenWidth())
		.append("&sizey=").append(Toolkit.getScreenHeight());
		
		// get request with specified parameters of url-encoded request
		HttpRequestBase http = session.httpClient.get(query.toString());
		// Only state 1 leads to parsing the body, and the nested payment object is returned. Any
		// other state gives null.
		if (http.getState() == 1) {
			JsonObject outer = new JsonObject(http.getResponseText());
			JsonObject inner = outer.getObject("payment");
			return inner;
		}
		return null;
	}
	
	public UserInfoClient(Session ctx) {
		session = ctx;
	}
}
