/*
 * Local stand-in for the web APIs the client uses after login. This file replaces the common
 * layer of those outside services: it registers every
 * web API service on the LocalServer, routes a request by its service segment (so each service also
 * answers under every API prefix), checks the "Authorization: IMToken <t>" the
 * socket server handed out (packet 140), and holds the hooks a test calls. The services are in
 * AccountApis (contact list, public directory, dictionaries, settings, channels, migration),
 * MessagingApis (invitations, notifications, templates, icons, last conversations, archive) and
 * AdsAndPayment (ads, banner image, hit, click, the billing stand-in, appmsg 401/402).
 *
 * Everything is computed from State (ChatServer.current()'s state, else State.shared()) and from
 * what clients send. _method=PUT|DELETE is already folded into Request.method by LocalServer.
 * Errors: 401 no or unknown token, 403 the path names another account, 404 unknown account or
 * item, 400 bad input; bodies {"result":{"status":<code>,"error":"..."}}.
 *
 * Test hooks (static; never called by the client):
 *   markPaid(uin, on), markNeedsSubscription(uin, on), appmsgDenyCode (401 or 402),
 *   requireMigration(uin), setMigrationState(uin, state), confirmChannel(uin, id),
 *   notify(uin, text), notifications(uin), issueToken(uin), paymentSubmissions(uin), adStats(), adQueries(uin).
 * The standalone server also takes GET /_test/<op>?uin=... for token, subscription, migration, confirm
 * and notify; marking an account paid is a test's own call only.
 */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

public final class WebApis {

    /** Status appmsg answers for an account marked as needing a subscription and not paid. */
    public static volatile int appmsgDenyCode = 402;

    private static volatile LocalServer server;

    private WebApis() {
    }

    /** Registers the web API services on server (called from LocalServer.start). */
    public static void install(final LocalServer s) {
        server = s;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        LocalServer.Handler api = WebApis::route;
        for (String p : new String[] {LocalServer.P_PUBDIR, LocalServer.P_CONTACTS, LocalServer.P_ARCHIVE,
                LocalServer.P_CONVERSATIONS, LocalServer.P_DICTIONARIES, LocalServer.P_ACCOUNT, LocalServer.P_AUTH,
                LocalServer.P_INVITATIONS, LocalServer.P_NOTIFICATIONS})
            s.register(p, api);
        s.register(LocalServer.P_TEMPLATES, r -> locked(() -> MessagingApis.templates(r)));
        s.register(LocalServer.P_ICONS, MessagingApis::icon);
        s.register("/ads", r -> locked(() -> AdsAndPayment.ads(r)));
        s.register("/web", r -> locked(() -> AdsAndPayment.payment(r)));
        s.register(LocalServer.P_APPMSG, AdsAndPayment::appmsg);
        s.register("/_test", r -> locked(() -> control(r)));
        ChatServer.loginHook = WebApis::loggedIn;
    }

    static LocalServer server() {
        return server;
    }

    /** The state the socket server uses (so tokens and history are shared). */
    static State st() {
        ChatServer c = ChatServer.current();
        return c != null ? c.getState() : State.shared();
    }

    // ---------------------------------------------------------------- routing

    private static Response route(Request r) throws Exception {
        String[] seg = r.path.split("/");
        for (int i = 1; i < seg.length; i++) {
            final String s = seg[i];
            final Map<String, String> kv = kv(seg, i + 1);
            final String next = i + 1 < seg.length ? seg[i + 1] : "";
            switch (s) {
                case "contactList": return locked(() -> AccountApis.contactList(r, kv));
                case "persons.json": return locked(() -> AccountApis.searchPersons(r));
                case "persons": return locked(() -> AccountApis.person(r, next));
                case "settings": return locked(() -> AccountApis.settings(r, kv));
                case "userChannels": return locked(() -> AccountApis.channels(r, kv));
                case "tokens": return locked(() -> AccountApis.tokens(r, kv));
                case "migrateAccount": return locked(() -> AccountApis.migrate(r, kv));
                case "invitations.json": return locked(() -> MessagingApis.sendInvitation(r));
                case "invitations": return locked(() -> MessagingApis.getInvitation(r, kv));
                case "state": return locked(() -> MessagingApis.notificationState(r, kv));
                case "lastConversations": return locked(() -> MessagingApis.lastConversations(r, kv));
                case "interlocutors": return locked(() -> MessagingApis.interlocutors(r, kv));
                case "conversationsInfo": return locked(() -> MessagingApis.conversationsInfo(r, kv));
                case "conversations": return locked(() -> MessagingApis.conversations(r, kv));
                case "attachments": return locked(() -> MessagingApis.attachments(r, kv));
                case "files": return locked(() -> MessagingApis.file(next));
                default:
                    if (s.startsWith("lang,") && kv.containsKey("id")) {
                        final Map<String, String> all = kv(seg, i);
                        return locked(() -> AccountApis.dictionary(r, all));
                    }
            }
        }
        return null;
    }

