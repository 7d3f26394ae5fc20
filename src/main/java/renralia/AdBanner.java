/*
 * Fetches one advertising banner and hands its image to a BannerListener. requestBanner clears the
 * previous banner's values and queues a GET to the ad server with screen size, user number, gender
 * and age. handleResult parses the JSON reply into the action and the hit, click, landing and
 * portrait image URLs. It then downloads the image synchronously and passes the bytes to the
 * listener. sendHit and openLanding later act on the URLs kept from the most recent parse, so they
 * must follow a completed requestBanner.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Obsluga reklamy banerowej pobieranej z serwera reklam.
 */
final public class AdBanner implements RequestHandler, Runnable
{
	/// obiekt sesji
	private Session session;

	/// obiekt nas³uchuj¹cy na otrzymanie pliku banera
	private BannerListener listener;

	/// czy reklama jest gotowa do pokazania
	private boolean ready = false;

	/**
	 * Ad server address, read once in the constructor from
	 * session.userSettings.getContactsLabel().
	 */
	private String baseUrl;
	private String action;
	/**
	 * The four URLs below come from the hit, click, portrait and landing keys of the last reply,
	 * or are null.
	 */
	private String hitUrl;
	private String clickUrl;
	private String imageUrl;
	private String landingUrl;

	/**
	 * Read from the delay, interval and repeat keys; requestBanner resets them to -1, -1 and 0.
	 */
	private int delay, interval, repeatCount;
	/**
	 * Non-null only after the image request answered 200; hasImage reports exactly this.
	 */
	private byte[] imageBytes;

	/**
	 * Konstruktor obiektu reprezentuj¹cego reklamê.
	 * @param session sesja
	 * @param listener obiekt nas³uchuj¹cy na otrzymanie pliku banera
	 */
	public AdBanner(Session session, BannerListener listener)
	{
		this.session = session;
		this.listener = listener;
		this.baseUrl = session.userSettings.getContactsLabel();
	}

	/**
	 * Wywo³uje ¿¹danie do serwera reklamowego.
	 */
	public void requestBanner()
	{
		// Clears every parsed value first, so a failed or partial reply cannot leave URLs or an
		// image from an earlier banner behind.
		this.action = null;
		this.hitUrl = null;
		this.clickUrl = null;
		this.imageUrl = null;
		this.landingUrl = null;
		this.delay = -1;
		this.interval = -1;
		this.repeatCount = 0;
		this.imageBytes = null;

		final RequestDispatcher sender = session.getRequestDispatcher();
		// With no dispatcher nothing is queued and the cleared values stay empty.
		if (sender == null) {
			return;
		}

		final UserRecord currentProfile = session.getCurrentProfile();
		// Example: a 240x320 screen, uin 12345, male profile, empty age gives
		// ?platform=JavaME&version=1.1.1&sizex=240&sizey=320&ggid=12345&gender=2&age=0.
		final StringBuffer query = new StringBuffer("?platform=JavaME&version=1.1.1");
		query.append("&sizex=").append(Toolkit.getScreenWidth());
		query.append("&sizey=").append(Toolkit.getScreenHeight());
		query.append("&ggid=").append(session.getCurrentUin());
		// A male profile is sent as 2, any other as 1.
		query.append("&gender=").append(currentProfile.male ? 2 : 1);
		final String birthDate = currentProfile.getAge();
		query.append("&age=").append(birthDate == null || birthDate.length() == 0 ? "0" : birthDate);

		final int queueNum = 1;

		// The number passed here matches the purpose 1 that handleResult parses.
		sender.queue(queueNum, sender.prepareGet(this, baseUrl, query.toString()));
	}

	/**
	 * Nie u¿ywane.
	 */
	public void run()
	{
	}

	/**
	 * Zwraca akcjê reklamy.
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * Czy do reklamy jest plik do wyœwietlenia
	 */
	public boolean hasImage()
	{
		return imageBytes != null;
	}

	/**
	 * Wysy³a ¿¹danie wyœwietlenia reklamy przez u¿ytkownika.
	 */
	public void sendHit()
	{
		// Nothing is sent when the last reply had no hit URL; handleResult does not parse this
		// reply because it parses only purpose 1.
		if (hitUrl != null && hitUrl.length() > 0) {
			final RequestDispatcher sender = session.getRequestDispatcher();
			final QueuedRequest request = sender.prepareGet(this, hitUrl, null);
			sender.queue(2, request);
		}
	}

	/**
	 * Ukrywa reklamê: nie jest ju¿ gotowa do pokazania.
	 */
	public void dismiss()
	{
		ready = false;
	}

