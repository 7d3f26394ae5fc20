package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Pobieranie ustawień z serwera.
 *
 */
public final class ServerConfig {

	/**
	 * Referencja do obiektu aplikacji.
	 */
	private Session app;

	/**
	 * Wersja konfiguracji z serwera.
	 */
	protected String configRevision = null;

	/**
	 * Skrót argumentów konfiguracji z serwera.
	 */
	protected String configHash = null;

	/**
	 * Operator sieci komórkowej.
	 */
	protected String operator = null;

	//
	// Ustawienia z sekcji "apis".
	//

	/**
	 * Opis zasobów lokalnych.
	 */
	protected String localDesc = null;

	/**
	 * Wersja zasobów lokalnych.
	 */
	private String localVersion = null;

	/**
	 * Opis skina.
	 */
	protected String skinDesc = null;

	/**
	 * Adres wyglądu aplikacji.
	 */
	protected String skinImg = null;

	/**
	 * Wersja wyglądu.
	 */
	private String skinVersion = null;

	/**
	 * Czcionki.
	 */
	protected String[] fontDesc = new String[3];

	/**
	 * Adres czcionek.
	 */
	protected String[] fontImg = new String[3];

	/**
	 * Wersja czcionek.
	 */
	private String fontVersion = null;

	/**
	 * Emotikony do użytku w czatach.
	 */
	protected String emotsDesc = null;

	/**
	 * Adres spakowanych emotikon.
	 */
	protected String emotsImg = null;

	/**
	 * Wersja emotikon.
	 */
	private String emotsVersion = null;

	/**
	 * Widgety (jako tekst JSON).
	 */
	protected String widgets = null;

	/**
	 * Klawisze.
	 */
	protected String keysDesc = null;

	/**
	 * Wersja klawiszy.
	 */
	private String keysVersion = null;

	/**
	 * Adres z sekcji "recommend".
	 */
	protected String recommend = null;

	/**
	 * Wersja API.
	 */
	private ApiVersion apiVersion = null;

	/**
	 * Katalog publiczny.
	 */
	protected String pubdir = null;

	/**
	 * Adres API do komunikatora.
	 */
	protected String unicontacter = null;

	/**
	 * Adres do archiwum rozmów.
	 */
	protected String archive = null;

	/**
	 * Słowniki.
	 */
	protected String dictionaries = null;

	/**
	 * Adres do odbierania komunikatów.
	 */
	protected String appMsg = null;

	/**
	 * Adres ustawień konta.
	 */
	protected String accountSettings = null;

	/**
	 * Pobieranie uprawnień.
	 */
	protected String authcenter = null;

	/**
	 * Zapraszanie znajomych.
	 */
	protected String invitations = null;

	/**
	 * Adres do pobierania listy powiadomień.
	 */
	protected String notificationsUrl = null;

	/**
	 * Adres do pobierania definicji widgetów.
	 */
	protected String templates = null;

	/**
	 * Adres do pobierania ikonek.
	 */
	protected String icons = null;

	/**
	 * Adres do wysyłania i pobierania wiadomości.
	 */
	protected String conversations = null;

	//
	// Ustawienia z sekcji "ads".
	//

	/**
	 * Reklama w zakładce "Kontakty".
	 */
	protected String contactsLabel = null;

	/**
	 * Reklama w oknie rozmowy.
	 */
	protected String chatLabel = null;

	//
	// Ustawienia z odpowiedzi na zapytanie do serwera MobileInfo.
	//

	/**
	 * Operator sieci.
	 */
	private String userinfoOperator = null;
	
	/**
	 * Adres GateWay'a.
	 */
	private String wapgw = null;
	
	/**
	 * Wartość wstawiana w miejsce %gfx%.
	 */
	private String gfx = null;
	
	/**
	 * Wartość wstawiana w miejsce %map%.
	 */
	private String keymap = null;
	
	/**
	 * Przesunięcie czasu względem GMT (lub 0, jeśli brak danych).
	 */
	private int timezoneMinutes = 0;
	
	/**
	 * Nazwa flavora.
	 */
	protected String flavorType = null;
	
	/**
	 * Token flavora.
	 */
	private String flavorToken = null;
	
	/**
	 * Data obowiązywania tokena.
	 */
	protected String flavorExpire = null;
	
	/**
	 * Adres pobierania konfiguracji.
	 */
	private String configsUrl = null;

	/**
	 * Odpowiedź pobrana przez wątek łączący się z serwerem konfiguracji.
	 */
	HttpRequestBase pendingResponse;

	/**
	 * @param app referencja do obiektu aplikacji.
	 */
	public ServerConfig(Session app) {
		this.app = app;
	}

	/**
	 * Pobiera parametry połączenia dla użytkownika
	 */
	private void fetchUserInfo() throws IOException {
		StringBuffer buffer = new StringBuffer(200);
		boolean orange = "orange".equalsIgnoreCase(operator);
		buffer.append(orange ? "http://203.0.113.73/mobile-info/userinfo"
				: "http://mobile-info.messenger.example/userinfo");
		buffer.append("?ggid=").append(app.getCurrentUin());
		buffer.append("&vendor=").append(AppConstants.deviceModelName);
		buffer.append("&platform=").append(Toolkit.getVendor());
		buffer.append("&ver=").append(AppConstants.platformInfo);
		buffer.append("&cert=").append(AppConstants.isSplashShown() ? "1" : "0");
		buffer.append("&sizex=").append(Toolkit.getScreenWidth());
		buffer.append("&sizey=").append(Toolkit.getScreenHeight());
		buffer.append("&touch=").append(Toolkit.hasPointer() ? "1" : "0");
		HttpRequestBase response = sendRequest(buffer.toString());
		if (response.getResponseCode() == HttpConnection.HTTP_OK) {
			// wyzeruj pola - mogły mieć ustawione wartości na podstawie
			// poprzedniego pobierania danych
			userinfoOperator = null;
			wapgw = null;
			gfx = null;
			keymap = null;
			timezoneMinutes = 0;
			flavorType = null;
			flavorToken = null;
			flavorExpire = null;
			configsUrl = null;
			
			InputStream is = Toolkit.wrapStream(RequestDispatcher.decodedStream(response));

			parseUserInfo(is);
		} else {
			throw new IOException("Could not connect to MInfo: HTTP response "
					+ response.getResponseCode());
		}
	}
	
