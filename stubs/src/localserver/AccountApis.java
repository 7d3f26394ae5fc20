/*
 * Local stand-in replacing these outside web services:
 *  - unicontacter, the contact list (ContactListSync, Chat.parse, Group.readFrom):
 *    GET/POST/DELETE <base>/contactList/user,N with x-contactlist-version, 304/409;
 *  - pubdir, the public directory (PersonClient): persons.json search, persons/N.json get and
 *    update (_method=PUT);
 *  - dictionaries (ProfileLookup): <res>/lang,pl/id,education|job;
 *  - account-settings (SettingsStore, AccountRegistrar): settings/user,N/slot,mobile-settings,
 *    migrateAccount/user,N;
 *  - authcenter channels and tokens (ChannelService): userChannels/user,N[/type,T/id,A],
 *    tokens/user,N.
 * Contact JSON (as Chat designs it): {"cid":N,"gids":[1],"attributes":[{"aid":A,"name":"ShowName",
 * "value":"..."}]}, plus "flags":1024 for a bot (its account's profile bot=1); cid = the user number, a number-less contact gets a unique negative cid below -1,
 * aid = the attribute's place in ATTRIBUTES + 1 (unique within a contact). Group 1 is the default
 * group; a contact POSTed without groups goes there.
 * Migration states (packet 155, AccountRegistrar.handleAction): 0 not migrated, 2 not confirmed,
 * 4 waiting for the SMS code, 8 confirmation expired; -1 none. A successful migrateAccount with an
 * unconfirmed e-mail or number sets 2; WebApis.loggedIn pushes 0/2/4/8 at every login.
 */
package localserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import localserver.LocalServer.Request;
import localserver.LocalServer.Response;

import static localserver.LocalServer.map;
import static localserver.WebApis.empty;
import static localserver.WebApis.fail;
import static localserver.WebApis.intOr;
import static localserver.WebApis.ok;
import static localserver.WebApis.st;

final class AccountApis {

    private AccountApis() {
    }

    // ================================================================ contact list

    /** Attribute names the client knows (ContactField); aid = index + 1. */
    static final String[] ATTRIBUTES = {"GGNumber", "FirstName", "LastName", "ShowName", "MobilePhone", "HomePhone",
            "Email", "WWWAddress", "Gender", "Birth", "City", "Province", "UserActivatedInMG", "FlagFriend",
            "FlagIgnored", "StatusSoundType", "StatusSoundFilename", "MessageSoundType", "MessageSoundFilename",
            "NickName", "Avatar", "Phone", "GGAlias", "PublicContact", "VisibleToFriends", "NoArchive"};
    static final int DEFAULT_GROUP = 1;
    static final String VERSION = "x-contactlist-version";

    static int aid(String name) {
        for (int i = 0; i < ATTRIBUTES.length; i++) if (ATTRIBUTES[i].equalsIgnoreCase(name)) return i + 1;
        return 0;
    }

    /** Fills what the data file leaves out: the default group, GGNumber and ShowName. */
    static void prepare(State.Account a) {
        if (a.groups.isEmpty()) a.groups.put(DEFAULT_GROUP, "Kontakty");
        for (State.Contact c : a.contacts.values()) {
            if (c.attributes.isEmpty()) {
                if (c.uin > 0) c.attributes.put("GGNumber", String.valueOf(c.uin));
                String show = c.name != null ? c.name : st().nickOf(c.uin);
                if (show != null) c.attributes.put("ShowName", show);
            }
            if (c.groups.isEmpty() && !c.attributes.isEmpty()) c.groups.add(DEFAULT_GROUP);
        }
    }

