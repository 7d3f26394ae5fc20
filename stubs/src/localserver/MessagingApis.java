/*
 * Local stand-in replacing these outside web services:
 *  - invitations (InvitationService): POST invitations.json, GET invitations/user,N/id,I;
 *  - notifications (NotificationManager, TemplateFormatter): state/uin,N, templates
 *    (<templates>/lang,pl), icons (<icons>/WxH/<id>.png, generated PNGs); the content itself goes
 *    out as socket packet 132: "notifications/new" when one is made (an invitation, WebApis.notify),
 *    "notifications/list" at login (WebApis.loggedIn), "notifications/state" after a state change
 *    other than NS_RECEIVED;
 *  - conversations (LastConversations): lastConversations/user,N;
 *  - archive (ConversationClient): interlocutors, conversationsInfo, conversations (GET and
 *    _method=DELETE), attachments, and files/<id>-<key> the attachment links point to.
 * The archive is State's history (what the socket server relayed). A conversation is a run of
 * messages with one interlocutor without a pause over GAP seconds; its id is "c<first message id>".
 * Interlocutor type 1 = a user (decimal id), 2 = a conference (hex id).
 */
package localserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

import static localserver.LocalServer.map;
import static localserver.WebApis.empty;
import static localserver.WebApis.fail;
import static localserver.WebApis.intOr;
import static localserver.WebApis.ok;
import static localserver.WebApis.st;

final class MessagingApis {

    private MessagingApis() {
    }

    private static final AtomicInteger IDS = new AtomicInteger(1);

    // ================================================================ invitations

    static final class Invitation {
        String id, email, message;
        int sender, recipient;
        long created;
        boolean deleted;
    }

    static List<Invitation> sent(State.Account a) {
        return WebApis.extra(a, "sentInvitations", ArrayList::new);
    }

    static List<Invitation> received(State.Account a) {
        return WebApis.extra(a, "invitations", ArrayList::new);
    }

    /** POST invitations.json  recipient=user,<uin>|user,email:<addr>&context=contacts,<own>[&userMsg=] */
    static Response sendInvitation(Request r) {
        State.Account me = WebApis.caller(r);
        if (!r.method.equals("POST")) throw fail(405, "POST only");
        String to = LocalServer.nz(WebApis.field(r, "recipient")), context = WebApis.field(r, "context");
        if (!("contacts," + me.uin).equals(context)) throw fail(400, "context must be contacts," + me.uin);
        Invitation inv = new Invitation();
        State.Account target = null;
        if (to.startsWith("user,email:")) {
            inv.email = AccountApis.norm(to.substring(11));
            if (AccountApis.check("email", inv.email) != null) throw fail(400, "not an e-mail address: " + inv.email);
            for (State.Account a : st().accounts())
                if (AccountApis.find(a, inv.email, "email") != null || inv.email.equalsIgnoreCase(a.profile.get("email")))
                    target = a;
        } else if (to.startsWith("user,")) {
            target = st().getAccount(intOr(to.substring(5), -1));
            if (target == null) throw fail(404, "no user " + to.substring(5));
        } else {
            throw fail(400, "recipient must be user,<number> or user,email:<address>");
        }
        if (target == me) throw fail(400, "an invitation to oneself");
        for (Invitation i : sent(me))
            if (!i.deleted && (target != null ? i.recipient == target.uin : inv.email.equals(i.email)))
                throw fail(409, "already invited: " + i.id);
        inv.id = "i" + IDS.getAndIncrement();
        inv.sender = me.uin;
        inv.recipient = target == null ? 0 : target.uin;
        inv.created = State.now();
        String msg = WebApis.field(r, "userMsg");
        inv.message = empty(msg) ? "zaprasza Cię do grona znajomych." : msg.trim();
        sent(me).add(inv);
        if (target != null) {
            received(target).add(inv);
            if (AccountApis.setting(target, "invitations")) {
                Map<String, Object> args = new LinkedHashMap<String, Object>();
                args.put("invitationId", inv.id);
                args.put("senderId", String.valueOf(me.uin));
                args.put("senderName", label(me));
                args.put("message", inv.message);
                addNotification(target, "invitation", "invitations", args);
            }
        }
        return ok(map("status", 0, "id", inv.id));
    }

