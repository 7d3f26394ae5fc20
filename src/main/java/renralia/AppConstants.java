/*
 * Runs application startup on its own thread and fills the static skin images, colours, localized
 * texts and device flags that the rest of the program reads. run first checks the API revision,
 * then sets device-quirk flags and the host prefix. It then loads the platform config, skin,
 * localization, emoticons and fonts in that order. Each resource goes through downloadResource,
 * which keeps a versioned copy in a record store. The skin must load before the emoticons, which
 * reuse a skin icon. After loading, run builds the main screen under the owner's monitor, waits
 * for the first frame and starts the session; any failure shows an alert and destroys the MIDlet.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The main application class responsible for initializing the app, loading resources
 * (skins, fonts, localization), and creating the main UI screen.
 */
public final class AppConstants extends Thread
{
	
	// Host prefix, chosen by the application flavor
	public static String protocolPrefix = "mobile.";
	
	/** The application descriptor. */
	public static final String appDescription = Toolkit.getMidlet().getAppProperty("MIDlet-Description");
	/** The link to a page with information about binaries. */
	public static final String appInfoUrl = Toolkit.getMidlet().getAppProperty("MIDlet-Info-URL");
	/** The application vendor. */
	public static final String vendorName = Toolkit.getMidlet().getAppProperty("MIDlet-Vendor");
	/** The application version. */
	public static final String appVersion = Toolkit.getMidlet().getAppProperty("MIDlet-Version");
	/** Revision number. */
	public static final String revision = Toolkit.getMidlet().getAppProperty("Revision");
	/** Text shown on the loading screen. */
	private static String waitText = Toolkit.getMidlet().getAppProperty("WAIT");
	/** Generic error texts. */
	public static final String securityErrorText = Toolkit.getMidlet().getAppProperty("ERROR_SECURITY");
	/**
	 * Like the other final texts above, these are read from application properties while the class
	 * is initialized, so Toolkit.getMidlet must already return the running MIDlet when this class
	 * is first touched.
	 */
	public static final String securityCertErrorText = Toolkit.getMidlet().getAppProperty("ERROR_SECURITY_SOCKET_NO_CERT");
	public static final String serverErrorText = Toolkit.getMidlet().getAppProperty("SERVER_ERROR");
	public static final String forbiddenText = Toolkit.getMidlet().getAppProperty("FORBIDDEN_BASIC");
	/** Texts for close buttons. */
	public static final String closeText = Toolkit.getMidlet().getAppProperty("CLOSE");
	/** The owning MIDlet. */
	private MainMidlet owner;
	/** Step of progress bar. */
	private static int progressStep = 0;
	/** Flag indicating whether the device is in compatible mode. */
	public static boolean compatMode = false;
	/** Flag indicating whether the device is "legacy". */
	private static boolean legacyDevice = false;
	/** Whether the list background image may be loaded. */
	private static boolean richSkinAllowed = true;
	/** Flag indicating whether SplashScreen was displayed. */
	private static boolean splashShown = false;
	
	/**
	 * APN entries: name, proxy address and mode flag.
	 */
	public static final String[][] apnTable = new String[][] {
			{
					"Internet", "mobileproxy.example:1080", "a"
			},
			{
					"Automatycznie", null, "c"
			},
			{
					"Internet", null, "c"
			},
			{
					"WAP Plus", "212.2.96.16:8080", "c"
			},
			{ "WAP Era", "213.158.194.229:8080", "c" },
			{
					"WAP Orange", "192.168.6.102:8080", "c"
			},
			{
					"WAP Play", "10.10.25.5:8080", "c"
			},
	};
	/**
	 * run sets this to true before it checks the application description, so every flavor leaves
	 * it true once startup has passed that point.
	 */
	public static boolean altServerFlag = false;
	
	/**
	 * Evaluated once at class initialization, in the same way as the application-property fields
	 * above.
	 */
	public static final String platformInfo = Toolkit.getAppTitle(false);
	/** Lower-case device model name used for device quirks. */
	public static String deviceModelName = "";
	
	/** Localized texts. */
	static String openChatMenuText;
	/**
	 * Every localized text from here down is assigned only by loadLocalization, through optString
	 * with a null default. A key missing from the downloaded localization therefore leaves its
	 * field null, and all of them stay null until run has reached the localization step.
	 */
	static String addContactMenuText;
	static String addNewContactMenuText;
	static String ignoreContactOptionText;
	static String contactInfoMenuText;
	static String archiveMenuText;
	static String searchPubdirMenuText;
	static String exitAppMenuText;
	static String deleteContactConfirmText;
	static String aboutMemoryText;
	static String aboutModelText;
	/**
	 * Holds the localization's country value, or the literal pl when the file has none.
	 */
	private static String countryCode;
	public static String newAccountMenuText;
	public static String selectAccountMenuText;
	public static String refreshArchiveMenuText;
	public static String groupPhoneText;
	public static String yesMenuText;
	public static String noMenuText;
	public static String connectingText;
	public static String connectionFailedText;
	public static String importOngoingText;
	public static String saveContactsText;
	public static String wrongPasswordText;
	public static String passwordsMismatchText;
	public static String wrongLoginText;
	public static String passwordPromptText;
	public static String defaultDescriptionText;
	public static String backMenuText;
	public static String mainMenuText;
	public static String recommendText;
	public static String clearChatMenuText;
	public static String closeChatMenuText;
	public static String closeMenuText;
	public static String writeMessageMenuText;
	public static String sendMessageMenuText;
	public static String sendImageMenuText;
	public static String okMenuText;
	public static String optionsMenuText;
	public static String editContactMenuText;
	public static String removeContactMenuText;
	public static String removeArchiveMenuText;
	public static String removeAccountMenuText;
	public static String removeSymbolMenuText;
	public static String cancelMenuText;
	public static String advertisementMenuText;
	public static String statusMenuText;
	public static String statusTalkToMeText;
	public static String statusDndText;
	public static String statusAvailableText;
	public static String statusBusyText;
	public static String statusInvisibleText;
	public static String statusNotAvailableText;
	public static String saveContactMenuText;
	public static String saveSettingsMenuText;
	public static String loginMenuText;
	public static String logoutMenuText;
	public static String moreResultsMenuText;
	public static String contactsMenuText;
	public static String openLinkMenuText;
	public static String settingsMenuText;
	public static String profileMenuText;
	public static String statisticMenuText;
	public static String aboutMenuText;
	public static String blockScreenMenuText;
	public static String minimizeMenuText;
	public static String leaveChatMenuText;
	public static String writeMessageText;
	public static String sendMessageErrorText;
	public static String inviteFriendsErrorText;
	public static String cantTalkToSelfText;
	public static String loadingContactsText;
	public static String httpError400Text;
	public static String paymentText;
	public static String httpError404Text;
	public static String httpError406Text;
	public static String httpError409Text;
	public static String httpErrorOtherText;
	public static String connectionErrorText;
	public static String smsErrorText;
	public static String smsError2Text;
	public static String warnSmsSendText;
	public static String warnCallingText;
	public static String activeGroupText;
	public static String notificationsGroupText;
	public static String lastGroupText;
	public static String aboutCopyrightsText;
	public static String statisticDataAmountText;
	public static String kiloBytesText;
	public static String statisticSentAmountText;
	public static String statisticReceivedAmountText;
	public static String statisticApproxMsgText;
	public static String importContactsText;
	public static String contactExistsText;
	public static String ggNumberText;
	public static String optionLoginText;
	public static String ggMenuText;
	public static String exitRequestText;
	public static String tooBigText;
	public static String badImageText;
	public static String lastDescText;
	public static String optionPasswordText;
	public static String voiceGatewayFormatText;
	public static String mobilePhoneText;
	public static String fixedPhoneText;
	public static String optionVibrateText;
	public static String optionGroupNickDataText;
	public static String optionGroupPswRestoreText;
	public static String optionGroupPublicDataText;
	public static String optionGroupStatisticDataText;
	public static String optionGroupPasswordText;
	public static String optionCityText;
	public static String optionGenderText;
	public static String optionGenderMaleText;
	public static String optionGenderFemaleText;
	public static String optionBirthText;
	public static String optionFirstNameText;
	public static String optionLastNameText;
	public static String optionNickNameText;
	public static String optionLabelText;
	public static String optionEmailText;
	public static String optionPhoneText;
	public static String optionAolText;
	public static String optionEducationText;
	public static String optionProfessionText;
	public static String optionRulesText;
	public static String optionPersonalDataAnalyzingText;
	public static String migrationTitleText;
	public static String migrationSendingText;
	public static String migrationErrorText;
	public static String migrationNotMigratedText;
	public static String migrationNotConfirmedText;
	public static String migrationExpiredText;
	public static String migrationBlockedText;
	public static String migrationEndEmailAndPhoneText;
	public static String migrationEndEmailText;
	public static String migrationEndPhoneText;
	public static String pseudonymNameText;
	public static String pseudonymNickText;
	public static String optionShowPasswordCharsText;
	public static String loadingText;
	public static String howToDoMenuText;
	public static String makePhotoMenuText;
	public static String noResultsText;
	public static String cannotCallText;
	public static String noCallsText;
	public static String photoSizeText;
	public static String photoErrorText;
	public static String cantMinimizeText;
	public static String onlineOnlyText;
	public static String incompleteDataText;
	public static String noDataText;
	public static String publicCatSearchMenuText;
	public static String archiveTitleText;
	public static String removeConversationQuestionText;
	public static String enterGgNumberText;
	public static String cameraTitleText;
	public static String publicDirectoryTitleText;
	public static String recommendConfirmText;
	public static String settingsTitleText;
	public static String optionShowEmotsText;
	public static String optionNewMessageSoundText;
	public static String optionAllMessageNotifyText;
	public static String optionInitStatusText;
	public static String optionOwnerAwayTimeoutText;
	public static String optionScnSrvTimeoutText;
	public static String optionInitStatusPreviousText;
	public static String optionGroupChatsText;
	public static String optionGroupPrivacyText;
	public static String optionGroupNotificationsText;
	public static String optionGroupOtherText;
	public static String savingSettingsText;
	public static String removeAccountConfirmText;
	public static String noContactsText;
	public static String noChatsText;
	public static String saveFailText;
	public static String profileTitleText;
	public static String optionWwwText;
	public static String profileSavingText;
	public static String conferenceParticipantText;
	public static String awayTimeout30sText;
	public static String awayTimeout1mText;
	public static String awayTimeout2mText;
	public static String awayTimeout5mText;
	public static String awayTimeout10mText;
	public static String awayTimeoutNonText;
	public static String searchFormTitleText;
	public static String optionGgNumberText;
	public static String optionAgeText;
	public static String optionAgeFromText;
	public static String optionAgeToText;
	public static String optionGenderNoneText;
	public static String fillOneFieldText;
	public static String simpleSearchMenuText;
	public static String advancedSearchMenuText;
	public static String sendInvitationMenuText;
	public static String inviteContactQuestionText;
	public static String loadingErrorText;
	public static String addNewEmailText;
	public static String addNewPhoneText;
	public static String fromSmsText;
	public static String conferenceTitleText;
	public static String groupInterlocutorsText;
	public static String groupNewInterlocutorsText;
	public static String groupContactsText;
	public static String createConferenceMenuText;
	public static String addInterlocutorMenuText;
	public static String conferenceChatText;
	public static String conferenceCreationFailedText;
	public static String enterTextText;
	public static String invitationMsgText;
	public static String typingNotificationText;
	public static String privacyPolicyMenuText;
	public static String regulationsMenuText;
	public static String privacyPolicyLinkText;
	public static String regulationsLinkText;
	public static String suggestInternetConnectionText;
	public static String fillAllFieldsText;
	public static String subscrWaitText;
	public static String loginFailedText;
	public static String personalDataText;
	public static String personalEmailText;
	public static String conferenceErrorText;
	public static String conferenceWarningText;
	public static String writesText;
	public static String buildLabel;
	public static String invalidEmailText;
	public static String invitationUnavailableText;
	public static String linkErrorText;
	public static String noLinkText;
	public static String profileLinkTemplate;
	public static String smsSentText;
	public static String smsServiceErrorText;
	public static String restartLabel;
	