    static Response contactList(Request r, Map<String, String> kv) {
        State.Account a = WebApis.owner(r, kv);
        prepare(a);
        if (r.method.equals("GET")) {
            String from = r.param("changedFromVersion");
            if (from != null) {
                int v = intOr(from, Integer.MIN_VALUE);
                if (v == a.contactListVersion)
                    return new Response(304, null, null).header(VERSION, String.valueOf(v));
                if (v > a.contactListVersion)
                    throw fail(409, "changedFromVersion " + v + " is newer than " + a.contactListVersion);
            }
            return list(a);
        }
        String h = r.header(VERSION);
        if (intOr(h, Integer.MIN_VALUE) != a.contactListVersion)
            throw fail(409, VERSION + " " + h + " is not the current " + a.contactListVersion);
        JsonObject body = json(r);
        boolean changed = r.method.equals("DELETE") ? remove(a, body) : apply(a, body);
        if (changed) {
            int v = st().touchContactList(a.uin);
            ChatServer c = ChatServer.current();
            if (c != null) c.pushContactListVersion(a.uin, v);
        }
        return list(a);
    }

    private static Response list(State.Account a) {
        List<Object> groups = new ArrayList<Object>();
        for (Map.Entry<Integer, String> g : a.groups.entrySet())
            groups.add(map("gid", g.getKey(), "name", g.getValue(),
                    "type", g.getKey() == DEFAULT_GROUP ? "special" : "custom", "expanded", 1));
        List<Object> contacts = new ArrayList<Object>();
        for (State.Contact c : a.contacts.values()) {
            List<Object> attrs = new ArrayList<Object>();
            for (Map.Entry<String, String> e : c.attributes.entrySet())
                attrs.add(map("aid", aid(e.getKey()), "name", e.getKey(), "value", e.getValue()));
            Map<String, Object> m = map("cid", c.uin, "gids", new ArrayList<Integer>(c.groups), "attributes", attrs);
            State.Account ca = c.uin > 0 ? st().getAccount(c.uin) : null;
            // a bot (profile bot=1) is a contact with Chat flag 1024: its messages are bot JSON
            if (ca != null && ("1".equals(ca.profile.get("bot")) || "true".equals(ca.profile.get("bot")))) m.put("flags", 1024);
            contacts.add(m);
        }
        return ok(map("groups", groups, "contacts", contacts, VERSION, a.contactListVersion))
                .header(VERSION, String.valueOf(a.contactListVersion));
    }