    static String label(State.Account a) {
        return (String) AccountApis.personJson(a).get("label");
    }

    /** GET invitations/user,N/id,I: one invitation the account received (or sent). */
    static Response getInvitation(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        List<Invitation> all = new ArrayList<Invitation>(received(me));
        all.addAll(sent(me));
        for (Invitation i : all) {
            if (!i.id.equals(kv.get("id"))) continue;
            State.Account s = st().getAccount(i.sender);
            Map<String, Object> m = map("id", i.id, "sender", map("id", i.sender, "label", s == null ? "" : label(s)),
                    "body", map("message", i.message), "created", i.created, "deleted", i.deleted);
            return ok(map("invitations", AccountApis.list(m)));
        }
        throw fail(404, "no invitation " + kv.get("id"));
    }

    // ================================================================ notifications

    static final int TEMPLATES_VERSION = 1;
    static final String[] STATES = {"NS_RECEIVED", "NS_POSTPONED", "NS_READ", "NS_DELETED"};

    static final class Note {
        String id, template, appName, state = "NS_RELEASED";
        Map<String, Object> args;
        long releaseAt;
        boolean received;

        Map<String, Object> json() {
            return map("id", id, "state", state, "template", template, "appName", appName, "releaseAt", releaseAt,
                    "args", args);
        }

        boolean active() {
            return state.equals("NS_RELEASED") || state.equals("NS_POSTPONED");
        }
    }

    static List<Note> notes(State.Account a) {
        return WebApis.extra(a, "notifications", ArrayList::new);
    }

    /** Makes a notification and pushes it (132 notifications/new); returns its id. */
    static String addNotification(State.Account a, String template, String appName, Map<String, Object> args) {
        Note n = new Note();
        n.id = "n" + IDS.getAndIncrement();
        n.template = template;
        n.appName = appName;
        n.args = args;
        n.releaseAt = State.now();
        notes(a).add(n);
        WebApis.push132(a.uin, "notifications/new", LocalServer.Json.write(
                map("templatesVersion", TEMPLATES_VERSION, "items", AccountApis.list(n.json()))));
        return n.id;
    }

    /** The 132 notifications/list body of the active notifications, or null when there are none. */
    static String notificationList(State.Account a) {
        List<Object> items = new ArrayList<Object>();
        for (Note n : notes(a)) if (n.active()) items.add(n.json());
        return items.isEmpty() ? null : LocalServer.Json.write(map("templatesVersion", TEMPLATES_VERSION, "items", items));
    }

    /** POST state/uin,N  state=NS_...&id[]=n1&id[]=n2 */
    static Response notificationState(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        if (!r.method.equals("POST")) throw fail(405, "POST only");
        String state = WebApis.field(r, "state");
        boolean known = false;
        for (String s : STATES) known |= s.equals(state);
        if (!known) throw fail(400, "state must be one of NS_RECEIVED, NS_POSTPONED, NS_READ, NS_DELETED");
        List<Object> changed = new ArrayList<Object>();
        for (String id : WebApis.multi(r, "id[]")) {
            for (Note n : notes(me)) {
                if (!n.id.equals(id)) continue;
                if (state.equals("NS_RECEIVED")) {
                    n.received = true;
                    continue;
                }
                if (n.state.equals(state) || n.state.equals("NS_DELETED")) continue;
                n.state = state;
                changed.add(map("id", n.id, "state", state));
                if (state.equals("NS_DELETED") && n.args != null)
                    for (Invitation i : received(me)) if (i.id.equals(n.args.get("invitationId"))) i.deleted = true;
            }
        }
        if (!changed.isEmpty())
            WebApis.push132(me.uin, "notifications/state", LocalServer.Json.write(map("items", changed)));
        return ok(map("status", 0, "changed", changed.size()));
    }

