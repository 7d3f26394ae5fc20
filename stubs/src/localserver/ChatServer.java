/*
 * Replaces: the outside IM socket server the client reaches after appmsg: framing, login
 * (156 / 131 / 157 or 9), the HTTP token (140), presence (56 -> 54/55,
 * 162/123/124), chat messages (125, and 141 with a user number in field 10 as the client's known
 * bug) with acknowledgement (135), delivery (126), copies to the sender's other connections
 * (130/142) and an offline queue, delivery/read marks (134, 153), typing notices (89),
 * conferences (71/69/70, 144/147/158, 141/136, 82/158, 159), picture blocks and picture
 * requests (11 relayed as 126 field 7), notification (132), migration (155), contact-list
 * version (92), profile version (68), other-connection list (91) and system-message (163)
 * pushes, and keep-alive (8).
 *
 * Derived from the client's own reading and writing code (ProtocolSession and the message
 * classes); it does not use the client's classes.  Every answer is computed from State and from
 * what clients send.  Listens on 127.0.0.1 only.  Debug hex logging: -Dlocalserver.debug=true or
 * ChatServer.debug = true.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public final class ChatServer {

    /** Hex-log every packet in and out (System.err). */
    public static volatile boolean debug = Boolean.getBoolean("localserver.debug");

    private static volatile ChatServer current;

    /** "127.0.0.1:port" of the most recently started, still running server; null if none. */
    public static String address() {
        ChatServer c = current;
        return c == null ? null : "127.0.0.1:" + c.getPort();
    }

    /** The most recently started, still running server, or null. */
    public static ChatServer current() {
        return current;
    }

    // Packet types.
    static final int T_SEED_LEGACY = 1, T_KEEPALIVE = 8, T_LOGIN_FAILED = 9, T_DISCONNECT = 11,
            T_PICTURE = 11, T_STATUS_ONE = 54, T_STATUS_LIST = 55, T_NEW_STATUS = 56, T_USER_DATA = 68,
            T_CONF_CREATED = 69, T_CONF_FAILED = 70, T_CONF_CREATE = 71, T_CONF_LEAVE = 82,
            T_TYPING = 89, T_OTHER_CONNECTIONS = 91, T_LIST_VERSION = 92, T_NOTIFY_ADD = 123,
            T_NOTIFY_REMOVE = 124, T_SEND_MSG = 125, T_RECV_MSG = 126, T_LOGIN = 131,
            T_RECV_MSG_ACK = 134, T_SEND_MSG_ACK = 135, T_CONF_MSG = 136, T_OWN_MSG = 130,
            T_NOTIFICATION = 132, T_TOKEN = 140, T_SEND_CONF_MSG = 141, T_OWN_CONF_MSG = 142,
            T_CONF_ADD = 144, T_CONF_MEMBERS = 147, T_MARK = 153, T_OPTIONS = 155, T_SEED = 156,
            T_LOGIN_OK = 157, T_CONF_CHANGE = 158, T_CONF_ERROR = 159, T_NOTIFY_LIST = 162,
            T_SYSTEM_MSG = 163;

    /** Largest body accepted from a client. */
    static final int MAX_BODY = 4 * 1024 * 1024;
    static final int CHALLENGE_KEY = 0xFB15DEAD;

    private static final Charset CP1250 = cp1250();

    private final State state;
    private final SecureRandom random = new SecureRandom();
    /** Logged-in connections per account; guarded by state. */
    private final Map<Integer, List<Conn>> online = new HashMap<Integer, List<Conn>>();
    /** Every open connection; guarded by state. */
    private final Set<Conn> connections = new LinkedHashSet<Conn>();
    private ServerSocket server;
    private Thread acceptThread;
    private volatile boolean running;
    private int connCounter;
    private long statusStamp;

    /** Whether the seed packet 156 carries a subcode (field 2), making the client answer field 21. */
    public volatile boolean sendSubcode = true;
    /** Send the legacy seed packet (type 1, raw int32) instead of 156. */
    public volatile boolean legacySeed = false;

    public ChatServer() {
        this(State.shared());
    }

    public ChatServer(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /**
     * TLS listener mode (the secure path), set before start: TLS 1.0 with the
     * client's two suites (TlsKeys), and appmsg answers ssl 1.
     */
    public volatile boolean tls;

    /** Listens on 127.0.0.1:port (0 = any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (running) return getPort();
        server = tls ? TlsKeys.listen(port, TlsKeys.CLIENT_SUITES)
                : new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "ChatServer-accept-" + server.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        current = this;
        log("listening on 127.0.0.1:" + server.getLocalPort());
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        List<Conn> all;
        synchronized (state) {
            all = new ArrayList<Conn>(connections);
        }
        for (Conn c : all) c.close();
        if (current == this) current = null;
    }

    public int getPort() {
        ServerSocket s = server;
        return s == null ? -1 : s.getLocalPort();
    }

    public boolean isRunning() {
        return running;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c;
                synchronized (state) {
                    c = new Conn(++connCounter, s);
                    connections.add(c);
                }
                c.start();
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    // =================================================================== public pushes

    /** Called after each login, once the queued deliveries are sent, under the state lock. */
    public interface LoginHook {
        void loggedIn(ChatServer server, int uin);
    }

    /** Set by WebApis.install: pushes the notification list and a pending migration state. */
    public static volatile LoginHook loginHook;

    /**
     * Notification push (132) with field 4 = name ("notifications/list", "notifications/new",
     * "notifications/state", "notifications/system-message") and field 3 = the JSON. Sent to every
     * connection of uin; kept queued (also while offline) until the client acknowledges it (134
     * kind 6). id is field 5 (non-zero: the client confirms a system message with 153 kind 6).
     * Returns true when uin had a connection.
     */
    public boolean pushNotification(int uin, String name, String json, long id) {
        synchronized (state) {
            State.Pending p = state.enqueue(uin, State.Pending.Kind.NOTIFICATION, 6);
            p.name = name;
            p.data = json.getBytes(StandardCharsets.UTF_8);
            p.messageId = id;
            return push(uin, p);
        }
    }

    public boolean pushNotification(int uin, String name, String json) {
        return pushNotification(uin, name, json, 0L);
    }

    /** Account-migration push (155 {state: N}); queued until the next login while offline. */
    public boolean pushMigrationState(int uin, int migrationState) {
        synchronized (state) {
            State.Account a = state.getAccount(uin);
            if (a == null) throw new IllegalArgumentException("no account " + uin);
            a.migrationState = migrationState;
            Map<String, String> m = new LinkedHashMap<String, String>();
            m.put("state", String.valueOf(migrationState));
            return pushOptions(uin, m);
        }
    }

    /** Packet 155 with the given key/value pairs; queued until the next login while offline. */
    public boolean pushOptions(int uin, Map<String, String> options) {
        synchronized (state) {
            State.Pending p = state.enqueue(uin, State.Pending.Kind.OPTIONS, 0);
            p.options = new LinkedHashMap<String, String>(options);
            return push(uin, p);
        }
    }

    /** Packet 92 (contact list changed: the client refetches if version differs); online only. */
    public boolean pushContactListVersion(int uin, int version) {
        synchronized (state) {
            return sendToAccount(uin, T_LIST_VERSION, new Raw().i32(version).bytes(), null) > 0;
        }
    }

    /** Packet 68 "pubdir" for the account itself: a new version makes the client refetch its profile. */
    public boolean pushProfileVersion(int uin, int version) {
        return pushUserData(uin, uin, "pubdir", version, new byte[0]);
    }

    /** Packet 68 with one entry (name "pubdir" or "botCaps", number, data) about subject; online only. */
    public boolean pushUserData(int toUin, int subjectUin, String name, int number, byte[] data) {
        byte[] n = name.getBytes(CP1250);
        Raw r = new Raw().i32(0).i32(1).i32(subjectUin).i32(1)
                .i32(n.length).raw(n).i32(number).i32(data.length).raw(data);
        synchronized (state) {
            return sendToAccount(toUin, T_USER_DATA, r.bytes(), null) > 0;
        }
    }

    /**
     * System message (163). senderUin > 0 makes it a chat message from that number (marked 8 on the
     * client); otherwise it is shown as "senderName writes". Queued until acknowledged (134 kind 8).
     */
    public boolean pushSystemMessage(int uin, int senderUin, String senderName, String text) {
        synchronized (state) {
            State.Pending p = state.enqueue(uin, State.Pending.Kind.SYSTEM_MESSAGE, 8);
            p.from = senderUin;
            p.name = senderName;
            p.text = text;
            p.messageId = state.nextMessageId();
            return push(uin, p);
        }
    }

    /**
     * A chat message from fromUin to toUin made by the server (bots, tests): stored in the
     * history, delivered or queued like a client's message, copied to fromUin's connections (130).
     * Returns the message id, or -1 for an unknown recipient.
     */
    public long sendChat(int fromUin, int toUin, String text) {
        synchronized (state) {
            return routeChat(null, fromUin, toUin, 8, 0, text, null, false);
        }
    }

    /** Typing notice (89: int16 value, int32 fromUin) to toUin's connections, as typing() relays it. */
    public boolean pushTyping(int fromUin, int toUin, int value) {
        synchronized (state) {
            return sendToAccount(toUin, T_TYPING, new Raw().i16(value).i32(fromUin).bytes(), null) > 0;
        }
    }

    /**
     * Presence of uin as if a client of it had set it (tests: the other party without a socket):
     * status (State.STATUS_*) and description, sent as 54 to the accounts watching uin.
     */
    public void setPresence(int uin, int status, String description) {
        synchronized (state) {
            State.Account a = state.getAccount(uin);
            a.description = description == null ? "" : description;
            a.status = State.withDescription(status, a.description);
            a.statusTime = State.now();
            for (Map.Entry<Integer, List<Conn>> e : online.entrySet()) {
                State.Account wa = state.getAccount(e.getKey());
                if (e.getKey() == uin || wa == null || !wa.notifyList.containsKey(uin)) continue;
                byte[] d = descriptor(uin, e.getKey());
                for (Conn c : e.getValue()) c.send(T_STATUS_ONE, d);
            }
        }
    }

    /** Drops every connection of uin without a packet, as a lost network does (the client reconnects). */
    public int drop(int uin) {
        synchronized (state) {
            List<Conn> l = online.get(uin);
            if (l == null) return 0;
            for (Conn c : new ArrayList<Conn>(l)) c.close();
            return l.size();
        }
    }

    /** Closes every connection of uin with packet 11 (the client does not reconnect). */
    public int disconnect(int uin) {
        synchronized (state) {
            List<Conn> l = online.get(uin);
            if (l == null) return 0;
            int n = 0;
            for (Conn c : new ArrayList<Conn>(l)) {
                c.send(T_DISCONNECT, new byte[0]);
                c.closeAfterDrain();
                n++;
            }
            return n;
        }
    }

    public boolean isOnline(int uin) {
        return connectionCount(uin) > 0;
    }

    public int connectionCount(int uin) {
        synchronized (state) {
            List<Conn> l = online.get(uin);
            return l == null ? 0 : l.size();
        }
    }

    public List<Integer> onlineUins() {
        synchronized (state) {
            return new ArrayList<Integer>(online.keySet());
        }
    }

    // =================================================================== connection

    final class Conn implements Runnable {
        final int id;
        final Socket socket;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
        private final byte[] closeMark = new byte[0];
        volatile boolean closing;
        volatile boolean closed;
        int seed;
        int subcode;
        boolean hasSubcode;
        boolean loggedIn;
        int uin;
        int status = State.STATUS_OFFLINE;
        String description = "";
        long stamp;
        String clientName = "";
        long loginTime;

        Conn(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        void start() {
            Thread r = new Thread(this, "ChatServer-conn-" + id);
            r.setDaemon(true);
            r.start();
            Thread w = new Thread(new Runnable() {
                public void run() {
                    writeLoop();
                }
            }, "ChatServer-write-" + id);
            w.setDaemon(true);
            w.start();
        }

        String tag() {
            return "#" + id + (uin != 0 ? "/" + uin : "");
        }

        /** Queues one packet (header + body); never blocks. */
        void send(int type, byte[] body) {
            if (closed || closing) return;
            if (debug) log("-> " + tag() + " type " + type + " len " + body.length + hexBody(body));
            out.add(frame(type, body));
        }

        /** Sends what is queued, half-closes; the reader ends at the client's close (or 3 s). */
        void closeAfterDrain() {
            if (closing) return;
            closing = true;
            out.add(closeMark);
        }

        void close() {
            closed = true;
            out.add(closeMark);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void writeLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (true) {
                    byte[] b = out.take();
                    if (b == closeMark) {
                        os.flush();
                        if (!closed) {
                            try {
                                socket.shutdownOutput();
                                socket.setSoTimeout(3000);
                            } catch (IOException ignored) {
                            }
                        }
                        return;
                    }
                    os.write(b);
                    if (out.isEmpty()) os.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (!closed) log(tag() + " write failed: " + e);
                close();
            }
        }

        public void run() {
            try {
                synchronized (state) {
                    sendSeed(this);
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[8];
                while (true) {
                    in.readFully(head);
                    int type = le32(head, 0), len = le32(head, 4);
                    if (len < 0 || len > MAX_BODY) {
                        log("<- " + tag() + " type " + type + ": bad length " + len + ", closing");
                        break;
                    }
                    byte[] body = new byte[len];
                    in.readFully(body);
                    if (debug) log("<- " + tag() + " type " + type + " len " + len + hexBody(body));
                    if (closing) continue;
                    try {
                        synchronized (state) {
                            handle(this, type, body);
                        }
                    } catch (RuntimeException e) {
                        log("<- " + tag() + " type " + type + ": malformed or failed: " + e);
                        if (debug) e.printStackTrace();
                    }
                }
            } catch (EOFException | SocketException e) {
                // closed by the client
            } catch (SocketTimeoutException e) {
                if (!closing) log(tag() + " read timed out");
            } catch (IOException e) {
                if (!closed) log(tag() + " read failed: " + e);
            } finally {
                close();
                synchronized (state) {
                    closed(this);
                }
            }
        }
    }

    // =================================================================== login

    private void sendSeed(Conn c) {
        c.seed = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        if (legacySeed) {
            c.send(T_SEED_LEGACY, new Raw().i32(c.seed).bytes());
            return;
        }
        Proto p = new Proto().varint(1, c.seed);
        if (sendSubcode) {
            c.subcode = random.nextInt(Integer.MAX_VALUE);
            c.hasSubcode = true;
            p.varint(2, c.subcode);
        }
        c.send(T_SEED, p.bytes());
    }

    private void handle(Conn c, int type, byte[] body) {
        if (type == T_KEEPALIVE) return;
        if (!c.loggedIn) {
            if (type == T_LOGIN) login(c, Fields.parse(body));
            else log("<- " + c.tag() + " type " + type + " before login: ignored");
            return;
        }
        switch (type) {
            case T_LOGIN:
                log("<- " + c.tag() + " second login packet ignored");
                break;
            case T_NEW_STATUS:
                newStatus(c, body);
                break;
            case T_NOTIFY_LIST:
                notifyList(c, Fields.parse(body));
                break;
            case T_NOTIFY_ADD:
            case T_NOTIFY_REMOVE:
                notifyChange(c, type == T_NOTIFY_ADD, body);
                break;
            case T_SEND_MSG: {
                Fields f = Fields.parse(body);
                int to = uidToUin(f.bytes(1));
                if (to <= 0) {
                    log("<- " + c.tag() + " 125 to an unknown uid " + uidText(f.bytes(1)));
                    c.send(T_SEND_MSG_ACK, msgAck(1, (int) f.num(3, 0), State.now(), 0));
                    break;
                }
                routeChat(c, c.uin, to, (int) f.num(2, 8), (int) f.num(3, 0), f.string(5), f.bytes(7), true);
                break;
            }
            case T_SEND_CONF_MSG:
                conferenceOrChat(c, Fields.parse(body));
                break;
            case T_RECV_MSG_ACK: {
                Fields f = Fields.parse(body);
                State.Pending p = state.acknowledge(c.uin, (int) f.num(1, 0), (int) f.num(2, 0));
                if (debug) log("   " + c.tag() + " ack kind " + f.num(1, 0) + " seq " + f.num(2, 0)
                        + (p != null ? " removes " + p : " (nothing queued)"));
                break;
            }
            case T_MARK: {
                Fields f = Fields.parse(body);
                int kind = (int) f.num(1, 0);
                long id = f.num(2, 0);
                if (kind == 1) {
                    boolean ok = state.markRead(c.uin, id);
                    if (debug) log("   " + c.tag() + " read mark " + id + (ok ? "" : " (unknown)"));
                } else if (kind == 6) {
                    state.getAccount(c.uin).confirmedSystemMessages.add(id);
                } else {
                    log("<- " + c.tag() + " 153 kind " + kind + " id " + id + ": accepted");
                }
                break;
            }
            case T_TYPING:
                typing(c, body);
                break;
            case T_CONF_CREATE:
                createConference(c, body);
                break;
            case T_CONF_ADD:
                addMembers(c, body);
                break;
            case T_CONF_LEAVE:
                leaveConference(c, body);
                break;
            case T_PICTURE:
                picture(c, body);
                break;
            default:
                log("<- " + c.tag() + " unhandled packet type " + type + " (" + body.length + " bytes)");
        }
    }

    private void login(Conn c, Fields f) {
        byte[] uid = f.bytes(2);
        byte[] hash = f.bytes(3);
        int loginStatus = (int) f.num(8, State.STATUS_AVAILABLE);
        String desc = f.string(9);
        State.Account a = null;
        if (uid != null && uid.length >= 2) {
            if (uid[0] == 0) {
                try {
                    a = state.getAccount(Integer.parseInt(uidText(uid)));
                } catch (NumberFormatException ignored) {
                }
            } else {
                a = state.findByLogin(uidText(uid));
            }
        }
        String reason = null;
        if (a == null) {
            reason = "unknown account " + (uid == null ? "(no uid)" : uidText(uid));
        } else if (hash == null) {
            reason = "no password hash (field 3)";
        } else {
            byte[] pw = a.getPassword().getBytes(StandardCharsets.UTF_8);
            byte[] le = sha1(pw, new Raw().i32(c.seed).bytes());
            byte[] be = sha1(pw, new byte[]{(byte) (c.seed >>> 24), (byte) (c.seed >>> 16), (byte) (c.seed >>> 8), (byte) c.seed});
            if (MessageDigest.isEqual(hash, le)) {
                if (debug) log("   " + c.tag() + " password hash matched (SHA-1, little-endian seed)");
            } else if (MessageDigest.isEqual(hash, be)) {
                log("   " + c.tag() + " password hash matched with a BIG-endian seed (client ByteCodec order?)");
            } else {
                reason = "wrong password for " + a.uin + " (hash type " + f.num(4, -1) + ")";
            }
        }
        if (reason == null && c.hasSubcode) {
            if (!f.has(21)) {
                log("   " + c.tag() + " login without challenge reply (field 21): accepted");
            } else if ((int) f.num(21, 0) != (c.subcode ^ c.seed ^ CHALLENGE_KEY)) {
                reason = "wrong challenge reply (field 21)";
            }
        }
        if (reason != null) {
            log("   " + c.tag() + " login refused: " + reason);
            c.send(T_LOGIN_FAILED, new byte[0]);
            c.closeAfterDrain();
            return;
        }
        c.uin = a.uin;
        c.loggedIn = true;
        c.clientName = f.string(7) == null ? "" : f.string(7);
        c.loginTime = State.now();
        c.description = desc == null ? "" : desc;
        c.status = State.withDescription(loginStatus & 0xff, c.description);
        c.stamp = ++statusStamp;
        List<Conn> l = online.get(a.uin);
        if (l == null) online.put(a.uin, l = new ArrayList<Conn>());
        l.add(c);
        log("   " + c.tag() + " logged in as " + a.uin + " (" + a.nick + "), status " + c.status
                + ", connections " + l.size());

        c.send(T_LOGIN_OK, new Proto().varint(1, 1).varint(3, a.uin).fixed32(4, (int) State.now()).bytes());
        c.send(T_TOKEN, new Proto().string(1, state.issueToken(a.uin)).bytes());
        updatePresence(a, c, null);
        if (l.size() > 1) sendOtherConnections(a.uin);
        // queued deliveries
        for (State.Pending p : new ArrayList<State.Pending>(a.queue)) {
            c.send(typeOf(p), encode(p));
            if (p.ackKind == 0) state.removeFromQueue(a.uin, p);
        }
        LoginHook hook = loginHook;
        if (hook != null) hook.loggedIn(this, a.uin);
    }

    private void closed(Conn c) {
        if (!connections.remove(c)) return;
        if (!c.loggedIn) return;
        List<Conn> l = online.get(c.uin);
        if (l != null) {
            l.remove(c);
            if (l.isEmpty()) online.remove(c.uin);
        }
        log("   " + c.tag() + " closed" + (l == null || l.isEmpty() ? " (account offline)" : ""));
        State.Account a = state.getAccount(c.uin);
        if (a != null) updatePresence(a, null, c);
        if (l != null && !l.isEmpty()) sendOtherConnections(c.uin);
    }

    // =================================================================== presence

    private void newStatus(Conn c, byte[] body) {
        int st = le32(body, 0);
        int len = body.length >= 12 ? le32(body, 8) : 0;
        if (len < 0 || 12 + len > body.length) len = Math.max(0, body.length - 12);
        String desc = new String(body, 12, len, StandardCharsets.UTF_8);
        c.description = desc;
        c.status = State.withDescription(st & 0xff, desc);
        c.stamp = ++statusStamp;
        if (debug) log("   " + c.tag() + " status " + c.status + " \"" + desc + "\"");
        updatePresence(state.getAccount(c.uin), c, c);
    }

    /**
     * Recomputes the account's presence from its connections (the most recent online status wins;
     * with none online, the offline status a closing or logging-off connection left), and sends 54
     * to the watchers and to the account's other connections when it changed.
     */
    private void updatePresence(State.Account a, Conn cause, Conn offlineHint) {
        List<Conn> l = online.get(a.uin);
        Conn best = null;
        if (l != null)
            for (Conn c : l)
                if (!State.isOffline(c.status) && (best == null || c.stamp > best.stamp)) best = c;
        int st;
        String desc;
        if (best != null) {
            st = best.status;
            desc = best.description;
        } else if (offlineHint != null && State.isOffline(offlineHint.status)) {
            st = offlineHint.status;
            desc = offlineHint.description;
        } else {
            Conn latest = null;
            if (l != null) for (Conn c : l) if (latest == null || c.stamp > latest.stamp) latest = c;
            st = latest != null ? latest.status : State.STATUS_OFFLINE;
            desc = latest != null ? latest.description : "";
        }
        st = State.withDescription(st, desc);
        if (st == a.status && desc.equals(a.description)) return;
        a.status = st;
        a.description = desc;
        a.statusTime = State.now();
        for (Map.Entry<Integer, List<Conn>> e : online.entrySet()) {
            int w = e.getKey();
            if (w == a.uin) continue;
            State.Account wa = state.getAccount(w);
            if (wa == null || !wa.notifyList.containsKey(a.uin)) continue;
            byte[] d = descriptor(a.uin, w);
            for (Conn c : e.getValue()) c.send(T_STATUS_ONE, d);
        }
        sendToAccount(a.uin, T_STATUS_ONE, descriptor(a.uin, a.uin), cause);
    }

    /** UserDescriptor of subject as viewer may see it (invisible or blocking: offline). */
    private byte[] descriptor(int subject, int viewer) {
        State.Account a = state.getAccount(subject);
        int st = State.STATUS_OFFLINE;
        String desc = "";
        int flags = 0, imageKb = 0;
        if (a != null) {
            st = a.status;
            desc = a.description;
            if (viewer != subject && (State.isInvisible(st) || a.blocks(viewer))) {
                st = State.STATUS_OFFLINE;
                desc = "";
            }
            Integer f = a.notifyList.get(viewer);
            if (f != null && (f & State.NOTIFY_FRIEND) != 0) flags |= 1;
            String kb = a.profile.get("maxImageKb");
            if (kb != null) try {
                imageKb = Integer.parseInt(kb);
            } catch (NumberFormatException ignored) {
            }
        }
        byte[] d = desc.getBytes(StandardCharsets.UTF_8);
        return new Raw().i32(subject).i32(st).i32(0).i32(0).i16(0).i8(imageKb).i8(0)
                .i32(flags).i32(d.length).raw(d).bytes();
    }

    private void notifyList(Conn c, Fields f) {
        State.Account a = state.getAccount(c.uin);
        Map<Integer, Integer> old = new LinkedHashMap<Integer, Integer>(a.notifyList);
        a.notifyList.clear();
        for (byte[] e : f.allBytes(2)) {
            Fields ef = Fields.parse(e);
            int u = uidToUin(ef.bytes(1));
            if (u > 0) a.notifyList.put(u, (int) ef.num(2, 0));
        }
        if (debug) log("   " + c.tag() + " notify list " + a.notifyList);
        if (!a.notifyList.isEmpty()) {
            Raw r = new Raw();
            for (int u : a.notifyList.keySet()) r.raw(descriptor(u, c.uin));
            c.send(T_STATUS_LIST, r.bytes());
        }
        Set<Integer> changed = new LinkedHashSet<Integer>(old.keySet());
        changed.addAll(a.notifyList.keySet());
        for (int u : changed) if (blockedBit(old.get(u)) != blockedBit(a.notifyList.get(u))) resendTo(a.uin, u);
    }

    private void notifyChange(Conn c, boolean add, byte[] body) {
        State.Account a = state.getAccount(c.uin);
        int idLen = body.length >= 2 ? 2 + (body[1] & 0xff) : 0;
        if (idLen == 0 || body.length < idLen) {
            log("<- " + c.tag() + " " + (add ? 123 : 124) + ": short body");
            return;
        }
        int u = uidToUin(Arrays.copyOf(body, idLen));
        int flags = body.length > idLen ? body[idLen] & 0xff : 0;
        if (u <= 0) return;
        Integer old = a.notifyList.get(u);
        int now = add ? flags : (old == null ? 0 : old) & ~flags;     // the client adds with all its flags
        if (add || now != 0) a.notifyList.put(u, now);
        else a.notifyList.remove(u);
        if (debug) log("   " + c.tag() + (add ? " adds " : " removes ") + u + " flags " + flags + " -> " + a.notifyList.get(u));
        if (add) c.send(T_STATUS_ONE, descriptor(u, c.uin));
        if (blockedBit(old) != blockedBit(a.notifyList.get(u))) resendTo(a.uin, u);
    }

    private static boolean blockedBit(Integer flags) {
        return flags != null && (flags & State.NOTIFY_BLOCKED) != 0;
    }

    /** After subject blocked or unblocked viewer: viewer's connections get subject's status anew. */
    private void resendTo(int subject, int viewer) {
        State.Account v = state.getAccount(viewer);
        if (v != null && v.notifyList.containsKey(subject))
            sendToAccount(viewer, T_STATUS_ONE, descriptor(subject, viewer), null);
    }

    private void sendOtherConnections(int uin) {
        List<Conn> l = online.get(uin);
        if (l == null) return;
        for (Conn c : l) {
            Raw r = new Raw().i32(l.size() - 1);
            for (Conn o : l) {
                if (o == c) continue;
                byte[] name = o.clientName.getBytes(CP1250);
                byte[] ip = o.socket.getInetAddress().getHostAddress().getBytes(CP1250);
                r.i32(o.id).i32(o.status).i32(0).i32(0).i64(o.loginTime * 1000L)
                        .i32(name.length).raw(name).i32(ip.length).raw(ip);
            }
            c.send(T_OTHER_CONNECTIONS, r.bytes());
        }
    }

    // =================================================================== messages

    /**
     * Chat from sender to recipient. Stored in the history; queued for the recipient (kept until
     * acknowledged with 134 kind 1) and sent as 126 to each of its connections unless it blocks
     * the sender; 135 back to the sending connection (if ack); 130 to the sender's other
     * connections. Returns the message id or -1 (unknown recipient).
     */
    private long routeChat(Conn from, int sender, int to, int cls, int clientSeq, String text,
                           byte[] attachment, boolean ack) {
        long now = State.now();
        if (text == null) text = "";
        State.Account r = state.getAccount(to);
        if (r == null) {
            log("   message from " + sender + " to unknown account " + to + " dropped");
            if (ack && from != null) from.send(T_SEND_MSG_ACK, msgAck(1, clientSeq, now, 0));
            return -1;
        }
        long id = state.nextMessageId();
        State.HistoryEntry h = state.addHistory(id, sender, to, 0, null, now, cls, text, attachment);
        int delivered = 0;
        if (r.blocks(sender)) {
            log("   message " + id + " from " + sender + " to " + to + ": sender blocked, not delivered");
        } else {
            State.Pending p = state.enqueue(to, State.Pending.Kind.CHAT, 1);
            p.from = sender;
            p.messageClass = cls;
            p.text = text;
            p.data = attachment;
            p.messageId = id;
            delivered = sendToAccount(to, T_RECV_MSG, encode(p), null);
        }
        if (debug) log("   message " + id + " " + sender + " -> " + to + (delivered > 0 ? " delivered" : " queued"));
        if (ack && from != null) from.send(T_SEND_MSG_ACK, msgAck(delivered > 0 ? 2 : 3, clientSeq, now, id));
        Proto copy = new Proto().bytes(1, uid(to)).varint(2, cls).varint(3, state.nextSeq())
                .fixed32(4, (int) h.time).string(5, text);
        if (attachment != null) copy.bytes(7, attachment);
        copy.fixed64(9, id);
        sendToAccount(sender, T_OWN_MSG, copy.bytes(), from);
        return id;
    }

    /** 135: field 1 = 1 unknown recipient, 2 delivered to a connection, 3 queued; 2 = the client's seq. */
    private static byte[] msgAck(int result, int clientSeq, long time, long id) {
        return new Proto().varint(1, result).varint(2, clientSeq & 0xffffffffL).fixed32(3, (int) time)
                .fixed64(4, id).bytes();
    }

    private void conferenceOrChat(Conn c, Fields f) {
        long target = f.num(10, 0);
        int cls = (int) f.num(2, 8), seq = (int) f.num(3, 0);
        String text = f.string(5);
        State.Conference conf = state.getConference(target);
        if (conf == null && target > 0 && target <= Integer.MAX_VALUE && state.getAccount((int) target) != null) {
            // The client's known bug: a chat sent as 141 with the user number in field 10.
            if (debug) log("   " + c.tag() + " 141 with user number " + target + " in field 10: treated as a chat");
            routeChat(c, c.uin, (int) target, cls, seq, text, f.bytes(7), true);
            return;
        }
        if (conf == null || !conf.members.contains(c.uin)) {
            log("   " + c.tag() + " 141 to conference " + target + (conf == null ? " (unknown)" : " (not a member)"));
            c.send(T_CONF_ERROR, new Proto().varint(1, 3).varint(2, state.nextSeq()).bytes(5, uid(c.uin)).bytes());
            return;
        }
        if (text == null) text = "";
        long now = State.now();
        long id = state.nextMessageId();
        int delivered = relayConference(id, c.uin, conf, cls, text, now);
        c.send(T_SEND_MSG_ACK, msgAck(delivered > 0 ? 2 : 3, seq, now, id));
        sendToAccount(c.uin, T_OWN_CONF_MSG, new Proto().varint(2, cls).varint(3, state.nextSeq())
                .fixed32(4, (int) now).string(5, text).fixed64(9, id).fixed64(10, conf.id).bytes(), c);
    }

    /** Stores a conference message and queues/sends it (136) to the other members; returns the deliveries. */
    private int relayConference(long id, int sender, State.Conference conf, int cls, String text, long now) {
        List<Integer> others = new ArrayList<Integer>(conf.members);
        others.remove(Integer.valueOf(sender));
        int[] rec = new int[others.size()];
        for (int i = 0; i < rec.length; i++) rec[i] = others.get(i);
        state.addHistory(id, sender, 0, conf.id, rec, now, cls, text, null);
        int delivered = 0;
        for (int m : others) {
            State.Account ma = state.getAccount(m);
            if (ma == null || ma.blocks(sender)) continue;
            State.Pending p = state.enqueue(m, State.Pending.Kind.CONFERENCE_MESSAGE, 2);
            p.from = sender;
            p.messageClass = cls;
            p.text = text;
            p.messageId = id;
            p.conferenceId = conf.id;
            delivered += sendToAccount(m, T_CONF_MSG, encode(p), null);
        }
        return delivered;
    }

    private void typing(Conn c, byte[] body) {
        if (body.length < 6) return;
        int value = le16(body, 0), to = le32(body, 2);
        state.getAccount(c.uin).extra.put("typingTo", to + ":" + value);   // last notice, for tests
        State.Account r = state.getAccount(to);
        if (r == null || r.blocks(c.uin)) return;
        sendToAccount(to, T_TYPING, new Raw().i16(value).i32(c.uin).bytes(), null);
    }

    /**
     * 11: int32 recipient, int32 0, int32 class, cp1250 text, 0x00, blocks. A picture offer (block
     * 2) or a block-less text is a message (history, queue, 126 field 5/7); a picture request
     * (block 4) and picture data (5/6) are relayed to the recipient's connections only.
     */
    private void picture(Conn c, byte[] body) {
        if (body.length < 12) return;
        int to = le32(body, 0), cls = le32(body, 8);
        int z = 12;
        while (z < body.length && body[z] != 0) z++;
        String text = new String(body, 12, z - 12, CP1250);
        byte[] blocks = z + 1 < body.length ? Arrays.copyOfRange(body, z + 1, body.length) : null;
        picture(c, c.uin, to, cls, text, blocks);
    }

    /** Packet 11's handling for sender from; c is its connection, or null when the server makes it. */
    private void picture(Conn c, int from, int to, int cls, String text, byte[] blocks) {
        int kind = blocks == null ? 0 : blocks[0];
        if (debug) log("   " + from + " 11 to " + to + " class " + cls + " block " + kind
                + " (" + (blocks == null ? 0 : blocks.length) + " bytes)");
        if (kind == 0 || kind == 2) {
            routeChat(c, from, to, cls, 0, text, blocks, false);
            return;
        }
        state.getAccount(from).extra.put("pictureBlocks", blocks);   // the last relayed, for tests
        State.Account r = state.getAccount(to);
        if (r == null || r.blocks(from)) return;
        byte[] m = new Proto().bytes(1, uid(from)).varint(2, cls & 0xffffffffL).varint(3, state.nextSeq())
                .fixed32(4, (int) State.now()).string(5, text).bytes(7, blocks).bytes();
        if (sendToAccount(to, T_RECV_MSG, m, null) == 0)
            log("   picture block " + kind + " from " + from + " to offline " + to + " dropped");
    }

    /**
     * Packet 11 as if fromUin's client sent it (tests: the other party): a picture offer (block 2)
     * becomes a message, a request (4) or data (5/6) is relayed to toUin's connections.
     */
    public void sendPicture(int fromUin, int toUin, String text, byte[] blocks) {
        synchronized (state) {
            picture(null, fromUin, toUin, 40, text, blocks);
        }
    }

    // =================================================================== conferences

    /**
     * A member's conference message made by the server (tests: the other party), relayed as its
     * 141 would be: history, 136 to the other members. Returns the message id, or -1 for a non-member.
     */
    public long sendConferenceMessage(int fromUin, long confId, String text) {
        synchronized (state) {
            State.Conference conf = state.getConference(confId);
            if (conf == null || !conf.members.contains(fromUin)) return -1;
            long id = state.nextMessageId();
            relayConference(id, fromUin, conf, 8, text, State.now());
            return id;
        }
    }

    /**
     * uin joins conference confId (as a member's 144 adding it: 147 to uin, 158 joined to the
     * others) or leaves it (as its 82: 158 left to the others). False when nothing changed.
     */
    public boolean changeConferenceMember(long confId, int uin, boolean join) {
        synchronized (state) {
            State.Conference conf = state.getConference(confId);
            if (conf == null || state.getAccount(uin) == null || conf.members.contains(uin) == join) return false;
            if (join) {
                conf.members.add(uin);
                conf.everMembers.add(uin);
                State.Pending p = state.enqueue(uin, State.Pending.Kind.CONFERENCE_MEMBERS, 0);
                p.conferenceId = conf.id;
                p.members = new int[conf.members.size()];
                int k = 0;
                for (int m : conf.members) p.members[k++] = m;
                push(uin, p);
            } else {
                conf.members.remove(uin);
            }
            for (int m : conf.members) if (m != uin) conferenceChange(m, conf.id, uin, join ? 1 : 3);
            return true;
        }
    }

    private void createConference(Conn c, byte[] body) {
        int seq = body.length >= 4 ? le32(body, 0) : 0;
        State.Conference conf = state.createConference(c.uin);
        if (conf == null) {
            c.send(T_CONF_FAILED, new Raw().i32(seq).bytes());
            return;
        }
        if (debug) log("   " + c.tag() + " created conference " + conf.id);
        c.send(T_CONF_CREATED, new Raw().i64(conf.id).i32(seq).bytes());
    }

    private void addMembers(Conn c, byte[] body) {
        if (body.length < 16) return;
        long confId = le64(body, 0);
        int n = le32(body, 12);
        if (n < 0 || 16 + 8L * n > body.length) {
            log("<- " + c.tag() + " 144: bad member count " + n);
            return;
        }
        State.Conference conf = state.getConference(confId);
        if (conf == null || !conf.members.contains(c.uin)) {
            c.send(T_CONF_ERROR, new Proto().varint(1, 3).varint(2, state.nextSeq()).bytes(5, uid(c.uin)).bytes());
            return;
        }
        List<Integer> added = new ArrayList<Integer>();
        List<Integer> before = new ArrayList<Integer>(conf.members);
        for (int i = 0; i < n; i++) {
            int u = le32(body, 16 + 8 * i);
            if (conf.members.contains(u)) continue;
            State.Account ua = u > 0 ? state.getAccount(u) : null;
            if (ua == null) {
                c.send(T_CONF_ERROR, new Proto().varint(1, 1).varint(2, state.nextSeq()).bytes(5, uid(Math.max(u, 0))).bytes());
                continue;
            }
            if (ua.blocks(c.uin)) {
                c.send(T_CONF_ERROR, new Proto().varint(1, 2).varint(2, state.nextSeq()).bytes(5, uid(u)).bytes());
                continue;
            }
            conf.members.add(u);
            conf.everMembers.add(u);
            added.add(u);
        }
        if (added.isEmpty()) return;
        int[] all = new int[conf.members.size()];
        int k = 0;
        for (int m : conf.members) all[k++] = m;
        for (int m : added) {
            State.Pending p = state.enqueue(m, State.Pending.Kind.CONFERENCE_MEMBERS, 0);
            p.conferenceId = conf.id;
            p.members = all;
            push(m, p);
        }
        sendToAccount(c.uin, T_CONF_MEMBERS, membersPacket(conf.id, all), null);
        for (int e : before) {
            if (e == c.uin) continue;
            for (int m : added) conferenceChange(e, conf.id, m, 1);
        }
    }

    private void leaveConference(Conn c, byte[] body) {
        if (body.length < 8) return;
        State.Conference conf = state.getConference(le64(body, 0));
        if (conf == null || !conf.members.remove(c.uin)) return;
        if (debug) log("   " + c.tag() + " left conference " + conf.id);
        for (int m : conf.members) conferenceChange(m, conf.id, c.uin, 3);
    }

    private void conferenceChange(int to, long confId, int member, int change) {
        State.Pending p = state.enqueue(to, State.Pending.Kind.CONFERENCE_CHANGE, 3);
        p.conferenceId = confId;
        p.member = member;
        p.change = change;
        push(to, p);
    }

    private static byte[] membersPacket(long confId, int[] members) {
        Raw r = new Raw().i64(confId).i32(0).i32(0).i32(0).i32(members.length);
        for (int m : members) r.i32(m).i32(24);
        return r.bytes();
    }

    // =================================================================== queue encoding

    /** Sends p to uin's connections; an entry with ackKind 0 leaves the queue once sent. */
    private boolean push(int uin, State.Pending p) {
        int n = sendToAccount(uin, typeOf(p), encode(p), null);
        if (n > 0 && p.ackKind == 0) state.removeFromQueue(uin, p);
        return n > 0;
    }

    private static int typeOf(State.Pending p) {
        switch (p.kind) {
            case CHAT: return T_RECV_MSG;
            case CONFERENCE_MESSAGE: return T_CONF_MSG;
            case CONFERENCE_MEMBERS: return T_CONF_MEMBERS;
            case CONFERENCE_CHANGE: return T_CONF_CHANGE;
            case NOTIFICATION: return T_NOTIFICATION;
            case OPTIONS: return T_OPTIONS;
            case SYSTEM_MESSAGE: return T_SYSTEM_MSG;
            default: throw new IllegalArgumentException(String.valueOf(p.kind));
        }
    }

    /**
     * 126 field 12, the links of a received text (the client takes them from here, not from the
     * text): each word starting with www., http:// or https://, {1 its offset, 2 the word}.
     */
    private static Proto links(Proto m, String text) {
        int at = 0;
        for (String w : text.split("[\\s\u00a0]+")) {
            at = text.indexOf(w, at);
            String l = w.toLowerCase();
            if (l.startsWith("www.") || l.startsWith("http://") || l.startsWith("https://"))
                m.message(12, new Proto().fixed64(1, at).string(2, w));
        }
        return m;
    }

    private static byte[] encode(State.Pending p) {
        switch (p.kind) {
            case CHAT: {
                Proto m = new Proto().bytes(1, uid(p.from)).varint(2, p.messageClass & 0xffffffffL).varint(3, p.seq)
                        .fixed32(4, (int) p.created).string(5, p.text);
                if (p.data != null) m.bytes(7, p.data);
                return links(m.fixed64(9, p.messageId), p.text).bytes();
            }
            case CONFERENCE_MESSAGE:
                return new Proto().bytes(1, uid(p.from)).varint(2, p.messageClass & 0xffffffffL).varint(3, p.seq)
                        .fixed32(4, (int) p.created).string(5, p.text).fixed64(9, p.messageId)
                        .fixed64(10, p.conferenceId).bytes();
            case CONFERENCE_MEMBERS:
                return membersPacket(p.conferenceId, p.members);
            case CONFERENCE_CHANGE:
                return new Proto().bytes(1, uid(p.member)).fixed32(3, p.change).varint(7, p.seq)
                        .fixed64(10, p.conferenceId).bytes();
            case NOTIFICATION:
                return new Proto().varint(1, 2).varint(2, p.seq).bytes(3, p.data).string(4, p.name)
                        .varint(5, Math.max(0, p.messageId)).bytes();
            case OPTIONS: {
                Proto m = new Proto();
                for (Map.Entry<String, String> e : p.options.entrySet())
                    m.message(1, new Proto().string(1, e.getKey()).string(2, e.getValue()));
                return m.bytes();
            }
            case SYSTEM_MESSAGE: {
                Proto head = new Proto().varint(1, p.from > 0 ? 1 : 2);
                if (p.from > 0) head.bytes(2, uid(p.from));
                head.fixed64(3, 0).string(4, p.name == null ? "" : p.name);
                return new Proto().message(1, head).varint(3, p.seq).string(5, p.text)
                        .fixed64(9, p.created).fixed64(11, p.messageId).bytes();
            }
            default:
                throw new IllegalArgumentException(String.valueOf(p.kind));
        }
    }

    /** Sends to every connection of uin except one; returns how many got it. */
    private int sendToAccount(int uin, int type, byte[] body, Conn except) {
        List<Conn> l = online.get(uin);
        if (l == null) return 0;
        int n = 0;
        for (Conn c : l) {
            if (c == except) continue;
            c.send(type, body);
            n++;
        }
        return n;
    }

    // =================================================================== wire helpers

    static byte[] frame(int type, byte[] body) {
        byte[] b = new byte[8 + body.length];
        put32(b, 0, type);
        put32(b, 4, body.length);
        System.arraycopy(body, 0, b, 8, body.length);
        return b;
    }

    static void put32(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    static int le16(byte[] b, int o) {
        return (short) ((b[o] & 0xff) | (b[o + 1] & 0xff) << 8);
    }

    static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    static long le64(byte[] b, int o) {
        return (le32(b, o) & 0xffffffffL) | ((long) le32(b, o + 4) << 32);
    }

    /** uid: byte type 0, byte length, decimal digits. */
    static byte[] uid(int uin) {
        byte[] d = String.valueOf(uin).getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[2 + d.length];
        b[1] = (byte) d.length;
        System.arraycopy(d, 0, b, 2, d.length);
        return b;
    }

    static String uidText(byte[] uid) {
        if (uid == null || uid.length < 2) return "";
        int len = Math.min(uid[1] & 0xff, uid.length - 2);
        return new String(uid, 2, len, StandardCharsets.UTF_8);
    }

    /** Account number for a uid (numeric, or a login name), or -1. */
    private int uidToUin(byte[] uid) {
        if (uid == null || uid.length < 2) return -1;
        String t = uidText(uid);
        if (uid[0] == 0) {
            try {
                return Integer.parseInt(t);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        State.Account a = state.findByLogin(t);
        return a == null ? -1 : a.uin;
    }

    static byte[] sha1(byte[] a, byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(a);
            md.update(b);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Charset cp1250() {
        try {
            return Charset.forName("windows-1250");
        } catch (RuntimeException e) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    /** Raw little-endian body writer. */
    static final class Raw {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Raw i8(int v) {
            b.write(v);
            return this;
        }

        Raw i16(int v) {
            b.write(v);
            b.write(v >> 8);
            return this;
        }

        Raw i32(int v) {
            for (int i = 0; i < 4; i++) b.write(v >> (8 * i));
            return this;
        }

        Raw i64(long v) {
            for (int i = 0; i < 8; i++) b.write((int) (v >> (8 * i)));
            return this;
        }

        Raw raw(byte[] d) {
            b.write(d, 0, d.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Protobuf wire-format writer (varint, fixed32/64 little-endian, length-delimited). */
    static final class Proto {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        private void rawVarint(long v) {
            while ((v & ~0x7FL) != 0) {
                b.write((int) (v & 0x7F) | 0x80);
                v >>>= 7;
            }
            b.write((int) v);
        }

        private void tag(int field, int wire) {
            rawVarint(((long) field << 3) | wire);
        }

        /** Non-negative values only (the client reads 32-bit varints). */
        Proto varint(int field, long v) {
            if (v < 0) throw new IllegalArgumentException("negative varint " + v + " in field " + field);
            tag(field, 0);
            rawVarint(v);
            return this;
        }

        Proto fixed32(int field, int v) {
            tag(field, 5);
            for (int i = 0; i < 4; i++) b.write(v >> (8 * i));
            return this;
        }

        Proto fixed64(int field, long v) {
            tag(field, 1);
            for (int i = 0; i < 8; i++) b.write((int) (v >> (8 * i)));
            return this;
        }

        Proto bytes(int field, byte[] d) {
            if (d == null) return this;
            tag(field, 2);
            rawVarint(d.length);
            b.write(d, 0, d.length);
            return this;
        }

        Proto string(int field, String s) {
            return s == null ? this : bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        Proto message(int field, Proto m) {
            return bytes(field, m.bytes());
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Decoded protobuf fields: field number -> values in order (numbers as Long, bytes as byte[]). */
    static final class Fields {
        private final Map<Integer, List<Object>> values = new HashMap<Integer, List<Object>>();

        static Fields parse(byte[] d) {
            Fields f = new Fields();
            int[] pos = {0};
            while (pos[0] < d.length) {
                long tag = readVarint(d, pos);
                int field = (int) (tag >>> 3), wire = (int) (tag & 7);
                Object v;
                switch (wire) {
                    case 0:
                        v = readVarint(d, pos);
                        break;
                    case 1:
                        need(d, pos[0], 8);
                        v = le64(d, pos[0]);
                        pos[0] += 8;
                        break;
                    case 2: {
                        long len = readVarint(d, pos);
                        if (len < 0 || len > d.length - pos[0]) throw new IllegalArgumentException("bad length " + len);
                        v = Arrays.copyOfRange(d, pos[0], pos[0] + (int) len);
                        pos[0] += (int) len;
                        break;
                    }
                    case 5:
                        need(d, pos[0], 4);
                        v = (long) le32(d, pos[0]);
                        pos[0] += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("wire type " + wire + " in field " + field);
                }
                List<Object> l = f.values.get(field);
                if (l == null) f.values.put(field, l = new ArrayList<Object>());
                l.add(v);
            }
            return f;
        }

        private static void need(byte[] d, int pos, int n) {
            if (pos + n > d.length) throw new IllegalArgumentException("truncated field");
        }

        private static long readVarint(byte[] d, int[] pos) {
            long r = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (pos[0] >= d.length) throw new IllegalArgumentException("truncated varint");
                int b = d[pos[0]++];
                r |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return r;
            }
            throw new IllegalArgumentException("malformed varint");
        }

        boolean has(int field) {
            return values.containsKey(field);
        }

        /** First numeric value (varint, fixed32 sign-extended, fixed64), or def. */
        long num(int field, long def) {
            List<Object> l = values.get(field);
            if (l != null) for (Object o : l) if (o instanceof Long) return (Long) o;
            return def;
        }

        byte[] bytes(int field) {
            List<Object> l = values.get(field);
            if (l != null) for (Object o : l) if (o instanceof byte[]) return (byte[]) o;
            return null;
        }

        String string(int field) {
            byte[] b = bytes(field);
            return b == null ? null : new String(b, StandardCharsets.UTF_8);
        }

        List<byte[]> allBytes(int field) {
            List<Object> l = values.get(field);
            if (l == null) return Collections.emptyList();
            List<byte[]> r = new ArrayList<byte[]>();
            for (Object o : l) if (o instanceof byte[]) r.add((byte[]) o);
            return r;
        }
    }

    // =================================================================== logging

    static void log(String s) {
        System.err.println("[chat] " + s);
    }

    static String hexBody(byte[] b) {
        if (b.length == 0) return "";
        StringBuilder sb = new StringBuilder(":");
        int n = Math.min(b.length, 512);
        for (int i = 0; i < n; i++) {
            if (i % 32 == 0) sb.append("\n      ");
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16)).append(' ');
        }
        if (n < b.length) sb.append("... (").append(b.length - n).append(" more)");
        return sb.toString();
    }

    /** Stand-alone: java localserver.ChatServer [port] [accounts file]. */
    public static void main(String[] args) throws Exception {
        if (args.length > 1) System.setProperty("localserver.accounts", args[1]);
        ChatServer s = new ChatServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8074);
        System.out.println(address());
        Thread.currentThread().join();
    }
}