    /** POST: new or changed contacts (and groups); returns whether anything changed. */
    private static boolean apply(State.Account a, JsonObject body) {
        boolean changed = false;
        for (JsonElement ge : array(body, "groups")) {
            JsonObject g = ge.getAsJsonObject();
            String name = str(g, "name");
            if (empty(name)) continue;
            int gid = g.has("gid") ? g.get("gid").getAsInt() : maxKey(a.groups.keySet()) + 1;
            if (!name.equals(a.groups.put(gid, name))) changed = true;
        }
        for (JsonElement ce : array(body, "contacts")) {
            JsonObject o = ce.getAsJsonObject();
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            for (JsonElement ae : array(o, "attributes")) {
                JsonObject at = ae.getAsJsonObject();
                String name = str(at, "name");
                if (name == null && at.has("aid")) name = nameOf(at.get("aid").getAsInt());
                if (name == null || aid(name) == 0) throw fail(400, "unknown attribute " + at);
                attrs.put(ATTRIBUTES[aid(name) - 1], LocalServer.nz(str(at, "value")).trim());
            }
            int number = intOr(attrs.get("GGNumber"), 0);
            int cid = o.has("cid") ? o.get("cid").getAsInt() : number > 0 ? number : nextNegative(a);
            if (cid == 0 || cid == -1) throw fail(400, "cid " + cid);
            State.Contact c = a.contacts.get(cid);
            if (c == null) {
                c = a.putContact(cid, null);
                changed = true;
            }
            if (cid < 0 && number > 0 && !a.contacts.containsKey(number)) {
                // a number-less contact got a number: it becomes that user's entry
                State.Contact n = a.putContact(number, c.name);
                n.groups.addAll(c.groups);
                n.attributes.putAll(c.attributes);
                a.contacts.remove(cid);
                c = n;
                changed = true;
            }
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                String v = e.getValue();
                if (v.length() == 0 ? c.attributes.remove(e.getKey()) != null : !v.equals(c.attributes.put(e.getKey(), v)))
                    changed = true;
                if (e.getKey().equals("ShowName")) c.name = v.length() == 0 ? null : v;
            }
            if (c.uin > 0) c.attributes.put("GGNumber", String.valueOf(c.uin));
            for (JsonElement g : array(o, "gids")) {
                int gid = Math.abs(g.getAsInt());
                if (!a.groups.containsKey(gid)) throw fail(400, "no group " + gid);
                if (!c.groups.contains(gid)) {
                    c.groups.add(gid);
                    changed = true;
                }
            }
            if (c.groups.isEmpty()) c.groups.add(DEFAULT_GROUP);
        }
        return changed;
    }

    /**
     * DELETE: group memberships and attributes to remove. An entry with no gids that names every
     * attribute the contact has removes the contact (Chat flag 4096: no groups left).
     */
    private static boolean remove(State.Account a, JsonObject body) {
        boolean changed = false;
        for (JsonElement ge : array(body, "gids")) {
            int gid = ge.getAsInt();
            if (gid == DEFAULT_GROUP || a.groups.remove(gid) == null) continue;
            changed = true;
            for (State.Contact c : a.contacts.values())
                if (c.groups.remove(Integer.valueOf(gid)) && c.groups.isEmpty()) c.groups.add(DEFAULT_GROUP);
        }
        for (JsonElement ce : array(body, "contacts")) {
            JsonObject o = ce.getAsJsonObject();
            if (!o.has("cid")) throw fail(400, "contact without cid: " + o);
            State.Contact c = a.contacts.get(o.get("cid").getAsInt());
            if (c == null) continue;
            Set<Integer> aids = new LinkedHashSet<Integer>(), have = new LinkedHashSet<Integer>();
            for (JsonElement x : array(o, "aids")) aids.add(x.getAsInt());
            for (String n : c.attributes.keySet()) have.add(aid(n));
            JsonArray gids = array(o, "gids");
            if (gids.size() == 0 && aids.containsAll(have)) {
                a.contacts.remove(c.uin);
                changed = true;
                continue;
            }
            for (int x : aids) {
                String n = nameOf(x);
                if (n != null && c.attributes.remove(n) != null) changed = true;
                if ("ShowName".equals(n)) c.name = null;
            }
            for (JsonElement g : gids) if (c.groups.remove(Integer.valueOf(Math.abs(g.getAsInt())))) changed = true;
        }
        return changed;
    }

    private static String nameOf(int aid) {
        return aid >= 1 && aid <= ATTRIBUTES.length ? ATTRIBUTES[aid - 1] : null;
    }

    private static int nextNegative(State.Account a) {
        int m = -1;
        for (int k : a.contacts.keySet()) m = Math.min(m, k);
        return m - 1;
    }

    private static int maxKey(Set<Integer> keys) {
        int m = 0;
        for (int k : keys) m = Math.max(m, k);
        return m;
    }

    static JsonObject json(Request r) {
        try {
            JsonElement e = JsonParser.parseString(r.bodyText());
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException e) {
            // below
        }
        throw fail(400, "the body is not a JSON object");
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ================================================================ public directory

    static final int PAGE = 20;

    static Map<String, Object> personJson(State.Account a) {
        Map<String, String> p = a.profile;
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", String.valueOf(a.uin));
        m.put("nick", a.nick);
        for (String k : new String[] {"name", "surname", "city", "birth", "wwwUrl", "education", "profession"})
            if (!empty(p.get(k))) m.put(k, p.get(k));
        String age = age(p.get("birth"));
        if (age != null) m.put("age", age);
        if ("1".equals(p.get("gender")) || "2".equals(p.get("gender"))) m.put("gender", p.get("gender"));
        String src = "2".equals(p.get("labelSrc")) && !empty(p.get("name")) ? "2" : "1";
        m.put("labelSrc", src);
        m.put("label", src.equals("2") ? (p.get("name") + " " + LocalServer.nz(p.get("surname"))).trim() : a.nick);
        m.put("status", State.isOffline(a.status) || State.isInvisible(a.status) ? State.STATUS_OFFLINE : a.status & 0xff);
        m.put("properties", map("bot", "1".equals(p.get("bot")) || "true".equals(p.get("bot"))));
        return m;
    }

    static String age(String birth) {
        try {
            LocalDate b = LocalDate.parse(birth.substring(0, Math.min(10, birth.length())));
            int y = LocalDate.now().getYear() - b.getYear() - (LocalDate.now().getDayOfYear() < b.getDayOfYear() ? 1 : 0);
            return String.valueOf(Math.max(0, y));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** GET persons.json?any=|uin=&label=&ageFrom=&ageTo=&gender=&city=&offset=N */
    static Response searchPersons(Request r) {
        State.Account me = WebApis.caller(r);
        String[] any = lower(r.param("any")).split("\\s+");
        String uin = r.param("uin"), label = lower(r.param("label")), city = lower(r.param("city"));
        String gender = lower(r.param("gender"));
        gender = gender.equals("f") || gender.equals("k") ? "1" : gender.equals("m") ? "2" : gender;
        int from = intOr(r.param("ageFrom"), -1), to = intOr(r.param("ageTo"), -1);
        List<Object> hits = new ArrayList<Object>();
        for (State.Account a : st().accounts()) {
            if (a != me && !setting(a, "pubdirVisible")) continue;
            Map<String, Object> p = personJson(a);
            String all = lower(a.uin + " " + a.nick + " " + p.get("name") + " " + p.get("surname") + " "
                    + p.get("city") + " " + a.login);
            boolean match = true;
            for (String w : any) match &= all.contains(w);
            if (!empty(uin)) match &= uin.trim().equals(String.valueOf(a.uin));
            if (!empty(label)) match &= lower(p.get("label") + " " + a.nick + " " + p.get("name")).contains(label);
            if (!empty(city)) match &= lower((String) p.get("city")).contains(city);
            if (!empty(gender)) match &= gender.equals(p.get("gender"));
            int age = intOr((String) p.get("age"), -1);
            if (from >= 0) match &= age >= from;
            if (to >= 0) match &= age >= 0 && age <= to;
            if (match) hits.add(p);
        }
        int offset = Math.max(0, Math.min(intOr(r.param("offset"), 0), hits.size()));
        List<Object> page = new ArrayList<Object>(hits.subList(offset, Math.min(hits.size(), offset + PAGE)));
        return ok(map("users", page, "nextOffset", offset + page.size(), "total", hits.size()));
    }

    private static String lower(Object s) {
        return s == null ? "" : s.toString().trim().toLowerCase(Locale.ROOT);
    }

    /** persons/<uin>.json: GET one person; PUT (own profile only) updates it. */
    static Response person(Request r, String file) {
        State.Account me = WebApis.caller(r);
        int uin = intOr(file.endsWith(".json") ? file.substring(0, file.length() - 5) : file, -1);
        State.Account a = st().getAccount(uin);
        if (a == null) throw fail(404, "no person " + file);
        if (r.method.equals("GET")) return ok(map("users", list(personJson(a)), "nextOffset", 1));
        if (a != me) throw fail(403, "only the own profile can be changed");
        Map<String, String> f = r.form, p = a.profile;
        String birth = f.get("birth");
        // PersonalDataPanel sends DateTextUtil.formatIsoDate's date and time: kept as sent, parseIsoDate reads it back
        if (!empty(birth) && age(birth.trim()) == null) throw fail(400, "birth does not start with YYYY-MM-DD: " + birth);
        for (String k : new String[] {"name", "surname", "city", "wwwUrl", "education", "profession", "birth"}) {
            if (!f.containsKey(k)) continue;
            String v = f.get(k).trim();
            if (v.length() > 100) throw fail(400, k + " longer than 100");
            if (v.length() == 0) p.remove(k);
            else p.put(k, v);
        }
        if (!empty(f.get("nick"))) p.put("nick", a.nick = f.get("nick").trim());
        if (f.containsKey("gender")) {
            String g = f.get("gender").trim();
            if (g.equals("1") || g.equals("2")) p.put("gender", g);
            else p.remove("gender");
        }
        if ("1".equals(f.get("labelSrc")) || "2".equals(f.get("labelSrc"))) p.put("labelSrc", f.get("labelSrc"));
        profileChanged(a);
        return WebApis.okStatus();
    }

    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        for (Object o : items) l.add(o);
        return l;
    }

    /** New profile version: packet 68 "pubdir" to the account and to those who list it. */
    static void profileChanged(State.Account a) {
        Integer old = (Integer) a.extra.get("profileVersion");
        int v = old == null ? 1 : old + 1;
        a.extra.put("profileVersion", v);
        ChatServer c = ChatServer.current();
        if (c == null) return;
        c.pushProfileVersion(a.uin, v);
        for (State.Account b : st().accounts())
            if (b != a && (b.contacts.containsKey(a.uin) || b.notifyList.containsKey(a.uin)))
                c.pushUserData(b.uin, a.uin, "pubdir", v, new byte[0]);
    }

    // ================================================================ dictionaries

    static final String[] EDUCATION = {"podstawowe", "gimnazjalne", "zasadnicze zawodowe", "średnie",
            "policealne", "wyższe"};
    static final String[] JOBS = {"uczeń lub student", "administracja", "handel i usługi", "informatyka",
            "medycyna", "edukacja", "przemysł i rzemiosło", "własna firma", "emeryt lub rencista", "bez pracy"};

    /** <res>/lang,pl/id,education|job (no auth): the base list plus what profiles hold. */
    static Response dictionary(Request r, Map<String, String> kv) {
        String id = kv.get("id");
        if (!"pl".equals(kv.get("lang")) || !(id.equals("education") || id.equals("job")))
            throw fail(404, "no dictionary " + kv);
        Set<String> labels = new LinkedHashSet<String>();
        for (String s : id.equals("job") ? JOBS : EDUCATION) labels.add(s);
        for (State.Account a : st().accounts()) {
            String v = a.profile.get(id.equals("job") ? "profession" : "education");
            if (!empty(v)) labels.add(v);
        }
        List<Object> items = new ArrayList<Object>();
        for (String s : labels) items.add(map("id", items.size() + 1, "label", s));
        return ok(map("items", items));
    }

    // ================================================================ settings

    /** {name, title} = a top-level switch; {name, title, switch, title, ...} = a group of switches. */
    static final String[][] SETTINGS = {
            {"privacy", "Prywatność", "pubdirVisible", "Widoczność w katalogu publicznym"},
            {"notifications", "Powiadomienia", "invitations", "Powiadomienia o zaproszeniach"},
            {"ads", "Reklamy"}};

    /** A switch's value (default ON): pubdirVisible (search), invitations (notifications), ads (banner). */
    static boolean setting(State.Account a, String name) {
        Map<String, String> s = WebApis.extra(a, "settings", LinkedHashMap::new);
        return !"OFF".equals(s.get(name));
    }

    static Response settings(Request r, Map<String, String> kv) {
        State.Account a = WebApis.owner(r, kv);
        if (!"mobile-settings".equals(kv.get("slot"))) throw fail(404, "no settings slot " + kv.get("slot"));
        if (r.method.equals("GET")) {
            List<Object> out = new ArrayList<Object>();
            for (String[] s : SETTINGS) {
                if (s.length == 2) {
                    out.add(item(a, s[0], s[1]));
                    continue;
                }
                List<Object> items = new ArrayList<Object>();
                for (int i = 2; i + 1 < s.length; i += 2) items.add(item(a, s[i], s[i + 1]));
                out.add(map("name", s[0], "type", "group", "title", s[1], "items", items));
            }
            return ok(map("settings", out));
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : r.form.entrySet()) {
            if (e.getKey().equals("_method")) continue;
            if (!isSwitch(e.getKey())) throw fail(400, "no setting " + e.getKey());
            if (!e.getValue().equals("ON") && !e.getValue().equals("OFF"))
                throw fail(400, e.getKey() + " must be ON or OFF");
            values.put(e.getKey(), e.getValue());
        }
        WebApis.<Map<String, String>>extra(a, "settings", LinkedHashMap::new).putAll(values);
        return WebApis.okStatus();
    }

    private static Map<String, Object> item(State.Account a, String name, String title) {
        return map("name", name, "type", "switch", "title", title, "value", setting(a, name) ? "ON" : "OFF");
    }

    private static boolean isSwitch(String name) {
        for (String[] s : SETTINGS)
            for (int i = s.length == 2 ? 0 : 2; i < s.length; i += 2) if (s[i].equals(name)) return true;
        return false;
    }

    // ================================================================ channels and tokens

    static final class Channel {
        final String id, type;
        boolean verified;
        /** The code a real service would send by SMS or e-mail. */
        String code;

        Channel(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    static List<Channel> channels(State.Account a) {
        return WebApis.extra(a, "channels", ArrayList::new);
    }

    /** The address as the client sends it in paths: no '+', blanks or dashes; e-mail lower-case. */
    static String norm(String id) {
        String s = LocalServer.nz(id).trim();
        return s.indexOf('@') >= 0 ? s.toLowerCase(Locale.ROOT) : s.replaceAll("[+\\s-]", "");
    }

    static Channel find(State.Account a, String id, String type) {
        for (Channel c : channels(a)) if (c.id.equals(norm(id)) && (type == null || c.type.equals(type))) return c;
        return null;
    }

    static String check(String type, String id) {
        if (type.equals("email")) return id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "email";
        if (type.equals("mobile")) return id.matches("\\d{9,15}") ? null : "phone";
        return "type";
    }

    /** Adds (unconfirmed) or finds the channel and gives it a new confirmation code. */
    static Channel addChannel(State.Account a, String type, String id) {
        Channel c = find(a, id, type);
        if (c == null) channels(a).add(c = new Channel(norm(id), type));
        c.code = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
        return c;
    }

    /** The token shown to the user: the address with its middle masked. */
    static String token(Channel c) {
        if (c.type.equals("email")) {
            int at = c.id.indexOf('@');
            return c.id.charAt(0) + "***" + c.id.substring(at);
        }
        int n = c.id.length();
        return c.id.substring(0, 3) + "***" + c.id.substring(n - 3);
    }

    static Response channels(Request r, Map<String, String> kv) {
        State.Account a = WebApis.owner(r, kv);
        String type = kv.get("type"), id = kv.get("id");
        if (type == null || id == null) {
            if (!r.method.equals("GET")) throw fail(405, "list only; name type,T/id,A to change a channel");
            List<Object> out = new ArrayList<Object>();
            Set<String> primary = new LinkedHashSet<String>();
            for (Channel c : channels(a))
                out.add(map("id", c.id, "type", c.type, "flags", (primary.add(c.type) ? 1 : 0) | (c.verified ? 2 : 0)));
            return ok(map("channels", out));
        }
        if (r.method.equals("DELETE")) {
            Channel c = find(a, id, type);
            if (c == null) throw fail(404, "no channel " + type + " " + id);
            channels(a).remove(c);
            return WebApis.okStatus();
        }
        if (r.method.equals("GET")) throw fail(405, "POST to ask for a confirmation, _method=DELETE to remove");
        if (check(type, norm(id)) != null) throw fail(400, "not a valid " + type + ": " + id);
        return ok(map("token", token(addChannel(a, type, id))));
    }

    /** POST tokens/user,N  id=&type=&tokenType=register: a new code for an existing channel. */
    static Response tokens(Request r, Map<String, String> kv) {
        State.Account a = WebApis.owner(r, kv);
        String id = WebApis.field(r, "id"), type = LocalServer.nz(WebApis.field(r, "type"));
        if (!r.method.equals("POST")) throw fail(405, "POST only");
        if (empty(id) || !"register".equals(WebApis.field(r, "tokenType"))) throw fail(400, "id and tokenType=register needed");
        Channel c = find(a, id, type);
        if (c == null) throw fail(404, "no channel " + type + " " + id);
        return ok(map("token", token(addChannel(a, c.type, c.id))));
    }

    /** Test hook: confirms the channel; the last confirmation ends a pending migration. */
    static boolean confirm(State.Account a, String id) {
        Channel c = find(a, id, null);
        if (c == null) return false;
        c.verified = true;
        boolean open = false;
        for (Channel x : channels(a)) open |= !x.verified;
        if (!open && a.migrationState > 0) a.migrationState = -1;
        return true;
    }

    // ================================================================ migration

    static final int MIGRATION_NOT_MIGRATED = 0, MIGRATION_NOT_CONFIRMED = 2, MIGRATION_SMS_CODE = 4,
            MIGRATION_EXPIRED = 8;

    static boolean pendingMigration(State.Account a) {
        int s = a.migrationState;
        return s == 0 || s == 2 || s == 4 || s == 8;
    }

    /** POST migrateAccount/user,N (form of AccountRegistrar.registerAccount). */
    static Response migrate(Request r, Map<String, String> kv) {
        State.Account a = WebApis.owner(r, kv);
        if (!r.method.equals("POST")) throw fail(405, "POST only");
        Map<String, String> f = r.form;
        List<String> errors = new ArrayList<String>();
        String nick = LocalServer.nz(f.get("nick")).trim(), name = LocalServer.nz(f.get("name")).trim();
        String email = norm(f.get("email")), phone = norm(f.get("phone"));
        if (!LocalServer.nz(f.get("uuid")).matches("\\d{32}")) errors.add("uuid");
        if ("2".equals(f.get("labelType")) ? name.length() == 0 : nick.length() == 0)
            errors.add("2".equals(f.get("labelType")) ? "name" : "nick");
        for (String k : new String[] {"nick", "name", "surname", "city", "education", "profession"})
            if (LocalServer.nz(f.get(k)).length() > 64 && !errors.contains(k)) errors.add(k);
        if (f.containsKey("password") && f.get("password").length() < 6) errors.add("password");
        if (email.length() > 0 && check("email", email) != null) errors.add("email");
        if (phone.length() > 0 && check("mobile", phone) != null) errors.add("phone");
        if (email.length() == 0 && phone.length() == 0) {
            errors.add("email");
            errors.add("phone");
        }
        if (!"1".equals(f.get("acceptTos"))) errors.add("acceptTos");
        for (String k : new String[] {"personalDataAnalyzing", "termsCommercial"})
            if (!"0".equals(f.get(k)) && !"1".equals(f.get(k))) errors.add(k);
        int d = intOr(f.get("birthday"), 0), m = intOr(f.get("birthmonth"), 0), y = intOr(f.get("birthyear"), 0);
        LocalDate birth = null;
        if (y < 1900 || y > LocalDate.now().getYear()) errors.add("birthYear");
        else if (m < 1 || m > 12) errors.add("birthMonth");
        else {
            try {
                birth = LocalDate.of(y, m, d);
            } catch (RuntimeException e) {
                errors.add("birthDay");
            }
        }
        if (!errors.isEmpty())
            return LocalServer.Response.json(400, LocalServer.Json.write(map("result", map("status", 400, "errorData", errors))));

        Map<String, String> p = a.profile;
        if (nick.length() > 0) p.put("nick", a.nick = nick);
        for (String k : new String[] {"name", "surname", "city", "education", "profession"})
            if (!empty(f.get(k))) p.put(k, f.get(k).trim());
        p.put("birth", birth + "T00:00:00+00:00");
        if ("1".equals(f.get("gender")) || "2".equals(f.get("gender"))) p.put("gender", f.get("gender"));
        p.put("labelSrc", "2".equals(f.get("labelType")) ? "2" : "1");
        for (String k : new String[] {"enableAol", "personalDataAnalyzing", "termsCommercial"}) p.put(k, f.get(k));
        if (f.containsKey("password")) a.setPassword(f.get("password"));
        a.extra.put("migrated", f.get("uuid"));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (email.length() > 0) addChannel(a, "email", email);
        if (phone.length() > 0) result.put("msisdnToken", token(addChannel(a, "mobile", phone)));
        boolean open = false;
        for (Channel c : channels(a)) open |= !c.verified;
        a.migrationState = open ? MIGRATION_NOT_CONFIRMED : -1;
        profileChanged(a);
        return ok(result);
    }
}