    /** <templates>/lang,pl?version=N (no auth). */
    static Response templates(Request r) {
        Map<String, String> kv = WebApis.kv(r.path.split("/"), 1);
        if (kv.containsKey("lang") && !kv.get("lang").equals("pl")) throw fail(404, "templates only in pl");
        Map<String, Object> t = new LinkedHashMap<String, Object>();
        t.put("invitation", template("%who.x% %msg.x%", map(
                "who", map("type", "text", "textField", "args.senderName", "wordsLimit", 3),
                "msg", map("type", "text", "textField", "args.message"),
                "ico", map("type", "icon", "id", "invitation"))));
        t.put("message", template("%txt.x%", map(
                "txt", map("type", "text", "textField", "args.text"),
                "ico", map("type", "icon", "id", "info"))));
        return ok(map("templatesVersion", TEMPLATES_VERSION, "templates", t));
    }

    private static Map<String, Object> template(String plain, Map<String, Object> fields) {
        Map<String, Object> variant = map("default", true, "grouped", 0, "template", map("plain", plain, "icon", "%ico.x%"));
        return map("body", map("pl", AccountApis.list(variant)), "fields", fields);
    }

    /** <icons>/<W>x<H>/<id>.png (no auth): a generated icon. */
    static Response icon(Request r) throws IOException {
        String[] seg = r.path.split("/");
        String file = seg[seg.length - 1], size = seg.length > 1 ? seg[seg.length - 2] : "";
        if (!file.endsWith(".png") || !size.matches("\\d{1,3}x\\d{1,3}")) return null;
        int w = Integer.parseInt(size.substring(0, size.indexOf('x'))), h = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        if (w < 1 || h < 1 || w > 256 || h > 256) return WebApis.err(404, "icon size " + size);
        String id = file.substring(0, file.length() - 4);
        return new Response(200, "image/png", png(w, h, id.length() == 0 ? "?" : id.substring(0, 1).toUpperCase(), id.hashCode()));
    }

