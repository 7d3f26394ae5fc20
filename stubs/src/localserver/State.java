/*
 * Replaces: the account database of the outside messenger servers (the IM socket server
 * and the web APIs that share its accounts): accounts,
 * passwords, nicks, contact lists, presence, the HTTP tokens handed out by socket packet 140,
 * message history (for the archive), queued offline deliveries, conferences and the test-only
 * payment flags.
 *
 * Everything lives in memory; the accounts are read at start from a small text file
 * (stubs/accounts.txt, format described at its top).  All methods lock this object; the chat
 * server takes the same lock (synchronized (state)) around compound changes, so callers from the
 * HTTP side can simply call the methods.
 */
package localserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class State {

    /** Default data file, relative to the project root (the working directory of mvn/tests). */
    public static final String DEFAULT_FILE = "stubs/accounts.txt";
    /** Conferences one account may create; packet 71 beyond this is answered with 70. */
    public static final int MAX_CONFERENCES_PER_CREATOR = 50;
    /** Tokens kept per account (oldest dropped first). */
    public static final int MAX_TOKENS_PER_ACCOUNT = 16;

    // Status codes; the client uses the low byte.
    public static final int STATUS_OFFLINE = 1, STATUS_OFFLINE_DESC = 21;
    public static final int STATUS_AVAILABLE = 2, STATUS_AVAILABLE_DESC = 4;
    public static final int STATUS_INVISIBLE = 20, STATUS_INVISIBLE_DESC = 22;

    // Notify-list flags (packet 162 / 123 / 124).
    public static final int NOTIFY_BUDDY = 1, NOTIFY_FRIEND = 2, NOTIFY_BLOCKED = 4;

    private static State shared;

    /**
     * The instance the chat server and the HTTP server share. Loaded on first use from the file
     * named by the system property {@code localserver.accounts}, else {@link #DEFAULT_FILE}
     * (else {@code accounts.txt} or {@code ../accounts.txt} when run from inside stubs/).
     */
    public static synchronized State shared() {
        if (shared == null) {
            try {
                shared = load(defaultFile());
            } catch (IOException e) {
                throw new IllegalStateException("localserver: cannot read accounts: " + e.getMessage(), e);
            }
        }
        return shared;
    }

    /** Replaces the shared instance (tests: start from a fresh state). */
    public static synchronized void setShared(State s) {
        shared = s;
    }

    static File defaultFile() {
        String p = System.getProperty("localserver.accounts");
        if (p != null && p.length() > 0) return new File(p);
        String[] tries = {DEFAULT_FILE, "accounts.txt", "../accounts.txt", "../stubs/accounts.txt"};
        for (String t : tries) {
            File f = new File(t);
            if (f.isFile()) return f;
        }
        return new File(DEFAULT_FILE);
    }

    /** Reads a data file (format: see stubs/accounts.txt). */
    public static State load(File file) throws IOException {
        State s = new State();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                s.parseLine(line, file + ":" + no);
            }
        }
        return s;
    }

    /** Builds a state from the data-file lines given (tests). */
    public static State fromLines(String... lines) {
        State s = new State();
        for (int i = 0; i < lines.length; i++) s.parseLine(lines[i], "line " + (i + 1));
        return s;
    }

    private void parseLine(String line, String where) {
        String t = line.trim();
        if (t.length() == 0 || t.startsWith("#")) return;
        String[] f = t.split("\\|", -1);
        if (f.length < 3) throw new IllegalArgumentException(where + ": expected uin | password | nick | contacts | options");
        int uin = Integer.parseInt(f[0].trim());
        Account a = addAccount(uin, f[1].trim(), f[2].trim());
        if (f.length > 3) {
            String c = f[3].trim();
            if (c.length() > 0 && !c.equals("-")) {
                for (String item : c.split(",")) {
                    item = item.trim();
                    if (item.length() == 0) continue;
                    String alias = null;
                    int eq = item.indexOf('=');
                    if (eq >= 0) {
                        alias = item.substring(eq + 1).trim();
                        item = item.substring(0, eq).trim();
                    }
                    a.putContact(Integer.parseInt(item), alias);
                }
            }
        }
        if (f.length > 4) {
            String o = f[4].trim();
            if (o.length() > 0) {
                for (String kv : o.split(",")) {
                    int eq = kv.indexOf('=');
                    if (eq <= 0) continue;
                    a.profile.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
                }
            }
        }
        a.login = a.profile.get("login");
    }

    // ------------------------------------------------------------------ data types

    /** One contact in an account's list. */
    public static final class Contact {
        public final int uin;
        /** Name shown in the owner's list (alias), or null for the contact's nick. */
        public String name;
        /** Group ids (see {@link Account#groups}). */
        public final List<Integer> groups = new ArrayList<Integer>();
        /** Extra attributes for the contact-list JSON of the web APIs. */
        public final Map<String, String> attributes = new LinkedHashMap<String, String>();

        Contact(int uin, String name) {
            this.uin = uin;
            this.name = name;
        }
    }

    public static final class Account {
        public final int uin;
        private String password;
        public String nick;
        /** Login name (profile key "login"), or null. */
        public String login;
        /** Profile values for the public directory (nick, name, surname, city, gender, birth, ...). */
        public final Map<String, String> profile = new LinkedHashMap<String, String>();
        /** Contact list (the web contact-list service); key = contact uin, insertion order. */
        public final Map<Integer, Contact> contacts = new LinkedHashMap<Integer, Contact>();
        /** Contact groups: id -> name. */
        public final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
        /** Version of the contact list (x-contactlist-version); bumped by changes. */
        public int contactListVersion = 1;
        /** Notify list as the client last sent it (162/123/124): uin -> flags. */
        public final Map<Integer, Integer> notifyList = new LinkedHashMap<Integer, Integer>();
        /** Presence seen by the account itself: low-byte status code and description. */
        public int status = STATUS_OFFLINE;
        public String description = "";
        /** Seconds; when the presence last changed. */
        public long statusTime;
        /** Test-only payment flags (appmsg 401/402). */
        public boolean paid;
        public boolean needsSubscription;
        /** Last account-migration state pushed with packet 155, or -1. */
        public int migrationState = -1;
        /** Ids of system messages (132 field 5) the client confirmed with 153 kind 6. */
        public final List<Long> confirmedSystemMessages = new ArrayList<Long>();
        /** Deliveries waiting for this account: sent on login, dropped when acknowledged. */
        public final List<Pending> queue = new ArrayList<Pending>();
        /** Free slots for the web APIs: settings, channels, payment submissions, ... */
        public final Map<String, Object> extra = new HashMap<String, Object>();
        final List<String> tokens = new ArrayList<String>();

        Account(int uin, String password, String nick) {
            this.uin = uin;
            this.password = password;
            this.nick = nick;
            profile.put("nick", nick);
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String p) {
            password = p;
        }

        /** Adds or renames a contact (no version bump; see {@link State#touchContactList}). */
        public Contact putContact(int uin, String alias) {
            Contact c = contacts.get(uin);
            if (c == null) {
                c = new Contact(uin, alias);
                contacts.put(uin, c);
            } else if (alias != null) {
                c.name = alias;
            }
            return c;
        }

        /** Whether this account's notify list marks other as blocked. */
        public boolean blocks(int other) {
            Integer f = notifyList.get(other);
            return f != null && (f & NOTIFY_BLOCKED) != 0;
        }

        public boolean isOnlineStatus() {
            return !isOffline(status);
        }
    }

    /** One message, as the archive sees it. */
    public static final class HistoryEntry {
        public final long id;
        public final int from;
        /** Recipient uin for a chat; 0 for a conference message. */
        public final int to;
        /** Conference id, 0 for a chat. */
        public final long conferenceId;
        /** Members (besides the sender) when the conference message was sent. */
        public final int[] recipients;
        /** Seconds. */
        public final long time;
        public final int messageClass;
        public final String text;
        /** Picture block bytes (126 field 7), or null. */
        public final byte[] attachment;
        public boolean delivered;
        public boolean read;
        /** Accounts that deleted this entry from their archive. */
        public final Set<Integer> hiddenFor = new LinkedHashSet<Integer>();

        HistoryEntry(long id, int from, int to, long conferenceId, int[] recipients, long time, int cls,
                     String text, byte[] attachment) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.conferenceId = conferenceId;
            this.recipients = recipients;
            this.time = time;
            this.messageClass = cls;
            this.text = text;
            this.attachment = attachment;
        }

        public boolean involves(int uin) {
            if (from == uin || to == uin) return true;
            if (recipients != null) for (int r : recipients) if (r == uin) return true;
            return false;
        }

        /** The other side for uin: the peer uin for a chat, else -1 (use conferenceId). */
        public int peerOf(int uin) {
            if (conferenceId != 0) return -1;
            return from == uin ? to : from;
        }
    }

    public static final class Conference {
        public final long id;
        public final int creator;
        public final long created;
        /** Current members, in joining order. */
        public final Set<Integer> members = new LinkedHashSet<Integer>();
        /** Everyone who was ever a member. */
        public final Set<Integer> everMembers = new LinkedHashSet<Integer>();

        Conference(long id, int creator, long created) {
            this.id = id;
            this.creator = creator;
            this.created = created;
        }
    }

    /**
     * A delivery queued for an account: sent on every login until the client acknowledges it
     * (134 with ackKind and seq); entries with ackKind 0 are dropped once sent.
     */
    public static final class Pending {
        public enum Kind {
            /** 126: chat message (or picture offer). */
            CHAT,
            /** 136: conference message. */
            CONFERENCE_MESSAGE,
            /** 147: conference member list (creates the conference on the client). */
            CONFERENCE_MEMBERS,
            /** 158: a member joined or left. */
            CONFERENCE_CHANGE,
            /** 132: notification push. */
            NOTIFICATION,
            /** 155: key/value options (migration state). */
            OPTIONS,
            /** 163: system message. */
            SYSTEM_MESSAGE
        }

        public final Kind kind;
        /** Sequence the client acknowledges (134 field 2). */
        public final int seq;
        /** 134 field 1 kind that removes this entry; 0 = removed once sent. */
        public final int ackKind;
        public final long created;
        public int from;            // sender uin (CHAT, CONFERENCE_MESSAGE, SYSTEM_MESSAGE when numeric)
        public int messageClass;
        public String text;         // message text / notification name / system sender name
        public byte[] data;         // picture blocks (CHAT) or JSON bytes (NOTIFICATION)
        public long messageId;      // history id / notification id (132 field 5)
        public long conferenceId;
        public int member;          // CONFERENCE_CHANGE: member uin
        public int change;          // CONFERENCE_CHANGE: 1 joined, 3 left
        public String name;         // NOTIFICATION name, SYSTEM_MESSAGE sender name
        public Map<String, String> options; // OPTIONS
        public int[] members;       // CONFERENCE_MEMBERS

        Pending(Kind kind, int seq, int ackKind, long created) {
            this.kind = kind;
            this.seq = seq;
            this.ackKind = ackKind;
            this.created = created;
        }

        public String toString() {
            return "Pending[" + kind + " seq=" + seq + " from=" + from + " text=" + text + "]";
        }
    }

    // ------------------------------------------------------------------ state

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Integer> tokenOwners = new HashMap<String, Integer>();
    private final List<HistoryEntry> history = new ArrayList<HistoryEntry>();
    private final Map<Long, Conference> conferences = new LinkedHashMap<Long, Conference>();
    private final SecureRandom random = new SecureRandom();
    private long nextMessageId = 100000;
    /** Conference ids start above the 32-bit range, so they never equal a user number. */
    private long nextConferenceId = 0x100000000L + 1;
    private int nextSeq = 1;

    public State() {
    }

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    public static boolean isOffline(int status) {
        int s = status & 0xff;
        return s == STATUS_OFFLINE || s == STATUS_OFFLINE_DESC || s == 0;
    }

    public static boolean isInvisible(int status) {
        int s = status & 0xff;
        return s == STATUS_INVISIBLE || s == STATUS_INVISIBLE_DESC;
    }

    /** The description-aware form of a status (ProtocolSession.resolveStatus). */
    public static int withDescription(int status, String description) {
        boolean d = description != null && description.length() > 0;
        switch (status & 0xff) {
            case 1: case 21: return d ? 21 : 1;
            case 2: case 4: return d ? 4 : 2;
            case 3: case 5: return d ? 5 : 3;
            case 20: case 22: return d ? 22 : 20;
            case 23: case 24: return d ? 24 : 23;
            case 25: case 32: return d ? 32 : 25;
            case 33: case 34: return d ? 34 : 33;
            default: return status & 0xff;
        }
    }

    // ------------------------------------------------------------------ accounts

    public synchronized Account addAccount(int uin, String password, String nick) {
        if (uin <= 0) throw new IllegalArgumentException("uin must be > 0: " + uin);
        Account a = new Account(uin, password, nick);
        accounts.put(uin, a);
        return a;
    }

    public synchronized Account getAccount(int uin) {
        return accounts.get(uin);
    }

    /** Account by login name (profile "login"), or by a decimal number. */
    public synchronized Account findByLogin(String login) {
        if (login == null) return null;
        for (Account a : accounts.values())
            if (a.login != null && a.login.equalsIgnoreCase(login)) return a;
        try {
            return accounts.get(Integer.parseInt(login));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    public synchronized String nickOf(int uin) {
        Account a = accounts.get(uin);
        return a == null ? null : a.nick;
    }

    /** Bumps the contact-list version after a change; returns the new version. */
    public synchronized int touchContactList(int uin) {
        Account a = accounts.get(uin);
        if (a == null) return -1;
        return ++a.contactListVersion;
    }

    // ------------------------------------------------------------------ payment flags (tests only)

    public synchronized void setPaid(int uin, boolean paid) {
        require(uin).paid = paid;
    }

    public synchronized boolean isPaid(int uin) {
        Account a = accounts.get(uin);
        return a != null && a.paid;
    }

    public synchronized void setNeedsSubscription(int uin, boolean needs) {
        require(uin).needsSubscription = needs;
    }

    public synchronized boolean needsSubscription(int uin) {
        Account a = accounts.get(uin);
        return a != null && a.needsSubscription;
    }

    /** True when appmsg must answer 401/402: marked as needing a subscription and not paid. */
    public synchronized boolean mustPay(int uin) {
        Account a = accounts.get(uin);
        return a != null && a.needsSubscription && !a.paid;
    }

    private Account require(int uin) {
        Account a = accounts.get(uin);
        if (a == null) throw new IllegalArgumentException("no account " + uin);
        return a;
    }

    // ------------------------------------------------------------------ HTTP tokens (packet 140)

    /** A new token for uin (sent in packet 140); every issued token stays valid until revoked. */
    public synchronized String issueToken(int uin) {
        Account a = require(uin);
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(uin + "-");
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        String t = sb.toString();
        a.tokens.add(t);
        tokenOwners.put(t, uin);
        while (a.tokens.size() > MAX_TOKENS_PER_ACCOUNT) tokenOwners.remove(a.tokens.remove(0));
        return t;
    }

    /** The uin a token was issued to, or -1. Accepts "IMToken <t>" (the Authorization header). */
    public synchronized int tokenOwner(String token) {
        if (token == null) return -1;
        token = token.trim();
        if (token.regionMatches(true, 0, "IMToken ", 0, 8)) token = token.substring(8).trim();
        Integer u = tokenOwners.get(token);
        return u == null ? -1 : u;
    }

    public synchronized boolean isValidToken(int uin, String token) {
        return uin > 0 && tokenOwner(token) == uin;
    }

    public synchronized List<String> tokensOf(int uin) {
        Account a = accounts.get(uin);
        return a == null ? Collections.<String>emptyList() : new ArrayList<String>(a.tokens);
    }

    public synchronized void revokeTokens(int uin) {
        Account a = accounts.get(uin);
        if (a == null) return;
        for (String t : a.tokens) tokenOwners.remove(t);
        a.tokens.clear();
    }

    // ------------------------------------------------------------------ history (archive)

    synchronized long nextMessageId() {
        return ++nextMessageId;
    }

    /** Server-side sequence for pushes the client acknowledges (134 field 2); always > 0. */
    public synchronized int nextSeq() {
        int s = nextSeq++;
        if (nextSeq <= 0) nextSeq = 1;
        return s;
    }

    synchronized HistoryEntry addHistory(long id, int from, int to, long conferenceId, int[] recipients,
                                         long time, int cls, String text, byte[] attachment) {
        HistoryEntry e = new HistoryEntry(id, from, to, conferenceId, recipients, time, cls, text, attachment);
        history.add(e);
        return e;
    }

    /** Every message uin sent or received (chats and conferences), oldest first, minus hidden ones. */
    public synchronized List<HistoryEntry> historyOf(int uin) {
        List<HistoryEntry> r = new ArrayList<HistoryEntry>();
        for (HistoryEntry e : history) if (e.involves(uin) && !e.hiddenFor.contains(uin)) r.add(e);
        return r;
    }

    /** The chat between a and b, oldest first. */
    public synchronized List<HistoryEntry> chatBetween(int a, int b) {
        List<HistoryEntry> r = new ArrayList<HistoryEntry>();
        for (HistoryEntry e : history)
            if (e.conferenceId == 0 && ((e.from == a && e.to == b) || (e.from == b && e.to == a))
                    && !e.hiddenFor.contains(a)) r.add(e);
        return r;
    }

    public synchronized List<HistoryEntry> allHistory() {
        return new ArrayList<HistoryEntry>(history);
    }

    public synchronized HistoryEntry findHistory(long id) {
        for (HistoryEntry e : history) if (e.id == id) return e;
        return null;
    }

    /** Removes entries from uin's archive view (archive delete). */
    public synchronized void hideHistory(int uin, Collection<Long> ids) {
        for (HistoryEntry e : history) if (ids.contains(e.id)) e.hiddenFor.add(uin);
    }

    /** Read mark (153 kind 1): only the recipient of a chat may mark it. */
    public synchronized boolean markRead(int reader, long id) {
        HistoryEntry e = findHistory(id);
        if (e == null || e.from == reader || !e.involves(reader)) return false;
        e.read = true;
        e.delivered = true;
        return true;
    }

    // ------------------------------------------------------------------ queue

    synchronized Pending enqueue(int uin, Pending.Kind kind, int ackKind) {
        Account a = require(uin);
        Pending p = new Pending(kind, nextSeq(), ackKind, now());
        a.queue.add(p);
        return p;
    }

    /** Removes the entry the client acknowledged; returns it or null. */
    synchronized Pending acknowledge(int uin, int ackKind, int seq) {
        Account a = accounts.get(uin);
        if (a == null) return null;
        for (Iterator<Pending> it = a.queue.iterator(); it.hasNext(); ) {
            Pending p = it.next();
            if (p.ackKind == ackKind && p.seq == seq) {
                it.remove();
                if (p.kind == Pending.Kind.CHAT || p.kind == Pending.Kind.CONFERENCE_MESSAGE) {
                    HistoryEntry e = findHistory(p.messageId);
                    if (e != null) e.delivered = true;
                }
                return p;
            }
        }
        return null;
    }

    /** A copy of what waits for uin. */
    public synchronized List<Pending> queueOf(int uin) {
        Account a = accounts.get(uin);
        return a == null ? Collections.<Pending>emptyList() : new ArrayList<Pending>(a.queue);
    }

    synchronized void removeFromQueue(int uin, Pending p) {
        Account a = accounts.get(uin);
        if (a != null) a.queue.remove(p);
    }

    // ------------------------------------------------------------------ conferences

    /** A new conference with the creator as its only member, or null past the limit. */
    public synchronized Conference createConference(int creator) {
        int n = 0;
        for (Conference c : conferences.values()) if (c.creator == creator) n++;
        if (n >= MAX_CONFERENCES_PER_CREATOR) return null;
        Conference c = new Conference(nextConferenceId++, creator, now());
        c.members.add(creator);
        c.everMembers.add(creator);
        conferences.put(c.id, c);
        return c;
    }

    public synchronized Conference getConference(long id) {
        return conferences.get(id);
    }

    public synchronized List<Conference> conferencesOf(int uin) {
        List<Conference> r = new ArrayList<Conference>();
        for (Conference c : conferences.values()) if (c.members.contains(uin)) r.add(c);
        return r;
    }

    public synchronized List<Conference> allConferences() {
        return new ArrayList<Conference>(conferences.values());
    }
}