	/** List of localized months names. */
	public static final String[] monthNames = new String[12];
	/** List of relative days names. */
	public static final String[] relativeDayNames = new String[1];
	/** List of relative date names. */
	public static final String[] relativeDateNames = new String[7];
	/** List of menu icons together with tab menu icons. */
	public static Image[] menuIcons;
	/** Header backgrounds (regular and Orange) */
	private static Image[] headerBackgrounds = new Image[2];
	/** Splash screen image. */
	public static Image splashImage = null;
	/** Advertisement background image. */
	static Image advBackground = null;
	/** Top menu backgrounds. */
	public static Image topMenuBackground;
	/** Background used during lists drawing. */
	public static Image listBackground = null;
	/** Different images used for skinning GUI elements. */
	private static Image[] skinImages;
	/** Array of status icons plus other icons (i.e. favorite flags). */
	public static Image[] statusIcons;
	/** Semi-transparent list overlay image. */
	public static Image listSemiTransparentImage = null;
	/** Font height scaled by 1.65. */
	public static int scaledFontHeight = 0;
	/**
	 * Set by run for the listed model substrings; when true, cropMaskedImage takes the slow
	 * per-pixel masking path even if Toolkit.SPECIAL_IMG is off.
	 */
	private static boolean lowResDevice = false;
	public static String widgetWaitText;
	/**
	 * Six colours filled by loadSkin: top menu text and description, bottom menu text, list text
	 * and description, and badge text. Each comes from loadElementColor, so a slot whose skin
	 * element is missing holds 0xFFFFFFFF.
	 */
	public static int[] skinColors;
	/**
	 * Shared result buffer of parseRect: index 0 is x, 1 is y, 2 is width and 3 is height. Each
	 * parseRect call overwrites it in place, so a caller must read the values before the next
	 * call; parseRect never writes the fifth slot.
	 */
	private static int[] rectBuffer = new int[5];
	/**
	 * A single tokenizer reused by every parseRect call; it is re-pointed at new text with
	 * setInput each time.
	 */
	private static Tokenizer rectParser = new Tokenizer(null);
	/**
	 * Scratch for cropMaskedImage, grown to the largest width*height seen. run sets it back to
	 * null once loading is done so the memory can be reclaimed.
	 */
	private static int[] pixelBuffer;
	/**
	 * Per-pixel transparency flags matching pixelBuffer; it is allocated together with it and
	 * released with it.
	 */
	private static boolean[] maskBuffer;
	/**
	 * One-element scratch used by loadElementColor to read a single pixel.
	 */
	private static int[] singlePixel = new int[1];
	/**
	 * A 50x50 checkerboard of opaque black and transparent pixels, built at the start of loadSkin.
	 */
	public static Image transparentTile;
	
	/**
	 * Constructor.
	 * 
	 * @param owner the owning MIDlet
	 */
	public AppConstants(MainMidlet owner)
	{
		// run later reads the session, mainView and toolkit fields through this reference.
		this.owner = owner;
	}
	
	/**
	 * Entry point for application run in separate thread.
	 * 
	 * @see java.lang.Thread#run()
	 */
	public final void run()
	{
		// The outer try covers building the main screen and starting the session; the inner try
		// below covers resource loading and has its own handlers.
		try
		{
			try
			{
				// checkForUpdate returns true for a forced update, or when the user accepts a
				// recommended one. The MIDlet is then destroyed before any resource is downloaded.
				if(checkForUpdate(owner.session))
				{
					owner.notifyDestroyed();
					return;
				}
				
				final Session context = owner.session;
				// The progress counter restarts at 0 for the whole load. Each later
				// drawLoadingStep(progressStep++) moves the bar one step out of 20.
				progressStep = 0;
				
				drawLoadingStep(progressStep++);
				
				final int screenWidth = Toolkit.getScreenWidth();
				final int screenHeight = Toolkit.getScreenHeight();
				// A zero screen height would make the quarter and sixteenth sizes in loadSkin
				// zero. The exception goes to the generic handler below, which shows its message
				// and exits.
				if(screenHeight == 0)
					throw new Exception("c7");
				
				// The lower-cased platform string is used only for one legacy check further down;
				// every other quirk check reads deviceModelName instead.
				String s = System.getProperty("microedition.platform").toLowerCase();
				// Models that match these substrings never get the tiled list background, because
				// loadSkin checks richSkinAllowed before it builds it.
				if(AppConstants.deviceModelName.indexOf("6670") != -1 || AppConstants.deviceModelName.indexOf("6680") != -1
						|| AppConstants.deviceModelName.indexOf("7610") != -1)
				{
					richSkinAllowed = false;
				}
				// These models are flagged low-resolution, which forces cropMaskedImage onto its
				// pixel-masking path for every skin element.
				if(AppConstants.deviceModelName.indexOf("nokia 73") != -1 || AppConstants.deviceModelName.equals("nokia6230i")
						|| AppConstants.deviceModelName.indexOf("okiae") != -1 || AppConstants.deviceModelName.indexOf("okian") != -1
						|| AppConstants.deviceModelName.indexOf("e60") != -1 || AppConstants.deviceModelName.indexOf("sgh-u900") != -1
						|| AppConstants.deviceModelName.indexOf("okia6220c") != -1)
				{
					lowResDevice = true;
				}
				// Hidden builds and the exact model k1 are treated as legacy and lose the rich
				// skin. A model containing okia6220c is excluded even on a hidden build.
				if((Session.isHiddenBuild() || AppConstants.deviceModelName.equals("k1"))
						&& AppConstants.deviceModelName.indexOf("okia6220c") == -1)
				{
					legacyDevice = true;
					richSkinAllowed = false;
				}
				// This clears the legacy flag again for models with these two substrings, but it
				// leaves richSkinAllowed as set above.
				if(AppConstants.deviceModelName.indexOf("nokiae") != -1 || AppConstants.deviceModelName.indexOf("nokian") != -1)
					legacyDevice = false;
				// This runs after the previous reset, so a platform string containing ks360 makes
				// the device legacy whatever its model name is.
				if(s.indexOf("ks360") != -1)
					legacyDevice = true;
				
				boolean isNokiaDevice = Toolkit.isNokia;
				// compatMode is on for every Toolkit.isNokia device that is not legacy.
				if(isNokiaDevice && !legacyDevice)
					compatMode = true;
				// This only matters when a device is both Toolkit.isNokia and still legacy with
				// one of these model substrings. Example: a model containing nokiae whose platform
				// string contains ks360 is made legacy at the ks360 check, skips the previous
				// test, and gets compatMode here.
				if(isNokiaDevice && !compatMode
						&& (AppConstants.deviceModelName.indexOf("nokiae") != -1 || AppConstants.deviceModelName.indexOf("nokian") != -1))
					compatMode = true;
				
				altServerFlag = true;
				// The MIDlet-Description value picks the host prefix. A description that matches
				// none of these branches keeps the default value of protocolPrefix.
				if(AppConstants.appDescription.equals("mggPlus") || AppConstants.appDescription.equals("mggTrzy"))
				{
					AppConstants.protocolPrefix = "plkgg.";
					altServerFlag = true;
				}
				else if(AppConstants.appDescription.equals("mggPlay"))
				{
					AppConstants.protocolPrefix = "playgg.";
				}
				else if(AppConstants.appDescription.equals("mggOrange"))
				{
					AppConstants.protocolPrefix = "orangegg.";
					altServerFlag = true;
				}
				else if(AppConstants.appDescription.equals("mggEra") || AppConstants.appDescription.equals("mggHeyah"))
				{
					AppConstants.protocolPrefix = "eragg.";
				}
				
				// Both counters start at zero before any screen exists that could show them.
				context.unreadCount = 0;
				context.messageCounter = 0;
				
				String wapgw = null;
				// A non-empty gateway from user settings replaces the proxy of APN entry 1 in the
				// shared static table, so every later reader of apnTable sees the configured
				// value.
				if((wapgw = context.userSettings.getWapgw()) != null && wapgw.length() != 0)
				{
					apnTable[1][1] = wapgw;
				}
				
				// The platform config is cached under the record prefix platformConfig and
				// versioned by the keys version. An empty or missing body becomes ConfigException
				// c1, which is reported as a skin error.
				byte[] configBytes = downloadResource(context.httpClient, context.userSettings.getKeysDesc(), "platformConfig", context.userSettings.getKeysVersion());
				if(configBytes == null || configBytes.length == 0)
					throw new ConfigException("c1");
				// The body is decoded as UTF-8 JSON, and its config object must exist for the key
				// map to load.
				JsonObject root = new JsonObject(DateTextUtil.decodeUtf8(configBytes));
				JsonObject config = root.getObject("config");
				
				Toolkit.loadKeyMap(config);
				
				drawLoadingStep(progressStep++);
				
				// The skin must load before loadEmoticons, which reads skinImages slot 56, and
				// before Toolkit.setIcons below.
				loadSkin(context, screenWidth, screenHeight);
				
				drawLoadingStep(progressStep++);
				
				loadLocalization(context);
				
				drawLoadingStep(progressStep++);
				
				// The emoticon elements are only built here. They are handed to EmoticonManager
				// after the fonts load.
				Vector emoticons = loadEmoticons(context);
				
				drawLoadingStep(progressStep++);
				
				loadFonts(context);
				
				// The default font height is scaled by 1.65 and truncated, so a 16-pixel font
				// gives 26.4, stored as 26.
				AppConstants.scaledFontHeight = (int) (Toolkit.getDefaultFontHeight() * 1.65);
				
				// This is the last of 21 progress calls. It draws step 20, which equals the total
				// passed to drawProgressScreen, so the bar ends full.
				drawLoadingStep(progressStep++);
				
				// Toolkit gets the full skin image array only after every slot loadSkin fills has
				// been written.
				Toolkit.setIcons(skinImages);
				
				EmoticonManager.getInstance().setEmoticons(emoticons);
				
				// All cropping is done at this point, including the emoticon crops, so the masking
				// buffers are dropped.
				pixelBuffer = null;
				maskBuffer = null;
			}
			catch(ConfigException e)
			{
				// Config errors show their c-code after a fixed skin-error prefix. The app then
				// asks Toolkit to exit and destroys the MIDlet.
				Toolkit.showAlert("B\u0142\u0105d", "B\u0142\u0105d sk\u00f3rki: " + e.getMessage(), closeText, null);
				Toolkit.requestExit();
				Toolkit.getMidlet().notifyDestroyed();
				return;
			}
			catch(Exception e)
			{
				// Some exceptions carry no message, so toString is used to keep the alert from
				// being empty.
				String s = e.getMessage();
				if(s == null || s.length() == 0)
					s = e.toString();
				
				// A message starting with netErrorVerbose gets a fixed connection alert. Other
				// messages starting with netError end the app with no alert, and anything else is
				// shown as it is. The IOException texts built by downloadResource match neither
				// prefix, so they are shown in full.
				if(s.startsWith("netErrorVerbose"))
				{
					Toolkit
							.showAlert(null,
									"B\u0142\u0105d po\u0142\u0105czenia z internetem. Czatex zostanie zamkni\u0119te.",
									closeText, null);
				}
				else if(!s.startsWith("netError"))
				{
					Toolkit.showAlert("B\u0142\u0105d", s, "Zamknij", null);
				}
				Toolkit.requestExit();
				Toolkit.getMidlet().notifyDestroyed();
				return;
			}
			catch(Error e)
			{
				// Errors raised while loading, such as running out of memory while decoding
				// images, are reported with the same exit sequence as exceptions.
				Toolkit.showAlert("B\u0142\u0105d", "B\u0142\u0105d(2) sk\u00f3rki: " + e.toString(), "Zamknij", null);
				Toolkit.requestExit();
				Toolkit.getMidlet().notifyDestroyed();
				return;
			}
			
			// The main screen is built and registered while holding the owner's monitor. An
			// exception from the constructor goes on to the outer handler, which ends the application.
			// The screen becomes the root window of the UI thread started here, and the hook window
			// that gets the per-frame and exit hooks.
			synchronized(this.owner)
			{
				try
				{
					this.owner.mainView = new MainScreen();
				}
				catch(Exception exc)
				{
					throw exc;
				}
				this.owner.toolkit.initMenus();
				Toolkit.setPendingWindow(this.owner.mainView);
				this.owner.toolkit.startThread();
				Toolkit.setHookWindow(this.owner.mainView);
			}
			
			// busy-wait until the screen has been shown or Toolkit stops running
			while(Toolkit.FRAME_COUNTER == 0 && Toolkit.RUNNING)
			{
			}
			// Device type 7 (RIM) gets the main screen's native commands before the context starts.
			if(Toolkit.DEVICE_TYPE == 7)
			{
				Toolkit.useBackCommands();
			}
			
			// This is reached once the first frame has been counted or Toolkit has stopped
			// running; the session is started with the main screen in both cases.
			this.owner.session.start(this.owner.mainView);
		}
		catch(Exception e)
		{
			// Failures while building the main screen or starting the session end up here and
			// close the application.
			Toolkit.showAlert("B\u0142\u0105d", "B\u0142\u0105d Custom: " + e.toString(), "Zamknij", null);
			Toolkit.requestExit();
			Toolkit.getMidlet().notifyDestroyed();
			return;
		}
		catch(Error e)
		{
			Toolkit.showAlert("B\u0142\u0105d", "B\u0142\u0105d(2) Custom: " + e.toString(), "Zamknij", null);
			Toolkit.requestExit();
			Toolkit.getMidlet().notifyDestroyed();
			return;
		}
	}
	