    /** A PNG of w x h: a colour from seed, the text centred in white (left out if no font works). */
    static byte[] png(int w, int h, String text, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed & 0xffff) / 65536f, 0.6f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int size = Math.max(6, h * 6 / 10);
            FontMetrics fm;
            do {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
                fm = g.getFontMetrics();
            } while (fm.stringWidth(text) > w - 4 && --size > 6);
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        } catch (Throwable e) {
            // no usable font on this machine: the image stays without text
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ================================================================ last conversations and archive

    /** Seconds of silence that end a conversation. */
    static final long GAP = 3600;
    private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

    /** "1:<peer>" or "2:<conference hex>". */
    static String key(State.HistoryEntry e, int uin) {
        return e.conferenceId != 0 ? "2:" + Long.toHexString(e.conferenceId) : "1:" + e.peerOf(uin);
    }

    /** The account's archive grouped by interlocutor, oldest first within each. */
    static Map<String, List<State.HistoryEntry>> byInterlocutor(int uin) {
        Map<String, List<State.HistoryEntry>> m = new LinkedHashMap<String, List<State.HistoryEntry>>();
        for (State.HistoryEntry e : st().historyOf(uin)) {
            List<State.HistoryEntry> l = m.get(key(e, uin));
            if (l == null) m.put(key(e, uin), l = new ArrayList<State.HistoryEntry>());
            l.add(e);
        }
        for (List<State.HistoryEntry> l : m.values()) l.sort((x, y) -> Long.compare(x.time, y.time));
        return m;
    }

    /** Interlocutor keys, the most recent conversation first. */
    static List<String> recent(final Map<String, List<State.HistoryEntry>> m) {
        List<String> keys = new ArrayList<String>(m.keySet());
        keys.sort((x, y) -> Long.compare(last(m.get(y)).time, last(m.get(x)).time));
        return keys;
    }

    static State.HistoryEntry last(List<State.HistoryEntry> l) {
        return l.get(l.size() - 1);
    }

    static List<List<State.HistoryEntry>> split(List<State.HistoryEntry> l) {
        List<List<State.HistoryEntry>> out = new ArrayList<List<State.HistoryEntry>>();
        for (State.HistoryEntry e : l) {
            if (out.isEmpty() || e.time - last(out.get(out.size() - 1)).time > GAP) out.add(new ArrayList<State.HistoryEntry>());
            out.get(out.size() - 1).add(e);
        }
        return out;
    }

    private static Map<String, Object> who(String key) {
        return map("interlocutorType", Integer.parseInt(key.substring(0, 1)), "interlocutorID", key.substring(2));
    }

    /** GET lastConversations/user,N */
    static Response lastConversations(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        Map<String, List<State.HistoryEntry>> m = byInterlocutor(me.uin);
        List<Object> out = new ArrayList<Object>();
        for (String k : recent(m)) {
            Map<String, Object> c = map("lastMessageTime", last(m.get(k)).time);
            c.putAll(who(k));
            out.add(c);
        }
        return ok(map("conversations", out));
    }

    /** GET interlocutors/user,N */
    static Response interlocutors(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        Map<String, List<State.HistoryEntry>> m = byInterlocutor(me.uin);
        List<Object> out = new ArrayList<Object>();
        for (String k : recent(m)) {
            Set<Integer> people = new LinkedHashSet<Integer>();
            people.add(me.uin);
            for (State.HistoryEntry e : m.get(k)) {
                people.add(e.from);
                if (e.to != 0) people.add(e.to);
                if (e.recipients != null) for (int x : e.recipients) people.add(x);
            }
            StringBuilder p = new StringBuilder();
            for (int x : people) p.append(p.length() == 0 ? "" : ",").append(x);
            Map<String, Object> c = who(k);
            c.put("participants", p.toString());
            c.put("lastConversationEndTime", last(m.get(k)).time);
            out.add(c);
        }
        return ok(map("interlocutors", out));
    }

    /** GET conversationsInfo/user,N?interlocutorType=&interlocutorID=&limit=15[&referenceConversationID=] */
    static Response conversationsInfo(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        int type = intOr(r.param("interlocutorType"), 0);
        String id = LocalServer.nz(r.param("interlocutorID")).trim().toLowerCase();
        if (type == 1 && intOr(id, -1) <= 0 || type == 2 && !id.matches("[0-9a-f]+") || type != 1 && type != 2)
            throw fail(400, "interlocutorType 1 with a number or 2 with a hex id");
        String key = type + ":" + (type == 1 ? String.valueOf(intOr(id, -1)) : Long.toHexString(Long.parseLong(id, 16)));
        List<State.HistoryEntry> l = byInterlocutor(me.uin).get(key);
        List<List<State.HistoryEntry>> convs = l == null ? new ArrayList<List<State.HistoryEntry>>() : split(l);
        Collections.reverse(convs);
        String ref = r.param("referenceConversationID");
        int start = 0;
        if (!empty(ref)) {
            while (start < convs.size() && !("c" + convs.get(start).get(0).id).equals(ref)) start++;
            if (start == convs.size()) throw fail(404, "no conversation " + ref);
            start++;
        }
        int limit = Math.max(1, Math.min(100, intOr(r.param("limit"), 15)));
        List<Object> out = new ArrayList<Object>();
        for (List<State.HistoryEntry> c : convs.subList(start, Math.min(convs.size(), start + limit))) {
            String preview = LocalServer.nz(strip(c.get(0).text));
            out.add(map("conversationID", "c" + c.get(0).id, "beginTime", c.get(0).time, "endTime", last(c).time,
                    "messagesCount", c.size(), "contentPreview", preview.length() > 60 ? preview.substring(0, 60) : preview));
        }
        Map<String, Object> info = who(key);
        info.put("conversations", out);
        return ok(map("conversationsInfo", AccountApis.list(info)));
    }

    /** The conversation "c<first id>" of uin's archive, or null. */
    static List<State.HistoryEntry> find(int uin, String cid) {
        if (cid == null || !cid.matches("c\\d+")) return null;
        State.HistoryEntry e = st().findHistory(Long.parseLong(cid.substring(1)));
        if (e == null || !e.involves(uin) || e.hiddenFor.contains(uin)) return null;
        List<State.HistoryEntry> l = byInterlocutor(uin).get(key(e, uin));
        for (List<State.HistoryEntry> c : split(l)) if (c.get(0) == e) return c;
        return null;
    }

    private static String strip(String html) {
        return html == null ? null : html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** GET conversations/user,N?conversationID=c&stripHtml=true, or _method=DELETE to remove it. */
    static Response conversations(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        String cid = r.param("conversationID");
        List<State.HistoryEntry> c = find(me.uin, cid);
        if (c == null) throw fail(404, "no conversation " + cid);
        if (r.method.equals("DELETE")) {
            List<Long> ids = new ArrayList<Long>();
            for (State.HistoryEntry e : c) ids.add(e.id);
            st().hideHistory(me.uin, ids);
            return WebApis.okStatus();
        }
        boolean stripHtml = !"false".equals(r.param("stripHtml"));
        List<Object> messages = new ArrayList<Object>();
        for (State.HistoryEntry e : c) {
            // the client finds an attachment as its link inside the text (ArchiveList.showMessage)
            String text = LocalServer.nz(stripHtml ? strip(e.text) : e.text);
            if (e.attachment != null) text += (text.trim().length() == 0 ? "" : " ") + fileLink(e);
            messages.add(map("ggMessageID", String.valueOf(e.id), "messageType", 1, "sentTime", e.time,
                    "senderType", 1, "senderID", String.valueOf(e.from),
                    "content", text, "attachments", e.attachment == null ? 0 : 1));
        }
        Map<String, Object> conv = map("conversationID", cid);
        conv.putAll(who(key(c.get(0), me.uin)));
        conv.put("messages", messages);
        return ok(map("conversations", AccountApis.list(conv)));
    }

    /** GET attachments/user,N?conversationID=c&attachmentTypes=all: links to the pictures. */
    static Response attachments(Request r, Map<String, String> kv) {
        State.Account me = WebApis.owner(r, kv);
        List<State.HistoryEntry> c = find(me.uin, r.param("conversationID"));
        if (c == null) throw fail(404, "no conversation " + r.param("conversationID"));
        List<Object> out = new ArrayList<Object>();
        for (State.HistoryEntry e : c)
            if (e.attachment != null)
                out.add(map("ggMessageID", String.valueOf(e.id), "content", fileLink(e), "size", e.attachment.length));
        return ok(map("attachments", out));
    }

    static String fileLink(State.HistoryEntry e) {
        return WebApis.server().baseUrl() + LocalServer.P_ARCHIVE + "/files/" + e.id + "-" + fileKey(e.id);
    }

    static String fileKey(long id) {
        return LocalServer.hex(LocalServer.digest(LocalServer.utf8(SECRET + id))).substring(0, 12);
    }

    /** files/<id>-<key>: an attachment's bytes (the key in the link stands in for auth). */
    static Response file(String name) {
        int dash = name.indexOf('-');
        long id = dash > 0 && name.substring(0, dash).matches("\\d+") ? Long.parseLong(name.substring(0, dash)) : -1;
        State.HistoryEntry e = st().findHistory(id);
        if (e == null || e.attachment == null || !name.substring(dash + 1).equals(fileKey(id))) throw fail(404, "no file " + name);
        byte[] b = e.attachment;
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' ? "image/gif" : "application/octet-stream";
        return new Response(200, type, b);
    }
}