	/**
	 * Otwiera stronê klikniêcia reklamy
	 */
	public void openLanding()
	{
		if (landingUrl != null && landingUrl.length() > 0) {
			// Example: ggadv:/topup?uid=123&message=Hi yields uid 123 and message text decoded
			// from "Hi", which is sent as an outgoing chat message.
			if (landingUrl.startsWith("ggadv:/topup")) {
				int startPos = landingUrl.indexOf("uid=");
				if (startPos == -1) return;
				int endPos = landingUrl.indexOf('&', startPos);
				// uid must be followed by '&'; otherwise the method returns, and the click request
				// below is skipped too.
				if (endPos == -1) return;
				final int uin = Integer.parseInt(landingUrl.substring(startPos + 4, endPos));
				startPos = landingUrl.indexOf("message=");
				if (startPos == -1) return;
				endPos = landingUrl.indexOf('&', startPos);
				// message may end the URL, so a missing '&' means the rest of the string is taken.
				if (endPos == -1) {
					endPos = landingUrl.length();
				}
				final String message = ByteCodec.decodeText(landingUrl.substring(startPos + 8, endPos));
				// Sends only for a positive uid and a non-empty decoded message; a uid that is not
				// a decimal integer makes Integer.parseInt throw.
				if (uin > 0 && message.length() > 0) {
					final Chat chat = session.getOrAddContact(uin, 0);
					session.postUi(54, (Object) chat);
					Message msg = new Message(chat, message, uin, false);
					session.dispatchOutgoing(chat, msg);
				}
			}
			else {
				Toolkit.openLink(landingUrl);
			}
		}
		// This is reached for plain links and for topup URLs that parse fully. The returns above
		// skip the click report.
		if (clickUrl != null && clickUrl.length() > 0) {
			final RequestDispatcher sender = session.getRequestDispatcher();
			final QueuedRequest request = sender.prepareGet(this, clickUrl, null);
			sender.queue(3, request);
		}
	}

	/**
	 * Parsuje odpowiedŸ JSON z danymi reklamy.
	 */
	private boolean parseBanner(InputStream input)
	{
		// Reads one top-level object key by key, ignoring case. Unknown keys are skipped, and
		// later duplicate keys overwrite earlier ones.
		final InputStreamReader reader = RequestDispatcher.utf8Reader(input);
		final JsonReader jsonReader = new JsonReader(reader);
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				final String key = jsonReader.nextName();
				if (key.equalsIgnoreCase("action")) {
					action = jsonReader.nextString();
				}
				else if (key.equalsIgnoreCase("hit")) {
					hitUrl = jsonReader.nextString();
				}
				else if (key.equalsIgnoreCase("click")) {
					clickUrl = jsonReader.nextString();
				}
				else if (key.equalsIgnoreCase("landing")) {
					landingUrl = jsonReader.nextString();
				}
				else if (key.equalsIgnoreCase("delay")) {
					delay = jsonReader.nextInt();
				}
				else if (key.equalsIgnoreCase("show")) {
					// show is read only to move past it.
					jsonReader.nextInt();
				}
				else if (key.equalsIgnoreCase("interval")) {
					interval = jsonReader.nextInt();
				}
				else if (key.equalsIgnoreCase("repeat")) {
					repeatCount = jsonReader.nextInt();
				}
				else if (key.equalsIgnoreCase("close")) {
					// close is expected to hold JSON null.
					jsonReader.nextNull();
				}
				else if (key.equalsIgnoreCase("banners")) {
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						final String bannersKey = jsonReader.nextName();
						// Only the portrait banner becomes imageUrl; the landscape value is
						// consumed and dropped.
						if (bannersKey.equalsIgnoreCase("landscape")) {
							jsonReader.nextString();
						}
						else if (bannersKey.equalsIgnoreCase("portrait")) {
							imageUrl = jsonReader.nextString();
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
			return true;
		}
		catch(RuntimeException e) {
		}
		// A RuntimeException ends parsing with false, but fields assigned before it keep their
		// values.
		return false;
	}

	/**
	 * Parsuje odpowiedŸ JSON z danymi reklamy.
	 */
	public int handleResult(final QueuedRequest request)
	{
		// Only purpose 1 with HTTP 200 is parsed; every other reply, including hit and click
		// replies, returns 0 with no effect.
		if (request.purpose == 1 &&
		    request.request.getResponseCode() == 200) {
			final boolean banner = parseBanner(RequestDispatcher.decodedStream(request.request));
			if (banner && imageUrl != null) {
				// The image is fetched synchronously inside the handler; for a 240-pixel-wide
				// screen the header value is fs=240x0.
				final HttpRequestBase imageRequest = session.httpClient.createRequest(imageUrl);
				imageRequest.setDefaultHeader("X-MMP-Params",
					"fs=" + Toolkit.getScreenWidth() + "x0");
				session.httpClient.fetch(imageRequest);
				imageBytes = imageRequest.getResponseCode() == 200 ? imageRequest.getResponseBody() : null;
				// An empty body leaves the listener uncalled even though hasImage reports true.
				if (imageBytes != null && imageBytes.length > 0) {
					listener.onBannerLoaded(imageBytes);
				}
			}
		}
		return 0;
	}

	/**
	 * Nie u¿ywane.
	 */
	public QueuedRequest nextRequest()
	{
		return null;
	}

	/**
	 * Nie u¿ywane.
	 */
	public void prepare(final HttpRequestBase httpRequest)
	{
	}
}