	/**
	 * Maps a numeric status code to one of the skin's status icons. Example: codes 2, 4, 25 and 32
	 * all give slot 0, 22 gives slot 2, and 37 gives slot 15. Any code not listed, including 0 and
	 * negative values, falls back to slot 3. statusIcons is only created in loadSkin, and a slot
	 * can be null when the skin lacks that element.
	 */
	public static final Image getStatusIcon(int mode)
	{
		Image image = null;
		switch(mode)
		{
			case 2:
			case 4:
			case 25:
			case 32:
				image = statusIcons[0];
				break;
			
			case 3:
			case 5:
				image = statusIcons[1];
				break;
			
			case 6:
				image = statusIcons[9];
				break;
			
			case 20:
			case 22:
				image = statusIcons[2];
				break;
			
			case 23:
			case 24:
				image = statusIcons[7];
				break;
			
			case 33:
			case 34:
				image = statusIcons[8];
				break;
			
			case 37:
				image = statusIcons[15];
				break;
			
			default:
				image = statusIcons[3];
				break;
		}
		return image;
	}
	
	/** Shows loading screen at the beginning and updates it after each finished step of initialization. */
	private static void drawLoadingStep(int task)
	{
		// The total is fixed at 20. The sequence is step 0 in run, steps 1 to 7 around and within
		// loadSkin, step 8 after it, steps 9 to 14 in loadLocalization, 15 and 16 after
		// localization and emoticons, 17 to 19 for the three fonts, and 20 at the end.
		Toolkit.drawProgressScreen(task, 20, waitText, null, splashImage);
	}
	
	/**
	 * Shows the given message on the loading screen at the current progress step. The second line is
	 * ignored.
	 * 
	 * @see #drawLoadingStep(int)
	 * @param line1 main message
	 * @param line2 sub-message
	 */
	public static final void showLoadingMessage(String line1, String line2)
	{
		// progressStep is read but not advanced, so the message appears at whatever step loading
		// last reached.
		Toolkit.drawProgressScreen(progressStep, 20, line1, null, splashImage);
	}
	
	/** Loads fonts. */
	private static void loadFonts(Session context) throws Exception
	{
		// All three fonts share one version string. Each font's descriptor and image are cached
		// under font plus the index and fontImg plus the index, for example font0 and fontImg0.
		String fontVersion = context.userSettings.getFontVersion();
		for(int f = 0; f < 3; ++f)
		{
			byte[] fontBytes = downloadResource(context.httpClient, context.userSettings.getFontDesc(f), "font"
					+ f, fontVersion);
			// A missing descriptor or image stops the whole load with a config error. The next
			// font is not tried.
			if(fontBytes == null || fontBytes.length == 0)
				throw new ConfigException("c5");
			
			byte[] imageBytes = downloadResource(context.httpClient, context.userSettings.getFontImg(f), "fontImg"
					+ f, fontVersion);
			if(imageBytes == null || imageBytes.length == 0)
				throw new ConfigException("c9");
			
			JsonObject fontRoot = new JsonObject(DateTextUtil.decodeUtf8(fontBytes));
			Image fontImage = Image.createImage(imageBytes, 0, imageBytes.length);
			
			String name = fontRoot.getString("name");
			int height = fontRoot.getInt("height");
			JsonArray widthsJson = fontRoot.getArray("widths");
			JsonArray codesJson = fontRoot.optJsonArray("codes");
			
			byte[] widths = null;
			short[] codes = null;
			if(widthsJson != null)
			{
				widths = new byte[widthsJson.length()];
				for(int i = 0; i < widthsJson.length(); ++i)
					widths[i] = (byte) ((Integer) widthsJson.get(i)).intValue();
			}
			if(codesJson != null)
			{
				codes = new short[codesJson.length()];
				for(int i = 0; i < codesJson.length(); ++i)
					codes[i] = (short) ((Integer) codesJson.get(i)).intValue();
			}
			// Both "codes" and "widths" are required. A missing "widths" array is rejected before
			// "codes" is checked only if getArray does not throw first.
			if(codes == null)
				throw new Exception("c6");
			if(widths == null)
				throw new Exception("c8");
			
			Toolkit.loadFont(name, fontImage, codes, widths, height);
			
			// Each font advances the progress bar by one step, three steps in total.
			drawLoadingStep(progressStep++);
		}
		
		// The font buffers are set up only after all three fonts have been registered with
		// Toolkit.
		Toolkit.initFontBuffers();
	}
	
	/**
	 * Returns a cached resource, downloading and caching it when the cache is missing or holds a
	 * different version.
	 */
	private static byte[] downloadResource(HttpClient connector, String url, String recordPrefix,
			String version) throws IOException
	{
		String cachedVersion = null;
		byte[] cachedResult = null;
		
		// Each resource has its own record store, named by recordPrefix. Record 1 holds the
		// version string and record 2 holds the payload bytes.
		RecordStoreWrapper recordCache = new RecordStoreWrapper(recordPrefix);
		try
		{
			// The code treats a 0 result from open as a readable store. Any failure while reading
			// is handled below as a cache miss.
			if(recordCache.open(4) == 0)
			{
				cachedVersion = recordCache.getString(1);
				cachedResult = recordCache.getRecord(2);
				recordCache.close();
			}
		}
		catch(Exception e)
		{
			cachedVersion = null;
			cachedResult = null;
		}
		
		// && binds tighter than ||, so the resource is fetched when there is no cached payload, or
		// when a cached version exists and differs. Example: cached 3 with 4 requested fetches
		// again. A payload stored with a null version string is reused as it is.
		if(cachedVersion != null && !cachedVersion.equals(version) || cachedResult == null)
		{
			HttpRequestBase value = connector.get(url);
			int statusCode = value.getResponseCode();
			// Only HTTP 200 is accepted. A status of 0 has no HTTP code, so the client's error
			// text is put in the message instead. Either way the IOException reaches the generic
			// handler in run, which shows its message.
			if(statusCode != 200)
			{
				String error;
				if(statusCode == 0)
					error = "B\u0142\u0105d po\u0142\u0105czenia z internetem. Czatex zostanie zamkni\u0119te." + " ("
							+ value.getError().toString() + ")";
				else
					error = "B\u0142\u0105d po\u0142\u0105czenia z internetem. Czatex zostanie zamkni\u0119te. (HTTP status "
							+ statusCode + ")";
				throw new IOException(error);
			}
			cachedResult = value.getResponseBody();
			
			try
			{
				// The new copy is written in the order it is read back: version string first, then
				// payload. A failure here is ignored, so the downloaded bytes are still returned
				// even when they could not be cached.
				if(recordCache.open(7) == 0)
				{
					recordCache.addString(version);
					recordCache.addRecord(cachedResult);
					recordCache.close();
				}
			}
			catch(Exception e)
			{
			}
		}
		return cachedResult;
	}
	
	/**
	 * Reads a rectangle written as width, x, height, then two plus-separated offsets. Example:
	 * 16x12+32+48 describes a 16 by 12 region whose top-left corner is at (32, 48). It returns the
	 * shared rectBuffer, never null, so a caller must copy or use the values before the next call.
	 */
	private static final int[] parseRect(String text)
	{
		rectParser.setInput(text);
		try
		{
			rectBuffer[2] = Integer.parseInt(rectParser.nextField('x'));
			rectBuffer[3] = Integer.parseInt(rectParser.nextField('+'));
			rectBuffer[0] = Integer.parseInt(rectParser.nextField('+'));
			rectBuffer[1] = Integer.parseInt(rectParser.nextField(' '));
		}
		catch(Exception exc)
		{
			// Any parse failure zeroes all four values. A zero-sized rectangle then makes the
			// later crop fail, and loadElementImage turns that into null.
			rectBuffer[2] = 0;
			rectBuffer[3] = 0;
			rectBuffer[0] = 0;
			rectBuffer[1] = 0;
		}
		return rectBuffer;
	}
	