    interface Body {
        Response run() throws Exception;
    }

    /** Runs a service under the state lock; a Fail thrown inside becomes its reply. */
    static Response locked(Body b) throws Exception {
        try {
            synchronized (st()) {
                return b.run();
            }
        } catch (Fail f) {
            return f.reply;
        }
    }

    /** "user,1001" style segments from index from on: key -> value. */
    static Map<String, String> kv(String[] seg, int from) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = from; i < seg.length; i++) {
            int c = seg[i].indexOf(',');
            if (c > 0) m.put(seg[i].substring(0, c), seg[i].substring(c + 1));
        }
        return m;
    }

    // ---------------------------------------------------------------- replies and checks

    /** Thrown by a check; its reply is sent. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Response reply;

        Fail(int status, String error) {
            super(error, null, false, false);
            reply = err(status, error);
        }
    }

    static Response ok(Map<String, Object> result) {
        return Response.json(200, LocalServer.Json.write(LocalServer.map("result", result)));
    }

    static Response okStatus() {
        return ok(LocalServer.map("status", 0));
    }

    static Response err(int status, String error) {
        return Response.json(status, LocalServer.Json.write(LocalServer.map("result",
                LocalServer.map("status", status, "error", error))));
    }

    static Fail fail(int status, String error) {
        return new Fail(status, error);
    }

    /** The account the token belongs to; 401 without a valid token. */
    static State.Account caller(Request r) {
        int uin = st().tokenOwner(r.header("authorization"));
        if (uin <= 0) throw fail(401, "missing or unknown IMToken");
        State.Account a = st().getAccount(uin);
        if (a == null) throw fail(401, "token of a removed account");
        return a;
    }

    /** The caller, who must be the account the path names (user,N or uin,N): 403 otherwise. */
    static State.Account owner(Request r, Map<String, String> kv) {
        State.Account a = caller(r);
        String named = kv.containsKey("user") ? kv.get("user") : kv.get("uin");
        if (named != null && !named.equals(String.valueOf(a.uin))) {
            if (st().getAccount(intOr(named, -1)) == null) throw fail(404, "no account " + named);
            throw fail(403, "the token belongs to " + a.uin + ", not " + named);
        }
        return a;
    }

    static int intOr(String s, int d) {
        try {
            return s == null ? d : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** A free slot of the account (State.Account.extra), made on first use. */
    @SuppressWarnings("unchecked")
    static <T> T extra(State.Account a, String key, Supplier<T> make) {
        Object o = a.extra.get(key);
        if (o == null) a.extra.put(key, o = make.get());
        return (T) o;
    }

    /** Every value of a repeated form or query key ("id[]=1&id[]=2"), in order. */
    static List<String> multi(Request r, String name) {
        List<String> out = new ArrayList<String>();
        for (String src : new String[] {r.query, r.form.isEmpty() ? "" : r.bodyText()}) {
            for (String part : src.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0 && LocalServer.decode(part.substring(0, eq), true).equals(name))
                    out.add(LocalServer.decode(part.substring(eq + 1), true));
            }
        }
        return out;
    }

    /** The form value, else the query value. */
    static String field(Request r, String name) {
        String v = r.form.get(name);
        return v != null ? v : r.param(name);
    }

    // ---------------------------------------------------------------- pushes

    /** Notification push (132) to uin; queued by the chat server while offline. */
    static void push132(int uin, String name, String json) {
        ChatServer c = ChatServer.current();
        if (c != null) {
            c.pushNotification(uin, name, json);
        } else {
            State.Pending p = st().enqueue(uin, State.Pending.Kind.NOTIFICATION, 6);
            p.name = name;
            p.data = LocalServer.utf8(json);
        }
    }

    static boolean online(int uin) {
        ChatServer c = ChatServer.current();
        return c != null && c.isOnline(uin);
    }

    /** After login (ChatServer.loginHook): the notification list and a pending migration state. */
    static void loggedIn(ChatServer c, int uin) {
        synchronized (c.getState()) {
            State.Account a = c.getState().getAccount(uin);
            if (a == null) return;
            // the list supersedes the notification pushes still queued (just sent again by the login)
            for (State.Pending p : c.getState().queueOf(uin))
                if (p.kind == State.Pending.Kind.NOTIFICATION && p.name != null && p.name.startsWith("notifications/")
                        && !p.name.equals("notifications/system-message"))
                    c.getState().removeFromQueue(uin, p);
            String list = MessagingApis.notificationList(a);
            if (list != null) c.pushNotification(uin, "notifications/list", list);
            if (AccountApis.pendingMigration(a)) c.pushMigrationState(uin, a.migrationState);
        }
    }

    // ---------------------------------------------------------------- test hooks

    public static void markPaid(int uin, boolean paid) {
        st().setPaid(uin, paid);
    }

    public static void markNeedsSubscription(int uin, boolean needs) {
        st().setNeedsSubscription(uin, needs);
    }

    /** A token as packet 140 hands out (for tests that skip the socket login). */
    public static String issueToken(int uin) {
        return st().issueToken(uin);
    }

    /** Marks the account as not migrated: 155 state 0 now (online) or at its next login. */
    public static void requireMigration(int uin) {
        setMigrationState(uin, AccountApis.MIGRATION_NOT_MIGRATED);
    }

    /**
     * Sets the migration state (0 not migrated, 2 not confirmed, 4 waiting for the SMS code,
     * 8 confirmation expired, -1 none) and pushes 155 now when online; 0/2/4/8 are pushed again
     * at every login until the state changes.
     */
    public static void setMigrationState(int uin, int state) {
        synchronized (st()) {
            State.Account a = require(uin);
            a.migrationState = state;
            if (state >= 0 && online(uin)) ChatServer.current().pushMigrationState(uin, state);
        }
    }

    /** Confirms a channel (e-mail or number, as the client sent it); true if it existed. */
    public static boolean confirmChannel(int uin, String id) {
        synchronized (st()) {
            return AccountApis.confirm(require(uin), id);
        }
    }

    /** A server notice for uin (template "message"), pushed as 132 notifications/new; returns its id. */
    public static String notify(int uin, String text) {
        synchronized (st()) {
            Map<String, Object> args = new LinkedHashMap<String, Object>();
            args.put("text", text);
            return MessagingApis.addNotification(require(uin), "message", "system", args);
        }
    }

    /** uin's notifications, id -> "<state>[ received] <appName> <args>", e.g. "NS_READ received system {text=Hi}". */
    public static Map<String, String> notifications(int uin) {
        synchronized (st()) {
            Map<String, String> out = new LinkedHashMap<String, String>();
            for (MessagingApis.Note n : MessagingApis.notes(require(uin)))
                out.put(n.id, n.state + (n.received ? " received " : " ") + n.appName + " " + n.args);
            return out;
        }
    }

    /** The bodies the client posted to setinfo.php (never marks the account paid). */
    public static List<String> paymentSubmissions(int uin) {
        synchronized (st()) {
            return new ArrayList<String>(AdsAndPayment.submissions(require(uin)));
        }
    }

    /** Ad counters: "<adId>.requests|hits|clicks" -> count. */
    public static Map<String, Integer> adStats() {
        synchronized (st()) {
            return new LinkedHashMap<String, Integer>(AdsAndPayment.STATS);
        }
    }

    /** The queries of uin's banner requests (sizes, gender, age), oldest first. */
    public static List<String> adQueries(int uin) {
        synchronized (st()) {
            return new ArrayList<String>(extra(require(uin), "adQueries", ArrayList::new));
        }
    }

    static State.Account require(int uin) {
        State.Account a = st().getAccount(uin);
        if (a == null) throw new IllegalArgumentException("no account " + uin);
        return a;
    }

    /** GET /_test/<op>?uin=N[&value=0|1][&state=N][&id=..][&text=..] for the standalone server. */
    private static Response control(Request r) {
        String op = r.path.substring(r.path.lastIndexOf('/') + 1);
        int uin = intOr(r.param("uin"), -1);
        if (st().getAccount(uin) == null) return err(404, "no account " + r.param("uin"));
        boolean on = !"0".equals(r.param("value"));
        Object out;
        switch (op) {
            case "token": out = issueToken(uin); break;
            case "subscription": markNeedsSubscription(uin, on); out = on; break;
            case "migration": setMigrationState(uin, intOr(r.param("state"), 0)); out = r.param("state"); break;
            case "confirm": out = confirmChannel(uin, LocalServer.nz(r.param("id"))); break;
            case "notify": out = notify(uin, LocalServer.nz(r.param("text"))); break;
            default: return err(404, "no test operation " + op);
        }
        return ok(LocalServer.map("status", 0, "value", out));
    }
}