	/**
	 * Pobiera konfigurację z serwera.
	 * 
	 * @param account konto użytkownika; może być {@code null} podczas asysty
	 *     rejestracyjnej.
	 * @param appJustLaunched czy wyświetlać postęp łączenia.
	 * @return {@code true} jeśli pobrano konfigurację.
	 */
	public final boolean loadConfig(final UserRecord account, final boolean appJustLaunched) throws Exception {
		MIDlet midlet = Toolkit.getMidlet();
		String platform = System.getProperty("microedition.platform");
		if (platform != null)
			platform = platform.toLowerCase();
		// czy MIDlet jest podpisany
		boolean splashScreen = (midlet.getAppProperty("MIDlet-Jar-RSA-SHA1") != null);
		AppConstants.setSplashShown(splashScreen);

		// wyciągnij nazwę urządzenia z microedition.platform
		if (platform == null)
			AppConstants.deviceModelName = "";
		else {
			// The model is the text before the first '/', or failing that the first space.
			// Examples: "nokia6300/07.21" gives "nokia6300", "sonyericsson k800i" gives
			// "sonyericsson", and a value with neither is used whole.
			int delim = platform.indexOf("/");
			if (delim == -1)
				delim = platform.indexOf(" ");
			if (delim != -1)
				AppConstants.deviceModelName = platform.substring(0, delim);
			else
				AppConstants.deviceModelName = platform;
		}
		
		String sysModel = System.getProperty("device.model");
		// A generic "j2me" platform name is replaced by device.model, when present, lowercased
		// like the platform.
		if (AppConstants.deviceModelName.equals("j2me") && sysModel != null)
			AppConstants.deviceModelName = sysModel.toLowerCase();

		try {

			// na podstawie zapamiętanych parametrów - czy aktywny jest flavor?
			boolean oldFlavor = false;
			String oldFlavorType = null;
			String oldFlavorExpire = null;
			if (flavorType != null)
				oldFlavor = (DateTextUtil.parseIsoDate(flavorExpire) > Session.currentTimeOffset());

			if (oldFlavor) {
				// tak, zachowaj dane
				oldFlavorType = flavorType;
				oldFlavorExpire = flavorExpire;
			}
			
			// pobierz parametry połączenia
			fetchUserInfo();

			// trzeba ustalić sieć komórkową, to może wpłynąć na parametry połączenia
			if (!DateTextUtil.isEmpty(userinfoOperator)
					&& !"unknown".equalsIgnoreCase(userinfoOperator)
					&& !userinfoOperator.equals(operator)) {
				operator = userinfoOperator;
				fetchUserInfo();
			}

			// operator
			app.setSessionToken(getOrangeFlavor() == OP_ORANGE ? "Orange" : null);
			
			// ustal adres do serwera konfiguracji
			String configsHost = "https://configs.messenger.example";
			// A configs address from the user-info response overrides the default host.
			if (!DateTextUtil.isEmpty(configsUrl))
				configsHost = configsUrl;

			// łącz się z serwerem konfiguracji
			String url = buildConfigsUrl(account, configsHost);

			HttpRequestBase response = null;

			// Only these two application descriptions contact the configuration server. For any
			// other, response stays null and the method returns false without an alert.
			if (AppConstants.appDescription.equals("mgg") //
			|| AppConstants.appDescription.equals("mggGG"))
				response = fetchWithProgress(midlet, url, "\u0141\u0105czenie", platform, appJustLaunched);

			boolean result = false;
			if (response != null) {

				// The server's Date header, when positive, adjusts the session clock before the
				// status code is examined.
				if (response instanceof HttpRequest) {
					long date = ((HttpRequest)response).getDate();
					if (date > 0)
						Session.setServerTime(date);
				}

				// jest odpowiedź z serwera
				if (response.getResponseCode() == HttpConnection.HTTP_OK) {
					// odczytaj dane
					InputStream is = RequestDispatcher.decodedStream(response);
					parseConfigs(is);
					// zakończ połączenie
					if (app.connection != null)
						app.connection.disconnect();

					result = true;

				} else if (response.getResponseCode() == HttpConnection.HTTP_NOT_MODIFIED) {
					// dane nie zmieniły się
					result = true;

				} else if (response.getResponseCode() == HttpConnection.HTTP_FORBIDDEN) {
					// 403
					Toolkit.showAlert(null, AppConstants.forbiddenText,
							AppConstants.closeText, null);

				} else if (response.getResult() == 2) {
					String message = AppConstants.securityErrorText;
					// The certificate-specific text is used only in mode 1 for an unsigned MIDlet
					// whose connect host uses port 80 or 8080.
					if (app.httpClient.getMode() == 1 && !splashScreen) {
						String[] parts = HttpRequestBase.splitUrl(response.getConnectHost());
						if (parts[1] != null && (parts[1].equals("80") //
						|| parts[1].equals("8080")))
							message = AppConstants.securityCertErrorText;
					}
					// pokazuje komunikat
					Toolkit.showAlert(null, message, AppConstants.closeText, null);

				} else if (response.getState() == 2) {
					// błąd połączenia
					String message = "B\u0142\u0105d po\u0142\u0105czenia z internetem. Komunikator zostanie zamkni\u0119te. (" //
							+ response.getError() + ")";
					Toolkit.showAlert(null, message, AppConstants.closeText, null);

				} else {
					// inne błędy, np. 404
					String message = AppConstants.serverErrorText + " (" //
					+ response.getResponseCode() + ")";
					// pokazuje komunikat
					Toolkit.showAlert(null, message, AppConstants.closeText, null);
				}
			}

			// sprawdź ustawienia, jeśli konfiguracja jest aktualna
			if (result)
				validate();
			
			// przywróć parametry flavora, jeśli nie udało się wyznaczyć nowych
			if (oldFlavor && (DateTextUtil.isEmpty(userinfoOperator) || "unknown".equalsIgnoreCase(userinfoOperator))) {
				flavorType = oldFlavorType;
				flavorExpire = oldFlavorExpire;
			}

			return result;

		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Tworzy adres do pobrania ustawień.
	 * 
	 * @param account konto użytkownika.
	 * @param host adres serwera konfiguracji.
	 * @return adres do pobrania ustawień.
	 */
	private String buildConfigsUrl(UserRecord account, String host) {
		StringBuffer request = new StringBuffer();
		request.append(host);
		request.append("/configs?platformType=mobile");

		try {
			if (getOrangeFlavor() == OP_ORANGE)
				request.append("&ua_operator=orange");

			String encoding = "UTF-8";
			request.append("&version=");
			request.append(UrlEncodedFlags.encodeUrl(AppConstants.appVersion, encoding));
			request.append('.');
			request.append(AppConstants.revision);
			request.append("&platform=");
			request.append(UrlEncodedFlags.encodeUrl("j2me", encoding));
			request.append("&ua_platformVersion=");
			request.append(UrlEncodedFlags.encodeUrl("1.1.1", encoding));
			request.append("&ua_manufacturer=");
			request.append(UrlEncodedFlags.encodeUrl(Toolkit.getVendor(), encoding));
			request.append("&ua_model=");
			request.append(UrlEncodedFlags.encodeUrl(Session.deviceModel(), encoding));
			request.append("&ua_firmwareVersion=");
			// The profiles and configuration properties are both appended to ua_firmwareVersion
			// with nothing between them. For example, "MIDP-2.0" and "CLDC-1.1" become
			// "MIDP-2.0CLDC-1.1".
			request.append(UrlEncodedFlags.encodeUrl(System.getProperty("microedition.profiles"),
					encoding));
			request.append(UrlEncodedFlags.encodeUrl(System.getProperty("microedition.configuration"),
					encoding));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required encoding, so this only converts the checked exception into an
			// unchecked one.
			throw new RuntimeException(e.getClass().getName() + ": " + e.getMessage());
		}

		// A null account requests the initial setup configuration and sends no user data.
		if (account == null) {
			// brak konta - wstępna konfiguracja
			request.append("&setup=1");

		} else {
			// Revision and hash are sent only together and only when both are non-empty, so the
			// server can compare them with its current configuration.
			if (configRevision != null && configRevision.length() != 0 && configHash != null
					&& configHash.length() != 0) {
				// sygnatura poprzednio pobranej konfiguracji
				request.append("&revision=").append(configRevision);
				request.append("&argsHash=").append(configHash);
			}

			request.append("&uin=").append(account.uin);

			String age = account.getAge();
			if (age != null && age.length() > 0)
				request.append("&age=").append(age);

			// Male accounts are sent as 2, all others as 1.
			request.append("&gender=").append(account.male ? 2 : 1);

			if (account.city != null && account.city.length() > 0)
				request.append("&city=").append(ByteCodec.urlEncode(account.city));
		}

		return request.toString();
	}

	/**
	 * Wysyła żądanie do serwera i oczekuje odpowiedzi.
	 */
	HttpRequestBase sendRequest(String url) {
		HttpRequestBase response = app.httpClient.createRequest(url);
		// Every request, for both user info and configuration, asks for deflate. Its body is read
		// through RequestDispatcher.decodedStream.
		response.setDefaultHeader("Accept-Encoding", "deflate");
		app.httpClient.fetch(response);
		return response;
	}

	/**
	 * Wysyła zapytanie do serwera i oczekuje odpowiedzi uaktualniając pasek
	 * postępu logowania.
	 */
	private HttpRequestBase fetchWithProgress(MIDlet midlet, String url, String message,
			String platform, boolean showProgress) {
		HttpRequestBase response;
		LookupThread thread = new LookupThread(this, url);
		thread.start();
		// Holding the thread's monitor is required for wait(). pendingResponse is read only
		// between waits.
		synchronized (thread) {
			if (app.httpClient.getMode() == 0) {
				// wyświetla '.' po słowie
				String dots;
				// With this mode the wait is bounded to 300 ticks of 100 ms, about 30 seconds. The
				// loop also ends early as soon as the lookup thread has stored pendingResponse.
				for (int i = 0; pendingResponse == null && i < 300; i++) {
					// The fourteen-step cycle moves a single dot right through eight positions and
					// back, one step every 100 ms. The default branch cannot be reached because i
					// is never negative.
					switch (i % 14) {
					case 0:
						dots = ".       ";
						break;
					case 1:
						dots = " .      ";
						break;
					case 2:
						dots = "  .     ";
						break;
					case 3:
						dots = "   .    ";
						break;
					case 4:
						dots = "    .   ";
						break;
					case 5:
						dots = "     .  ";
						break;
					case 6:
						dots = "      . ";
						break;
					case 7:
						dots = "       .";
						break;
					case 8:
						dots = "      . ";
						break;
					case 9:
						dots = "     .  ";
						break;
					case 10:
						dots = "    .   ";
						break;
					case 11:
						dots = "   .    ";
						break;
					case 12:
						dots = "  .     ";
						break;
					case 13:
						dots = " .      ";
						break;
					default:
						dots = null;
					}

					if (showProgress)
						AppConstants.showLoadingMessage(message + " " + dots + " ", null);

					try {
						thread.wait(100);
					} catch (InterruptedException e) {
						// nic
					}
				}
				// On a timeout on these platforms the application is disabled, the connection is
				// closed and the MIDlet is destroyed. The method then returns null, which
				// loadConfig treats as no result.
				if (pendingResponse == null
						&& (platform.indexOf("samsung") != -1 || platform.indexOf("j2me") != -1)) {
					Session.enabled = false;
					if (app.connection != null)
						app.connection.disconnect();
					Toolkit.showAlert(null, "Uruchom ponownie Komunikator", midlet
							.getAppProperty("CLOSE"), null);
					midlet.notifyDestroyed();
					return null;
				}
				if (pendingResponse != null && pendingResponse.getResult() == 2) {
					response = pendingResponse;
				} else if (pendingResponse == null || pendingResponse.getState() == 2) {
					// ponów zapytanie bez wątku
					if (showProgress)
						AppConstants.showLoadingMessage(message, null);
					response = sendRequest(url);
				} else {
					response = pendingResponse;
				}
			} else {
				// wyświetla komunikat i czeka na odpowiedź
				if (showProgress)
					AppConstants.showLoadingMessage(message, null);

				// In the other mode there is no timeout; this waits until the lookup thread
				// delivers a response.
				while (pendingResponse == null) {
					try {
						thread.wait();
					} catch (Exception e) {
						// nie obchodzi nas przerwanie
					}
				}
				response = pendingResponse;
			}
		}
		// Cleared so that the next call's loops do not see this response as already delivered.
		pendingResponse = null;
		return response;
	}

	/**
	 * Parsuje plik z konfiguracją i zapisuje ustawienia do obiektów prywatnych.
	 *
	 * @param is strumień danych do sparsowania.
	 */
	private void parseConfigs(InputStream is) throws ConfigException {
		InputStreamReader reader = RequestDispatcher.utf8Reader(is);
		JsonReader json = new JsonReader(reader);
		try {
			// {
			json.beginObject();
			while (json.hasNext()) {
				String name = json.nextName();
				if (name.equalsIgnoreCase("result")) {
					// "result": {
					json.beginObject();
					while (json.hasNext()) {
						name = json.nextName();
						if (name.equalsIgnoreCase("configs")) {
							// "configs": [
							json.beginArray();
							// Only the first element of the "configs" array is read here. Settings
							// absent from it keep the values from an earlier parse, since no field
							// is reset.
							parseApis(json);
							// ]
							json.endArray();
							
						} else if (name.equalsIgnoreCase("revision")) {
							// Revision and hash are stored as soon as they are read. They are then
							// sent back by buildConfigsUrl on the next request.
							configRevision = json.nextString();
							
						} else if (name.equalsIgnoreCase("argsHash")) {
							configHash = json.nextString();
							
						} else {
							json.skipValue();
						}
					}
					// },
					json.endObject();
					
				} else {
					// "INFO": {
					json.skipValue();
				}
			}
			// }
			json.endObject();

			// The version object must be present with all five fields. A later parse without a
			// "version" section keeps the object from an earlier parse.
			if (apiVersion == null || apiVersion.minimal == null || apiVersion.recommended == null
					|| apiVersion.current == null || apiVersion.name == null || apiVersion.url == null)
				throw new IllegalArgumentException("apisMInfoVersion is null or empty");

		} catch (Exception e) {
			String message = e.getMessage();
			if (message == null || message.length() == 0)
				message = e.toString();
			// Every failure, including reader errors and the check above, becomes a
			// ConfigException. An empty message is replaced by the exception's own description.
			throw new ConfigException("Configuration data is broken. (" + message + ")");
		}
	}

	/**
	 * Parsuje listę API.
	 * <pre>{@code "apis": {
	 *     ...
	 *     "widgets": {"var": [ ... ]},
	 *     "keys": {
	 *         "desc": "<url_json>",
	 *         "ver": "<wersja>"
	 *     },
	 *     "pubdir": {"url": "<url_api>"},
	 *     ...
	 * }}</pre>
	 */
	private void parseApis(JsonReader json) throws IOException {
		json.beginObject();
		while (json.hasNext()) {
			// "<name>": {
			String name = json.nextName();
			// Section and key names are matched case-insensitively. Unknown entries are skipped,
			// so new server fields do not break parsing.
			if (name.equalsIgnoreCase("apis")) {
				// "apis": {
				json.beginObject();
				while (json.hasNext()) {
					// "<name>": {
					name = json.nextName();

					if (name.equalsIgnoreCase("minfo")) {
						// "minfo": {
						json.beginObject();
						while (json.hasNext()) {
							// "<name>": {
							name = json.nextName();

							if (name.equalsIgnoreCase("local")) {
								// "local": {
								json.beginObject();
								while (json.hasNext()) {
									name = json.nextName();

									if (name.equalsIgnoreCase("desc")) {
										localDesc = json.nextString();

									} else if (name.equalsIgnoreCase("ver")) {
										localVersion = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("skin")) {
								// "skin": {
								json.beginObject();
								while (json.hasNext()) {
									name = json.nextName();

									if (name.equalsIgnoreCase("desc")) {
										skinDesc = json.nextString();

									} else if (name.equalsIgnoreCase("img")) {
										skinImg = json.nextString();

									} else if (name.equalsIgnoreCase("ver")) {
										skinVersion = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("font")) {
								// "font": {
								json.beginObject();
								while (json.hasNext()) {
									//"reg"
									name = json.nextName();

									// Font slots are fixed: 0 is "reg", 1 is "bold", 2 is "min".
									// All three must be filled for validate() to pass.
									if (name.equalsIgnoreCase("reg")) {
										readFont(json, 0);

									} else if (name.equalsIgnoreCase("bold")) {
										readFont(json, 1);

									} else if (name.equalsIgnoreCase("min")) {
										readFont(json, 2);

									} else if (name.equalsIgnoreCase("ver")) {
										fontVersion = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("emots")) {
								// "emots": {
								json.beginObject();
								while (json.hasNext()) {
									name = json.nextName();

									if (name.equalsIgnoreCase("desc")) {
										emotsDesc = json.nextString();

									} else if (name.equalsIgnoreCase("img")) {
										emotsImg = json.nextString();

									} else if (name.equalsIgnoreCase("ver")) {
										emotsVersion = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("version")) {
								// "version": {
								apiVersion = new ApiVersion(this);
								json.beginObject();
								while (json.hasNext()) {
									name = json.nextName();

									if (name.equalsIgnoreCase("minimal")) {
										apiVersion.minimal = json.nextString();

									} else if (name.equalsIgnoreCase("recommended")) {
										apiVersion.recommended = json.nextString();

									} else if (name.equalsIgnoreCase("current")) {
										apiVersion.current = json.nextString();

									} else if (name.equalsIgnoreCase("name")) {
										apiVersion.name = json.nextString();

									} else if (name.equalsIgnoreCase("url")) {
										apiVersion.url = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("widgets")) {
								widgets = readJson(json);

							} else if (name.equalsIgnoreCase("keys")) {
								// "keys": {
								json.beginObject();
								while (json.hasNext()) {
									name = json.nextName();

									if (name.equalsIgnoreCase("desc")) {
										keysDesc = json.nextString();

									} else if (name.equalsIgnoreCase("ver")) {
										keysVersion = json.nextString();

									} else {
										json.skipValue();
									}
								}
								// },
								json.endObject();

							} else if (name.equalsIgnoreCase("recommend")) {
								recommend = readUrl(json);

							} else {
								json.skipValue();
							}
						}
						// },
						json.endObject();
						

					} else if (name.equalsIgnoreCase("pubdir")) {
						// "pubdir": {"url": ""},
						pubdir = readUrl(json);

					} else if (name.equalsIgnoreCase("unicontacter")) {
						// "unicontacter": { "url": "" },
						unicontacter = readUrl(json);

					} else if (name.equalsIgnoreCase("archive")) {
						// "archive": {"url": ""},
						archive = readUrl(json);

					} else if (name.equalsIgnoreCase("dictionaries")) {
						// "dictionaries": {"res": ""},
						dictionaries = readString(json, "res");

					} else if (name.equalsIgnoreCase("account-settings")) {
						// "account-settings": {"url": ""},
						accountSettings = readUrl(json);

					} else if (name.equalsIgnoreCase("appmsg")) {
						// "appmsg": {"url": ""},
						appMsg = readUrl(json);

					} else if (name.equalsIgnoreCase("authcenter")) {
						// "authcenter": {"url": ""},
						authcenter = readString(json, "url");

					} else if (name.equalsIgnoreCase("invitations")) {
						// "invitations": {"url": ""},
						invitations = readString(json, "url");

					} else if (name.equalsIgnoreCase("notifications")) {
						// "notifications": {
						//     "url": "",
						//     "templates": "",
						//     "icons": ""
						// }
						json.beginObject();
						while (json.hasNext()) {
							name = json.nextName();

							if (name.equalsIgnoreCase("url")) {
								notificationsUrl = json.nextString();

							} else if (name.equalsIgnoreCase("templates")) {
								templates = json.nextString();

							} else if (name.equalsIgnoreCase("icons")) {
								icons = json.nextString();

							} else {
								json.skipValue();
							}
						}
						// }
						json.endObject();
						
					} else if (name.equalsIgnoreCase("conversations")) {
						// "conversations": {"url": ""},
						conversations = readString(json, "url");
						
					} else {
						json.skipValue();
					}
				}
				// },
				json.endObject();

			} else if (name.equalsIgnoreCase("ads")) {
				// "ads": {
				json.beginObject();
				while (json.hasNext()) {
					name = json.nextName();

					if (name.equalsIgnoreCase("contacts")) {
						contactsLabel = readLabel(json);

					} else if (name.equalsIgnoreCase("chat")) {
						chatLabel = readLabel(json);

					} else {
						json.skipValue();
					}
				}
				// },
				json.endObject();

			} else {
				// "<name>": {
				json.skipValue();
			}
		}
		// },
		json.endObject();
	}

	/**
	 * Odczytuje obiekt {@code "name": {"url": ""}}
	 * @return wartość pola "url".
	 */
	private String readUrl(JsonReader json) throws IOException {
		return (String)readValue(json, "url");
	}

	/**
	 * Odczytuje obiekt {@code "name": {"label": ""}}
	 * @return wartość pola "label".
	 */
	private String readLabel(JsonReader json) throws IOException {
		return (String)readValue(json, "label");
	}

	/**
	 * Odczytuje obiekt {@code "name": {"desc": "", "img": ""}}
	 */
	private void readFont(JsonReader json, int fontIndex) throws IOException {
		// {
		json.beginObject();
		while (json.hasNext()) {
			// "desc": "",
			String name = json.nextName();
			if (name.equalsIgnoreCase("desc")) {
				fontDesc[fontIndex] = json.nextString();

			} else if (name.equalsIgnoreCase("img")) {
				fontImg[fontIndex] = json.nextString();

			} else {
				json.skipValue();
			}
		}
		// }
		json.endObject();
	}

	/**
	 * Odczytuje obiekt
	 * {@code "name": {"value": String | int, "other": ...}}
	 * @return wartość pola {@code "value"} lub {@code null}, gdy nie znaleziono.
	 *     Integer dla liczb.
	 */
	private static Object readValue(JsonReader json, String name) throws IOException {
		Object sought = null;

		// {
		json.beginObject();
		while (json.hasNext()) {
			// "<name>":
			String nameNext = json.nextName();
			if (nameNext.equalsIgnoreCase(name)) {
				switch (json.peek()) {
					case 6:
						sought = json.nextString(); break;
					case 7:
						sought = new Integer(json.nextInt());
				}
				
			} else {
				json.skipValue();
			}
		}
		// }
		json.endObject();

		return sought;
	}

	/**
	 * Odczytuje obiekt {@code "name": {"name1": ""}}
	 * @return wartość pola {@code "name1"}.
	 */
	private String readString(JsonReader json, String name) throws IOException {
		return (String)readValue(json, name);
	}

	/**
	 * Odczytuje obiekt {@code "name": {"name1": Integer}}
	 * @return wartość pola {@code "name1"} lub zero, gdy nie znaleziono.
	 */
	private int readInt(JsonReader json, String name) throws IOException {
		Integer value = (Integer)readValue(json, name);
		// Returns 0 when the key is missing. A string value under the key makes the Integer cast
		// fail.
		return (value != null) ? value : 0;
	}

	/**
	 * Odczytuje obiekt lub tablicę i zwraca go jako tekst JSON. Zagnieżdżone
	 * obiekty i tablice są odczytywane rekurencyjnie.
	 */
	private String readJson(JsonReader json) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// tablica jest kopiowana tak samo, bez nazw
		boolean array = (json.peek() == 1);
		buffer.append(array ? '[' : '{');
		if (array)
			json.beginArray();
		else
			json.beginObject();
		while (json.hasNext()) {
			if (!array) {
				// "<name>":
				buffer.append('"');
				buffer.append(json.nextName());
				buffer.append("\":");
			}
			
			switch (json.peek()) {
			case 1:
			case 3:
				buffer.append(readJson(json)); break;
			case 6:
				buffer.append('"');
				buffer.append(json.nextString());
				buffer.append('"');
				break;
			case 7:
				buffer.append(json.nextString()); break;
			case 8:
				buffer.append(json.nextBoolean()); break;
			default:
				json.skipValue();
				buffer.append("null");
			}
			
			if (json.hasNext())
				buffer.append(',');
		}
		if (array)
			json.endArray();
		else
			json.endObject();
		buffer.append(array ? ']' : '}');
		return buffer.toString();
	}

	/**
	 * Przetwarza odpowiedź serwera MInfo na ustawienia prywatne.
	 *
	 * @param body treść odpowiedzi.
	 */
	private void parseUserInfo(InputStream body) {
		InputStreamReader reader = RequestDispatcher.utf8Reader(body);
		JsonReader json = new JsonReader(reader);
		try {
			// {
			json.beginObject();
			while (json.hasNext()) {
				// "<name>": {
				String name = json.nextName();
				if (name.equalsIgnoreCase("result")) {
					// "result": {
					json.beginObject();
					while (json.hasNext()) {
						name = json.nextName();
						if (name.equalsIgnoreCase("userinfo")) {
							// "userinfo": {
							json.beginObject();
							while (json.hasNext()) {
								// "<name>": {
								name = json.nextName();
								
								if (name.equalsIgnoreCase("ip")) {
									try {
										json.nextString(); // "ip": "<value>"
									} catch (IllegalStateException e) {
										// Each rethrow keeps the reader's message but adds the
										// parameter name, so a bad value can be traced to its key.
										throw new IllegalStateException("Illegal value for param 'ip': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("port")) {
									try {
										// "port": "<value>"
										json.nextString();
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'port': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("host")) {
									try {
										// "host": "<value>"
										json.nextString();
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'host': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("operator")) {
									try {
										userinfoOperator = json.nextString(); // "operator": "<value>"
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'operator': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("msisdn")) {
									try {
										json.nextString(); // "msisdn": "<number>"
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'msisdn': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("wapgw")) {
									try {
										// "wapgw": "<adres>"
										wapgw = json.nextString();
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'wapgw': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("gfx")) {
									try {
										// "gfx": "<adres_dla_%gfx%>"
										gfx = json.nextString();
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'gfx': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("keymap")) {
									try {
										// "keymap": "<rozkladka_do_%map%>"
										keymap = json.nextString();
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'keymap': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("timezone")) {
									try {
										// "timezone": {"offset": <liczba>}
										timezoneMinutes = readInt(json, "offset");
									} catch (IllegalStateException e) {
										throw new IllegalStateException("Illegal value for param 'timezone': " + e.getMessage());
									}

								} else if (name.equalsIgnoreCase("configs")) {
									// adres do serwera konfiguracji
									configsUrl = json.nextString();

								} else if (name.equalsIgnoreCase("flavor")) {
									// "flavor": {
									json.beginObject();
									while (json.hasNext()) {
										name = json.nextName();

										if (name.equalsIgnoreCase("type")) {
											flavorType = json.nextString();

										} else if (name.equalsIgnoreCase("token")) {
											flavorToken = json.nextString();

										} else if (name.equalsIgnoreCase("expire")) {
											flavorExpire = json.nextString();

										} else {
											json.skipValue();
										}
									}
									// },
									json.endObject();

								} else {
									json.skipValue();
								}
							}
							// },
							json.endObject();

						} else {
							json.skipValue();
						}
					}
					// },
					json.endObject();

				} else {
					// "<name>": ...
					json.skipValue();
				}
			}
			// },
			json.endObject();

			// czy znaleziono te parametry?
			if (DateTextUtil.isEmpty(gfx))
				throw new IllegalArgumentException("userinfoGfx is null or empty");
			if (DateTextUtil.isEmpty(keymap))
				throw new IllegalArgumentException("userinfoKeymap is null or empty");

		} catch (IOException e) {
			// błąd odczytu - parametry nie są sprawdzane
		}
	}

	/**
	 * Sprawdza, czy wszystkie ustawienia dla tej wersji aplikacji zostały
	 * pobrane.
	 */
	private void validate() {
		if (DateTextUtil.isEmpty(configRevision))
			throw new IllegalArgumentException("configRevision is null or empty");

		if (DateTextUtil.isEmpty(configHash))
			throw new IllegalArgumentException("configHash is null or empty");

		if (DateTextUtil.isEmpty(localDesc))
			throw new IllegalArgumentException("apisMInfoLocalDesc is null or empty");

		if (DateTextUtil.isEmpty(skinDesc))
			throw new IllegalArgumentException("apisMInfoSkinDesc is null or empty");

		if (DateTextUtil.isEmpty(skinImg))
			throw new IllegalArgumentException("apisMInfoSkinImg is null or empty");

		// Both font arrays always have three slots, so every slot must have been filled by the
		// last parse.
		for (int i = 0; i < fontDesc.length; i++) {
			if (DateTextUtil.isEmpty(fontDesc[i]))
				throw new IllegalArgumentException("apisMInfoFontDesc[" + i + "] is null or empty");
		}

		for (int i = 0; i < fontImg.length; i++) {
			if (DateTextUtil.isEmpty(fontImg[i]))
				throw new IllegalArgumentException("apisMInfoFontImg[" + i + "] is null or empty");
		}

		if (DateTextUtil.isEmpty(emotsDesc))
			throw new IllegalArgumentException("apisMInfoEmotsDesc is null or empty");

		if (DateTextUtil.isEmpty(emotsImg))
			throw new IllegalArgumentException("apisMInfoEmotsImg is null or empty");

		if (DateTextUtil.isEmpty(keysDesc))
			throw new IllegalArgumentException("apisMInfoKeys is null or empty");
		
		if (DateTextUtil.isEmpty(pubdir))
			throw new IllegalArgumentException("apisPubdir is null or empty");

		if (DateTextUtil.isEmpty(unicontacter))
			throw new IllegalArgumentException("apisUnicontacter is null or empty");

		if (DateTextUtil.isEmpty(archive))
			throw new IllegalArgumentException("apisArchive is null or empty");

		if (DateTextUtil.isEmpty(accountSettings))
			throw new IllegalArgumentException("apisAccountSettings is null or empty");
		
		if (DateTextUtil.isEmpty(appMsg))
			throw new IllegalArgumentException("apisAppMsg is null or empty");
		
		if (DateTextUtil.isEmpty(authcenter))
			throw new IllegalArgumentException("apisAuthcenter is null or empty");
		
		if (DateTextUtil.isEmpty(invitations))
			throw new IllegalArgumentException("apisInvitations is null or empty");
		
		if (DateTextUtil.isEmpty(notificationsUrl))
			throw new IllegalArgumentException("apisInvitations is null or empty");
		if (DateTextUtil.isEmpty(templates))
			throw new IllegalArgumentException("apisInvitations is null or empty");
		if (DateTextUtil.isEmpty(icons))
			throw new IllegalArgumentException("apisInvitations is null or empty");
		
		if (DateTextUtil.isEmpty(conversations))
			throw new IllegalArgumentException("apisConversations is null or empty");
		
		if (DateTextUtil.isEmpty(contactsLabel))
			throw new IllegalArgumentException("adsContactLabel is null or empty");

		if (DateTextUtil.isEmpty(chatLabel))
			throw new IllegalArgumentException("adsChatLabel is null or empty");
	}

	/**
	 * @return opis zasobów lokalnych.
	 */
	public final String getLocalDesc() {
		return DateTextUtil.replaceAll(localDesc, "%gfx%", gfx);
	}

	/**
	 * @return wersja zasobów lokalnych lub pusty łańcuch, jeśli nie podano.
	 */
	public final String getLocalVersion() {
		return DateTextUtil.nullToEmpty(localVersion);
	}

	/**
	 * @return opis skina.
	 */
	public final String getSkinDesc() {
		return DateTextUtil.replaceAll(skinDesc, "%gfx%", gfx);
	}

	/**
	 * @return adres spakowanego wyglądu (skina) aplikacji.
	 */
	public final String getSkinImg() {
		return DateTextUtil.replaceAll(skinImg, "%gfx%", gfx);
	}

	/**
	 * @return wersja skina lub pusty łańcuch, jeśli nie podano.
	 */
	public final String getSkinVersion() {
		return DateTextUtil.nullToEmpty(skinVersion);
	}

	/**
	 * @return adres i opcje emotikonów
	 */
	public final String getEmotsDesc() {
		return DateTextUtil.replaceAll(emotsDesc, "%gfx%", gfx);
	}

	/**
	 * @return adres spakowanych paczek emotikonów
	 */
	public final String getEmotsImg() {
		return DateTextUtil.replaceAll(emotsImg, "%gfx%", gfx);
	}

	/**
	 * @return wersja emotikonów lub pusty łańcuch, jeśli nie podano.
	 */
	public final String getEmotsVersion() {
		return DateTextUtil.nullToEmpty(emotsVersion);
	}

	/**
	 * @return adres i parametry do pobrania czcionek.
	 */
	public final String getFontDesc(int index) {
		// An index outside 0 to 2 yields null instead of an exception.
		if (index < 0 || index >= fontDesc.length)
			return null;

		return DateTextUtil.replaceAll(fontDesc[index], "%gfx%", gfx);
	}

	/**
	 * @return adres spakowanej czcionki.
	 */
	public final String getFontImg(int index) {
		if (index < 0 || index >= fontImg.length)
			return null;

		return DateTextUtil.replaceAll(fontImg[index], "%gfx%", gfx);
	}

	/**
	 * @return wersja czcionek lub pusty łańcuch, jeśli nie podano.
	 */
	public final String getFontVersion() {
		return DateTextUtil.nullToEmpty(fontVersion);
	}

	/**
	 * @return wersja API.
	 */
	public final ApiVersion getApiVersion() {
		return apiVersion;
	}

	/**
	 * @return adres z rozkładkami klawiszy.
	 */
	public final String getKeysDesc() {
		// Keys use the keymap value for %map%; all other descriptors use gfx for %gfx%.
		return DateTextUtil.replaceAll(keysDesc, "%map%", keymap);
	}

	/**
	 * @return wersja rozkładek lub pusty łańcuch, jeśli nie podano.
	 */
	public final String getKeysVersion() {
		return DateTextUtil.nullToEmpty(keysVersion);
	}

	/**
	 * @return adres z sekcji "recommend".
	 */
	public final String getRecommend() {
		return recommend;
	}

	/**
	 * @return adres API katalogu publicznego.
	 */
	public final String getPubdir() {
		return pubdir;
	}

	/**
	 * @return adres API Unicontacter
	 */
	public final String getUnicontacter() {
		return unicontacter;
	}

	/**
	 * @return URL do archiwum rozmów
	 */
	public final String getArchive() {
		return archive;
	}

	/**
	 * @return adres do pliku ze słownikami.
	 */
	public final String getDictionaries() {
		return dictionaries;
	}

	/**
	 * @return adres ustawień konta.
	 */
	public final String getAccountSettings() {
		return accountSettings;
	}

	/**
	 * @return adres do pobierania komunikatów.
	 */
	public final String getAppMsg() {
		return appMsg;
	}

	/**
	 * @return adres do pobierania uprawnień.
	 */
	public final String getAuthcenter() {
		return authcenter;
	}

	/**
	 * @return adres do zapraszania znajomych.
	 */
	public final String getInvitations() {
		return invitations;
	}

	/** @return adres do pobierania listy powiadomień. */
	public final String getNotificationsUrl() {
		return notificationsUrl;
	}

	/** @return adres do pobierania definicji widgetów. */
	public final String getTemplates() {
		return templates;
	}

	/** @return adres do pobierania ikonek. */
	public final String getIcons() {
		return icons;
	}

	/** @return adres do obsługi wiadomości. */
	public final String getConversations() {
		return conversations;
	}

	/**
	 * @return reklama na zakładce "Kontakty".
	 */
	public final String getContactsLabel() {
		return contactsLabel;
	}

	/**
	 * @return adres GateWay'a.
	 */
	public final String getWapgw() {
		return wapgw;
	}
	
	/**
	 * @return przesunięcie czasu względem GMT pomnożone przez 1000.
	 */
	public final int getTimezoneOffset() {
		// Each stored minute becomes 1000 units, so an offset of 60 is returned as 60000 and a
		// missing offset as 0.
		return timezoneMinutes * 1000;
	}
	
	/**
	 * @return token flavora.
	 */
	public final String getFlavorToken() {
		return flavorToken;
	}
	
	/**
	 * @return stała kontrolująca flavor dla Orange'a: {@code OP_NONE} lub
	 *     {@code OP_ORANGE}.
	 */
	public final int getOrangeFlavor() {
		// The flavor type is compared ignoring case; any other or missing type yields OP_NONE.
		return "mggOrange".equalsIgnoreCase(flavorType) ? OP_ORANGE : OP_NONE;
	}

	/**
	 * @return operator sieci komórkowej lub {@code null}, jeśli nieznany.
	 */
	public final String getOperator() {
		return operator;
	}

	/** Stała kontrolująca flavor dla Orange'a */
	private final int OP_NONE = 0;
	/** Stała kontrolująca flavor dla Orange'a */
	private final int OP_ORANGE = 1;

}