	/**
	 * Returns cropped image. On devices that need it, pixels that are transparent in the source
	 * (found by drawing it over black and over white) are cleared explicitly.
	 *
	 * @param src image source
	 * @param x1 x-axis offset
	 * @param y1 y-axis offset
	 * @param width image width
	 * @param height image height
	 * @return cropped image
	 */
	private static Image cropMaskedImage(Image src, int x1, int y1, int width, int height)
	{
		// Most devices take this direct crop. The masking path below runs only for low-resolution
		// models or when Toolkit.SPECIAL_IMG is set.
		if(!lowResDevice && !Toolkit.SPECIAL_IMG)
		{
			return Image.createImage(src, x1, y1, width, height, 0);
		}
		
		int count = width * height;
		// The buffers only grow, never shrink. When an existing pixel buffer is reused it is
		// zeroed, and the mask entries in use are fully overwritten by the first pass below.
		if(pixelBuffer == null || pixelBuffer.length < count)
		{
			pixelBuffer = new int[count];
			maskBuffer = new boolean[count];
		}
		else
		{
			for(int i = 0; i < pixelBuffer.length; ++i)
				pixelBuffer[i] = 0;
		}
		
		// The crop is drawn twice onto one mutable image: first over black, then over white.
		Image target = Image.createImage(width, height);
		Graphics gc = target.getGraphics();
		
		gc.setColor(0);
		gc.fillRect(0, 0, width, height);
		gc.drawRegion(src, x1, y1, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
		target.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		for(int i = 0; i < count; ++i)
		{
			// First pass: a pixel that reads as pure black over a black fill may be transparent in
			// the source.
			maskBuffer[i] = (pixelBuffer[i] & 0xFFFFFF) == 0;
		}
		
		gc.setColor(0xFFFFFF);
		gc.fillRect(0, 0, width, height);
		gc.drawRegion(src, x1, y1, width, height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);
		target.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		for(int i = 0; i < count; ++i)
		{
			// Second pass: a pixel also counts as transparent only if it reads as pure white over
			// a white fill. An opaque pixel cannot be both black and white, so an opaque black
			// pixel reads black twice and is kept, while a fully transparent pixel shows each
			// background and is masked.
			maskBuffer[i] &= (pixelBuffer[i] & 0xFFFFFF) == 0xFFFFFF;
		}
		
		// The real ARGB pixels are then read straight from the source region, and the masked ones
		// are set to fully transparent zero.
		src.getRGB(pixelBuffer, 0, width, x1, y1, width, height);
		for(int i = 0; i < count; ++i)
		{
			if(maskBuffer[i])
				pixelBuffer[i] = 0;
		}
		// The result is built with alpha processing on, so the cleared pixels stay transparent.
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}
	
	/**
	 * Crops the skin element whose rectangle is stored under the given key.
	 *
	 * @param root the source image
	 * @param skin JSON object with rectangles
	 * @param node key of the rectangle
	 * @return part of the source image, or <code>null</code>
	 */
	private static Image loadElementImage(Image root, JsonObject skin, String node)
	{
		try
		{
			String element = skin.optString(node, null);
			if(element == null)
				return null;
			int[] rect = parseRect(element);
			if(rect == null)
				new Exception("b\u0142\u0105d przy pobieraniu elementu: " + node);
			return cropMaskedImage(root, rect[0], rect[1], rect[2], rect[3]);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Loads scaled image.
	 *
	 * @param root the source image
	 * @param skin JSON object with rectangles
	 * @param node key of the rectangle
	 * @param width image width, or a non-positive value to keep it
	 * @param height image height, or a non-positive value to keep it
	 * @return scaled image
	 */
	private static Image loadScaledImage(Image root, JsonObject skin, String node, int width, int height)
	{
		Image element = loadElementImage(root, skin, node);
		if(element != null)
		{
			return Toolkit.tileImage(element, width > 0 ? width : element.getWidth(),
					height > 0 ? height : element.getHeight());
		}
		return null;
	}
	
	/**
	 * Returns color in RGB format, or -1 when the element is missing.
	 */
	private static int loadElementColor(Image root, JsonObject config, String node)
	{
		Image img = loadElementImage(root, config, node);
		singlePixel[0] = 0xFFFFFFFF;
		try
		{
			img.getRGB(singlePixel, 0, 1, 0, 0, 1, 1);
		}
		catch(Exception exc)
		{
		}
		return singlePixel[0];
	}
	
	/**
	 * Stretches image to fill the whole space. The image consists of 9 parts, and only center and sides
	 * parts will be streched. Corner parts remain unchanged.
	 *
	 * @param root the source image
	 * @param config JSON object with rectangles
	 * @param key key of the rectangle
	 * @param img array where the parts will be placed
	 * @param offset offset in the array
	 * @param width image width
	 * @param height image height
	 */
	private static Image loadNineSlice(Image root, JsonObject config, String key, Image[] img, int offset,
			int width, int height)
	{
		Image stretch = loadElementImage(root, config, key);
		if(stretch != null)
		{
			// cutting image into 9 parts
			int stretchImgWidth = stretch.getWidth();
			int stretchImgHeight = stretch.getHeight();
			
			int stretchWidth = (int) (stretchImgWidth / 2);
			if((stretchWidth << 1) == stretchImgWidth)
				--stretchWidth;
			int stretchHeight = (int) (stretchImgHeight / 2);
			if((stretchHeight << 1) == stretchImgHeight)
				--stretchHeight;
			
			img[offset + 0] = cropMaskedImage(stretch, 0, 0, stretchWidth, stretchHeight); // top left
			img[offset + 2] = cropMaskedImage(stretch, stretchImgWidth - stretchWidth, 0, stretchWidth,
					stretchHeight); // top right
			img[offset + 6] = cropMaskedImage(stretch, 0, stretchImgHeight - stretchHeight, stretchWidth,
					stretchHeight); // bottom left
			
			img[offset + 4] = cropMaskedImage(stretch, stretchImgWidth - stretchWidth, stretchImgHeight
					- stretchHeight, stretchWidth, stretchHeight); // bottom right
			Image tmp;
			
			tmp = cropMaskedImage(stretch, stretchWidth, 0, stretchImgWidth - (stretchWidth << 1),
					stretchHeight); // top 
			// The top and bottom edges are tiled to the requested width and keep their own height.
			// The left and right edges are tiled to the requested height and keep their own width.
			img[offset + 1] = Toolkit.tileImage(tmp, width, tmp.getHeight());

			tmp = cropMaskedImage(stretch, stretchWidth, stretchImgHeight - stretchHeight, stretchImgWidth
					- (stretchWidth << 1), stretchHeight); // bottom
			img[offset + 5] = Toolkit.tileImage(tmp, width, tmp.getHeight());

			tmp = cropMaskedImage(stretch, 0, stretchHeight, stretchWidth, stretchImgHeight
					- (stretchHeight << 1)); // left
			img[offset + 7] = Toolkit.tileImage(tmp, tmp.getWidth(), height);

			tmp = cropMaskedImage(stretch, stretchImgWidth - stretchWidth, stretchHeight, stretchWidth,
					stretchImgHeight - (stretchHeight << 1)); // right
			img[offset + 3] = Toolkit.tileImage(tmp, tmp.getWidth(), height);
			
			tmp = cropMaskedImage(stretch, stretchWidth, stretchHeight, stretchImgWidth - (stretchWidth << 1),
					stretchImgHeight - (stretchHeight << 1)); // center
			// A centre of 1 pixel in either direction is stored untiled, so it keeps its cropped
			// size instead of being tiled to width by height.
			if(tmp.getWidth() > 1 && tmp.getHeight() > 1)
				img[offset + 8] = Toolkit.tileImage(tmp, width, height);
			else
				img[offset + 8] = tmp;
		}
		return null;
	}
	
	/**
	 * Compares the integer Revision property with the API's minimal and recommended revisions.
	 * Example: revision 10 with minimal 12 forces an update. Revision 10 with minimal 8 and
	 * recommended 12 only offers one. A missing API version, a missing Revision or any number that
	 * fails to parse returns false, and startup continues.
	 */
	private static final boolean checkForUpdate(Session context)
	{
		MIDlet midlet = Toolkit.getMidlet();
		ApiVersion apiVersion = context.userSettings.getApiVersion();
		if(apiVersion != null && revision != null)
		{
			try
			{
				int thisRevision = Integer.parseInt(revision);
				int minRevision = Integer.parseInt(apiVersion.minimal);
				int recommendedRevision = Integer.parseInt(apiVersion.recommended);
				
				String btnDownload = midlet.getAppProperty("DOWNLOAD");
				String btnCancel = midlet.getAppProperty("CANCEL");
				String title = midlet.getAppProperty("UPDATE_TITLE");
				
				if(thisRevision < minRevision)
				{
					String msg = midlet.getAppProperty("UPDATE_FORCED");
					if(Toolkit.showAlert(title, msg, btnDownload, btnCancel))
					{
						LinkOpener.open(Toolkit.getMidlet(), apiVersion.url);
					}
					// For a forced update true is returned whatever the user answers, so run
					// always closes the app. The link is opened only when showAlert returns true.
					return true;
				}
				else if(thisRevision < recommendedRevision)
				{
					String msg = midlet.getAppProperty("UPDATE_RECOMMENDED");
					if(Toolkit.showAlert(title, msg, btnDownload, btnCancel))
					{
						LinkOpener.open(Toolkit.getMidlet(), apiVersion.url);
						// For a recommended update the app closes only if the user chose to
						// download. Otherwise control falls through to false and loading
						// continues.
						return true;
					}
				}
			}
			catch(Exception exc)
			{
			}
		}
		return false;
	}
	
	private static void loadSkin(Session context, int screenWidth, int screenHeight) throws Exception
	{
		// prepare background for images without transparency
		int[] emptyImgInt = new int[2500];
		// The 50x50 grid is filled two rows at a time, since 100 ints make two rows. The first row
		// has opaque black at even x and transparent at odd x, and the second row is the reverse.
		// Example: index 0 is black, 1 transparent, 50 transparent and 51 black, giving a
		// one-pixel checkerboard.
		for(int y = 0; y < emptyImgInt.length; y += 100)
		{
			for(int x = 0; x < 0 + 50; x += 2)
			{
				emptyImgInt[y + x] = 0xFF000000;
				emptyImgInt[y + x + 50] = 0x00000000;
				emptyImgInt[y + x + 1] = 0x00000000;
				emptyImgInt[y + x + 50 + 1] = 0xFF000000;
			}
		}
		transparentTile = Image.createRGBImage(emptyImgInt, 50, 50, true);
		// skin
		String skinVersion = context.userSettings.getSkinVersion();
		// The skin descriptor and the atlas image share one version and are cached separately as
		// skin and skinImg. Each missing part gets its own config code: c2 and c11 here, c10 and
		// c12 below.
		byte[] byteSkin = downloadResource(context.httpClient, context.userSettings.getSkinDesc(), "skin", skinVersion);
		if(byteSkin == null || byteSkin.length == 0)
			throw new ConfigException("c2");
		byte[] byteSkinImg = downloadResource(context.httpClient, context.userSettings.getSkinImg(), "skinImg", skinVersion);
		if(byteSkinImg == null || byteSkinImg.length == 0)
			throw new ConfigException("c11");
		JsonObject skinRoot = new JsonObject(DateTextUtil.decodeUtf8(byteSkin));
		JsonObject skin = skinRoot.optObject("skin");
		Image skinImg = Image.createImage(byteSkinImg, 0, byteSkinImg.length);
		if(skin == null)
			throw new ConfigException("c10");
		if(skinImg == null)
			throw new ConfigException("c12");
		
		// The default border is one fortieth of the screen width, so 240 pixels gives 6. A border
		// value in the skin replaces it, and a missing or non-integer value keeps the default.
		int border = (int) (Toolkit.getScreenWidth() / 40);
		try
		{
			// border property may not have been set in the skin definition
			border = skin.getInt("border");
		}
		catch(Exception e)
		{
		}
		Toolkit.setBorder(border);
		
		// The arrays are created here and nowhere else, so getStatusIcon, getStatusIconHeight and
		// the skin readers need this method to have run. Slots that no code below fills stay null;
		// for example menu icon 28 and status icons 5 and 6 are not filled here.
		skinImages = new Image[62];
		skinColors = new int[6];
		menuIcons = new Image[80];
		statusIcons = new Image[16];
		
		drawLoadingStep(progressStep++);
		
		// A quarter of the screen (shift by 2). Example: 240 wide gives 60.
		final int quarterWidth = screenWidth >> 2; // screen width / 4
		final int quarterHeight = screenHeight >> 2; // screen height / 4
		
		// SplashScreen
		splashImage = loadElementImage(skinImg, skin, "skn_splash");
		// Header backgrounds
		headerBackgrounds[0] = loadScaledImage(skinImg, skin, "skn_header_bg", quarterWidth, -1);
		headerBackgrounds[1] = loadScaledImage(skinImg, skin, "skn_header_bg_orange", quarterWidth, -1);
		
		// Advertisement background
		advBackground = loadScaledImage(skinImg, skin, "skn_adv_bg", quarterWidth, -1);
		// Top menu background
		topMenuBackground = loadScaledImage(skinImg, skin, "skn_top_menu_bg", quarterWidth, -1);
		skinColors[0] = loadElementColor(skinImg, skin, "skn_top_menu_text_color");
		skinColors[1] = loadElementColor(skinImg, skin, "skn_top_menu_desc_color");
		// Bottom menu background
		skinImages[27] = loadScaledImage(skinImg, skin, "skn_bottom_menu_bg", quarterWidth, -1);
		skinColors[2] = loadElementColor(skinImg, skin, "skn_bottom_menu_text_color");
		// Tab parts
		// Unselected
		skinImages[28] = loadScaledImage(skinImg, skin, "skn_tab_normal", quarterWidth, -1);
		// Selected
		skinImages[29] = loadScaledImage(skinImg, skin, "skn_tab_focus", quarterWidth, -1);
		// Background
		skinImages[30] = loadScaledImage(skinImg, skin, "skn_tab_bg", quarterWidth, -1);
		// Arrows
		skinImages[34] = loadElementImage(skinImg, skin, "skn_tab_larrow");
		skinImages[35] = loadElementImage(skinImg, skin, "skn_tab_rarrow");
		
		skinImages[31] = loadScaledImage(skinImg, skin, "skn_tab2_normal", quarterWidth, -1);
		skinImages[32] = loadScaledImage(skinImg, skin, "skn_tab2_focus", quarterWidth, -1);
		skinImages[33] = loadScaledImage(skinImg, skin, "skn_tab2_bg", quarterWidth, -1);
		
		System.gc();
		long free = Runtime.getRuntime().freeMemory();
		drawLoadingStep(progressStep++);
		// The list background is skipped when the rich skin is off, when free memory is at most
		// four bytes per screen pixel plus 51200, or when the memory level equals the listed
		// value. Example: a 240x320 screen needs more than 307200 + 51200 = 358400 free bytes.
		if(!richSkinAllowed || free <= (Toolkit.getScreenWidth() * Toolkit.getScreenHeight() << 2) + 51200
				|| Toolkit.getMemoryLevel() == 563200)
		{
			listBackground = null;
		}
		else
		{
			Image bgImage = null;
			if((bgImage = loadElementImage(skinImg, skin, "skn_list_bg")) != null)
			{
				// scale background to the closest size
				int scaledTileWidth = (screenWidth >> 1) / bgImage.getWidth() * bgImage.getWidth();
				int scaledTileHeight = (screenHeight >> 1) / bgImage.getHeight() * bgImage.getHeight();
				
				listBackground = Toolkit.tileImage(bgImage, scaledTileWidth, scaledTileHeight);
			}
		}
		// List bar
		skinImages[42] = loadScaledImage(skinImg, skin, "skn_list_bar", quarterWidth, -1);
		// List header
		skinImages[46] = loadScaledImage(skinImg, skin, "skn_list_header", quarterWidth, -1);
		int bgColor = loadElementColor(skinImg, skin, "skn_list_bg_color");
		// The list background colour goes straight to Toolkit; if the element is missing,
		// loadElementColor gives 0xFFFFFFFF.
		Toolkit.setBackgroundColor(bgColor);
		skinColors[3] = loadElementColor(skinImg, skin, "skn_list_text_color");
		skinColors[4] = loadElementColor(skinImg, skin, "skn_list_desc_color");
		
		listSemiTransparentImage = loadElementImage(skinImg, skin, "skn_list_semi_transparent_color");
		
		skinImages[57] = loadElementImage(skinImg, skin, "skn_screen_bg_color");
		// List marker
		skinImages[58] = loadElementImage(skinImg, skin, "skn_list_marker");
		// Tick
		skinImages[61] = loadElementImage(skinImg, skin, "skn_list_tick");
		
		drawLoadingStep(progressStep++);
		// HSCrollbars
		skinImages[18] = loadScaledImage(skinImg, skin, "skn_hscroll_bg", quarterWidth, -1);
		skinImages[19] = loadScaledImage(skinImg, skin, "skn_hscroll_bg", quarterWidth, -1);
		skinImages[20] = loadElementImage(skinImg, skin, "skn_hscroll_border");
		// VScrollbar
		skinImages[21] = loadScaledImage(skinImg, skin, "skn_vscroll_scroll", -1, quarterHeight);
		skinImages[22] = loadScaledImage(skinImg, skin, "skn_vscroll_bg", -1, quarterHeight);
		skinImages[23] = loadElementImage(skinImg, skin, "skn_vscroll_border");
		// List item selection
		loadNineSlice(skinImg, skin, "skn_select", skinImages, 0, quarterWidth, screenHeight >> 4);
		// Window background
		loadNineSlice(skinImg, skin, "skn_window", skinImages, 9, quarterWidth, screenHeight >> 4);
		
		drawLoadingStep(progressStep++);
		// Edit field
		skinImages[24] = loadScaledImage(skinImg, skin, "skn_edit_edit", quarterWidth, -1);
		// Edit field ends
		skinImages[25] = loadElementImage(skinImg, skin, "skn_edit_right");
		skinImages[26] = loadElementImage(skinImg, skin, "skn_edit_left");
		// Checkboxes
		skinImages[36] = loadElementImage(skinImg, skin, "skn_checkbox_unchecked");
		skinImages[37] = loadElementImage(skinImg, skin, "skn_checkbox_checked");
		// Loading progress bar
		skinImages[38] = loadElementImage(skinImg, skin, "skn_progressbar_left");
		skinImages[41] = loadElementImage(skinImg, skin, "skn_progressbar_right");
		skinImages[39] = loadScaledImage(skinImg, skin, "skn_progressbar_progress", quarterWidth, -1);
		// The progress bar background is tiled to half the screen width rather than a quarter.
		skinImages[40] = loadScaledImage(skinImg, skin, "skn_progressbar_bg", (screenWidth >> 1), -1);
		// List indicators
		skinImages[43] = loadElementImage(skinImg, skin, "skn_indicator_opened");
		skinImages[44] = loadElementImage(skinImg, skin, "skn_indicator_unread");
		skinImages[45] = loadElementImage(skinImg, skin, "skn_indicator_current");
		// Counter background
		loadNineSlice(skinImg, skin, "skn_badge", skinImages, 47, quarterWidth, screenHeight >> 4);
		// Counter text color
		skinColors[5] = loadElementColor(skinImg, skin, "skn_badge_text_color");
		
		drawLoadingStep(progressStep++);
		// Misc chat icons
		// Image icon in chat
		skinImages[56] = loadElementImage(skinImg, skin, "icn_chat_image");
		// Ack flag in chat
		skinImages[59] = loadElementImage(skinImg, skin, "icn_chat_ack");
		// Typing flag in chat
		skinImages[60] = loadElementImage(skinImg, skin, "icn_chat_typing");
		
		// Slots 0 to 13 hold the card icons in groups: selected, unselected and inactive for chat,
		// phone and history, then the favourite variants.
		menuIcons[0] = loadElementImage(skinImg, skin, "icn_card_chat_selected");
		menuIcons[1] = loadElementImage(skinImg, skin, "icn_card_chat_unselected");
		menuIcons[2] = loadElementImage(skinImg, skin, "icn_card_chat_inactive");
		menuIcons[3] = loadElementImage(skinImg, skin, "icn_card_phone_selected");
		menuIcons[4] = loadElementImage(skinImg, skin, "icn_card_phone_unselected");
		menuIcons[5] = loadElementImage(skinImg, skin, "icn_card_phone_inactive");
		menuIcons[6] = loadElementImage(skinImg, skin, "icn_card_history_selected");
		menuIcons[7] = loadElementImage(skinImg, skin, "icn_card_history_unselected");
		menuIcons[8] = loadElementImage(skinImg, skin, "icn_card_history_inactive");
		menuIcons[9] = loadElementImage(skinImg, skin, "icn_card_favorite_on_selected");
		menuIcons[10] = loadElementImage(skinImg, skin, "icn_card_favorite_on_unselected");
		menuIcons[11] = loadElementImage(skinImg, skin, "icn_card_favorite_off_selected");
		menuIcons[12] = loadElementImage(skinImg, skin, "icn_card_favorite_off_unselected");
		menuIcons[13] = loadElementImage(skinImg, skin, "icn_card_favorite_inactive");
		menuIcons[14] = loadElementImage(skinImg, skin, "icn_contact_gg");
		menuIcons[15] = loadElementImage(skinImg, skin, "icn_contact_mail");
		menuIcons[16] = loadElementImage(skinImg, skin, "icn_contact_mobile");
		menuIcons[17] = loadElementImage(skinImg, skin, "icn_contact_tel");
		menuIcons[18] = loadElementImage(skinImg, skin, "icn_contact_name");
		// Add contact menu icon
		menuIcons[19] = loadElementImage(skinImg, skin, "icn_menu_add_contact");
		// Erase menu icon
		menuIcons[20] = loadElementImage(skinImg, skin, "icn_menu_erase");
		// Contact menu icon
		menuIcons[21] = loadElementImage(skinImg, skin, "icn_menu_contact");
		// Statistics menu icon
		menuIcons[22] = loadElementImage(skinImg, skin, "icn_menu_stats");
		// Edit menu icon
		menuIcons[23] = loadElementImage(skinImg, skin, "icn_menu_edit");
		// Archive menu icon
		menuIcons[24] = loadElementImage(skinImg, skin, "icn_menu_archive");
		// Settings menu icon
		menuIcons[25] = loadElementImage(skinImg, skin, "icn_menu_settings");
		// Photo menu icon
		menuIcons[31] = loadElementImage(skinImg, skin, "icn_menu_photo");
		menuIcons[32] = loadElementImage(skinImg, skin, "icn_menu_gadu-gadu");
		// Lock screen menu icon
		menuIcons[27] = loadElementImage(skinImg, skin, "icn_menu_lockscreen");
		// Minimize menu icon
		menuIcons[26] = loadElementImage(skinImg, skin, "icn_menu_minimalize");
		// Logout menu icon
		menuIcons[33] = loadElementImage(skinImg, skin, "icn_menu_logout");
		// Exit menu icon
		menuIcons[34] = loadElementImage(skinImg, skin, "icn_menu_exit");
		// More menu icon
		menuIcons[35] = loadElementImage(skinImg, skin, "icn_menu_more");
		// Chat menu icon
		menuIcons[36] = loadElementImage(skinImg, skin, "icn_menu_chat");
		// Close menu icon
		menuIcons[37] = loadElementImage(skinImg, skin, "icn_menu_close");
		// Refresh...
		menuIcons[38] = loadElementImage(skinImg, skin, "icn_menu_refresh");
		// Leave chat
		menuIcons[63] = loadElementImage(skinImg, skin, "icn_menu_leave_chat");
		// Clear chat
		menuIcons[72] = loadElementImage(skinImg, skin, "icn_menu_clear_chat");
		// Close chat
		menuIcons[64] = loadElementImage(skinImg, skin, "icn_menu_close_chat");
		// Info
		menuIcons[65] = loadElementImage(skinImg, skin, "icn_menu_info");
		// Login
		menuIcons[66] = loadElementImage(skinImg, skin, "icn_menu_login");
		// Remove account
		menuIcons[67] = loadElementImage(skinImg, skin, "icn_menu_remove_account");
		// Select account
		menuIcons[68] = loadElementImage(skinImg, skin, "icn_menu_select_account");
		// Create new account
		menuIcons[69] = loadElementImage(skinImg, skin, "icn_menu_create_new_account");
		// Search
		menuIcons[70] = loadElementImage(skinImg, skin, "icn_menu_search");
		// My profile
		menuIcons[71] = loadElementImage(skinImg, skin, "icn_my_profile");
		// Simple search
		menuIcons[73] = loadElementImage(skinImg, skin, "icn_menu_search_basic");
		// Advanced search
		menuIcons[74] = loadElementImage(skinImg, skin, "icn_menu_search_advanced");
		// Invite contact
		menuIcons[75] = loadElementImage(skinImg, skin, "icn_menu_invite_contact");
		// Conference
		menuIcons[76] = loadElementImage(skinImg, skin, "icn_menu_conference");
		// Add interlocutor
		menuIcons[77] = loadElementImage(skinImg, skin, "icn_menu_add_interlocutor");
		// Privacy policy
		menuIcons[78] = loadElementImage(skinImg, skin, "icn_menu_privacy_policy");
		// Regulations
		menuIcons[79] = loadElementImage(skinImg, skin, "icn_menu_regulations");
		
		drawLoadingStep(progressStep++);
		
		// Games icon
		menuIcons[29] = loadElementImage(skinImg, skin, "icn_extra_games");
		// Recommend icon
		menuIcons[30] = loadElementImage(skinImg, skin, "icn_extra_recommend");
		
		// More icon (unselected focus)
		menuIcons[39] = loadElementImage(skinImg, skin, "icn_tab_more_unselected");
		// More icon (selected focus)
		menuIcons[40] = loadElementImage(skinImg, skin, "icn_tab_more_selected");
		// Recent icon (unselected focus)
		menuIcons[41] = loadElementImage(skinImg, skin, "icn_tab_recent_unselected");
		// Recent icon (selected focus)
		menuIcons[42] = loadElementImage(skinImg, skin, "icn_tab_recent_selected");
		
		// Mail icon (unselected focus)
		menuIcons[45] = loadElementImage(skinImg, skin, "icn_tab_mail_unselected");
		// Mail icon (selected focus)
		menuIcons[46] = loadElementImage(skinImg, skin, "icn_tab_mail_selected");
		
		// CL icon (unselected focus)
		menuIcons[43] = loadElementImage(skinImg, skin, "icn_tab_contact_list_unselected");
		// CL icon (selected focus)
		menuIcons[44] = loadElementImage(skinImg, skin, "icn_tab_contact_list_selected");
		
		// Mail attachment
		menuIcons[47] = loadElementImage(skinImg, skin, "icn_mail_attachment");
		// Read mail with attachment
		menuIcons[48] = loadElementImage(skinImg, skin, "icn_mail_read_attachment");
		// Unread mail with attachment
		menuIcons[49] = loadElementImage(skinImg, skin, "icn_mail_unread_attachment");
		// Mail forward
		menuIcons[50] = loadElementImage(skinImg, skin, "icn_mail_forward");
		// Mail forwarded
		menuIcons[51] = loadElementImage(skinImg, skin, "icn_mail_forwarded");
		// Mail read
		menuIcons[52] = loadElementImage(skinImg, skin, "icn_mail_read");
		// Mail replied
		menuIcons[54] = loadElementImage(skinImg, skin, "icn_mail_replied");
		// Mail reply
		menuIcons[55] = loadElementImage(skinImg, skin, "icn_mail_reply");
		// Mail replyall
		menuIcons[56] = loadElementImage(skinImg, skin, "icn_mail_replyall");
		// Mail save
		menuIcons[57] = loadElementImage(skinImg, skin, "icn_mail_save");
		// Mail send
		menuIcons[58] = loadElementImage(skinImg, skin, "icn_mail_send");
		// Unread mail
		menuIcons[53] = loadElementImage(skinImg, skin, "icn_mail_unread");
		// Mail delete
		menuIcons[59] = loadElementImage(skinImg, skin, "icn_mail_delete");
		
		// Reload mail icon
		menuIcons[60] = loadElementImage(skinImg, skin, "icn_mail_reload");
		
		// Add mail recipient menu icon
		menuIcons[61] = loadElementImage(skinImg, skin, "icn_mail_add_recipient");
		// Remove mail recipient menu icon
		menuIcons[62] = loadElementImage(skinImg, skin, "icn_mail_remove_recipient");
		
		// The slots used here are the ones getStatusIcon picks from, plus the favourite and
		// disconnected icons.
		statusIcons[0] = loadElementImage(skinImg, skin, "icn_status_avail");
		statusIcons[1] = loadElementImage(skinImg, skin, "icn_status_busy");
		statusIcons[2] = loadElementImage(skinImg, skin, "icn_status_invis");
		statusIcons[3] = loadElementImage(skinImg, skin, "icn_status_notavail");
		statusIcons[4] = loadElementImage(skinImg, skin, "icn_status_message");
		statusIcons[7] = loadElementImage(skinImg, skin, "icn_status_chatme");
		statusIcons[8] = loadElementImage(skinImg, skin, "icn_status_dnd");
		statusIcons[9] = loadElementImage(skinImg, skin, "icn_status_blockedme");
		statusIcons[10] = loadElementImage(skinImg, skin, "icn_status_blockbyme");
		statusIcons[13] = loadElementImage(skinImg, skin, "icn_status_disconnected");
		// Favorite status
		statusIcons[11] = loadElementImage(skinImg, skin, "icn_favorite_selected");
		statusIcons[12] = loadElementImage(skinImg, skin, "icn_favorite_unselected");
		// Conference status
		statusIcons[14] = loadElementImage(skinImg, skin, "icn_status_conf_active");
		// Unknown status
		statusIcons[15] = loadElementImage(skinImg, skin, "icn_status_unknown");
		
	}
	
	private static void loadLocalization(Session context) throws ConfigException, IOException
	{
		// localization
		byte[] localBytes = downloadResource(context.httpClient, context.userSettings.getLocalDesc(), "local",
				context.userSettings.getLocalVersion());
		if(localBytes == null || localBytes.length == 0)
			throw new ConfigException("c4");
		JsonObject localRoot = new JsonObject(DateTextUtil.decodeUtf8(localBytes));
		// The localization object must exist; optString then returns null for any key that is
		// absent.
		JsonObject local = localRoot.getObject("localization");
		
		// The Toolkit labels are set first, and the same keys are read again below into okMenuText
		// and cancelMenuText.
		Toolkit.OK_LABEL = local.optString("menuOK", null);
		Toolkit.NO_LABEL = local.optString("menuCancel", null);
		
		Toolkit.LOCKED_MESSAGE = local.optString("msgScreenSaver", null);
		Toolkit.UNLOCK_HINT = local.optString("msgScreenSaverTouchScreen", null);
		Toolkit.EDIT_HINT = local.optString("textPressToEdit", null);
		
		openChatMenuText = local.optString("menuOpenChatWithContact", null);
		addContactMenuText = local.optString("menuAddContact", null);
		addNewContactMenuText = local.optString("menuAddNewContact", null);
		ignoreContactOptionText = local.optString("optionIgnoreContact", null);
		contactInfoMenuText = local.optString("menuContactInfo", null);
		archiveMenuText = local.optString("menuArchive", null);
		searchPubdirMenuText = local.optString("menuSearchInPubdir", null);
		exitAppMenuText = local.optString("menuExitApp", null);
		deleteContactConfirmText = local.optString("msgDeleteContactConfirm", null);
		local.optString("textAboutOperator", null);
		aboutMemoryText = local.optString("textAboutMemory", null);
		aboutModelText = local.optString("textAboutModel", null);
		local.optString("msgGameDoYouWantPlayAgain", null);
		local.optString("msgGameKeep", null);
		
		drawLoadingStep(progressStep++);
		
		// The country value defaults to the literal pl when the localization does not provide one.
		countryCode = local.optString("country", null);
		if(countryCode == null)
			countryCode = "pl";
		
		local.optString("textDefaultName", null);
		newAccountMenuText = local.optString("menuNewAccount", null);
		selectAccountMenuText = local.optString("menuSelectAccount", null);
		refreshArchiveMenuText = local.optString("menuRefreshArchive", null);
		groupPhoneText = local.optString("textGroupPhone", null);
		yesMenuText = local.optString("menuYes", null);
		noMenuText = local.optString("menuNo", null);
		connectingText = local.optString("msgConnecting", null);
		connectionFailedText = local.optString("msgConnectionFailed", null);
		importOngoingText = local.optString("msgImportOnGoing", null);
		local.optString("msgExportOnGoing", null);
		saveContactsText = local.optString("msgSaveContacts", null);
		wrongPasswordText = local.optString("msgWrongPassword", null);
		passwordsMismatchText = local.optString("msgPasswordsShouldBeSame", null);
		wrongLoginText = local.optString("msgWrongLoginOrPassword", null);
		passwordPromptText = local.optString("msgPasswordPrompt", null);
		local.optString("msgWrongBlipPassword", null);
		local.optString("msgGettingBlipContacts", null);
		defaultDescriptionText = local.optString("textDefaultDescription", null);
		backMenuText = local.optString("menuBack", null);
		mainMenuText = local.optString("menuMain", null);
		recommendText = local.optString("msgRecommend", null);
		local.optString("textAboutMSISDN", null);
		clearChatMenuText = local.optString("menuClearChat", null);
		closeChatMenuText = local.optString("menuCloseChat", null);
		closeMenuText = local.optString("menuClose", null);
		local.optString("menuShow", null);
		writeMessageMenuText = local.optString("menuWriteMessage", null);
		sendMessageMenuText = local.optString("menuSendMessage", null);
		sendImageMenuText = local.optString("menuSendImage", null);
		local.optString("menuMailSend", null);
		okMenuText = local.optString("menuOK", null);
		optionsMenuText = local.optString("menuOptions", null);
		editContactMenuText = local.optString("menuEditContact", null);
		removeContactMenuText = local.optString("menuRemoveContact", null);
		removeArchiveMenuText = local.optString("menuRemoveArchive", null);
		removeAccountMenuText = local.optString("menuRemoveAccount", null);
		removeSymbolMenuText = local.optString("menuRemoveSymbol", null);
		cancelMenuText = local.optString("menuCancel", null);
		advertisementMenuText = local.optString("menuAdvertisement", null);
		statusMenuText = local.optString("menuStatus", null);
		voiceGatewayFormatText = local.optString("textVoiceGatewayFormat", null);
		settingsMenuText = local.optString("menuSettings", null);
		profileMenuText = local.optString("menuProfile", null);
		statisticMenuText = local.optString("menuStatistic", null);
		aboutMenuText = local.optString("menuAbout", null);
		blockScreenMenuText = local.optString("menuBlockScn", null);
		minimizeMenuText = local.optString("menuMinimize", null);
		leaveChatMenuText = local.optString("menuLeaveChat", null);
		writeMessageText = local.optString("msgWriteMessage", null);
		sendMessageErrorText = local.optString("msgSrvErrorCannotSendMessage", null);
		inviteFriendsErrorText = local.optString("msgSrvErrorInvitToFriends", null);
		cantTalkToSelfText = local.optString("msgYouCantTalkWithHimself", null);
		loadingContactsText = local.optString("msgLoadingContacts", null);
		
		drawLoadingStep(progressStep++);
		
		local.optString("menuPhoneImport", null);
		local.optString("menuPhoneExport", null);
		local.optString("menuServerImport", null);
		local.optString("menuFileImport", null);
		local.optString("menuFileExport", null);
		local.optString("menuServerExport", null);
		
		statusTalkToMeText = local.optString("statusTalkToMe", null);
		statusDndText = local.optString("statusDnd", null);
		statusAvailableText = local.optString("statusAvailable", null);
		statusBusyText = local.optString("statusBusy", null);
		statusInvisibleText = local.optString("statusInvisible", null);
		statusNotAvailableText = local.optString("statusNotAvailable", null);
		saveContactMenuText = local.optString("menuSaveContact", null);
		saveSettingsMenuText = local.optString("menuSaveSettings", null);
		loginMenuText = local.optString("menuLogin", null);
		logoutMenuText = local.optString("menuLogout", null);
		moreResultsMenuText = local.optString("menuMoreResults", null);
		contactsMenuText = local.optString("menuContacts", null);
		openLinkMenuText = local.optString("menuOpenLink", null);
		local.optString("msgGameNewMessage", null);
		paymentText = local.optString("msgPayment", null);
		httpError400Text = local.optString("msgHttpError400", null);
		local.optString("msgHttpError401", null);
		local.optString("msgHttpError402", null);
		httpError404Text = local.optString("msgHttpError404", null);
		httpError406Text = local.optString("msgHttpError406", null);
		httpError409Text = local.optString("msgHttpError409", null);
		httpErrorOtherText = local.optString("msgHttpErrorOther", null);
		connectionErrorText = local.optString("msgConnectionError", null);
		smsErrorText = local.optString("msgSmsError", null);
		smsError2Text = local.optString("msgSmsError2", null);
		warnSmsSendText = local.optString("msgWarnSmsSend", null);
		warnCallingText = local.optString("msgWarnCalling", null);
		local.optString("textGroupBlocked", null);
		local.optString("textGroupAll", null);
		activeGroupText = local.optString("textActiveGroup", null);
		notificationsGroupText = local.optString("textNotificationsGroup", null);
		lastGroupText = local.optString("textLastGroup", null);
		aboutCopyrightsText = local.optString("textAboutCopyrights", null);
		statisticDataAmountText = local.optString("textStatisticDataAmount", null);
		kiloBytesText = local.optString("textKiloBytes", null);
		statisticSentAmountText = local.optString("textStatisticSentAmount", null);
		statisticReceivedAmountText = local.optString("textStatisticReveivedAmount", null);
		statisticApproxMsgText = local.optString("textStatisticAproximatedMsg", null);
		importContactsText = local.optString("msgImportContacts", null);
		contactExistsText = local.optString("msgContactExists", null);
		ggNumberText = local.optString("textGGNumber", null);
		optionLoginText = local.optString("optionLogin", null);
		ggMenuText = local.optString("menuGG", null);
		exitRequestText = local.optString("msgExitRequest", null);
		drawLoadingStep(progressStep++);
		tooBigText = local.optString("msgToBig", null);
		badImageText = local.optString("msgBadImage", null);
		lastDescText = local.optString("textLastDesc", null);
		local.optString("msgUpload", null);
		local.optString("msgGameInvitation", null);
		local.optString("textGameInvitesYou", null);
		local.optString("msgGameDoYouWantPlay", null);
		local.optString("msgGameLoading", null);
		local.optString("msgGameDownloading", null);
		local.optString("textGameWaiting", null);
		local.optString("textGameWaitingFor", null);
		local.optString("textGamePlayers", null);
		local.optString("msgGameRefused", null);
		optionPasswordText = local.optString("optionPassword", null);
		personalEmailText = local.optString("textEmail", null);
		mobilePhoneText = local.optString("textMobilePhone", null);
		fixedPhoneText = local.optString("textFixedPhone", null);
		optionVibrateText = local.optString("optionVibrate", null);
		optionGroupNickDataText = local.optString("optionGroupNickData", null);
		optionGroupPswRestoreText = local.optString("optionGroupPswRestore", null);
		optionGroupPublicDataText = local.optString("optionGroupPublicData", null);
		optionGroupStatisticDataText = local.optString("optionGroupStatisticData", null);
		optionGroupPasswordText = local.optString("optionGroupPassword", null);
		optionCityText = local.optString("optionCity", null);
		optionGenderText = local.optString("optionGender", null);
		optionGenderMaleText = local.optString("optionGenderMale", null);
		optionGenderFemaleText = local.optString("optionGenderFemale", null);
		optionBirthText = local.optString("optionBirth", null);
		optionFirstNameText = local.optString("optionFirstName", null);
		optionLastNameText = local.optString("optionLastName", null);
		optionNickNameText = local.optString("optionNickName", null);
		optionLabelText = local.optString("optionLabel", null);
		optionEmailText = local.optString("optionEMail", null);
		optionPhoneText = local.optString("optionPhone", null);
		optionAolText = local.optString("optionAOL", null);
		optionEducationText = local.optString("optionEducation", null);
		optionProfessionText = local.optString("optionProfession", null);
		optionRulesText = local.optString("optionRules", null);
		optionPersonalDataAnalyzingText = local.optString("optionPersonalDataAnalyzing", null);
		migrationTitleText = local.optString("titleMigration", null);
		migrationSendingText = local.optString("msgMigrationSending", null);
		migrationErrorText = local.optString("msgMigrationError", null);
		migrationNotMigratedText = local.optString("msgMigrationNotMigrated", null);
		migrationNotConfirmedText = local.optString("msgMigrationNotConfirmed", null);
		migrationExpiredText = local.optString("msgMigrationExpired", null);
		migrationBlockedText = local.optString("msgMigrationBlocked", null);
		migrationEndEmailAndPhoneText = local.optString("msgMigrationEndEmailAndPhone", null);
		migrationEndEmailText = local.optString("msgMigrationEndEmail", null);
		migrationEndPhoneText = local.optString("msgMigrationEndPhone", null);
		pseudonymNameText = local.optString("textPseudonimName", null);
		pseudonymNickText = local.optString("textPseudonimNick", null);
		optionShowPasswordCharsText = local.optString("optionShowPswChars", null);
		howToDoMenuText = local.optString("menuHowToDo", null);
		drawLoadingStep(progressStep++);
		local.optString("msgNotEnoughMemory", null);
		local.optString("textMailTopic", null);
		noResultsText = local.optString("msgNoResults", null);
		cannotCallText = local.optString("msgCannotCall", null);
		noCallsText = local.optString("msgNoCalls", null);
		loadingText = local.optString("msgLoading", null);
		local.optString("msgOutOfMemory", null);
		makePhotoMenuText = local.optString("menuMakeFoto", null);
		local.optString("menuSendToBlip", null);
		local.optString("menuSendToMG", null);
		local.optString("msgPhotoBlipDescr", null);
		photoSizeText = local.optString("textPhotoSize", null);
		photoErrorText = local.optString("msgPhotoError", null);
		cantMinimizeText = local.optString("msgCantMinimize", null);
		onlineOnlyText = local.optString("msgOnlineOnly", null);
		incompleteDataText = local.optString("msgIncompleteData", null);
		noDataText = local.optString("msgNoData", null);
		publicCatSearchMenuText = local.optString("menuPublicCatSearch", null);
		archiveTitleText = local.optString("titleArchive", null);
		removeConversationQuestionText = local.optString("msgRemoveConvQuestion", null);
		enterGgNumberText = local.optString("msgEnterGGNumber", null);
		cameraTitleText = local.optString("titleCamera", null);
		local.optString("titleFileBrowser", null);
		publicDirectoryTitleText = local.optString("titlePublicDirectory", null);
		recommendConfirmText = local.optString("msgRecommendConfirm", null);
		settingsTitleText = local.optString("titleSettings", null);
		optionShowEmotsText = local.optString("optionShowEmots", null);
		optionNewMessageSoundText = local.optString("optionNewMessageSound", null);
		local.optString("optionVibration", null);
		optionAllMessageNotifyText = local.optString("optionAllMessageNotify", null);
		optionInitStatusText = local.optString("optionInitStatus", null);
		optionOwnerAwayTimeoutText = local.optString("optionOwnerAwayTimeout", null);
		optionScnSrvTimeoutText = local.optString("optionScnSrvTimeout", null);
		optionInitStatusPreviousText = local.optString("optionInitStatusPrevious", null);
		optionGroupChatsText = local.optString("optionGroupChats", null);
		optionGroupPrivacyText = local.optString("optionGroupPrivacy", null);
		optionGroupNotificationsText = local.optString("optionGroupNotifications", null);
		optionGroupOtherText = local.optString("optionGroupOther", null);
		savingSettingsText = local.optString("textSaivingSettings", null);
		removeAccountConfirmText = local.optString("msgRemoveAccountConfirm", null);
		noContactsText = local.optString("msgNoContacts", null);
		noChatsText = local.optString("msgNoChats", null);
		saveFailText = local.optString("msgSaveFail", null);
		profileTitleText = local.optString("titleProfile", null);
		optionWwwText = local.optString("optionWWW", null);
		profileSavingText = local.optString("msgProfileSaiving", null);
		conferenceParticipantText = local.optString("textConferenceParticipant", null);
		awayTimeout30sText = local.optString("textAwayTimeout30s", null);
		awayTimeout1mText = local.optString("textAwayTimeout1m", null);
		awayTimeout2mText = local.optString("textAwayTimeout2m", null);
		awayTimeout5mText = local.optString("textAwayTimeout5m", null);
		awayTimeout10mText = local.optString("textAwayTimeout10m", null);
		awayTimeoutNonText = local.optString("textAwayTimeoutNon", null);
		// This field is read from the same key as awayTimeoutNonText on the line above.
		searchFormTitleText = local.optString("textAwayTimeoutNon", null);
		optionGgNumberText = local.optString("optionGGNumber", null);
		optionAgeText = local.optString("optionAge", null);
		optionAgeFromText = local.optString("optionAgeFrom", null);
		optionAgeToText = local.optString("optionAgeTo", null);
		optionGenderNoneText = local.optString("optionGenderNone", null);
		fillOneFieldText = local.optString("msgFillLeastOneField", null);
		simpleSearchMenuText = local.optString("menuSimpleSearch", null);
		advancedSearchMenuText = local.optString("menuAdvancedSearch", null);
		sendInvitationMenuText = local.optString("menuSendInvitation", null);
		inviteContactQuestionText = local.optString("msgDoYouWantInviteContact", null);
		loadingErrorText = local.optString("msgLoadingError", null);
		addNewEmailText = local.optString("textAddNewEmail", null);
		addNewPhoneText = local.optString("textAddNewPhone", null);
		fromSmsText = local.optString("textFromSMS", null);
		conferenceTitleText = local.optString("titleConference", null);
		groupInterlocutorsText = local.optString("textGroupInterlocutors", null);
		groupNewInterlocutorsText = local.optString("textGroupNewInterlocutors", null);
		groupContactsText = local.optString("textGroupContacts", null);
		createConferenceMenuText = local.optString("menuCreatreConference", null);
		addInterlocutorMenuText = local.optString("menuAddInterlocutor", null);
		conferenceChatText = local.optString("textConferenceChat", null);
		conferenceCreationFailedText = local.optString("msgConferenceCreationFailed", null);
		enterTextText = local.optString("msgEnterText", null);
		invitationMsgText = local.optString("textInvitationMsg", null);
		typingNotificationText = local.optString("textTypingNotification", null);
		privacyPolicyMenuText = local.optString("menuPrivacyPolicy", null);
		regulationsMenuText = local.optString("menuRegulations", null);
		privacyPolicyLinkText = local.optString("linkPrivacyPolicy", null);
		regulationsLinkText = local.optString("linkRegulations", null);
		
		drawLoadingStep(progressStep++);
		
		suggestInternetConnectionText = local.optString("msgSuggestInternetConnection", null);
		local.optString("msgWidgetBotSendError", null);
		widgetWaitText = local.optString("msgWidgetWait", null);
		local.optString("msgNotInSubscr", null);
		local.optString("msgSubscrQuestion", null);
		local.optString("msgUnsubscrOK", null);
		subscrWaitText = local.optString("msgSubscrWait", null);
		
		drawLoadingStep(progressStep++);
		
		local.optString("msgMailDropConfirmation", null);
		local.optString("menuMailRefresh", null);
		local.optString("menuMailReply", null);
		local.optString("menuMailReplyAll", null);
		local.optString("menuMailRemove", null);
		local.optString("textMailMessage", null);
		local.optString("msgMailRemoveConfirmation", null);
		local.optString("menuMailNewMessage", null);
		local.optString("msgMailMessageSent", null);
		local.optString("msgMailNoAccount", null);
		local.optString("msgMailNoEmailAddress", null);
		local.optString("msgMailMessageSendError", null);
		local.optString("msgMailUnknownError", null);
		local.optString("msgMailAddressAdded", null);
		local.optString("menuMailEditText", null);
		local.optString("msgMailNoAddressSelected", null);
		local.optString("msgMailNoRecipients", null);
		local.optString("manuMailEnterAddress", null);
		local.optString("manuMailApplyRecipients", null);
		local.optString("menuMailAddRecipient", null);
		local.optString("msgMailLoading", null);
		local.optString("msgMailUnexistingAliasError", null);
		
		fillAllFieldsText = local.optString("msgFillAllFields", null);
		
		// The monthNames array is final, but its twelve entries are overwritten in place, indexed
		// from January at 0.
		monthNames[0] = local.optString("textJan", null);
		monthNames[1] = local.optString("textFeb", null);
		monthNames[2] = local.optString("textMar", null);
		monthNames[3] = local.optString("textApr", null);
		monthNames[4] = local.optString("textMay", null);
		monthNames[5] = local.optString("textJun", null);
		monthNames[6] = local.optString("textJul", null);
		monthNames[7] = local.optString("textAug", null);
		monthNames[8] = local.optString("textSep", null);
		monthNames[9] = local.optString("textOct", null);
		monthNames[10] = local.optString("textNov", null);
		monthNames[11] = local.optString("textDec", null);
		
		relativeDayNames[0] = local.optString("textYesterday", null);
		
		String daysAgoText = local.optString("textDaysAgo", null);
		
		// Entry 0 is the yesterday text followed by a comma. Entries 1 to 5 put the digits 2 to 6
		// in front of the days-ago text; example: a days-ago text of " days ago" gives "2 days
		// ago". Entry 6 is the week-ago text.
		relativeDateNames[0] = local.optString("textYesterday", null) + ",";
		relativeDateNames[1] = "2" + daysAgoText;
		relativeDateNames[2] = "3" + daysAgoText;
		relativeDateNames[3] = "4" + daysAgoText;
		relativeDateNames[4] = "5" + daysAgoText;
		relativeDateNames[5] = "6" + daysAgoText;
		relativeDateNames[6] = local.optString("textWeekAgo", null);
		loginFailedText = local.optString("msgLoginFailed", null);
		personalDataText = local.optString("textPersonalData", null);
		conferenceErrorText = local.optString("msgConferenceError", null);
		conferenceWarningText = local.optString("msgConferenceWarning", null);
		writesText = local.optString("textWrites", null);
		buildLabel = local.optString("textAboutBuild", null);
		invalidEmailText = local.optString("msgInvalidEmail", null);
		invitationUnavailableText = local.optString("msgInvitationUnavailable", null);
		linkErrorText = local.optString("msgLinkError", null);
		noLinkText = local.optString("msgNoLink", null);
		profileLinkTemplate = local.optString("textProfileLink", null);
		smsSentText = local.optString("msgSmsSent", null);
		smsServiceErrorText = local.optString("msgSmsServiceError", null);
		restartLabel = local.optString("menuRestart", null);
	}
	
	/**
	 * Builds the list of special text elements in a fixed order: three link prefixes, then an
	 * image marker, then one animated icon per emoticon code. The descriptor and image share one
	 * version; if either is empty the load fails with code c5, the same code loadFonts uses.
	 */
	private static Vector loadEmoticons(Session context) throws Exception
	{
		// emoticons
		String emoticonsVersion = context.userSettings.getEmotsVersion();
		byte[] emoticonsBytes = downloadResource(context.httpClient, context.userSettings.getEmotsDesc(), "emots",
				emoticonsVersion);
		byte[] emoticonsImgBytes = downloadResource(context.httpClient, context.userSettings.getEmotsImg(), "emotsImg",
				emoticonsVersion);
		if(emoticonsBytes == null || emoticonsBytes.length == 0 || emoticonsImgBytes == null
				|| emoticonsImgBytes.length == 0)
			throw new ConfigException("c5");
		JsonObject root = new JsonObject(DateTextUtil.decodeUtf8(emoticonsBytes));
		Image img = Image.createImage(emoticonsImgBytes, 0, emoticonsImgBytes.length);
		Vector em_elems = new Vector();
		
		// link prefixes
		em_elems.addElement(FormItem.createLabel("www.", 1, 0L, 0));
		em_elems.addElement(FormItem.createLabel("http://", 1, 0L, 0));
		em_elems.addElement(FormItem.createLabel("https://", 1, 0L, 0));
		
		{
			// This marker element uses the skin's chat image icon from slot 56, so it is null if
			// the skin lacks that element.
			FormItem el = FormItem.createImage(null, -1, -1, 8796093546496L);
			el.setText("<img");
			el.children.addElement(skinImages[56]);
			el.updateSize();
			em_elems.addElement(el);
		}
		
		JsonArray jsemots = root.getObject("Emots").getArray("Emot");
		for(int a = 0; a < jsemots.length(); a++)
		{
			JsonObject jsemot = jsemots.getObject(a);
			JsonArray jsframes = jsemot.optJsonArray("Frames");
			JsonArray jscodes = jsemot.optJsonArray("Code");
			String jsanimation = jsemot.getString("Animation");
			
			int[] colorsInt = null;
			int numFrames = 0;
			if(jsframes != null)
			{
				colorsInt = new int[jsframes.length()];
				for(int i = 0; i < jsframes.length(); ++i)
				{
					Object element = jsframes.get(i);
					if(element instanceof JsonArray == false)
						throw new JsonException("JSONArray[" + i + "] is not a JSONArray.");
					JsonArray one = (JsonArray) element;
					// A pair of the wrong length stops reading at that entry; the remaining colour
					// slots stay 0.
					if(one.length() != 2)
						break;
					int o = one.getInt(0);
					int c = one.getInt(1);
					if(c > 0xffffff)
						c = 0xffffff;
					c |= (o << 24);
					colorsInt[i] = c;
					if(o > numFrames)
						numFrames = o;
				}
			}
			
			// The frame count is the highest frame number plus one. An emoticon without Frames
			// gets 1 frame and a null colour array.
			numFrames++;
			
			int[] animCrop = parseRect(jsanimation);
			// An emoticon whose rectangle is missing, bad or zero-sized is skipped, because a
			// failed parse leaves width and height at 0.
			if(animCrop[2] <= 0 || animCrop[3] <= 0)
			{
				continue;
			}
			Image animImg = cropMaskedImage(img, animCrop[0], animCrop[1], animCrop[2], animCrop[3]);
			// With a Code array, every code gets its own AnimatedIcon sharing one cropped image.
			// Otherwise Code is read as a single string.
			if(jscodes != null)
			{
				for(int n = 0; n < jscodes.length(); n++)
				{
					String jscode = jscodes.getString(n);
					em_elems.addElement(new AnimatedIcon(animImg, numFrames, colorsInt, jscode));
				}
			}
			else
			{
				String jscode = jsemot.getString("Code");
				em_elems.addElement(new AnimatedIcon(animImg, numFrames, colorsInt, jscode));
			}
		}
		return em_elems;
	}
	
	/**
	 * Stores whether the splash screen was displayed.
	 *
	 * @param value <code>true</code> if the splash screen was displayed
	 */
	public static void setSplashShown(boolean value)
	{
		splashShown = value;
	}
	
	/**
	 * Returns whether the splash screen was displayed.
	 *
	 * @return the value last set by {@link #setSplashShown(boolean)}
	 */
	public static boolean isSplashShown()
	{
		return splashShown;
	}
	
	public static final int getStatusIconHeight() {
		// Returns 0 when the skin has no available-status icon.
		if (statusIcons[0] != null) {
			return statusIcons[0].getHeight();
		}
		return 0;
	}
	
	public static Image getHeaderBackground()
	{
		Session context = Session.getInstance();
		// Flavor 1 uses the second header background and falls back to the first if the skin has
		// no skn_header_bg_orange element. Every other flavor value uses the first background.
		if(context.userSettings.getOrangeFlavor() == 1)
		{
			Image bg = headerBackgrounds[context.userSettings.getOrangeFlavor()];
			return bg != null ? bg : headerBackgrounds[0];
		}
		return headerBackgrounds[0];
	}
	
}
