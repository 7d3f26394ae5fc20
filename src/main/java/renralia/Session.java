/*
 * Session ties the client together. It owns the protocol connection, the HTTP client, the contact
 * store and the chat manager, receives the connection's callbacks through the listener interfaces
 * it implements, and reports to the main screen with numbered events through notifyUi
 * (synchronous) or postUi. Callbacks do not apply incoming messages and presence updates at once:
 * they queue them in pendingMessages and pendingEvents, and processQueue, driven by ping, applies
 * them in batches under queueLock. The expected order is constructor, then login to load the
 * stored config, then start, which picks an account and sends the first status change when a
 * password is stored. onConnecting sets state to 1 and onLoggedIn sets it to 2; sending and image
 * upload need state 2. Sent messages and uploads wait in pendingByKey until onMessageAck or
 * onAttachmentReceived confirms them.
 */
package renralia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Session implements BannerListener, ResultListener, NotificationListener, PersonListener, ContactListListener, GaduListener {


	private static final byte[] encodedDefault = new byte[] {15, 11, 65, 84, 26, 11, 22, 8, 85, 26, 31, 14, 86, 28, 26, 31, 14, 85, 11, 23, 84, 26, 11, 11, 8, 13, 24, 84, 26, 11, 11, 22, 85, 26, 0};
    private static final byte[] encodedShort = new byte[] {28, 26, 31, 14, 86, 28, 26, 31, 14, 85, 11, 23};

    /**
     * Returns encodedShort when it holds 12 bytes, otherwise encodedDefault; decode sizes its
     * buffer from encodedShort, so the table chosen here must not be longer than that.
     */
    private static byte[] selectKey() {
        if (encodedShort.length == 12) {
            return encodedShort;
        } else {
            return encodedDefault;
        }
    }

    /**
     * XORs each byte of the selected table with the character '{' and builds a String from the
     * result with the platform default encoding; selectKey is read again on every loop pass.
     */
    public static String decode() {
        byte[] encoded = encodedShort;
        byte[] result = new byte[encoded.length];
        for (int i = 0; i < selectKey().length; i++) {
            result[i] = (byte) (selectKey()[i] ^ (byte) '{');
        }
        return new String(result);
    }
    public static Chat activeContact = null;
    public String description;
    public boolean playSound = true;
    public boolean notifyAlways = true;
    public boolean vibrate = false;
    public static boolean enabled = true;
    public boolean active = true;
    /**
     * Incremented by sendOutgoing for each chat or conference message it actually sends to the
     * connection.
     */
    public int unreadCount;
    /**
     * Counts received messages in onMessageReceived, after messages with class bit 0x10 have been
     * skipped.
     */
    public int messageCounter;

    /**
     * Number of records from the last onOtherConnections call; while it is above zero,
     * enterAutoAway does nothing.
     */
    private int pendingCount;

    /**
     * Set by the main screen once its first pending refresh has been laid out.
     */
    public static boolean firstLayoutDone = false;
    /**
     * Positions 1 and 13 of the "configuration" store, as ContactManager.loadConfig read them.
     */
    public String configVersion;
    public String savedAppVersion;
    private Throttle activityTimer;
    /**
     * Set by releaseMemory and cleared by restoreMemory, so the image cache is cleared once per
     * low-memory episode.
     */
    private boolean memoryReleased;

    /**
     * Each nextId call returns the current value and then decrements it, giving -2, -3, -4 and so
     * on.
     */
    private static int idCounter = -2;
    public static final int nextId() {
        return idCounter--;
    }
    

    /**
     * Key of the account to select; when non-empty, login and start load that profile with
     * ContactManager.loadProfile.
     */
    public String accountKey = null;
    public String nick;
    /**
     * Start-up status setting; getStatusCode maps it to a protocol status, with 1 and unknown
     * values giving 35.
     */
    public int statusMode = 1;
    /**
     * Index into timeoutMillis; the initial 3 gives an away period of 120000 ms.
     */
    private int awayTimeoutIndex = 3;
    /**
     * True only while enterAutoAway has switched the status and leaveAutoAway has not yet run.
     */
    private boolean autoAway = false;
    private boolean emoticonsShown = true;

    /**
     * Server time minus local time in milliseconds, set by setServerTime and added wherever server
     * time is shown.
     */
    private static long serverTimeOffset;
    public static boolean debugLogging;
    /**
     * Set in the constructor; getState and setServerTime dereference it, so a Session must exist
     * before they are called.
     */
    private static Session instance;

    private boolean reconnecting = false;
    public static boolean lowBandwidth = false;
    /**
     * Main screen given to start. notifyUi and postUi skip events while it is null, but the other
     * calls on it expect start to have run.
     */
    private MainScreen uiListener = null;
    /**
     * Connection state: onConnecting sets 1 and onLoggedIn sets 2, while onError resets it to 0
     * except for type 0, which sets 2. sendOutgoing and handleImageData act only in state 2, and
     * onEntriesReceived ignores updates in state 0.
     */
    public int state;
    /**
     * Serializes processQueue. The processing flag is also checked before locking, so a call made
     * while a pass is running returns at once instead of waiting.
     */
    private Object queueLock = new Object();
    private boolean processing = false;
    public static boolean mediaEnabled = true;
    /**
     * Set by onError type 0. After that, type 3 errors return without a message and type 1 errors
     * show none.
     */
    private boolean connectionFailed;
    /**
     * Set to 2 once start has shown the main screen.
     */
    public int phase = 0;

    /**
     * Uin reported by getCurrentUin when there is no current profile.
     */
    int lastUin = -1;

    /**
     * User agent built by setSessionToken; null until then, and passed to httpClient and
     * connection as the client name.
     */
    private String sessionToken;

    public ContactManager profileStore = null;

    private SessionManager chats;
    /**
     * Received messages waiting for processQueue, which takes at most five of them per pass.
     */
    private Vector pendingMessages;
    /**
     * Presence descriptors from onEntryReceived and onEntriesReceived, applied by processQueue and
     * discarded by onDisconnected.
     */
    private Vector pendingEvents;
    public UserInfoClient userInfoClient = null;
    public HttpClient httpClient;
    public ServerConfig userSettings;
    public ProtocolSession connection;

    private AccountRegistrar accountRegistrar = null;
    private RequestDispatcher requestDispatcher;
    private ContactListSync contactListSync;
    private PersonClient personClient;
    private InvitationService invitationService;
    private NotificationManager notificationHandler;
    private LastConversations lastConversations;
    private ConversationClient conversationClient;
    private SettingsStore settingsStore;
    private AdBanner adBanner;
    private ChannelService channelService;
    private TemplateCache templateCache;
    private ImageCache iconCache;
    /**
     * Contacts and conferences for the recent list; addRecentContact keeps it free of duplicates
     * and deliver rebuilds it.
     */
    private Vector recentContacts;
    /**
     * Integer uin markers. registerContact adds -uin, onContactsChanged swaps it for +uin when the
     * server echoes the contact, and processQueue removes +uin on that contact's next presence
     * update, posting event 39 if the contact is online.
     */
    private Vector ackIds;
    /**
     * Description received in onToken and returned by getStatusDescription.
     */
    private String statusDescription;
    /**
     * Set by start once the main screen is shown; processQueue and ping do nothing before that.
     */
    private boolean started;
    public byte[] imageData;
    /**
     * Banner bytes stored by onBannerLoaded.
     */
    public byte[] avatarData;
    /**
     * Plays the /gg.amr resource on new messages; start creates it, and disconnect closes and
     * clears it.
     */
    private Player ringtonePlayer;
    private InputStream ringtoneStream;
    /**
     * Bit set of one-shot tasks: bit 0 makes applyPendingFlags fetch the last conversations, and
     * resetAccount sets all bits again.
     */
    private int pendingFlags;

    /**
     * Messages waiting for server confirmation. Sent text is keyed by an Integer sequence number
     * (see onMessageAck), uploaded images by the String uin.length.crc (see onAttachmentReceived);
     * attachFiles removes the entry.
     */
    Hashtable pendingByKey;
    /**
     * Decoded images keyed by byte length, '.', crc. handleImageData and onAttachmentLoaded fill
     * it, and releaseMemory clears it.
     */
    public Hashtable imageCache;
    /**
     * Incoming attachments keyed by size, '.', crc, so handleTransferInfo can find the one a peer
     * asks for.
     */
    private Hashtable imagesByKey;

    /**
     * Next sequence number, starting at 1 and shared by sent messages, conference creation and
     * member additions.
     */
    private int seqNo;

    /**
     * Creates the helpers that take this Session after instance is set, so getInstance already
     * works for them; the connection and the network services are built later in start.
     */
    public Session() {
        seqNo = 1;
        recentContacts = new Vector(5, 2);
        ackIds = new Vector(5, 2);
        statusDescription = "";
        started = false;
        imageData = null;
        avatarData = null;
        ringtonePlayer = null;
        pendingFlags = Integer.MAX_VALUE;
        pendingByKey = new Hashtable();
        imageCache = new Hashtable();
        imagesByKey = new Hashtable();
        instance = this;
        state = 0;
        DateTextUtil.initFoldTable();
        profileStore = new ContactManager(this);
        chats = new SessionManager(this);
        pendingMessages = new Vector();
        pendingEvents = new Vector();
        userInfoClient = new UserInfoClient(this);
        userSettings = new ServerConfig(this);
        templateCache = new TemplateCache();
        iconCache = new ImageCache();
        httpClient = new HttpClient();
        // sessionToken is still null here. setSessionToken later pushes the real value to both
        // httpClient and connection.
        httpClient.setUserAgent(sessionToken);
        httpClient.setMode((byte) 0);
        // Device type 7 builds with either of two appDescription values get one fixed host
        // override and return at once, skipping the checks below. Other descriptions select a
        // different override or none.
        if (Toolkit.DEVICE_TYPE == 7) {
            if (AppConstants.appDescription.equals("mggPlus") || AppConstants.appDescription.equals("mggTrzy")) {
                httpClient.setHostOverride("gateway1.example", "203.0.113.16:8080");
                return;
            }
        }
        if (AppConstants.appDescription.equals("mggOrange")) {
            httpClient.setHostOverride("gateway2.example", "203.0.113.72");
        } else if (AppConstants.appDescription.equals("mggEra") || AppConstants.appDescription.equals("mggHeyah")) {
            httpClient.setHostOverride("gateway3.example", "gateway4.example");
        }
    }

    /**
     * Difference between the server's timezone offset from ServerConfig and the local one at the
     * current server-adjusted time; the date and time formatters use it.
     */
    public final int serverClock() {
        return userSettings.getTimezoneOffset() - DateTextUtil.getTimezoneOffset(System.currentTimeMillis() + serverTimeOffset);
    }

    /**
     * Prefers device.model and otherwise uses microedition.platform up to the first '/', so
     * "X100/2.0" gives "X100". Returns null when neither property exists.
     */
    public static String deviceModel() {
        String model = System.getProperty("device.model");
        if (model == null) {
            model = System.getProperty("microedition.platform");
            if (model != null) {
                int slashIndex = model.indexOf('/');
                if (slashIndex >= 0) {
                    model = model.substring(0, slashIndex);
                }
            }
        }
        return model;
    }

    /**
     * Can run before start. The null checks update whichever of httpClient and connection exist,
     * and configureConnection applies the token again later.
     */
    public final void setSessionToken(String agent) {
        sessionToken = CodedInputStream.buildUserAgent(agent);
        if (httpClient != null) {
            httpClient.setUserAgent(sessionToken);
        }
        if (connection != null) {
            connection.setClientName(sessionToken);
        }
    }

    /**
     * Builds the server URL from the config's app message address plus ssl=1, the URL-encoded
     * token as version and an empty fmnumber value. changeStatusTo calls it before every status
     * change, so config or token changes take effect.
     */
    private void configureConnection() {
        connection.setClientName(sessionToken);
        String url = userSettings.getAppMsg();
        StringBuffer sb = new StringBuffer();
        sb.append(url);
        sb.append("?ssl=1&version=");
        sb.append(ByteCodec.urlEncode(sessionToken));
        sb.append("&fmnumber=");
        connection.setServerUrl(sb.toString());
    }

    /**
     * Logs in by the numeric uin when the profile has a positive one, else by its display id; the
     * password is decoded from the profile's stored form.
     */
    public final void requestProfile(UserRecord profile) {
        if (profile.uin > 0) {
            connection.setUin(new UnifiedUserId(profile.uin));
        } else {
            connection.setUin(new UnifiedUserId(profile.getDisplayId()));
        }
        connection.setPassword(profile.decodePassword());
    }

    public static final Session getInstance() {
        return instance;
    }

    public static final boolean isHiddenBuild() {
        if (Toolkit.getMemoryLevel() == 563200) {
            return true;
        }
        return false;
    }

    /**
     * Must run before start. It opens the profile store over the chat manager, then loads the
     * config for the keyed profile (or for null), the template cache and the icon cache. Returns
     * what loadConfig reports; exceptions from loading propagate.
     */
    public final boolean login() throws Exception {
        profileStore.start(chats);
        UserRecord profile = null;
        if (accountKey != null && accountKey.length() > 0) {
            profile = ContactManager.loadProfile(accountKey);
        }
        boolean result = userSettings.loadConfig(profile, true);
        templateCache.load();
        iconCache.load();
        return result;
    }

    /**
     * Builds the connection and all services, waits until a top window exists, then selects an
     * account. No profile raises event 22, several profiles without a matching accountKey raise
     * 18, and a profile without a stored password raises 20. With a stored password, the account
     * is switched and the first status change is sent. Returns 0.
     */
    public final int start(final MainScreen listener) {
        int result = 0;
        uiListener = listener;
        String gateway = userSettings.getWapgw();
        connection = new ProtocolSession(this, httpClient);
        configureConnection();
        if (gateway != null && gateway.length() > 0) {
            connection.setProxy(gateway);
        }
        connection.requestReconnect(true);
        connection.setDefaultFlags(262160);
        String initialStatus = AppConstants.defaultDescriptionText;
        requestDispatcher = new RequestDispatcher(this);
        contactListSync = new ContactListSync(this, this);
        personClient = new PersonClient(this);
        conversationClient = new ConversationClient(this);
        settingsStore = new SettingsStore(this);
        adBanner = new AdBanner(this, this);
        invitationService = new InvitationService(this);
        notificationHandler = new NotificationManager(this, this);
        lastConversations = new LastConversations(this);
        channelService = new ChannelService(this);
        // Polls in 100 ms steps because listener.refresh below needs the top window; an interrupt
        // just retries.
        while (Toolkit.getTopWindow() == null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }
        listener.refresh();
        started = true;
        phase = 2;
        // The player is made once. A missing resource or an unsupported format leaves it null, and
        // message sounds are then skipped.
        if (ringtonePlayer == null) {
            try {
                ringtoneStream = getClass().getResourceAsStream("/gg.amr");
                ringtonePlayer = Manager.createPlayer(ringtoneStream, "audio/amr");
            } catch (Exception e) {
            }
        }
        Vector profiles = profileStore.listProfiles();
        if (profiles == null) {
            profiles = new Vector();
        }
        if (profiles.size() == 0) {
            notifyUi(22, null);
        } else if (profiles.size() > 1) {
            UserRecord selected = null;
            if (accountKey != null && accountKey.length() > 0) {
                selected = ContactManager.loadProfile(accountKey);
            }
            if (selected == null) {
                notifyUi(18, null);
            } else if (!selected.hasEncodedPassword()) {
                switchAccount(selected);
                notifyUi(20, null);
            } else {
                switchAccount(selected);
                requestProfile(selected);
                // getStatusCode may return 35, which changeStatusTo replaces with the profile's
                // last status because adjust is true.
                changeStatusTo(getStatusCode(), selected.getNick(), true);
            }
        } else {
            UserRecord selected = (UserRecord) profiles.elementAt(0);
            switchAccount(selected);
            if (selected.hasEncodedPassword()) {
                requestProfile(selected);
                changeStatusTo(getStatusCode(), selected.getNick(), true);
            } else {
                notifyUi(20, null);
            }
        }
        notifyUi(25, null);
        return result;
    }

    public final boolean areEmoticonsShown() {
        return emoticonsShown;
    }

    /**
     * Only a real change is applied, so the emoticon manager and the view (event 50) are left
     * alone when the value is the same.
     */
    public final void setEmoticonsShown(boolean shown) {
        if (emoticonsShown != shown) {
            emoticonsShown = shown;
            EmoticonManager.getInstance().setVisible(shown);
            notifyUi(50, null);
        }
    }

    public final String getCurrentAccountName() {
        UserRecord profile = profileStore.profile;
        return profile != null ? profile.getNick() : null;
    }

    /**
     * Statuses 1 and 21 count as unavailable; every other value counts as available.
     */
    public static final boolean isAvailableStatus(int status) {
        return !(status == 1 || status == 21);
    }

    public final boolean isConnected() {
        if (connection != null && isAvailableStatus(connection.getStatus())) {
            return true;
        }
        return false;
    }

    /**
     * Each char becomes two bytes, low byte first, and then every byte is XORed with one mask. The
     * mask is the low byte of timestamp, or '{' when that byte is 0: timestamp 0x1234 gives mask
     * 0x34, and 0x1200 gives '{'. decodeText with the same timestamp reverses it; errors are
     * swallowed and the bytes filled so far are returned.
     */
    public static byte[] encodeText(String text, int timestamp) {
        char[] chars = text.toCharArray();
        byte[] encoded = new byte[chars.length << 1];
        try {
            byte mask = (byte) timestamp;
            if (mask == 0) {
                 mask = (byte) (timestamp & 0xFF00);
            }
            if (mask == 0) {
                 mask = (byte) (timestamp & 0xFF0000);
            }
            if (mask == 0) {
                 mask = '{';
            }
            packChars(encoded, 0, chars, 0, chars.length);
            for (int i = 0; i < encoded.length; i++) {
                encoded[i] = (byte) (encoded[i] ^ (mask & 0xFF));
            }
        } catch (Exception e) {}
        return encoded;
    }

    /**
     * Reverses encodeText for the same timestamp. A trailing odd byte is ignored because the char
     * count is length / 2; null input gives null.
     */
    public static String decodeText(byte[] encoded, int timestamp) {
        if (encoded == null) {
            return null;
        }
        char[] chars = new char[encoded.length / 2];
        try {
            byte[] data = new byte[encoded.length];
            byte mask = (byte) timestamp;
            if (mask == 0) {
                 mask = (byte) (timestamp & 0xFF00);
            }
            if (mask == 0) {
                 mask = (byte) (timestamp & 0xFF0000);
            }
            if (mask == 0) {
                 mask = '{';
            }
            for (int i = 0; i < encoded.length; i++) {
                data[i] = (byte) (encoded[i] ^ (mask & 0xFF));
            }
            unpackChars(chars, data, 0, chars.length);
        } catch (Exception e) {}
        return new String(chars);
    }

    /**
     * Replaces each %d in the configured voice gateway text with number.
     */
    public static String formatVoiceGateway(int number) {
        return DateTextUtil.replaceAll(AppConstants.voiceGatewayFormatText, "%d", String.valueOf(number));
    }

    /**
     * payload holds a first token that is skipped, then size and crc. For example, size 2048 and
     * crc 777 look up key "2048.777", the key onMessageReceived stored the attachment under, and
     * send that attachment to uin. Unknown keys are ignored.
     */
    public final void handleTransferInfo(int uin, String payload) {
        Tokenizer tokenizer = new Tokenizer(payload);
        tokenizer.skipToken();
        int size = DateTextUtil.parseInt(tokenizer.nextToken());
        int crc = DateTextUtil.parseInt(tokenizer.nextToken());
        Attachment attachment;
        if ((attachment = (Attachment) imagesByKey.get(new StringBuffer().append(size).append('.').append(crc).toString())) != null) {
            connection.sendTransferRequest(uin, attachment);
        }
    }

    /**
     * Uploads an image to a contact, in state 2 only. imageSizeLimit is read as an unsigned byte
     * in KiB, with 0 meaning no limit: with limit 100, 150000 bytes is 146 KiB and is refused with
     * tooBigText. On success the decoded image is cached and a "<img;length;crc>" message is added
     * to the chat, then kept in pendingByKey under uin.length.crc until onAttachmentReceived
     * confirms it.
     */
    public final void handleImageData(int uin, byte[] data) {
        if (state == 2 && data != null && data.length > 0) {
            Chat contact = getContactById(uin);
            if (contact == null) {
                return;
            }
            if (contact.imageSizeLimit == 0 || DateTextUtil.unsignedByte(contact.imageSizeLimit) >= data.length / 1024) {
                Attachment attachment = connection.sendDataChunk(uin, data);
                imageCache.put(data.length + "." + attachment.getCrc(), Image.createImage(data, 0, data.length));
                Message message = null;
                StringBuffer sb = new StringBuffer();
                sb.append("<img;").append(data.length).append(';').append(attachment.getCrc()).append('>');
                message = new Message(contact, sb.toString(), uin, false);
                pendingByKey.put(new StringBuffer().append(uin).append('.').append(attachment.getData().length).append('.').append(attachment.getCrc()).toString(), message);
                notifyUi(24, chats.addOutgoing(message));
            } else {
                postUi(33, AppConstants.tooBigText);
            }
        }
    }

    public final Vector getContacts() {
        return profileStore.sortContacts();
    }

    public final Chat getContactById(int id) {
        return profileStore.findContactById(id);
    }

    /**
     * A new contact gets flag 1 plus flags. PersonInfo data is requested only for a positive uin, and
     * the server is told only while online.
     */
    public final Chat getOrAddContact(int id, int flags) {
        Chat contact = profileStore.findContactById(id);
        if (contact == null) {
            contact = new Chat(id);
            contact.addFlag(1 | flags);
            profileStore.addContact(contact);
            if (contact.getUin() > 0) {
                personClient.requestPerson(this, contact.getUin());
            }
            if (connection.isOnline() && contact.getUin() > 0) {
                connection.addNotify(toProtocolContact(contact));
            }
        }
        return contact;
    }

    /**
     * Marks the contact as a friend and records a -uin marker in ackIds, added only once, so the
     * server's echo in onContactsChanged can be matched. Then saves the contact and pushes the
     * active changes.
     */
    public final void registerContact(Chat contact) {
        contact.setProperty(ContactField.flagFriendKey, "1");
        Integer marker = new Integer(-contact.getUin());
        if (!ackIds.contains(marker)) {
            ackIds.addElement(marker);
        }
        profileStore.updateContact(contact);
        refreshContactsView();
        notifyUi(25, null);
    }

    /**
     * Drops the chat for oldId first. When the store has no contact to replace, the updated
     * contact is registered as a new one instead.
     */
    public final void updateContactEntry(int oldId, Chat updated) {
        chats.removeSession(oldId);
        Chat result = profileStore.replaceContact(updated);
        if (result != null) {
            refreshContactsView();
            notifyUi(25, null);
        } else {
            registerContact(updated);
        }
    }

    /**
     * Marks the contact deleted and, while online, stops presence notification for a positive uin.
     * It then gets flag 1, the flag getOrAddContact gives new contacts and toProtocolContact
     * reports as hidden.
     */
    public final void removeContact(Chat contact) {
        profileStore.markContactDeleted(contact);
        if (connection.isOnline() && contact.getUin() > 0) {
            connection.removeNotify(toProtocolContact(contact));
        }
        refreshContactsView();
        contact.addFlag(1);
        notifyUi(25, null);
    }

    public final Conference findEntryById(long id) {
        return profileStore.findConference(id);
    }

    /**
     * Looks the conference up and creates a nameless one when it is missing; addConference is
     * called in both cases.
     */
    private Conference getOrCreateEntry(long id) {
        Conference entry = profileStore.findConference(id);
        if (entry == null) {
            entry = new Conference(id, null);
        }
        profileStore.addConference(entry);
        return entry;
    }

    /**
     * Saves the outgoing profile only when a different one replaces it. Then empties chats,
     * contacts and the UI list before installing the new profile, which may be null, and raising
     * event 19.
     */
    public final void switchAccount(UserRecord profile) {
        UserRecord current = profileStore.profile;
        if (current != null && profile != current && current != null) {
            saveAccount(current);
        }
        chats.clearSessions();
        profileStore.clearContacts();
        uiListener.resetContactList();
        profileStore.setProfile(profile);
        notifyUi(19, profile);
    }

    public final int saveAccount(UserRecord profile) {
        return profileStore.saveProfile(profile);
    }

    /**
     * profileId is compared case-insensitively with the current uin as text. On a match the
     * account is switched to none before the three record stores named prof-, contacts2v and
     * groups2v followed by the id are deleted.
     */
    public final void removeAccountData(String profileId) {
        UserRecord current = profileStore.profile;
        if (current != null && String.valueOf(current.uin).equalsIgnoreCase(profileId)) {
            switchAccount(null);
        }
        new RecordStoreWrapper(new StringBuffer("prof-").append(profileId).toString()).deleteStore();
        new RecordStoreWrapper(new StringBuffer("contacts2v").append(profileId).toString()).deleteStore();
        new RecordStoreWrapper(new StringBuffer("groups2v").append(profileId).toString()).deleteStore();
    }

    public final Vector getProfiles() {
        return profileStore.listProfiles();
    }

    public final UserRecord getCurrentProfile() {
        return profileStore.profile;
    }

    public final Vector getChats() {
        return chats.getSessions();
    }

    public final ChatSession findSessionById(long id) {
        return chats.findSession(id);
    }

    /**
     * Contacts for which hasFlag(1088) is true are not added to the recent list; the chat is
     * created when it is missing.
     */
    public final ChatSession sessionFor(Contact contact) {
        if (contact != null && (!contact.hasFlag(1088))) {
            addRecentContact(contact);
        }
        return chats.getOrCreateSession(contact);
    }

    public final boolean removeSessionById(long id) {
        return chats.removeSession(id);
    }

    /**
     * Reads the singleton, so a Session must have been constructed.
     */
    public static final int getState() {
        return instance.state;
    }

    public final int dispatchOutgoing(Contact source, Message message) {
        return sendOutgoing(source, message, true);
    }

    /**
     * Acts only when a chat exists: it leaves the conference, passing the status of the last
     * message (0 for an empty chat), and removes the first matching recent entry.
     */
    public final void refreshEntry(Conference entry) {
        ChatSession session = findSessionById(entry.getNumber());
        if (session != null) {
            int status = session.messages.size() > 0 ? ((Message) session.messages.lastElement()).status : 0;
            connection.leaveConference(entry.getNumber(), status);
            for (int i = 0; i < recentContacts.size(); i++) {
                Contact existing = (Contact) recentContacts.elementAt(i);
                if (existing.isSameAs(entry)) {
                    recentContacts.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns 1 when source is null or the state is not 2, and 0 once the message is added to its
     * chat. With force, the message gets the next seqNo as its status and is kept in pendingByKey
     * under that Integer until onMessageAck confirms it. Without force, the message is only
     * marked with flag 2 and nothing is sent. A chat contact with a negative uin is never sent to
     * but still gets the message added to its chat.
     */
    private int sendOutgoing(Contact source, Message message, boolean force) {
        if (source == null) {
            return 1;
        }
        if (state == 2) {
            String payload = message.label;
            if (source.getType() == 1) {
                Chat contact = (Chat) source;
                if (contact.getUin() >= 0) {
                    if (force) {
                        message.status = seqNo++;
                        pendingByKey.put(new Integer(message.status), message);
                        connection.sendChatMessage(contact.getUin(), payload, message.status);
                        unreadCount++;
                    } else {
                        message.addFlag(2);
                    }
                }
            } else if (source.getType() == 2) {
                if (force) {
                    Conference entry = (Conference) source;
                    message.status = seqNo++;
                    pendingByKey.put(new Integer(message.status), message);
                    connection.sendConferenceMessage(entry.getNumber(), payload, message.status);
                    unreadCount++;
                } else {
                    message.addFlag(2);
                }
            }
            notifyUi(24, chats.addOutgoing(message));
            return 0;
        }
        return 1;
    }

    /**
     * Applies the status locally and also sends it to the server.
     */
    public final void setStatus(byte status, String description) {
        applyStatus(status, description, true);
    }

    /**
     * remote is false when the server reported the change (onEntryReceived for the own uin), so it
     * is not sent back. Without a profile only event 18 is raised. Unless the status normalizes to
     * 1, it is stored as the profile's flags, which changeStatusTo restores for code 35; while
     * online, the description is saved as the profile nick.
     */
    private void applyStatus(byte status, String description, boolean remote) {
        UserRecord profile = profileStore.profile;
        if (profile == null) {
            notifyUi(18, null);
            return;
        }
        if (ProtocolSession.normalizeStatus(status) != 1) {
            profile.setFlags(status);
        }
        if (connection.isOnline()) {
            profile.setNick(description);
            profileStore.saveProfile(getCurrentProfile());
        }
        if (remote) {
            changeStatusTo(status, description, false);
            // Copies the own status onto the own contact entry, if the own uin is in the list.
            if (profile.uin != -1) {
                Chat contact = getContactById(profile.uin);
                if (contact != null) {
                    contact.status = status;
                    contact.description = description;
                    profileStore.insertSorted(contact);
                }
            }
        }
        notifyUi(30, null);
    }

    /**
     * Applies queued input in three steps: up to five received messages, then all queued presence
     * updates, then typing timeouts for the chats. Any exception ends the pass silently, and
     * processing is cleared afterwards either way.
     */
    public final void processQueue() {
        if (processing) {
            return;
        }
        synchronized (queueLock) {
            processing = true;
            try {
                Vector ids;
                int count;
                if (started) {
                    if (pendingMessages.size() <= 0) {
                        count = 0;
                    } else {
                        count = 0;
                        // count++ != 5 lets counts 0 to 4 through, so at most five messages are
                        // taken per pass; the rest wait for the next ping.
                        while (pendingMessages.size() > 0 && count++ != 5) {
                            Message pending = (Message) pendingMessages.elementAt(0);
                            pendingMessages.removeElementAt(0);
                            if (pending.contact != null) {
                                // A message for a contact with flag 1024 raises event 55 and ends
                                // the message step for this pass.
                                if (pending.contact.hasFlag(1024)) {
                                    notifyUi(55, chats.addReceived(pending));
                                    break;
                                }
                            } else {
                                // A message from an unknown sender creates a contact first, so
                                // every queued message reaches a chat.
                                pending.contact = getOrAddContact(pending.senderUin, 0);
                            }
                            ChatSession session = chats.addReceived(pending);
                            session.setTyping(false);
                            notifyUi(44, session);
                            // No vibration or sound while the own status normalizes to 33, the
                            // code getStatusCode gives for statusMode 5. With notifyAlways off,
                            // only the first pending message of a chat gives an alert.
                            if (ProtocolSession.normalizeStatus(connection.getStatus()) != 33) {
                                if (notifyAlways || session.getPendingCount() == 1) {
                                    if (vibrate) {
                                        Toolkit.vibrate(1000);
                                    }
                                    if (playSound && ringtonePlayer != null) {
                                        try {
                                            ringtonePlayer.start();
                                        } catch (MediaException e) {}
                                    }
                                }
                            }
                        }
                    }
                    if (pendingEvents.size() > 0) {
                        // More than three updates are applied without re-sorting each contact; the
                        // sort is invalidated once at the end instead.
                        boolean bulk = pendingEvents.size() > 3;
                        while (pendingEvents.size() > 0) {
                            UserDescriptor status = (UserDescriptor) pendingEvents.elementAt(0);
                            pendingEvents.removeElementAt(0);
                            int flags = 0;
                            // Flag 2 is used when the alternate server setting is on and the
                            // descriptor has flag 1 or 131072, and flag 0x100 when it has flag 8.
                            // Both are ORed into the contact's flags and never cleared here.
                            if (AppConstants.altServerFlag && (status.hasFlag(1) || status.hasFlag(131072))) {
                                flags = 2;
                            }
                            if (status.hasFlag(8)) {
                                flags |= 0x100;
                            }
                            Chat contact = profileStore.findContactById(status.getUin());
                            if (contact != null) {
                                contact.status = status.getType();
                                contact.description = status.getDescription();
                                contact.flags |= flags;
                                contact.imageSizeLimit = status.getStatus();
                            }
                            if (!bulk && contact != null) {
                                profileStore.insertSorted(contact);
                            }
                            // A +uin marker means the contact was just added and confirmed. Its
                            // first presence update removes the marker and, if the contact is
                            // online and lacks flag 0x100, posts event 39.
                            if (contact != null && ackIds.size() > 0) {
                                Integer marker = new Integer(status.getUin());
                                if (ackIds.contains(marker)) {
                                    ackIds.removeElement(marker);
                                    if (!contact.isOffline() && (flags & 0x100) == 0) {
                                        postUi(39, contact);
                                    }
                                }
                            }
                        }
                        if (bulk) {
                            profileStore.invalidateSort();
                        }
                        notifyUi(25, null);
                    }
                    // Typing state of one-to-one chats: a stale incoming indicator is cleared with
                    // event 48, and a stale outgoing wait sends the typing notice with the chat's
                    // state.
                    ids = chats.getSessions();
                    for (int i = 0; i < ids.size(); i++) {
                        ChatSession session = (ChatSession) ids.elementAt(i);
                        if (session != null) {
                            Contact contact = session.getContact();
                            if (contact.getType() == 1) {
                                if (session.isTypingStale()) {
                                    session.setTyping(false);
                                    notifyUi(48, session);
                                } else if (session.isWaitingStale()) {
                                    connection.sendTypingNotice(((Chat) contact).getUin(), (short) session.state);
                                    session.setWaiting(false);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            processing = false;
        }
    }

    /**
     * Appends contact unless an entry isSameAs it, keeping the order of first addition.
     */
    private void addRecentContact(Contact contact) {
        boolean exists = false;
        for (int i = 0; i < recentContacts.size(); i++) {
            Contact c = (Contact) recentContacts.elementAt(i);
            if (c.isSameAs(contact)) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            recentContacts.addElement(contact);
        }
    }

    /**
     * Shallow copy, so the caller can iterate while recentContacts changes.
     */
    public final Vector getRecentContacts() {
        Vector copy = new Vector(recentContacts.size());
        for (int i = 0; i < recentContacts.size(); i++) {
            copy.addElement(recentContacts.elementAt(i));
        }
        return copy;
    }

    /**
     * flush saves the current profile and the config first. Then the status is set to 1 with the
     * connection's current description and the ringtone player is released; start will create it
     * again.
     */
    public final void disconnect(boolean flush) {
        if (flush) {
            profileStore.saveCurrentProfile();
            profileStore.saveConfig();
        }
        if (connection != null) {
            changeStatusTo((byte) 1, connection.getStatusDescription(), false);
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.close();
            ringtonePlayer = null;
            ringtoneStream = null;
        }
    }

    /**
     * Total traffic of both clients in KiB with three decimals. 1536 bytes give 1 and 512 * 1000 /
     * 1024 = 500, so "1.500"; 1030 bytes give fraction 5, padded to "1.005".
     */
    public final String getSizeText() {
        int total = httpClient.getBytesReceived() + connection.getBytesSent() + httpClient.getBytesSent() + connection.getBytesReceived();
        String whole = "";
        String fraction = "";
        try {
            whole = String.valueOf(total / 1024);
            fraction = String.valueOf((total % 1024) * 1000 / 1024);
        } catch (Exception e) {}
        while (fraction.length() < 3) {
            fraction = new StringBuffer().append("0").append(fraction).toString();
        }
        return new StringBuffer().append(whole).append('.').append(fraction).toString();
    }

    /**
     * Bytes sent by both clients, formatted like getSizeText.
     */
    public final String getSentText() {
        int sent = httpClient.getBytesSent() + connection.getBytesSent();
        String whole = "";
        String fraction = "";
        try {
            whole = String.valueOf(sent / 1024);
            fraction = String.valueOf(((sent % 1024) * 1000) / 1024);
        } catch (Exception e) {}
        while (fraction.length() < 3) {
            fraction = new StringBuffer().append("0").append(fraction).toString();
        }
        return new StringBuffer().append(whole).append('.').append(fraction).toString();
    }

    /**
     * Bytes received by both clients, formatted like getSizeText.
     */
    public final String getReceivedText() {
        int received = httpClient.getBytesReceived() + connection.getBytesReceived();
        String whole = "";
        String fraction = "";
        try {
            whole = String.valueOf(received / 1024);
            fraction = String.valueOf(((received % 1024) * 1000) / 1024);
        } catch (Exception e) {}
        while (fraction.length() < 3) {
            fraction = new StringBuffer().append("0").append(fraction).toString();
        }
        return new StringBuffer().append(whole).append('.').append(fraction).toString();
    }

    /**
     * Drops messages whose sender is a blocked chat contact; conference messages and messages
     * without a contact are queued unchecked.
     */
    private void queueMessage(Message message) {
        if (message.contact != null && message.contact.getType() == 1) {
            Chat contact = profileStore.findContactById(message.senderUin);
            if (contact != null && contact.isBlocked()) {
                return;
            }
        }
        pendingMessages.addElement(message);
    }

    /**
     * Rebuilds count chars from byte pairs, low byte at the even index, each byte taken as 0 to
     * 255: bytes 0x41, 0x00 give 'A'.
     */
    public static void unpackChars(char[] target, byte[] source, int offset, int count) {
        int length = 0;
        int index = 0;
        for (int i = 0; i < count; i++) {
            int hi = source[0 + (i << 1) + 1];
            if (hi < 0) {
                hi += 256;
            }
            int lo = source[0 + (i << 1)];
            if (lo < 0) {
                lo += 256;
            }
            target[i] = (char) ((hi << 8) | lo);
        }
    }

    /**
     * Writes each char as two bytes, low byte first, so 'A' becomes 0x41, 0x00. A target that is
     * too short stops the copy silently and keeps the bytes written so far.
     */
    public static void packChars(byte[] target, int offset, char[] source, int sourceOffset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                char value = source[i];
                target[i * 2] = (byte) value;
                target[i * 2 + 1] = (byte) (value >> 8);
            }
        } catch (Exception e) {}
    }

    /**
     * Sets the store's contact flag for this uin, pushes the active changes and refreshes the list
     * with event 25; the three methods below follow the same steps.
     */
    public final void enableContactFlag(Chat contact) {
        profileStore.setContactFlag(contact.getUin(), true);
        refreshContactsView();
        notifyUi(25, null);
    }

    public final void disableContactFlag(Chat contact) {
        profileStore.setContactFlag(contact.getUin(), false);
        refreshContactsView();
        notifyUi(25, null);
    }

    public final void hideContact(Chat contact) {
        profileStore.setContactHidden(contact.getUin(), true);
        refreshContactsView();
        notifyUi(25, null);
    }

    public final void showContact(Chat contact) {
        profileStore.setContactHidden(contact.getUin(), false);
        refreshContactsView();
        notifyUi(25, null);
    }

    /**
     * Delivers the event synchronously through handleEvent. Exceptions from the screen are
     * swallowed, so a UI failure does not abort the protocol callback, while Errors such as
     * OutOfMemoryError still propagate.
     */
    public final void notifyUi(int type, Object data) {
        try {
            try {
                if (uiListener != null) {
                    uiListener.handleEvent(type, data);
                }
            } catch (Exception e) {}
        } catch (Error e) {
            throw e;
        }
    }

    /**
     * Same rules as notifyUi, but hands the event to postEvent.
     */
    public final void postUi(int type, Object data) {
        try {
            try {
                if (uiListener != null) {
                    uiListener.postEvent(type, data);
                }
            } catch (Exception e) {}
        } catch (Error e) {
            throw e;
        }
    }

    /**
     * Server-adjusted time formatted with style 2; getDateText uses style 1.
     */
    public final String getTimeText() {
        return DateTextUtil.formatTimestamp(System.currentTimeMillis() + serverTimeOffset, serverClock(), (byte) 2);
    }

    public final String getDateText() {
        return DateTextUtil.formatTimestamp(System.currentTimeMillis() + serverTimeOffset, serverClock(), (byte) 1);
    }

    /**
     * Falls back to lastUin, initially -1, when there is no current profile.
     */
    public final int getCurrentUin() {
        int uin = -1;
        try {
            uin = profileStore.profile.uin;
        } catch (Exception e) {
            uin = lastUin;
        }
        return uin;
    }

    /**
     * Maps statusMode to the status sent at start: 2 gives 23, 3 gives 2, 4 gives 3, 5 gives 33
     * and 6 gives 20. 1 or any other value gives 35, which changeStatusTo resolves to the last
     * saved status.
     */
    public final byte getStatusCode() {
        switch (statusMode) {
            case 2:
                return 23;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 33;
            case 6:
                return 20;
            default:
                return 35;
        }
    }

    public final void setAwayTimeoutIndex(int index) {
        awayTimeoutIndex = index;
    }

    public final int getAwayTimeoutIndex() {
        return awayTimeoutIndex;
    }

    /**
     * Away periods for awayTimeoutIndex: 1 is 30 s, rising to 10 min at 5. 6 is Long.MAX_VALUE,
     * which idle time cannot exceed, so auto-away never starts; any other index falls back to 2
     * min.
     */
    public static long timeoutMillis(int index) {
        switch (index) {
            case 1:
                return 30000L;
            case 2:
                return 60000L;
            case 3:
                return 120000L;
            case 4:
                return 300000L;
            case 5:
                return 600000L;
            case 6:
                return Long.MAX_VALUE;
            default:
                return 120000L;
        }
    }

    public final long getAwayTimeout() {
        return timeoutMillis(awayTimeoutIndex);
    }

    /**
     * Limits how often ping checks the idle time; with no timer, the check runs on every ping.
     */
    public final void setActivityTimer(Throttle timer) {
        activityTimer = timer;
    }

    /**
     * Called by the UI every few frames and before a message is sent. Delivers what processQueue
     * holds, and each time the activity timer is due checks the idle time against the away
     * period: longer idle enters auto-away, anything shorter leaves it.
     */
    public final void ping() {
        processQueue();
        if (started && (activityTimer == null || activityTimer.isDue())) {
            if (Toolkit.getIdleMillis() > getAwayTimeout()) {
                enterAutoAway();
            } else {
                leaveAutoAway();
            }
        }
    }

    /**
     * Used heap above which releaseMemory is asked for: 50 KiB below the current heap size.
     */
    public final long getMemoryLimit() {
        return Runtime.getRuntime().totalMemory() - 51200L;
    }

    /**
     * Drops the decoded message images, which are fetched again on demand, and the laid-out
     * message view (event 50). Runs once until restoreMemory.
     */
    public final void releaseMemory() {
        if (memoryReleased) {
            return;
        }
        memoryReleased = true;
        imageCache.clear();
        notifyUi(50, null);
        System.gc();
    }

    public final boolean isMemoryReleased() {
        return memoryReleased;
    }

    /**
     * Shows the messages of the open chat again (event 48 for each chat).
     */
    public final void restoreMemory() {
        memoryReleased = false;
        Vector sessions = chats.getSessions();
        for (int i = 0; i < sessions.size(); i++) {
            notifyUi(48, sessions.elementAt(i));
        }
    }

    public final boolean isAutoAway() {
        return autoAway;
    }

    /**
     * Does nothing while records are pending (onOtherConnections) or when already away. Only
     * statuses 2 and 4 switch to 3.
     */
    public final void enterAutoAway() {
        if (autoAway || pendingCount > 0) {
            return;
        }
        byte status = connection.getStatus();
        if (status == 2 || status == 4) {
            changeStatusTo((byte) 3, profileStore.profile.getNick(), false);
            autoAway = true;
        }
    }

    /**
     * Restores status 2 only from 3 or 5, so a status chosen meanwhile is kept; the auto-away mark
     * is cleared either way.
     */
    public final void leaveAutoAway() {
        if (autoAway) {
            byte status = connection.getStatus();
            if (status == 3 || status == 5) {
                changeStatusTo((byte) 2, profileStore.profile.getNick(), false);
            }
            autoAway = false;
        }
    }

    /**
     * Before going online from a status that normalizes to 1, the server config is reloaded for
     * the current profile and the header image updated; if loading throws, nothing is sent. A
     * flavor token from the config turns on token login, and the URL is rebuilt before the status
     * goes out.
     */
    public final void changeStatusTo(byte status, String description, boolean adjust) {
        // 35 is getStatusCode's "previous status" (start-up setting 1): the profile's last status.
        if (adjust && status == 35) {
            status = getCurrentProfile().getFlags();
        }
        if (ProtocolSession.normalizeStatus(connection.getStatus()) == 1 && ProtocolSession.normalizeStatus(status) != 1) {
            try {
                userSettings.loadConfig(getCurrentProfile(), false);
            } catch (Exception e) {
                return;
            }
            uiListener.updateHeaderImage();
        }
        String token = userSettings.getFlavorToken();
        if (token != null && token.length() > 0) {
            connection.setLoginToken(token);
            connection.enableLoginToken(true);
        }
        configureConnection();
        connection.changeStatus(status, description);
    }

    public final void changeStatusSilently(byte status, String description) {
        changeStatusTo(status, description, false);
    }

    /**
     * key is either the Integer sequence number from sendOutgoing or the String uin.length.crc
     * from handleImageData. A found message gets flag 2 and the tags, leaves the table and is
     * posted as event 40; unknown keys are ignored.
     */
    private void attachFiles(Object key, NumberedText[] files) {
        Message message;
        if ((message = (Message) pendingByKey.get(key)) != null) {
            message.addFlag(2);
            message.setTags(files);
            pendingByKey.remove(key);
            postUi(40, message);
        }
    }

    /**
     * Pushes the store's active contacts to the server list only when there are any.
     */
    private void refreshContactsView() {
        ChatList list = profileStore.getActiveContacts();
        if (list.size() > 0) {
            contactListSync.pushContactChanges(list);
        }
    }

    public final String getStatusDescription() {
        return statusDescription;
    }

    /**
     * Created on first use and reused afterwards.
     */
    public final AccountRegistrar getAccountRegistrar() {
        if (accountRegistrar == null) {
            accountRegistrar = new AccountRegistrar(this);
        }
        return accountRegistrar;
    }

    public final RequestDispatcher getRequestDispatcher() {
        return requestDispatcher;
    }

    public final PersonClient getPersonClient() {
        return personClient;
    }

    public final InvitationService getInvitationService() {
        return invitationService;
    }

    public final NotificationManager getNotificationHandler() {
        return notificationHandler;
    }

    public final ConversationClient getConversationClient() {
        return conversationClient;
    }

    public final SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public final AdBanner getAdBanner() {
        return adBanner;
    }

    public final ChannelService getChannelService() {
        return channelService;
    }

    public final TemplateCache getTemplateCache() {
        return templateCache;
    }

    public final ImageCache getIconCache() {
        return iconCache;
    }

    public final Vector getActiveNotifications() {
        return notificationHandler.getActiveNotifications();
    }

    public static EmoticonManager getEmoticonManager() {
        return EmoticonManager.getInstance();
    }

    /**
     * Takes the account offline and forgets the recent contacts and ack markers. pendingFlags is
     * re-armed, so the next applyPendingFlags fetches the last conversations again.
     */
    public final void resetAccount() {
        changeStatusTo((byte) 1, connection.getStatusDescription(), false);
        recentContacts.removeAllElements();
        ackIds.removeAllElements();
        pendingFlags = Integer.MAX_VALUE;
    }

    /**
     * Runs the task for bit 0 if it is set, then clears bit 0 and the sign bit. After resetAccount
     * the first call fetches the last conversations, and later calls do nothing.
     */
    public final void applyPendingFlags(int startIndex) {
        switch (pendingFlags & 1) {
            case 1:
                lastConversations.fetchLastConversations(this);
                break;
            default:
                break;
        }
        pendingFlags &= 0x7ffffffe;
    }

    /**
     * The second argument is true only for contacts that are neither hidden (flag 1) nor blocked.
     * The third is the blocked state, the fourth the friend property unless blocked, then hidden
     * and the no-archive property. A plain contact gives true, false, false, false.
     */
    private static ProtocolContact toProtocolContact(Chat contact) {
        boolean fwd = contact.getBoolean(ContactField.flagFriendKey, false);
        boolean noTrack = contact.getBoolean(ContactField.noArchiveKey, false);
        boolean temporary = contact.isBlocked();
        boolean hidden = contact.hasFlag(1);
        UnifiedUserId id = ProtocolSession.createUin(contact.getUin());
        return new ProtocolContact(id, !hidden && !temporary, temporary,
                fwd && !temporary, hidden, noTrack);
    }

    /**
     * Returns null when the store has no contacts. Entries are pruned first so the array size
     * matches the enumeration; should the enumeration still yield more, the extra contacts are
     * left out instead of failing.
     */
    private ProtocolContact[] buildContactFlagsArray() {
        ChatList contacts = profileStore.getContacts(true);
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        contacts.pruneEntries();
        ProtocolContact[] result = new ProtocolContact[contacts.size()];
        int index = 0;
        Enumeration iter = contacts.elements();
        while (iter.hasMoreElements()) {
            Chat contact = (Chat) iter.nextElement();
            try {
                result[index++] = toProtocolContact(contact);
            } catch (ArrayIndexOutOfBoundsException e) {
                break;
            }
        }
        return result;
    }

    /**
     * Flag 16384 marks contacts picked for a conference; it is cleared after every create attempt,
     * whether it succeeded or failed.
     */
    public final void clearConferenceChoices() {
        Vector contacts = profileStore.sortContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Chat contact = (Chat) contacts.elementAt(i);
            if (contact != null) {
                contact.clearFlag(16384);
            }
        }
    }

    /**
     * Uses up a sequence number; onConferenceCreated adds the picked contacts.
     */
    public final void createConference() {
        connection.createConference(seqNo++, (Hashtable) null);
    }

    /**
     * Collects the uins of picked contacts not yet in the conference and sends them in one request
     * with a new sequence number, then clears the picks. A null entry changes nothing.
     */
    public final void syncEntryContacts(Conference entry) {
        if (entry == null) {
            return;
        }
        Vector filtered = new Vector(5, 2);
        Vector contacts = profileStore.sortContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Chat contact = (Chat) contacts.elementAt(i);
            if (contact != null && contact.hasFlag(16384) && !entry.contains(contact)) {
                filtered.addElement(new Integer(contact.getUin()));
            }
        }
        if (filtered.size() > 0) {
            connection.addConferenceMembers(entry.getNumber(), seqNo++, filtered);
        }
        clearConferenceChoices();
    }

    /**
     * Locks keys until onLoggedIn unlocks them after login.
     */
    public final void onConnecting() {
        state = 1;
        uiListener.showMessageBox(AppConstants.connectingText);
        uiListener.setMessageBoxValue(0);
        Toolkit.setKeyLock(true);
    }

    /**
     * Types 0 and 3 are handled first: 0 marks the connection as failed and sets state 2 and
     * progress 25, while 3 shows a connection message, worded by the application properties,
     * unless type 0 came before. Type 200 only refreshes. Other types are HTTP-style codes mapped
     * to texts and posted as event 33, or as event 36 for the payment case.
     */
    public final void onError(int type, Exception e) {
        String message = null;
        boolean dismiss = false;
        switch (type) {
            case 0:
                connectionFailed = true;
                state = 2;
                uiListener.setMessageBoxValue(25);
                return;
            case 3:
                state = 0;
                if (connectionFailed) {
                    return;
                }
                if (Toolkit.getMidlet().getAppProperty("MIDlet-Jar-RSA-SHA1") != null && Toolkit.getMidlet().getAppProperty("MIDlet-Description").equals("mgg")) {
                    MainScreen.showMessage(new StringBuffer().append(AppConstants.connectionFailedText).append(" (").append(e).append(")").toString());
                    notifyUi(53, null);
                } else {
                    MainScreen.showMessage(new StringBuffer().append(AppConstants.suggestInternetConnectionText).append(" (").append(e).append(")").toString());
                }
                uiListener.refresh();
                return;
        }
        state = 0;
        if (type == 200) {
            uiListener.refresh();
            return;
        }
        switch (type) {
            case 1:
            case 3:
                if (!connectionFailed) {
                    message = new StringBuffer().append(AppConstants.connectionErrorText).append(" (").append(e).append(")").toString();
                }
                uiListener.refresh();
                break;
            case 400:
                message = AppConstants.httpError400Text;
                break;
            case 401:
            case 402:
                // The payment message and event 36 are used unless the configured operator matches
                // the name tested here; that operator gets the generic text with the code.
                if ("orange".equalsIgnoreCase(userSettings.getOperator())) {
                    message = new StringBuffer().append(AppConstants.httpErrorOtherText).append(type).toString();
                } else {
                    message = AppConstants.paymentText;
                    dismiss = true;
                }
                break;
            case 404:
                message = AppConstants.httpError404Text;
                break;
            case 406:
                message = AppConstants.httpError406Text;
                break;
            case 409:
                message = AppConstants.httpError409Text;
                break;
            default:
                message = new StringBuffer().append(AppConstants.httpErrorOtherText).append(type).toString();
                break;
        }
        if (!dismiss) {
            postUi(33, message);
        } else if (message != null) {
            postUi(36, message);
        }
        uiListener.refresh();
    }

    /**
     * Stops background requests, drops queued presence updates and resets contact states, which
     * are stale once the connection is gone.
     */
    public final void onDisconnected() {
        requestDispatcher.stop();
        pendingEvents.removeAllElements();
        profileStore.resetContactStates();
        uiListener.refresh();
    }

    /**
     * Fetches the list only when the server version differs from the one saved with the profile.
     */
    public final void onContactListVersion(int version) {
        if (version != getCurrentProfile().contactListVersion) {
            contactListSync.fetchContactList();
        }
    }

    /**
     * Ignored until the profile has a uin. Presence is queued for processQueue, and the own status
     * is also applied to the profile at once without being sent back to the server.
     */
    public final void onEntryReceived(UserDescriptor descriptor) {
        UserRecord current;
        if ((current = getCurrentProfile()).uin == -1) {
            return;
        }
        pendingEvents.addElement(descriptor);
        if (descriptor.getUin() == getCurrentUin()) {
            applyStatus(descriptor.getType(), descriptor.getDescription(), false);
        }
    }

    /**
     * Completes login: state 2, server clock, event 30, then the reported uin is stored with the
     * password re-encoded. An empty list, or one whose count equals countMarked, raises the import
     * prompt (event 21). Keys are unlocked and progress goes to 75; onToken later closes the
     * message box.
     */
    public final void onLoggedIn(int uin, long time) {
        state = 2;
        connection.setExtendedFlags(false);
        if (time != 0L) {
            setServerTime(time);
        }
        notifyUi(30, null);
        UserRecord profile = getCurrentProfile();
        if (uin > 0) {
            // the stored password is encoded with the uin as key: decoded before, encoded after
            String password = profile.decodePassword();
            profile.uin = uin;
            profile.encodePassword(password);
            saveAccount(profile);
        }
        if (profileStore.getContactCount() == 0 || profileStore.getContactCount() == profileStore.countMarked()) {
            notifyUi(21, AppConstants.importContactsText);
        }
        reconnecting = false;
        uiListener.updateAccountBar();
        uiListener.rebuildContactList();
        Toolkit.setKeyLock(false);
        notifyUi(16, null);
        requestDispatcher.start();
        uiListener.setMessageBoxValue(75);
    }

    /**
     * Shows the wrong-login text only if a password was stored, so a start without one stays
     * silent; event 20 follows in both cases.
     */
    public final void onLoginFailed(int status) {
        state = 0;
        uiListener.refresh();
        UserRecord profile = getCurrentProfile();
        if (profile.decodePassword().length() != 0) {
            postUi(33, AppConstants.wrongLoginText);
        }
        notifyUi(20, null);
    }

    /**
     * Reports 50 progress while the connection collects the notify list.
     */
    public final ProtocolContact[] getContactFlags() {
        uiListener.setMessageBoxValue(50);
        return buildContactFlagsArray();
    }

    /**
     * Ignored in state 0; otherwise the descriptors are appended unchanged for processQueue.
     */
    public final void onEntriesReceived(UserDescriptor[] descriptors) {
        if (state == 0) {
            return;
        }
        try {
            for (int i = 0; i < descriptors.length; i++) {
                pendingEvents.addElement(descriptors[i]);
            }
        } catch (Exception e) {}
    }

    /**
     * Skips messages with class bit 0x10. Attachments are registered by size.crc for
     * handleTransferInfo and sorted by position (getKind), highest first, so inserting tags from
     * the end keeps earlier positions valid: kinds 3, 7, 5 are handled as 7, 5, 3.
     */
    public final void onMessageReceived(UnifiedUserId sender, long timestamp, int messageClass, String text, Vector bins, NumberedText[] encrypted, long messageId) {
        if ((messageClass & 0x10) != 0) {
            return;
        }
        messageCounter++;
        Attachment attachment;
        Vector sorted = new Vector(bins.size());
        while (bins.size() > 0) {
            attachment = (Attachment) bins.elementAt(0);
            bins.removeElementAt(0);
            imagesByKey.put(new StringBuffer().append(attachment.getSize()).append('.').append(attachment.getCrc()).toString(), attachment);
            int pos = 0;
            while (pos < sorted.size()) {
                Attachment existing = (Attachment) sorted.elementAt(pos);
                if (attachment.getKind() >= existing.getKind()) {
                    break;
                }
                pos++;
            }
            sorted.insertElementAt(attachment, pos);
        }
        // image tags go in at their positions; once one falls outside the text, the rest are appended
        boolean appendRest = false;
        for (int i = 0; i < sorted.size(); i++) {
            Attachment att = (Attachment) sorted.elementAt(i);
            String img = new StringBuffer("<img;").append(att.getSize()).append(";").append(att.getCrc()).append(">").toString();
            int pos = att.getKind();
            // A non-breaking space at the position is replaced by the tag; any other character
            // keeps its place and the tag goes after it. For "ab c" with a non-breaking space at
            // index 2, position 2 gives "ab<img;..>c", and position 1 puts the tag after 'b'.
            if (pos < text.length() && !appendRest) {
                if (text.charAt(pos) == '\u00a0') {
                    text = new StringBuffer().append(text.substring(0, pos)).append(img).append(text.substring(pos + 1)).toString();
                } else {
                    text = new StringBuffer().append(text.substring(0, pos + 1)).append(img).append(text.substring(pos + 1)).toString();
                }
            } else {
                text = new StringBuffer().append(text).append(img).toString();
                appendRest = true;
            }
        }
        // Messages left empty after the tags are dropped. The contact may be null, and
        // processQueue then creates it.
        if (text.length() != 0) {
            int entryId = sender.getUin();
            Chat contact = profileStore.findContactById(entryId);
            Message msg = new Message(contact, messageId, text, entryId, true);
            msg.timestamp = timestamp;
            msg.setTags(encrypted);
            queueMessage(msg);
        }
    }

    /**
     * Decodes the downloaded image, caches it under length.crc, frees the raw bytes and shows it.
     * Undecodable data shows badImageText and nothing is cached.
     */
    public final void onAttachmentLoaded(Attachment att) {
        Image image;
        try {
            image = att.toImage();
        } catch (Exception error) {
            MainScreen.showMessage(AppConstants.badImageText);
            return;
        }
        imageCache.put(att.getData().length + "." + att.getCrc(), image);
        att.releaseData();
        MainScreen.showImage(image);
    }

    /**
     * Confirms an uploaded image: the key uin.length.crc matches the one handleImageData stored.
     */
    public final void onAttachmentReceived(UnifiedUserId id, Attachment att) {
        StringBuffer key = new StringBuffer();
        key.append(id.getUin());
        key.append('.');
        key.append(att.getData().length);
        key.append('.');
        key.append(att.getCrc());
        attachFiles(key.toString(), null);
    }

    /**
     * Confirms a sent text message by the sequence number sendOutgoing stored as its status.
     */
    public final void onMessageAck(int key, NumberedText[] files) {
        Integer wrapped = new Integer(key);
        attachFiles(wrapped, files);
    }

    /**
     * Each group's getGroupCount() is used as the uin its entries belong to. A pubdir number that
     * differs from the profile's index is stored as count and triggers a profile fetch;
     * onPersonLoaded then copies it to index, so the same number is not fetched twice.
     */
    public final void onUserData(EntryGroup[] groups) {
        for (int i = 0; i < groups.length; i++) {
            EntryGroup group = groups[i];
            NamedBlob[] elements = group.getEntries();
            for (int j = 0; j < elements.length; j++) {
                NamedBlob element = elements[j];
                Chat target;
                if (element.getName().equals("pubdir")) {
                    UserRecord profile;
                    if (group.getGroupCount() == getCurrentUin() && (profile = getCurrentProfile()) != null && element.getNumber() != profile.index) {
                        profile.count = element.getNumber();
                        personClient.requestPerson(this, profile.uin);
                    }
                } else if (element.getName().equals("botCaps")) {
                    // botCaps are parsed only when the number is newer, and only welcomeMsg and
                    // autoMsg are kept. The version is recorded even when the JSON fails partway,
                    // so a broken payload is not parsed again.
                    if ((target = getContactById(group.getGroupCount())) != null) {
                        if (target.botCapsVersion < element.getNumber()) {
                            byte[] data = element.getData();
                            ByteArrayInputStream bais = new ByteArrayInputStream(data);
                            InputStreamReader isr = new InputStreamReader(bais);
                            JsonReader reader = new JsonReader(isr);
                            try {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String key = reader.nextName();
                                    if (key.equalsIgnoreCase("welcomeMsg")) {
                                        target.welcomeMessage = reader.nextString();
                                    } else if (key.equalsIgnoreCase("autoMsg")) {
                                        target.autoMessage = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } catch (Exception e) {}
                            target.botCapsVersion = element.getNumber();
                        }
                        // Flag 8192, set by onContactsChanged for a newly confirmed contact,
                        // raises event 54 once.
                        if (target.hasFlag(8192)) {
                            notifyUi(54, target);
                            target.clearFlag(8192);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores how many records came, which keeps enterAutoAway off while any exist, and leaves
     * auto-away now.
     */
    public final void onOtherConnections(ParsedRecord[] records) {
        pendingCount = records.length;
        leaveAutoAway();
    }

    /**
     * Handles only type 2. A system message is JSON with message.pl.plain,
     * confirmButton.pl.caption, an optional targetUrl and a flags array; the form is shown and,
     * when id is non-zero, confirmed. A target URL is opened and the app exits; without one, the
     * app exits only when FORCE_CLOSE is listed. A JsonException drops the notice, and other names
     * pass their raw bytes to the notification manager.
     */
    public final void onNotification(int type, long id, String name, byte[] data) {
        if (type != 2) {
            return;
        }
        if (name.equals("notifications/system-message")) {
            String text = DateTextUtil.decodeUtf8(data);
            String targetUrl = null;
            String caption = null;
            int forceClose = 0;
            try {
                JsonObject root = new JsonObject(text);
                JsonObject message = root.getObject("message");
                JsonObject payload = message.getObject("pl");
                String messageText = payload.getString("plain");
                JsonObject button = root.getObject("confirmButton");
                JsonObject buttonPayload = button.getObject("pl");
                targetUrl = buttonPayload.optString("targetUrl", null);
                caption = buttonPayload.getString("caption");
                JsonArray array = root.getArray("flags");
                for (int i = 0; i < array.length(); i++) {
                    String flag = array.getString(i);
                    if (flag.equals("FORCE_CLOSE")) {
                        forceClose = 1;
                    }
                }
                MainScreen.showMessageForm(messageText, null, caption, null);
                if (id != 0L) {
                    connection.confirmSystemMessage(id);
                }
                if (targetUrl == null || targetUrl.length() <= 0) {
                    if (forceClose != 0) {
                        disconnect(true);
                        Toolkit.getMidlet().notifyDestroyed();
                    }
                    return;
                }
                Toolkit.openLink(targetUrl);
                disconnect(true);
                Toolkit.getMidlet().notifyDestroyed();
                return;
            } catch (JsonException e) {
                return;
            }
        } else if (name.equals("notifications/list")) {
            notificationHandler.reload(data);
            return;
        } else if (name.equals("notifications/new")) {
            notificationHandler.parseTemplates(data);
            return;
        } else if (name.equals("notifications/state")) {
            notificationHandler.applyStates(data);
            return;
        }
    }

    /**
     * Adds an own message reported by the server to its chat without sending it again, since
     * sendOutgoing with force false only marks it with flag 2. Class bit 0x10 is skipped here as
     * for received messages.
     */
    public final void onMessageSent(UnifiedUserId recipient, long time, int messageClass, String text, NumberedText[] encrypted, long messageId) {
        if ((messageClass & 0x10) != 0) {
            return;
        }
        int id = recipient.getUin();
        Chat contact = profileStore.findContactById(id);
        Message message = new Message(contact, messageId, text, id, false);
        message.timestamp = time;
        message.setTags(encrypted);
        sendOutgoing(contact, message, false);
    }

    /**
     * Last login step: progress 90, store the description, start the contact list and banner
     * fetches, then hide the message box.
     */
    public final void onToken(String description) {
        uiListener.setMessageBoxValue(90);
        statusDescription = description;
        contactListSync.fetchContactList();
        adBanner.requestBanner();
        uiListener.hideMessageBox();
    }

    /**
     * Non-positive ids mean failure; the picks are cleared in every case.
     */
    public final void onConferenceCreated(long conferenceId) {
        if (conferenceId > 0L) {
            Conference entry = getOrCreateEntry(conferenceId);
            syncEntryContacts(entry);
            postUi(54, entry);
        }
        clearConferenceChoices();
    }

    /**
     * The offset is server time minus local time: a server 1000 ms ahead gives 1000, which
     * currentTimeOffset and the formatters add to the local clock. Event 27 is posted afterwards.
     */
    public static void setServerTime(long time) {
        serverTimeOffset = time - System.currentTimeMillis();
        instance.postUi(27, null);
    }

    public final void onConferenceFailed() {
        clearConferenceChoices();
        String message = AppConstants.conferenceCreationFailedText;
        postUi(33, message);
    }

    /**
     * Own conference messages are handled like received ones, with the own uin as sender.
     */
    public final void onOwnConferenceMessage(long conferenceId, int type, int unused, long timestamp, String text, long messageId, long unusedId) {
        onConferenceMessage(conferenceId, getCurrentUin(), type, timestamp, text, messageId);
    }

    /**
     * Non-positive ids are ignored. Otherwise the conference is created if needed, every member
     * except the own uin is added (creating unknown contacts), and the conference joins the recent
     * list.
     */
    public final void onConferenceMembers(long conferenceId, KeyValueList members) {
        Vector memberList = members.getItems();
        if (conferenceId > 0L) {
            Conference entry = getOrCreateEntry(conferenceId);
            int ownUin = getCurrentUin();
            for (int i = 0; i < memberList.size(); i++) {
                ValuePair member = (ValuePair) memberList.elementAt(i);
                if (member.getKey() != ownUin) {
                    entry.addMember(getOrAddContact(member.getKey(), 0));
                }
            }
            addRecentContact((Contact) entry);
            postUi(25, null);
        }
    }

    /**
     * Unknown conferences are ignored. Change 1 adds the member, creating the contact if needed;
     * change 3 removes a known contact and returns without an event for an unknown one. Every
     * other case ends with event 38.
     */
    public final void onConferenceMemberChanged(long conferenceId, UnifiedUserId member, int change) {
        Conference entry;
        if ((entry = profileStore.findConference(conferenceId)) == null) {
            return;
        }
        switch (change) {
            case 1:
                entry.addMember(getOrAddContact(member.getUin(), 0));
                break;
            case 3:
                {
                    Chat contact;
                    if ((contact = getContactById(member.getUin())) == null) {
                        return;
                    }
                    entry.removeMember(contact);
                    break;
                }
            default:
                break;
        }
        postUi(38, null);
    }

    /**
     * Skipped when bit 0x10 is set; entry is null for an unknown conference.
     */
    public final void onConferenceMessage(long conferenceId, int senderUin, int type, long timestamp, String text, long messageId) {
        if ((type & 0x10) != 0) {
            return;
        }
        Conference entry = profileStore.findConference(conferenceId);
        Message message = new Message(entry, messageId, text, senderUin, true);
        message.timestamp = timestamp;
        queueMessage(message);
    }

    /**
     * length 0 means typing has stopped. Event 48 is posted only when the state changes, and only
     * for contacts with an open chat.
     */
    public final void onTypingNotice(short length, int uin) {
        Chat contact;
        if ((contact = getContactById(uin)) != null) {
            boolean typing = length != 0;
            ChatSession session;
            if ((session = findSessionById(contact.getNumber())) != null) {
                boolean changed = session.isTyping() != typing;
                session.setTyping(typing);
                if (changed) {
                    postUi(48, session);
                }
            }
        }
    }

    /**
     * Only the state option is used; its value must be an integer, or parseInt throws.
     */
    public final void onOptions(KeyValue[] entries) {
        for (int i = 0; i < entries.length; i++) {
            KeyValue entry = entries[i];
            String name = entry.getKey();
            if (name.equals("state")) {
                int value = Integer.parseInt(entry.getValue());
                getAccountRegistrar().handleAction(value);
            }
        }
    }

    /**
     * name is the first member's uin when its type is 0, otherwise its login. Codes 1 and 3 show
     * the error text and 2 the warning, each with %1 replaced by that name; nothing is shown
     * without members.
     */
    public final void onConferenceError(int code, UnifiedUserId[] members) {
        String name = members == null || members.length == 0 ? null : members[0].getType() == 0 ? String.valueOf(members[0].getUin()) : members[0].getLogin();
        switch (code) {
            case 1:
            case 3:
                if (members != null && members.length > 0) {
                    postUi(33, DateTextUtil.replaceAll(AppConstants.conferenceErrorText, "%1", name));
                    return;
                }
                break;
            case 2:
                if (members != null && members.length > 0) {
                    postUi(33, DateTextUtil.replaceAll(AppConstants.conferenceWarningText, "%1", name));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A sender with a uin gets a chat message flagged 8 through the normal queue. Any other
     * sender, including null, is shown as a popup "name writes:" followed by the text.
     */
    public final void onSystemMessage(UnifiedUserId sender, String senderName, long timestamp, String text, long messageId) {
        if (sender != null && sender.getType() == 0) {
            int uin = sender.getUin();
            Chat contact = profileStore.findContactById(uin);
            Message message = new Message(contact, messageId, text, uin, true);
            message.timestamp = timestamp;
            message.addFlag(8);
            queueMessage(message);
            return;
        }
        String notice = new StringBuffer().append(senderName).append(" ").append(AppConstants.writesText).append(":\r\n").append(text).toString();
        postUi(33, notice);
    }

    /**
     * Only sender, label, timestamp, text and messageId are used, with label serving as the sender
     * name.
     */
    public final void onChatMessageDetailed(int kind, UnifiedUserId sender, long id, String label, int flags, long timestamp, String text, long messageId, long extra, NumberedText[] tags) {
        onSystemMessage(sender, label, timestamp, text, messageId);
    }

    /**
     * Drops the chat with this id and refreshes the recent list with event 26.
     */
    public final void onPongReceived(long id) {
        chats.removeSession(id);
        postUi(26, null);
    }

    public final void onNotModified() {
        refreshContactsView();
    }

    public final void onNotificationsChanged() {
        postUi(26, null);
    }

    public final void onImageLoaded() {
        uiListener.reloadMessages();
    }

    /**
     * Current server-adjusted time in milliseconds.
     */
    public static long currentTimeOffset() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * For the own uin, the profile details are replaced and saved. Copying count into index marks
     * the latest "pubdir" number as handled. For another contact carrying flag 1 with a non-empty
     * first name, the name becomes "Name (12345)". data.id must parse as an int or
     * NumberFormatException is thrown.
     */
    public final void onPersonLoaded(PersonInfo data) {
        UserRecord profile;
        if (data == null || (profile = getCurrentProfile()) == null) {
            return;
        }
        int uin = Integer.parseInt(data.id);
        if (uin == profile.uin) {
            profile.firstName = data.firstName;
            profile.lastName = data.lastName;
            profile.email = data.email;
            profile.phone = data.phone;
            profile.city = data.city;
            String date;
            long isoDate;
            if ((date = data.birth) != null && date.length() > 0 && (isoDate = DateTextUtil.parseIsoDate(date)) > 0L) {
                profile.birthYear = DateTextUtil.getYear(isoDate);
            }
            // gender 2 is stored as male and any other value as not male.
            profile.male = data.gender == 2;
            profile.index = profile.count;
            saveAccount(profile);
            uiListener.updateAccountBar();
            uiListener.rebuildContactList();
        } else {
            String name;
            Chat contact;
            if ((name = data.firstName) != null && name.length() > 0 && (contact = getContactById(uin)) != null && contact.hasFlag(1)) {
                contact.setName(new StringBuffer().append(data.firstName).append(" (").append(String.valueOf(contact.getUin())).append(")").toString());
            }
        }
    }

    /**
     * Keeps the banner bytes, redraws with event 16 and reports the view back to the banner
     * service.
     */
    public final void onBannerLoaded(byte[] data) {
        avatarData = data;
        notifyUi(16, null);
        adBanner.sendHit();
    }

    /**
     * Flag 4 records that the read mark was sent, so each message is marked only once.
     */
    public final void acknowledgeMessage(Message message) {
        if (!message.hasFlag(4)) {
            message.addFlag(4);
            connection.sendReadMark(message.messageId);
        }
    }

    /**
     * Rebuilds recentContacts from conversations of type 1, with contacts created under flag 32.
     * Session contacts are then added without duplicates, and entries are appended as they are.
     */
    public final void deliver(Vector entries) {
        recentContacts.removeAllElements();
        for (int i = 0; i < entries.size(); i++) {
            Conversation entry = (Conversation) entries.elementAt(i);
            if (entry.interlocutorType == 1) {
                Chat contact = getOrAddContact((int) entry.interlocutorId, 32);
                contact.lastMessageTime = entry.lastMessageTime;
                recentContacts.addElement(contact);
            }
        }
        Vector sessions = chats.getSessions();
        for (int i = 0; i < sessions.size(); i++) {
            ChatSession session = (ChatSession) sessions.elementAt(i);
            addRecentContact(session.getContact());
        }
        Vector activeEntries = profileStore.getConferences();
        for (int i = 0; i < activeEntries.size(); i++) {
            Conference entry = (Conference) activeEntries.elementAt(i);
            recentContacts.addElement(entry);
        }
        postUi(26, null);
    }

    public final void onPersonsLoaded(Vector persons) {
    }

    public final void onContactListLoaded(Vector roster, Vector groups, int version) {
        uiListener.showMessageBox(AppConstants.loadingContactsText);
        uiListener.setMessageBoxValue(0);
        Vector existingGroups = profileStore.getGroups();
        // Groups that exist on the server are removed from existingGroups, leaving only the local
        // groups to delete; server groups with empty names are dropped. The loop runs backwards so
        // that removals do not skip elements.
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group newGroup = (Group) groups.elementAt(i);
            for (int j = 0; j < existingGroups.size(); j++) {
                Group oldGroup = (Group) existingGroups.elementAt(j);
                if (newGroup.groupId == oldGroup.groupId) {
                    existingGroups.removeElementAt(j);
                    break;
                }
            }
            if (newGroup.groupName.length() == 0) {
                groups.removeElementAt(i);
            }
        }
        ChatList stored = profileStore.getContacts(false);
        ChatList incoming = new ChatList();
        ChatList grouped = new ChatList();
        ChatList pending = new ChatList();
        // Contacts with a positive group id go to incoming and grouped; the others go to pending.
        for (int i = 0; i < roster.size(); i++) {
            Chat contact = (Chat) roster.elementAt(i);
            if (contact.getGroupId() > 0) {
                incoming.addElement(contact);
                grouped.addElement(contact);
            } else {
                pending.addElement(contact);
            }
        }
        // After these passes, grouped holds server contacts not stored locally (to add), incoming
        // holds those already stored (to merge), and stored holds the local contacts the server no
        // longer lists (to remove).
        for (int i = 0; i < stored.size(); i++) {
            grouped.removeMatch(stored.entryAt(i));
        }
        for (int i = 0; i < grouped.size(); i++) {
            incoming.removeElement(grouped.elementAt(i));
        }
        for (int i = 0; i < pending.size(); i++) {
            stored.removeMatch(pending.entryAt(i));
        }
        for (int i = 0; i < incoming.size(); i++) {
            stored.removeMatch(incoming.entryAt(i));
        }
        // Contacts for which hasFlag(1089) is true are kept locally even when the server lacks
        // them.
        for (int i = stored.size() - 1; i >= 0; i--) {
            Chat contact = stored.entryAt(i);
            if (contact.hasFlag(1089)) {
                stored.removeElementAt(i);
            }
        }
        uiListener.setMessageBoxValue(25);
        try {
            for (int i = 0; i < existingGroups.size(); i++) {
                Group oldGroup = (Group) existingGroups.elementAt(i);
                profileStore.removeGroup(oldGroup);
            }
            for (int i = 0; i < groups.size(); i++) {
                Group newGroup = (Group) groups.elementAt(i);
                profileStore.addGroup(newGroup);
            }
            int progress = 30;
            uiListener.setMessageBoxValue(progress);
            // Progress rises from 30 by one for every step contacts, so it stays below 85: 110 new
            // contacts give step 3 and 37 increments, ending at 67.
            int step = (grouped.size() / 55) + 1;
            for (int i = 0; i < grouped.size(); i++) {
                Chat contact = grouped.entryAt(i);
                profileStore.addContact(contact);
                if (i % step == 0) {
                    uiListener.setMessageBoxValue(++progress);
                }
            }
            uiListener.setMessageBoxValue(85);
            for (int i = 0; i < stored.size(); i++) {
                Chat contact = stored.entryAt(i);
                profileStore.removeContact(contact);
            }
            uiListener.setMessageBoxValue(95);
            for (int i = 0; i < incoming.size(); i++) {
                Chat contact = incoming.entryAt(i);
                profileStore.mergeContact(contact, true);
            }
            // While online, the full notify list is sent again so the server sees the new set of
            // contacts.
            if (connection.isOnline()) {
                connection.sendNotifyList(buildContactFlagsArray());
            }
            uiListener.setMessageBoxValue(100);
        } catch (Exception e) {
            // The stored list is only partly synced: version -1 makes the next fetch load it all.
            version = -1;
        }
        // These steps also run after a failure, so the version is saved and the stores are closed
        // in both cases.
        profileStore.invalidateSort();
        postUi(25, null);
        UserRecord profile = getCurrentProfile();
        profile.contactListVersion = version;
        profileStore.saveProfile(profile);
        profileStore.closeContactStore();
        profileStore.closeGroupStore();
        refreshContactsView();
        uiListener.hideMessageBox();
    }

    /**
     * For each echoed contact, a pending -uin marker in ackIds becomes +uin and the merged contact
     * gets flag 8192. onUserData later turns that flag into event 54 once. Failures partway
     * through are swallowed, the pending store changes are still committed and version -1 is
     * saved, so the next fetch loads the whole list.
     */
    public final void onContactsChanged(Vector entries, Vector ignored, int version) {
        try {
            for (int i = 0; i < entries.size(); i++) {
                Chat source = (Chat) entries.elementAt(i);
                int uin = source.getUin();
                Chat merged = profileStore.mergeContact(source, false);
                if (ackIds.size() > 0) {
                    Integer marker = new Integer(-uin);
                    if (ackIds.contains(marker)) {
                        ackIds.removeElement(marker);
                        ackIds.addElement(new Integer(uin));
                        merged.addFlag(8192);
                    }
                }
                // While online, each positive uin is registered for presence at once, without
                // sending the whole list again.
                if (connection.isOnline() && uin > 0) {
                    connection.addNotify(toProtocolContact(merged));
                }
            }
        } catch (Exception e) {
            version = -1;
        }
        profileStore.commitPending();
        profileStore.invalidateSort();
        postUi(25, null);
        UserRecord profile = getCurrentProfile();
        profile.contactListVersion = version;
        profileStore.saveProfile(profile);
        profileStore.closeContactStore();
    }
}
