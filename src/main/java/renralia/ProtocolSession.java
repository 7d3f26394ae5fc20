/*
 * Runs one client session of a binary messaging protocol over SocketTransport. startSession checks
 * the credentials and starts a thread whose run method asks an HTTP service for the server
 * address, then opens the transport. The transport calls back into onOpen, onError, getReadSize,
 * onPacket and onClose, and getReadSize and onPacket together alternate between an 8-byte header
 * and a body of the length that header declared. Decoded packets reach the listener directly or
 * through an EventDispatcher that exists from the login seed until the connection closes. The
 * status, reconnect and retry flags are shared by these paths, and file transfers pair offers with
 * replies through the pendingPackets table.
 */
package renralia;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class ProtocolSession implements ConnectionListener,
        Runnable {

    /**
     * Handed to the transport with interval 120000 in the constructor, and again with 30000 from
     * onError when the transport reports no keep-alive support, so the transport sends it on its
     * own schedule.
     */
    private static final byte[] keepAlivePacket = {8, 0, 0, 0, 0, 0, 0, 0};

    SocketTransport transport;
    private GaduListener listener;
    /**
     * Current status code. It starts at 1, which isOnline treats as not online, and onClose resets
     * it to 1 or 21.
     */
    private byte status = 1;
    /**
     * Status from the last startSession call, already passed through resolveStatus. It is sent at
     * login, becomes status when the type-157 login reply arrives, and decides between 1 and 21 in
     * onClose.
     */
    byte targetStatus;
    private String statusDescription;
    private String password;
    private String loginToken;
    /**
     * When this ends with the query key, run appends userNumber to it; any other value is fetched
     * as is.
     */
    private String serverUrl =
            "http://appmsg.gadu-gadu.pl/appsvc/mobile.asp?fmnumber=";
    private String clientName = "Example Messenger Client";
    /**
     * True while the next onPacket call carries an 8-byte header rather than a body; onError sets
     * it on a successful connect.
     */
    private boolean expectingHeader;
    private boolean connected;
    private boolean reconnectRequested;
    /**
     * Gates scheduleReconnect. It is cleared by disconnect, by a rejected or closed login and by a
     * request for status 1 or 21, and it is copied from reconnectRequested in onOpen.
     */
    private boolean shouldReconnect;
    /**
     * Set on each successful connect and cleared by a non-recurring startSession; while it is set,
     * reportError may schedule a retry.
     */
    private boolean autoRetry;
    private boolean tokenRequired;
    /**
     * Taken from the lookup's second field in run; sendLogin adds bit 0x00200000 to the login
     * flags when it is set.
     */
    private boolean secureConnection;
    private boolean extendedFlags = true;
    /**
     * Body length from the last header. getReadSize returns it, and a value of 0 makes getReadSize
     * deliver an empty body at once.
     */
    private int expectedLength;
    /**
     * Header type from the last header, used to route the next body in onPacket.
     */
    private int packetType;
    private int bytesSent;
    private int bytesReceived;
    /**
     * Sent in each status-change packet and as the features value at login; setDefaultFlags writes
     * it.
     */
    private int clientFlags;
    /**
     * Numeric id of this account. It is zero for ids of a type other than 0 until handleUserGroups
     * or the login reply fills it. run appends it to the lookup URL, and onPacket compares it with
     * incoming status entries.
     */
    private int userNumber;
    private UnifiedUserId currentUin;
    /**
     * Copy of currentUin taken when a connection attempt starts, so a later setUin does not change
     * the id used in the login packet or in the group matching of handleUserGroups.
     */
    private UnifiedUserId loginUin;
    /**
     * Created when the login seed arrives (types 1 and 156), then stopped and cleared in onClose.
     * The handlers that queue events through it need it to exist.
     */
    private EventDispatcher dispatcher;
    private HttpClient httpClient;
    /**
     * Attachments waiting for a peer's block, keyed by size and crc as text. Entries from
     * sendDataChunk carry a "send" prefix, so offers and requests never share a key.
     */
    private Hashtable pendingPackets = new Hashtable();

    /**
     * Creates the transport with this session as its callback target and sets the first
     * keep-alive. Nothing is opened until startSession runs the lookup.
     */
    public ProtocolSession(GaduListener listener, HttpClient httpClient) {
        this.listener = listener;
        this.httpClient = httpClient;
        transport = new SocketTransport(this);
        transport.setKeepAlive(keepAlivePacket, 120000);
    }

    /**
     * Ids of type 0 carry a number that becomes userNumber. For other types userNumber is zeroed
     * and filled in later by handleUserGroups or by the type-157 login reply.
     */
    public final void setUin(UnifiedUserId uin) {
        currentUin = uin;
        if (uin.getType() == 0) userNumber = uin.getUin();
        else userNumber = 0;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setProxy(String proxy) {
        transport.setProxy(proxy);
    }

    /**
     * Takes one of three paths, chosen from the requested and the current status. Asking for 1 or
     * 21 sends a status packet at once and schedules a SessionCheckTask on a new Timer 300 ms
     * later. Asking for any other status while the current one is 1 or 21 checks the id, password
     * and token, then connects on a new thread running run. Asking while already in another status
     * sends only a status-change packet. For example, status 2 with description "x" stores
     * targetStatus 4.
     */
    void startSession(byte status, String description,
                              boolean recurring) {
        // Resolved before the switch so that the login sent later from onPacket uses the code that
        // matches the description.
        targetStatus = resolveStatus(status, description);
        statusDescription = description;
        switch (status) {
            case 1:
            case 21:
                shouldReconnect = false;
                sendLoginRequest(status, description);
                this.status = targetStatus;
                Timer timer = new Timer();
                timer.schedule(new SessionCheckTask(this), 300);
                return;
            default:
                switch (this.status) {
                    case 1:
                    case 21:
                        // The checks run before the thread starts, so a missing id, an empty
                        // password or a missing required token throws in the caller's thread.
                        loginUin = currentUin;
                        if (loginUin == null) {
                            throw new NullPointerException("Uuid must not be null");
                        } else if (password == null || password.length() == 0) {
                            throw new IllegalArgumentException("Password must not be empty");
                        } else if (tokenRequired && loginToken == null) {
                            throw new IllegalArgumentException("Login token must not be null");
                        }
                        // A non-recurring call stops reportError from retrying until the next
                        // successful connect sets autoRetry again.
                        if (!recurring) autoRetry = false;
                        new Thread(this).start();
                        return;
                }
                sendLoginRequest(status, description);
                this.status = targetStatus;
                return;
        }
    }

    /**
     * Passes recurring false, so automatic retries stay off until a connection succeeds.
     */
    public final void changeStatus(byte status, String description) {
        startSession(status, description, false);
    }

    /**
     * Closes the transport; no reconnect is scheduled when it closes.
     */
    public final void disconnect() {
        shouldReconnect = false;
        transport.close();
    }

    public final String getStatusDescription() {
        return statusDescription;
    }

    public final byte getStatus() {
        return status;
    }

    /**
     * Status 1 and status 21 both normalize to 1, so either one means not online. The chat and
     * conference sends check this before sending.
     */
    public final boolean isOnline() {
        return normalizeStatus(status) != 1;
    }

    public final void setDefaultFlags(int flags) {
        clientFlags = 262160;
    }

    /**
     * Looks up the server address over HTTP, then opens the transport or reports an error. The
     * reply body is read as space-separated fields: the first is skipped, a '1' as the first
     * character of the second turns on TLS, and the third is the host label. Each of these three
     * fields needs a space after it. For example, "a 1 L z" gives enabled true and label "L",
     * while "a 1 L" has no space after the label and counts as malformed (type 2). A failed
     * request gives type 1.
     */
    public final void run() {
        PendingValue result = new PendingValue((byte) 0);
        String url;
        // Adds userNumber as the value of the trailing query key; for example, 12345 is appended
        // right after "fmnumber=".
        if (serverUrl.endsWith("fmnumber="))
            url = new StringBuffer().append(serverUrl).append(userNumber).toString();
        else url = serverUrl;
        HttpRequestBase response = httpClient.get(url);
        // The response code and body are read only in state 1. Any other state counts as a failed
        // request (type 1).
        if (response.getState() == 1) {
            result.index = response.getResponseCode();
            if (result.index == 200) {
                String responseText = response.getResponseText();
                if (responseText == null || responseText.length() == 0
                        || responseText.equals("notoperating")) {
                    result.type = 2;
                } else {
                    int pos = responseText.indexOf(' ');
                    if (pos == -1) {
                        result.type = 2;
                    } else {
                        // Steps past the first space so that pos points at the second field; end
                        // is the space that closes that field.
                        pos++;
                        int end = responseText.indexOf(' ', pos);
                        if (end == -1) {
                            result.type = 2;
                        } else {
                            if (responseText.charAt(pos) == '1') {
                                result.enabled = true;
                            }
                            // Moves to the third field, which ends at the next space and becomes
                            // the host label.
                            pos = end + 1;
                            end = responseText.indexOf(' ', pos);
                            if (end == -1) {
                                result.type = 2;
                            } else {
                                result.label = responseText.substring(pos, end);
                                result.type = 0;
                            }
                        }
                    }
                }
            } else {
                result.type = 1;
            }
        } else {
            result.type = 1;
        }
        if (result.type == 0) {
            // Stored for sendLogin, which sets its secure bit from this value.
            secureConnection = result.enabled;
            String[] hostAndPort = HttpRequestBase.splitUrl(result.label);
            // With a proxy set, the port is forced to 443 whatever the lookup said. Without one, a
            // label with no port gets 8074.
            if (transport.getProxy() != null &&
                    transport.getProxy().length() != 0) {
                hostAndPort[1] = "443";
            } else {
                if (hostAndPort[1] == null) {
                    hostAndPort[1] = "8074";
                }
            }
            // parseInt throws NumberFormatException if the port part is not numeric. The transport
            // opens with the TLS choice from the lookup.
            transport.open(hostAndPort[0],
                    Integer.parseInt(hostAndPort[1]),
                    result.enabled);
            return;
        }
        // A non-200 HTTP code is reported as is, for example 503. A code of 0, or a 200 with a
        // malformed body, reports the type instead, 1 or 2.
        reportError(result.index == 0 ||
                        result.index == 200 ? (int) result.type :
                        result.index,
                new Exception("Couldn't connect to appmsg"));
    }

    /**
     * Counts the bytes of each packet this class sends, header included.
     */
    private void sendBytes(byte[] data) {
        transport.send(data);
        bytesSent += data.length;
    }

    /**
     * Returns false without sending when isOnline is false. Otherwise the serialized message goes
     * out framed as packet type 125, and true means it was handed to the transport.
     */
    public final boolean sendChatMessage(int recipient, String text,
                                            int seq) {
        if (!isOnline()) return false;
        int messageClass = 8;
        // Seq 0 sends class 40 instead of 8.
        if (seq == 0) messageClass = 40;
        OutgoingMessage msg = new OutgoingMessage();
        // The numeric recipient is converted to the encoded id form that the message carries.
        msg.setRecipient(UnifiedUserId.encodeUin(recipient));
        msg.setMessageClass(messageClass);
        msg.setSeq(seq);
        msg.setText(text);
        sendBytes(buildPacket(125, msg));
        return true;
    }

    /**
     * Follows the same rules as sendChatMessage, including class 40 for seq 0, but is framed as
     * packet type 141 and addressed by conference id.
     */
    public final boolean sendConferenceMessage(long conferenceId, String text, int seq) {
        if (!isOnline()) return false;
        int messageClass = 8;
        if (seq == 0) messageClass = 40;
        OutgoingConferenceMessage msg = new OutgoingConferenceMessage();
        msg.setMessageClass(messageClass);
        msg.setSeq(seq);
        msg.setText(text);
        msg.setConferenceId(conferenceId);
        sendBytes(buildPacket(141, msg));
        return true;
    }

    /**
     * Sends a raw 14-byte packet of type 89: 8 header bytes, a 2-byte value at offset 8 and the
     * 4-byte recipient at offset 10, so the declared body length is 6.
     */
    public final void sendTypingNotice(int recipient, short value) {
        byte[] packet = new byte[14];
        writeHeader(packet, 0, 89, 6);
        ByteCodec.writeShort(packet, 8, value);
        ByteCodec.writeInt(packet, 10, recipient);
        sendBytes(packet);
    }

    /**
     * Both this and confirmSystemMessage go through sendNotifyRequest as packet 153. They differ
     * only in the kind value, 1 here and 6 there.
     */
    public final void sendReadMark(long messageId) {
        sendNotifyRequest(messageId, 1);
    }

    public final void confirmSystemMessage(long messageId) {
        sendNotifyRequest(messageId, 6);
    }

    public final void createConference(int seq, Hashtable entries) {
        RecordList list = new RecordList();
        // The packet is 8 header bytes plus a 4-byte seq field plus the list, so the declared
        // body length is 4 plus the list size.
        byte[] packet = new byte[12 + list.getSize()];
        writeHeader(packet, 0, 71, 4 + list.getSize());
        ByteCodec.writeInt(packet, 8, seq);
        list.writeTo(packet, 12);
        sendBytes(packet);
    }

    /**
     * Each element of uins is unboxed as an Integer, so an element of any other type throws
     * ClassCastException before anything is sent. Each uin is wrapped in a ValuePair whose second
     * value is 24.
     */
    public final void addConferenceMembers(long conferenceId, int seq,
                                   Vector uins) {
        KeyValueList data = new KeyValueList();
        for (int i = 0; i < uins.size(); i++) {
            int uin = ((Integer) uins.elementAt(i)).intValue();
            data.addItem(new ValuePair(uin, 24));
        }
        // Body is an 8-byte conference id, a 4-byte seq field and the encoded list; 20 is where the
        // list starts in the packet.
        int bodyLength = 12 + data.getSize();
        byte[] packet = new byte[bodyLength + 8];
        writeHeader(packet, 0, 144, bodyLength);
        ByteCodec.writeLong(packet, 8, conferenceId);
        ByteCodec.writeInt(packet, 16, seq);
        data.writeTo(packet, 20);
        sendBytes(packet);
    }

    public final void leaveConference(long conferenceId, int lastSeq) {
        // 8 header bytes plus an 8-byte conference id and a 4-byte seq gives 20.
        byte[] packet = new byte[20];
        writeHeader(packet, 0, 82, 12);
        ByteCodec.writeLong(packet, 8, conferenceId);
        ByteCodec.writeInt(packet, 16, lastSeq);
        sendBytes(packet);
    }

    /**
     * Read by sendLogin: when true, the status sent at login gets bits 1024 and 8192 added.
     */
    public final void setExtendedFlags(boolean value) {
        extendedFlags = value;
    }

    // Calls alternate between an 8-byte header (type, length) and the packet body.
    public final void onPacket(byte[] data) {
        // Counts every header and body, including the empty bodies that getReadSize passes in.
        bytesReceived += data.length;
        if (expectingHeader) {
            expectingHeader = false;
            packetType = ByteCodec.readInt(data, 0);
            // The length read here is what getReadSize returns next, so the transport reads exactly
            // that many bytes for the body.
            expectedLength = ByteCodec.readInt(data, 4);
            return;
        }
        // Flipped before the type switch, so the next read is a header even if a handler throws.
        expectingHeader = true;
        switch (packetType) {
            // Types 1 and 156 both start the login: the key is a SHA-1 over the password and the
            // seed, and a new dispatcher starts right after the login is sent. Type 1 takes the
            // seed from the first 4 bytes of a raw body.
            case 1:
                byte[] loginKey = encodeLoginKey(this.password,
                        ByteCodec.readInt(data, 0));
                sendLogin(this.loginUin, loginKey, this.targetStatus,
                        this.statusDescription, this.clientFlags,
                        this.clientName, null);
                dispatcher = new EventDispatcher(listener);
                dispatcher.start();
                break;

            case 7:
            case 161:
                break;

            // Login rejected: the connection closes without a reconnect, and the listener gets
            // code 1.
            case 9:
                shouldReconnect = false;
                transport.close();
                listener.onLoginFailed(1);
                break;

            // Closes with no reconnect and sets status to resolveStatus(1, description), which is
            // 21 when a description is stored.
            case 11:
            case 13:
                shouldReconnect = false;
                transport.close();
                byte state = resolveStatus((byte) 1, statusDescription);
                this.status = state;
                break;

            case 54:
                // A single status entry. If it describes this account, the local status and
                // description follow it before it is queued.
                UserDescriptor entry = new UserDescriptor(data, 0);
                if (entry.getUin() == userNumber) {
                    this.status = entry.getType();
                    this.statusDescription = entry.getDescription();
                }
                dispatcher.enqueueEntry(entry);
                break;

            case 55:
                handleStatusList(data);
                break;

            case 68:
                handleUserData(data);
                break;

            case 69:
                // The 8-byte conference id goes to the listener; the 4-byte field after it is read
                // and its value ignored.
                long conferenceId = ByteCodec.readLong(data, 0);
                ByteCodec.readInt(data, 8);
                listener.onConferenceCreated(conferenceId);
                break;

            case 70:
                ByteCodec.readInt(data, 0);
                listener.onConferenceFailed();
                break;

            case 71:
                ByteCodec.readLong(data, 0);
                ByteCodec.readInt(data, 8);
                ByteCodec.readInt(data, 12);
                break;

            case 89:
                handleTypingNotice(data);
                break;

            case 91:
                handleOtherConnections(data);
                break;

            case 92:
                int listVersion = ByteCodec.readInt(data, 0);
                listener.onContactListVersion(listVersion);
                break;

            case 102:
                ByteCodec.readLong(data, 0);
                break;

            case 122:
                handleUserGroups(data);
                break;

            // Incoming chat message: parsed from the body and passed to dispatchMessages as not
            // detailed, with its duration field as the last value.
            case 126: {
                ReceivedMessage receivedMsg = new ReceivedMessage();
                CodedInputStream.parseFrom(data, receivedMsg);
                dispatchMessages(new UnifiedUserId(receivedMsg.getUserId()), receivedMsg.getSeq(), receivedMsg.getTime(), receivedMsg.getMessageClass(), receivedMsg.getText(), receivedMsg.getData(), false, receivedMsg.getItems(), receivedMsg.getMessageId(), receivedMsg.getDuration());
                break;
            }

            // Acknowledged with kind 4, the record's kind value as seq and flag false; nothing
            // else is done with it.
            case 128: {
                SyncRecord syncMsg = new SyncRecord();
                CodedInputStream.parseFrom(data, syncMsg);
                sendStatusAck(4, syncMsg.getKind(), Boolean.FALSE);
                break;
            }

            case 129: {
                AckMessage ackMsg = new AckMessage();
                CodedInputStream.parseFrom(data, ackMsg);
                sendStatusAck(4, ackMsg.getSeq(), Boolean.FALSE);
                break;
            }

            // The account's own message takes the detailed path, which also passes the ack id on
            // to the dispatcher.
            case 130: {
                OwnMessage ownMsg = new OwnMessage();
                CodedInputStream.parseFrom(data, ownMsg);
                dispatchMessages(new UnifiedUserId(ownMsg.getUserId()), ownMsg.getSeq(), ownMsg.getTime(), ownMsg.getMessageClass(), ownMsg.getText(), ownMsg.getData(), true, ownMsg.getItems(), ownMsg.getMessageId(), ownMsg.getEndTime());
                break;
            }

            // Queued first, then acknowledged with kind 6 and no flag.
            case 132: {
                NotificationMessage notificationMsg = new NotificationMessage();
                CodedInputStream.parseFrom(data, notificationMsg);
                dispatcher.enqueueNotification(notificationMsg.getKind(), notificationMsg.getSeq(), notificationMsg.getMessageId(), notificationMsg.getName(), notificationMsg.getData());
                sendStatusAck(6, notificationMsg.getSeq(), null);
                break;
            }

            // Copies the Vector into an array for the listener. copyInto throws if
            // entryList.size() is smaller than the Vector's length.
            case 135: {
                EntryList entryList = new EntryList();
                CodedInputStream.parseFrom(data, entryList);
                NumberedText[] dList = new NumberedText[entryList.size()];
                entryList.getEntries()
                        .copyInto(dList);
                listener.onMessageAck(entryList.getStatus(), dList);
                break;
            }

            // Acknowledged with kind 2 before the listener runs. The text is trimmed when present
            // and the time is multiplied by 1000.
            case 136: {
                ConferenceMessage conferenceMsg = new ConferenceMessage();
                CodedInputStream.parseFrom(data, conferenceMsg);
                sendStatusAck(2, conferenceMsg.getSeq(), Boolean.TRUE);
                String description = conferenceMsg.getText();
                if (description != null) description = description.trim();
                UnifiedUserId sender = new UnifiedUserId(conferenceMsg.getUserId(), 0);
                listener.onConferenceMessage(conferenceMsg.getConferenceId(), sender.getUin(), conferenceMsg.getMessageClass(), conferenceMsg.getTime() * 1000L, description, conferenceMsg.getMessageId());
                break;
            }

            case 140: {
                TextMessage textMsg = new TextMessage();
                CodedInputStream.parseFrom(data, textMsg);
                listener.onToken(textMsg.getText());
                break;
            }

            // getCode serves both as the ack seq and as the seq handed to the listener. The level
            // value is multiplied by 1000 before the call.
            case 142: {
                TaskRecord ownConferenceMsg = new TaskRecord();
                CodedInputStream.parseFrom(data, ownConferenceMsg);
                sendStatusAck(2, ownConferenceMsg.getCode(), Boolean.TRUE);
                String description = ownConferenceMsg.getTitle();
                if (description != null) description = description.trim();
                listener.onOwnConferenceMessage(ownConferenceMsg.getEnd(), ownConferenceMsg.getId(), ownConferenceMsg.getCode(), ownConferenceMsg.getLevel() * 1000L, description, ownConferenceMsg.getStart(), ownConferenceMsg.getDeadline());
                break;
            }

            case 147:
                handleConferenceMembers(data);
                break;

            case 154: {
                TimestampValue timeResult = new TimestampValue();
                CodedInputStream.parseFrom(data, timeResult);
                listener.onPongReceived(timeResult.getValue());
                break;
            }

            case 155:
                handleOptions(data);
                break;

            // When a subcode is present, the login packet also carries subcode XOR seed XOR a
            // fixed constant. Without one, no reply value is set.
            case 156: {
                LoginSeed seedMsg = new LoginSeed();
                CodedInputStream.parseFrom(data, seedMsg);
                int seed = seedMsg.getSeed();
                Integer challengeReply = null;
                if (seedMsg.hasSubcode()) {
                    challengeReply = new Integer(seedMsg.getSubcode() ^ seed ^ 0xfb15dead);
                }
                sendLogin(this.loginUin, encodeLoginKey(this.password, seed), this.targetStatus, this.statusDescription, this.clientFlags, this.clientName, challengeReply);
                dispatcher = new EventDispatcher(this.listener);
                dispatcher.start();
                break;
            }

            // Login accepted. The count field carries the numeric id, kept unless it is zero; the
            // target status becomes current, the listener's contact list is sent, and the listener
            // gets the code value multiplied by 1000.
            case 157: {
                CountResult loginReply = new CountResult();
                CodedInputStream.parseFrom(data, loginReply);
                int uin = loginReply.getCount();
                if (uin != 0) this.userNumber = uin;
                this.status = this.targetStatus;
                sendNotifyEntries(this.listener.getContactFlags(), 0);
                long timeMillis = loginReply.getCode() * 1000L;
                this.listener.onLoggedIn(uin, timeMillis);
                break;
            }

            case 158:
                handleConferenceChange(data);
                break;

            case 159:
                handleConferenceError(data);
                break;

            case 163:
                handleSystemMessage(data);
                break;

            case 165:
                handleStatusUpdate(data);
                break;

            // Unknown types are ignored. Their body has already been read, so the header/body
            // alternation stays aligned.
            default:
                break;
        }
    }

    /**
     * Copies reconnectRequested into shouldReconnect on each new connection. This restores
     * reconnects that disconnect or a request for status 1 cleared, once requestReconnect has been
     * called.
     */
    public final void onOpen() {
        shouldReconnect = reconnectRequested;
        listener.onConnecting();
    }

    private void reportError(int code, Exception ex) {
        listener.onError(code, ex);
        // Code 402 never triggers a retry. Other codes retry while autoRetry is set, and
        // scheduleReconnect also requires shouldReconnect.
        if (this.autoRetry && code != 402)
            scheduleReconnect(this.targetStatus);
    }

    /**
     * Error 0 signals a successful connect. Error 3 on a plain connection retries once with TLS; a
     * second error 3, with TLS now on, is reported. Every other error is reported to the listener
     * as code 3.
     */
    public final void onError(byte error, Exception ex) {
        connected = error == 0;
        if (!connected) {
            if (error == 3 && !transport.isTls()) {
                transport.setTls(true);
                transport.reconnect();
                return;
            }
            reportError(3, ex);
            return;
        }
        // On success, retries are enabled, framing restarts with a header, and the listener hears
        // code 0 with the given exception.
        autoRetry = true;
        expectingHeader = true;
        if (!transport.isKeepAliveSupported())
            transport.setKeepAlive(keepAlivePacket, 30000);
        listener.onError(0, ex);
    }

    public final void onClose() {
        // The status held before the close is kept so that scheduleReconnect can ask
        // ResendStatusTask to restore it.
        byte last = status;
        if (targetStatus == 21) status = 21;
        else status = 1;
        // connected is cleared here so the disconnected notification fires only once per successful
        // connection.
        if (connected) {
            connected = false;
            if (dispatcher != null) dispatcher.enqueueDisconnected();
            else listener.onDisconnected();
        }
        if (dispatcher != null) {
            dispatcher.stop();
            dispatcher = null;
        }
        scheduleReconnect(last);
    }

    /**
     * Does nothing unless shouldReconnect is set; otherwise ResendStatusTask gets the status to
     * restore and runs on a new Timer 5000 ms later.
     */
    private void scheduleReconnect(byte last) {
        if (!shouldReconnect) return;
        Timer timer = new Timer();
        timer.schedule(new ResendStatusTask(this, last), 5000);
    }

    /**
     * Tells the transport how many bytes to read next. A declared length of 0 has no body to read,
     * so the empty body is handled here at once and a header is requested. For example, a header
     * of type 7 with length 0 goes straight to the type-7 case.
     */
    public final int getReadSize() {
        if (expectingHeader) return 8;
        if (expectedLength == 0) {
            onPacket(new byte[0]);
            return 8;
        }
        return expectedLength;
    }

    /**
     * Add and remove share one layout built by sendNotifyChange and differ only in packet type,
     * 123 here and 124 for removal.
     */
    public final void addNotify(ProtocolContact contact) {
        sendNotifyChange(123, contact.uuid, contact.flags);
    }

    /**
     * A null queue sends an empty batch, since sendNotifyEntries skips the loop on null.
     */
    public final void sendNotifyList(ProtocolContact[] queue) {
        sendNotifyEntries(queue, 0);
    }

    public final void removeNotify(ProtocolContact contact) {
        sendNotifyChange(124, contact.uuid, contact.flags);
    }

    public final void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The name also becomes the transport's user agent and is sent as the client label at login.
     */
    public final void setClientName(String name) {
        clientName = name;
        transport.setUserAgent(clientName);
    }

    /**
     * Both flags stay set from here on, and onOpen copies reconnectRequested into shouldReconnect
     * on each new connection.
     */
    public final void requestReconnect(boolean flag) {
        reconnectRequested = true;
        shouldReconnect = true;
    }

    /**
     * Stores the attachment under "size.crc"; for example, size 1000 and crc 77 give "1000.77",
     * the key dispatchMessages rebuilds from incoming blocks 5 and 6 to append data. The raw
     * 30-byte packet of type 11 holds the uin at 8, zero at 12, 36 at 16, bytes 0 and 4 at 20 and
     * 21, the size at 22 and the crc at 26.
     */
    public final void sendTransferRequest(int uin, Attachment attachment) {
        pendingPackets.put(new StringBuffer().append(attachment.getSize()).append(".").append(attachment.getCrc()).toString(), attachment);
        int size = attachment.getSize();
        int crc = attachment.getCrc();
        byte[] packet = new byte[30];
        writeHeader(packet, 0, 11, 22);
        ByteCodec.writeInt(packet, 8, uin);
        ByteCodec.writeInt(packet, 12, 0);
        ByteCodec.writeInt(packet, 16, 36);
        ByteCodec.writeByte(packet, 20, 0);
        ByteCodec.writeByte(packet, 21, 4);
        ByteCodec.writeInt(packet, 22, size);
        ByteCodec.writeInt(packet, 26, crc);
        sendBytes(packet);
    }

    /**
     * Wraps buffer in an Attachment, stores it under "send" plus size, a dot and crc (e.g.
     * "send1000.77"), and sends a 38-byte offer whose last two fields are the size and crc. A peer
     * block with code 4 carrying the same size and crc makes dispatchMessages stream the data. The
     * returned Attachment is the object held in the table.
     */
    public final Attachment sendDataChunk(int uin, byte[] buffer) {
        Attachment attachment = new Attachment(buffer);
        pendingPackets.put(new StringBuffer().append("send").append(buffer.length).append(".").append(attachment.getCrc()).toString(), attachment);
        int size = buffer.length;
        int crc = attachment.getCrc();
        byte[] packet = new byte[38];
        writeHeader(packet, 0, 11, 30);
        ByteCodec.writeInt(packet, 8, uin);
        ByteCodec.writeInt(packet, 12, 0);
        ByteCodec.writeInt(packet, 16, 40);
        ByteCodec.writeShort(packet, 20, (short) 160);
        ByteCodec.writeByte(packet, 22, 2);
        ByteCodec.writeShort(packet, 23, (short) 13);
        ByteCodec.writeShort(packet, 25, (short) 0);
        ByteCodec.writeByte(packet, 27, -128);
        ByteCodec.writeShort(packet, 28, (short) 265);
        ByteCodec.writeInt(packet, 30, size);
        ByteCodec.writeInt(packet, 34, crc);
        sendBytes(packet);
        return attachment;
    }

    public final int getBytesReceived() {
        return bytesReceived;
    }

    public final int getBytesSent() {
        return bytesSent;
    }

    public final void setLoginToken(String token) {
        loginToken = token;
    }

    public final void enableLoginToken(boolean value) {
        tokenRequired = value;
    }

    /**
     * Picks a code from a status pair according to whether a description is present, and either
     * member of a pair maps the same way. For example, 2 or 4 gives 2 with a null or empty
     * description and 4 with "x". Codes outside the pairs come back unchanged.
     */
    public static byte resolveStatus(byte status, String description) {
        switch (status) {
            case 1:
            case 21:
                return description == null ||
                        description.length() == 0 ? (byte) 1 : (byte) 21;
            case 2:
            case 4:
                return description == null ||
                        description.length() == 0 ? (byte) 2 : (byte) 4;
            case 3:
            case 5:
                return description == null ||
                        description.length() == 0 ? (byte) 3 : (byte) 5;
            case 20:
            case 22:
                return description == null ||
                        description.length() == 0 ? (byte) 20 : (byte) 22;
            case 23:
            case 24:
                return description == null ||
                        description.length() == 0 ? (byte) 23 : (byte) 24;
            case 25:
            case 32:
                return description == null ||
                        description.length() == 0 ? (byte) 25 : (byte) 32;
            case 33:
            case 34:
                return description == null ||
                        description.length() == 0 ? (byte) 33 : (byte) 34;
        }
        return status;
    }

    /**
     * Collapses each pair onto its lower code, dropping the description distinction; for example,
     * 22 becomes 20 and 21 becomes 1. Other codes pass through.
     */
    public static byte normalizeStatus(byte status) {
        switch (status) {
            case 1:
            case 21:
                return 1;
            case 2:
            case 4:
                return 2;
            case 3:
            case 5:
                return 3;
            case 20:
            case 22:
                return 20;
            case 23:
            case 24:
                return 23;
            case 25:
            case 32:
                return 25;
            case 33:
            case 34:
                return 33;
        }
        return status;
    }

    /**
     * SHA-1 over the password's UTF-8 bytes followed by the 4 seed bytes in ByteCodec's int
     * layout. The result is digestLength bytes long, 20 for SHA-1.
     */
    private static byte[] encodeLoginKey(String password, int seed) {
        byte[] passBytes = ByteCodec.encode(password, "UTF-8");
        byte[] seedBytes = new byte[4];
        ByteCodec.writeInt(seedBytes, 0, seed);
        Sha1Digest digest = new Sha1Digest();
        digest.update(passBytes, 0, passBytes.length);
        digest.update(seedBytes, 0, seedBytes.length);
        byte[] result = new byte[digest.digestLength()];
        digest.digest(result, 0);
        return result;
    }

    // Always writes at the start of the buffer; pos is not used.
    private static int writeHeader(byte[] buf, int pos, int type, int length) {
        // Type goes at offset 0 and body length at offset 4; the returned 8 is the header size.
        ByteCodec.writeInt(buf, 0, type);
        ByteCodec.writeInt(buf, 4, length);
        return 8;
    }

    /**
     * Frames a serialized message as an 8-byte header plus the body. For example, a 12-byte body
     * gives a 20-byte packet declaring length 12.
     */
    private static byte[] buildPacket(int type, ProtoMessage msg) {
        byte[] data = CodedInputStream.toBytes(msg);
        byte[] buffer = new byte[data.length + 8];
        writeHeader(buffer, 0, type, data.length);
        System.arraycopy(data, 0, buffer, 8, data.length);
        return buffer;
    }

    /**
     * Acknowledges with kind 1 and flag true before parsing, then walks buf as a chain of blocks,
     * each led by a code byte. A code 2 block can be followed by further blocks; codes 4, 5, 6 and
     * unknown codes end the walk. The message is queued only if it has text or offered files,
     * detailed when it is the account's own.
     */
    private void dispatchMessages(UnifiedUserId uin, int ackId, int time, int messageClass,
                                  String text, byte[] buf, boolean detailed,
                                  Vector list, long messageId, long duration) {
        sendStatusAck(1, ackId, Boolean.TRUE);
        NumberedText[] items = new NumberedText[list.size()];
        list.copyInto(items);

        Vector files = new Vector();
        try {
            int pos = 0;
            if (buf != null)
                // Attachment blocks: 2 = file list, 4 = send request, 5/6 = file data
                while (pos < buf.length) {
                    byte code = ByteCodec.readByte(buf, pos++);
                    byte type;
                    switch (code) {
                        case 2:  // '\002'
                            // A code 2 block holds an unsigned 2-byte length, then entries of a
                            // 2-byte id and a type byte. Entries with bit 7 of the type set add 2
                            // skipped bytes, a size and a crc; entries with bit 3 set add 3
                            // skipped bytes; others add nothing. pos then jumps by the declared
                            // length, wherever p stopped.
                            int length = (ByteCodec.readShort(buf, pos) & 0xffff);
                            pos += 2;
                            if (length != 0) {
                                for (int p = pos; p < pos + length; ) {
                                    short id = ByteCodec.readShort(buf, p);
                                    p += 2;
                                    type = ByteCodec.readByte(buf, p++);
                                    // Because the byte is sign-extended, this test is true exactly
                                    // when bit 7 of the type byte is set.
                                    if ((type & 0xffffff80) != 0) {
                                        p += 2;
                                        int size1 = ByteCodec.readInt(buf, p);
                                        p += 4;
                                        int crc = ByteCodec.readInt(buf, p);
                                        p += 4;
                                        files.addElement(new Attachment(size1,
                                                crc, id));
                                    } else if ((type & 8) != 0)
                                        p += 3;
                                }

                                pos += length;
                            }
                            break;

                        case 4:  // '\004'
                            // The peer asks for one of our offers. The key gets the "send" prefix,
                            // and a match is removed so that a repeated request finds nothing.
                            int size2 = ByteCodec.readInt(buf, pos);
                            pos += 4;
                            int crc2 = ByteCodec.readInt(buf, pos);
                            String cs2 = new StringBuffer().append("send").append(size2).append(".").append(crc2).toString();
                            Attachment att2 = (Attachment) pendingPackets.get(cs2);
                            if (att2 != null) {
                                pendingPackets.remove(cs2);
                                byte[] old = att2.getData();
                                // A first element of 1 makes the loop fetch and send another
                                // chunk; the second and third elements are the offset and length
                                // passed to sendMessagePacket.
                                int[] block = att2.nextChunk();
                                sendMessagePacket(uin.getUin(), old.length,
                                        att2.getCrc(), att2.getFileName(), block[1],
                                        block[2], old);
                                // Sends chunks until one whose first element is not 1 has gone
                                // out. Only the first chunk can carry the file name, which selects
                                // block code 5 rather than 6 in sendMessagePacket.
                                for (; block[0] == 1; sendMessagePacket(uin.getUin(),
                                        old.length, att2.getCrc(), null, block[1],
                                        block[2], old))
                                    block = att2.nextChunk();
                                dispatcher.enqueueAttachment(uin, att2);
                            }
                            pos = buf.length;
                            break;

                        case 5:  // '\005'
                        case 6:  // '\006'
                            int size3 = ByteCodec.readInt(buf, pos);
                            pos += 4;
                            int crc3 = ByteCodec.readInt(buf, pos);
                            pos += 4;
                            String cs3 = new StringBuffer().append(size3).append(".").append(crc3).toString();
                            Attachment att3 = (Attachment) pendingPackets.get(cs3);
                            if (att3 != null) {
                                // Code 5 starts a file: it reserves storage and reads a
                                // Windows-1250 name plus one terminator byte before the data. If
                                // allocateData returns false the entry leaves the table, so later
                                // blocks are not matched, but this block's data is still appended.
                                if (code == 5) {
                                    if (!att3.allocateData())
                                        pendingPackets.remove(cs3);
                                    String name = ByteCodec.decodeString(buf, pos, "Windows-1250");
                                    pos += name.length() + 1;
                                    att3.setFileName(name);
                                }
                                // The rest of the block is file data. Once isComplete returns
                                // true, the attachment is queued with the message time.
                                att3.appendData(buf, pos, buf.length - pos);
                                if (att3.isComplete())
                                    dispatcher.enqueueAttachmentLoaded(uin, time,
                                            att3);
                            }
                            pos = buf.length;
                            break;

                        default:
                            pos = buf.length;
                            break;
                    }
                }
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        // A truncated block throws ArrayIndexOutOfBoundsException, which ends the walk but keeps
        // the files found so far; the message is then queued if it has text or files.
        if (text.length() != 0 || files.size() != 0) {
            if (detailed) {
                dispatcher.enqueueMessageDetailed(uin, ackId, time, messageClass, text,
                        files, items, messageId, duration);
            } else {
                dispatcher.enqueueMessage(uin, time, messageClass, text, files, items,
                        messageId, duration);
            }
        }
    }

    /**
     * Reads consecutive status entries until the body is used up, each advancing pos by its own
     * size, and queues them as one batch.
     */
    private void handleStatusList(byte[] buf) {
        int pos = 0;
        Vector v = new Vector();
        while (pos < buf.length) {
            UserDescriptor entry = new UserDescriptor(buf, pos);
            pos += entry.size;
            v.addElement(entry);
        }
        UserDescriptor[] entries = new UserDescriptor[v.size()];
        v.copyInto(entries);
        dispatcher.enqueueEntries(entries);
    }

    /**
     * The body holds a group count, then for each group a member count followed by that many
     * encoded ids. Each count is checked against the bytes left before an array is sized from it,
     * so a bad count throws instead of allocating a huge array.
     */
    private void handleUserGroups(byte[] buf) {
        int pos = 0;
        int count = ByteCodec.readInt(buf, pos);
        pos += 4;
        checkCount(count, buf, pos);
        UnifiedUserId[][] lists = new UnifiedUserId[count][];
        for (int i = 0; i < count; i++) {
            int size = ByteCodec.readInt(buf, pos);
            pos += 4;
            checkCount(size, buf, pos);
            boolean domyslna = false;
            lists[i] = new UnifiedUserId[size];
            for (int j = 0; j < size; j++) {
                UnifiedUserId ib = new UnifiedUserId(buf, pos);
                lists[i][j] = ib;
                pos += ib.getEncodedLength();
                // domyslna marks a group that contains the logged-in account, which is only
                // checked when that account's id is of type 1.
                if (loginUin.getType() == 1 &&
                        loginUin.isSameUser(ib))
                    domyslna = true;
            }
            // The group containing the logged-in account supplies its numeric id.
            if (domyslna)
                for (int k = 0; k < lists[i].length; k++) {
                    UnifiedUserId firstInList = lists[i][k];
                    if (firstInList.getType() == 0) {
                        userNumber = firstInList.getUin();
                        break;
                    }
                }
        }
        dispatcher.enqueueUserLists(lists);
    }

    /**
     * The first int is skipped. The group count comes from offset 4, and each EntryGroup advances
     * pos by its own size.
     */
    private void handleUserData(byte[] buf) {
        int pos = 0;
        ByteCodec.readInt(buf, pos);
        pos += 4;
        int count = ByteCodec.readInt(buf, 4);
        pos += 4;
        checkCount(count, buf, pos);
        EntryGroup[] groups = new EntryGroup[count];
        for (int i = 0; i < count; i++) {
            EntryGroup g = new EntryGroup(buf, pos);
            pos += g.getSize();
            groups[i] = g;
        }

        listener.onUserData(groups);
    }

    /**
     * A count, then that many ParsedRecords, each advancing pos by its own size; the whole array
     * goes to the listener.
     */
    private void handleOtherConnections(byte[] buf) {
        int pos = 0;
        int count = ByteCodec.readInt(buf, pos);
        pos += 4;
        checkCount(count, buf, pos);
        ParsedRecord[] records = new ParsedRecord[count];
        for (int i = 0; i < count; i++) {
            ParsedRecord record = new ParsedRecord(buf, pos);
            pos += record.getSize();
            records[i] = record;
        }

        listener.onOtherConnections(records);
    }

    // Every entry takes at least one byte, so a count cannot exceed the bytes left.
    private static void checkCount(int count, byte[] buf, int pos) {
        // A bad count throws ArrayIndexOutOfBoundsException with the count as its message.
        // onPacket does not catch it, so it propagates out of onPacket.
        if (count < 0 || count > buf.length - pos)
            throw new ArrayIndexOutOfBoundsException(count);
    }

    /**
     * Reads the layout that sendTypingNotice writes after its header: a 2-byte value at offset 0
     * and a 4-byte uin at offset 2.
     */
    private void handleTypingNotice(byte[] buf) {
        short value = ByteCodec.readShort(buf, 0);
        int uin = ByteCodec.readInt(buf, 2);
        listener.onTypingNotice(value, uin);
    }

    /**
     * Skips 16 fixed bytes (the id and two ints) and then the RecordList after them, whose size
     * gives where the member KeyValueList starts.
     */
    private void handleConferenceMembers(byte[] buf) {
        long id = ByteCodec.readLong(buf, 0);
        ByteCodec.readInt(buf, 8);
        ByteCodec.readInt(buf, 12);
        int pos = 16;
        pos += new RecordList(buf, pos).getSize();
        KeyValueList list = new KeyValueList(buf, pos);
        listener.onConferenceMembers(id, list);
    }

    /**
     * The decoded options are copied into an array for the listener.
     */
    private void handleOptions(byte[] data) {
        KeyValueMessageList infoMsg = new KeyValueMessageList();
        CodedInputStream.parseFrom(data, infoMsg);
        KeyValue[] records = new KeyValue[infoMsg.size()];
        infoMsg.getContacts()
                .copyInto(records);
        listener.onOptions(records);
    }

    /**
     * Acknowledged with kind 3 before the listener hears which member changed and how.
     */
    private void handleConferenceChange(byte[] data) {
        ConferenceChange change = new ConferenceChange();
        CodedInputStream.parseFrom(data, change);
        sendStatusAck(3, change.getSeq(), Boolean.TRUE);
        listener.onConferenceMemberChanged(change.getConferenceId(),
                new UnifiedUserId(change.getMember()), change.getChange());
    }

    /**
     * Each entry holds raw id bytes that become a UnifiedUserId. The listener runs before the kind
     * 5 ack, which uses the bundle's minor value as seq.
     */
    private void handleConferenceError(byte[] data) {
        DataBundle bundle = new DataBundle();
        CodedInputStream.parseFrom(data, bundle);
        UnifiedUserId[] users = new UnifiedUserId[bundle.countEntries()];
        Vector entries = bundle.getEntries();
        for (int i = 0; i < users.length; i++) {
            users[i] = new UnifiedUserId((byte[]) entries.elementAt(i));
        }
        int ackId = bundle.getMinor();
        listener.onConferenceError(bundle.getMajor(), users);
        sendStatusAck(5, ackId, Boolean.TRUE);
    }

    /**
     * A header of kind 1 carries a sender id, and other kinds leave the sender null. The record's
     * status value serves as the seq of the kind 8 ack.
     */
    private void handleSystemMessage(byte[] data) {
        ConversationRecord record = new ConversationRecord();
        CodedInputStream.parseFrom(data, record);
        UnifiedUserId sender;
        TaggedEvent header = record.getHeader();
        switch (header.getKind()) {
            case 1:
                sender = new UnifiedUserId(header.getUserId());
                break;
            case 2:
                sender = null;
                header.getStamp();
                break;
            default:
                sender = null;
                break;
        }
        Vector entries = record.getEntries();
        NumberedText[] items = new NumberedText[entries.size()];
        entries.copyInto(items);
        sendStatusAck(8, record.getStatus(), Boolean.TRUE);
        listener.onSystemMessage(sender, header.getLabel(),
                record.getCreatedAt() * 1000L, record.getLabel(),
                record.getUpdatedAt());
    }

    /**
     * Like handleSystemMessage, but for kind 2 the header's stamp becomes the tag, the entries go
     * to the listener as items, and the time is multiplied by 1000.
     */
    private void handleStatusUpdate(byte[] data) {
        ThreadRecord threadMsg = new ThreadRecord();
        CodedInputStream.parseFrom(data, threadMsg);
        UnifiedUserId sender;
        long tag;
        TaggedEvent header = threadMsg.getHeader();
        int type = header.getKind();
        switch (type) {
            case 1:
                sender = new UnifiedUserId(header.getUserId());
                tag = 0L;
                break;
            case 2:
                sender = null;
                tag = header.getStamp();
                break;
            default:
                sender = null;
                tag = 0L;
                break;
        }
        Vector entries = threadMsg.getEntries();
        NumberedText[] items = new NumberedText[entries.size()];
        entries.copyInto(items);
        sendStatusAck(8, threadMsg.getSeq(), Boolean.TRUE);
        long date = threadMsg.getTime() * 1000L;
        listener.onChatMessageDetailed(type, sender, tag, header.getLabel(),
                threadMsg.getSeq(), date, threadMsg.getLabel(),
                threadMsg.getCreatedAt(), threadMsg.getUpdatedAt(), items);
    }

    /**
     * Sent as packet 134. A null ok leaves the flag unset, as the notification path uses.
     */
    private void sendStatusAck(int kind, int seq, Boolean ok) {
        ReceivedAck msg = new ReceivedAck();
        msg.setKind(kind);
        msg.setSeq(seq);
        if (ok != null) msg.setFlag(ok.booleanValue());
        sendBytes(buildPacket(134, msg));
    }

    /**
     * Sent as packet 162 with index 0, each contact adding its encoded id and flags.
     */
    private void sendNotifyEntries(ProtocolContact[] v, int level) {
        EntryBatch smsg = new EntryBatch();
        smsg.setIndex(0);
        if (v != null)
            for (int i = 0; i < v.length; i++) {
                ProtocolContact c = v[i];
                NotifyEntry entry = new NotifyEntry();
                entry.setUid(c.uuid.toBytes());
                entry.setFlags(c.flags);
                smsg.addEntry(entry);
            }
        sendBytes(buildPacket(162, smsg));
    }

    /**
     * Builds a raw type-11 packet with block code 5 when a file name is given, else 6, followed by
     * the size, crc, optional name and chunk, the layout dispatchMessages parses for those codes.
     * The name counts one byte per character plus one. For example, a 5-character name and 100
     * data bytes give len 22 + 6 + 100 = 128 and a 136-byte packet.
     */
    private void sendMessagePacket(int uin, int size, int crc, String fileName,
                                   int offset, int length, byte[] buf) {
        int len = 22;
        if (fileName != null && fileName.length() != 0)
            len += fileName.length() + 1;
        len += length;
        byte[] packet = new byte[len + 8];
        writeHeader(packet, 0, 11, len);
        ByteCodec.writeInt(packet, 8, uin);
        ByteCodec.writeInt(packet, 12, 0);
        ByteCodec.writeInt(packet, 16, 40);
        ByteCodec.writeByte(packet, 20, 0);
        ByteCodec.writeByte(packet, 21, fileName != null &&
                fileName.length() != 0 ? 5 : 6);
        ByteCodec.writeInt(packet, 22, size);
        ByteCodec.writeInt(packet, 26, crc);
        int pos = 30;
        if (fileName != null && fileName.length() != 0)
            pos += ByteCodec.writeString(packet, pos, fileName);
        System.arraycopy(buf, offset, packet, pos, length);
        sendBytes(packet);
    }

    private void sendNotifyChange(int type, UnifiedUserId id, byte flags) {
        // 8 header bytes, the encoded id and one flags byte written right after it.
        byte[] data = new byte[9 + id.getEncodedLength()];
        writeHeader(data, 0, type, id.getEncodedLength() + 1);
        // writeTo returns how many bytes the id took, so the flags byte lands right after it.
        ByteCodec.writeByte(data, 8 + id.writeTo(data, 8), flags);
        sendBytes(data);
    }

    /**
     * Builds the type-56 status-change packet: flags, clientFlags, description length and the
     * UTF-8 description. The low byte of flags is the resolved status and bit 0x4000 marks a
     * non-empty description. For example, status 2 with "x" gives 4 | 0x4000 = 0x4004 in a 21-byte
     * packet.
     */
    private void sendLoginRequest(byte originalStatus, String description) {
        byte[] data;
        if (description != null)
            data = ByteCodec.encode(description, "UTF-8");
        else data = new byte[0];
        // The length counts UTF-8 bytes, not characters, so the header and length field match the
        // copied data.
        int packetLength = 20 + data.length;
        int flags = (originalStatus & 0xffffff00) | (resolveStatus(originalStatus, description) & 0x000000FF);
        if (description != null && description.length() != 0) flags |= 0x00004000;
        byte[] packet = new byte[packetLength];
        writeHeader(packet, 0, 56, packetLength - 8);
        ByteCodec.writeInt(packet, 8, flags);
        ByteCodec.writeInt(packet, 12, this.clientFlags);
        ByteCodec.writeInt(packet, 16, data.length);
        System.arraycopy(data, 0, packet, 20, data.length);
        sendBytes(packet);
    }

    /**
     * Fills the type-131 login message with the id bytes, the hashed key, the client name, the
     * features and the status. The flags take their second fixed value when a token is required,
     * in which case the token is sent too, and gain the secure bit when the lookup chose TLS. With
     * extendedFlags, status 4 goes out as 4 | 1024 | 8192 = 9220.
     */
    private void sendLogin(UnifiedUserId id, byte[] secret, byte status,
                           String description, int features, String client,
                           Integer challengeReply) {
        UserProfile pmsg = new UserProfile();
        pmsg.setTitle("pl");
        pmsg.setIconData(id.toBytes());
        pmsg.setIconHash(secret);
        pmsg.setIconType(4);
        int flags = 59010580;
        if (tokenRequired) {
            flags = 59010708;
            pmsg.setSummary(loginToken);
        }
        if (secureConnection) flags |= 0x00200000;
        pmsg.setWidth(flags);
        pmsg.setHeight(features);
        pmsg.setLabel(client);
        int resolvedStatus = resolveStatus(status, description);
        if (extendedFlags) {
            resolvedStatus |= 1024;
            resolvedStatus |= 8192;
        }
        pmsg.setDepth(resolvedStatus);
        if (description != null)
            pmsg.setTag(description);
        if (challengeReply != null)
            pmsg.setFlags(challengeReply);
        sendBytes(buildPacket(131, pmsg));
    }

    /**
     * Sent as packet 153, carrying the kind and the 64-bit id as its stamp.
     */
    private void sendNotifyRequest(long id, int type) {
        TimedValue msg = new TimedValue();
        msg.setKind(type);
        msg.setStamp(id);
        sendBytes(buildPacket(153, msg));
    }

    /**
     * Wraps a numeric id; setUin reads such an id's number into userNumber when its type is 0.
     */
    public static final UnifiedUserId createUin(int uin) {
        return new UnifiedUserId(uin);
    }
}
