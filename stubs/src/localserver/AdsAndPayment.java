/*
 * Local stand-in replacing these outside services:
 *  - the ad server (AdBanner): the banner JSON at the configs ads labels (/ads/contacts,
 *    /ads/chat), the banner image (/ads/img/<ad>.png, width from X-MMP-Params fs=Wx0), hit and
 *    click (/ads/hit|click/<impression>), and a landing page (/ads/landing/<ad>);
 *  - the billing host behind the paid-access offer (UserInfoClient): /web/getinfo2.php and
 *    /web/setinfo.php. A stand-in: it always answers that the account has not paid (unless a test
 *    marked it paid, WebApis.markPaid) and records what setinfo receives without marking anything;
 *  - appmsg (wrapping LocalServer's): 401/402 (WebApis.appmsgDenyCode) only for an account a
 *    test marked as needing a subscription and not paid; otherwise LocalServer's own reply.
 * The banner is chosen from the account's state (incomplete profile, few contacts, the paid
 * offer, the archive) and rotates per request; no banner (204) when the "ads" setting is OFF or
 * the account has paid.
 */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

final class AdsAndPayment {

    private AdsAndPayment() {
    }

    /** "<ad>.requests|hits|clicks" -> count; guarded by the state lock. */
    static final Map<String, Integer> STATS = new LinkedHashMap<String, Integer>();

    /** One shown banner: ad id, account, whether hit / clicked. */
    static final class Impression {
        String ad;
        int uin;
        boolean hit, clicked;
    }

    private static final List<Impression> IMPRESSIONS = new ArrayList<Impression>();

    /** Ad id -> text; the landing page repeats the text. */
    static final String[][] ADS = {
            {"profile", "Uzupełnij swój profil, żeby znajomi łatwiej Cię znaleźli"},
            {"invite", "Zaproś znajomych do komunikatora"},
            {"subscription", "Włącz abonament i rozmawiaj bez ograniczeń"},
            {"archive", "Twoje rozmowy są zawsze w archiwum"}};

    private static void count(String key) {
        Integer n = STATS.get(key);
        STATS.put(key, n == null ? 1 : n + 1);
    }

    /** The ads that fit the account now. */
    static List<String> candidates(State.Account a) {
        List<String> l = new ArrayList<String>();
        if (empty(a.profile.get("name")) || empty(a.profile.get("city"))) l.add("profile");
        if (a.contacts.size() < 3) l.add("invite");
        if (a.needsSubscription && !a.paid) l.add("subscription");
        l.add("archive");
        return l;
    }

    static String text(String ad) {
        for (String[] x : ADS) if (x[0].equals(ad)) return x[1];
        return null;
    }

    /** /ads/<label>: banner JSON; /ads/img|hit|click|landing/<id>. */
    static Response ads(Request r) throws Exception {
        String[] seg = r.path.split("/");
        String kind = seg.length > 2 ? seg[2] : "", id = seg.length > 3 ? seg[3] : "";
        String base = WebApis.server().baseUrl() + "/ads/";
        switch (kind) {
            case "img": {
                String ad = id.endsWith(".png") ? id.substring(0, id.length() - 4) : id;
                if (text(ad) == null) throw fail(404, "no ad " + ad);
                String fs = LocalServer.nz(r.header("x-mmp-params"));
                int w = fs.matches("fs=\\d+x\\d+") ? intOr(fs.substring(3, fs.indexOf('x')), 0) : intOr(r.param("w"), 240);
                w = Math.max(32, Math.min(w <= 0 ? 240 : w, 1024));
                return new Response(200, "image/png", MessagingApis.png(w, Math.max(16, w / 6), text(ad), ad.hashCode()));
            }
            case "landing":
                if (text(id) == null) throw fail(404, "no ad " + id);
                return new Response(200, "text/html; charset=utf-8", LocalServer.utf8("<html><body><h1>"
                        + text(id) + "</h1></body></html>"));
            case "hit":
            case "click": {
                State.Account me = WebApis.caller(r);
                int n = intOr(id, -1);
                if (n < 0 || n >= IMPRESSIONS.size()) throw fail(404, "no impression " + id);
                Impression i = IMPRESSIONS.get(n);
                if (i.uin != me.uin) throw fail(403, "impression " + id + " was shown to " + i.uin);
                if (kind.equals("hit") ? !i.hit : !i.clicked) count(i.ad + "." + kind + "s");
                if (kind.equals("hit")) i.hit = true;
                else i.clicked = true;
                return WebApis.okStatus();
            }
            default: {
                if (!id.isEmpty() || !kind.equals("contacts") && !kind.equals("chat")) return null;
                State.Account me = WebApis.caller(r);
                if (me.paid || !AccountApis.setting(me, "ads")) return new Response(204, null, null);
                List<String> c = candidates(me);
                Impression i = new Impression();
                i.ad = c.get(IMPRESSIONS.size() % c.size());
                i.uin = me.uin;
                int n = IMPRESSIONS.size();
                IMPRESSIONS.add(i);
                count(i.ad + ".requests");
                WebApis.extra(me, "adQueries", ArrayList::new).add(r.query);
                int w = Math.max(32, Math.min(intOr(r.param("sizex"), 240), 1024));
                int h = Math.max(32, Math.min(intOr(r.param("sizey"), 320), 1024));
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("action", "Więcej o reklamie"); // the label of the banner's main-menu entry
                m.put("hit", base + "hit/" + n);
                m.put("click", base + "click/" + n);
                m.put("landing", base + "landing/" + i.ad);
                m.put("delay", 0);
                m.put("show", 0);
                m.put("interval", 60);
                m.put("repeat", 0);
                m.put("close", null);
                m.put("banners", map("landscape", base + "img/" + i.ad + ".png?w=" + h, "portrait", base + "img/" + i.ad + ".png?w=" + w));
                return Response.json(200, LocalServer.Json.write(m));
            }
        }
    }

    // ================================================================ payment pages

    static List<String> submissions(State.Account a) {
        return WebApis.extra(a, "paymentSubmissions", ArrayList::new);
    }

    /** /web/getinfo2.php?ggid=N&type=..  and  POST /web/setinfo.php?ggid=N&type=.. (no auth). */
    static Response payment(Request r) {
        String page = r.path.substring(r.path.lastIndexOf('/') + 1);
        State.Account a = st().getAccount(intOr(r.param("ggid"), -1));
        if (!page.equals("getinfo2.php") && !page.equals("setinfo.php")) return null;
        if (a == null) throw fail(404, "no account " + r.param("ggid"));
        if (page.equals("setinfo.php")) {
            if (!r.wireMethod.equals("POST")) throw fail(405, "POST only");
            try {
                JsonObject o = JsonParser.parseString(r.bodyText()).getAsJsonObject();
                if (!o.has("start") || !o.get("start").isJsonArray()) throw fail(400, "no start list");
            } catch (IllegalStateException | com.google.gson.JsonParseException e) {
                throw fail(400, "the body is not the JSON {\"stop\":[..],\"start\":[..]}");
            }
            submissions(a).add(r.bodyText());
            return WebApis.okStatus();
        }
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        List<Object> start = new ArrayList<Object>(), stop = new ArrayList<Object>();
        if (a.paid) {
            p.put("text", "Abonament na koncie " + a.uin + " jest aktywny.");
        } else {
            p.put("text", "Konto " + a.uin + " nie ma opłaconego abonamentu. Wybierz abonament; opłata przyjdzie SMS-em.");
            start.add(map("descr", "Abonament tygodniowy", "sms", AccountApis.list(map("num", "7155", "body", "ABO TYDZIEN " + a.uin))));
            start.add(map("descr", "Abonament miesięczny", "sms", AccountApis.list(map("num", "7955", "body", "ABO MIESIAC " + a.uin))));
        }
        // an earlier order is stopped first
        for (String s : submissions(a)) {
            for (JsonElement e : JsonParser.parseString(s).getAsJsonObject().getAsJsonArray("start")) {
                JsonObject o = e.getAsJsonObject();
                Map<String, Object> x = map("num", AccountApis.str(o, "num"), "body", "STOP " + AccountApis.str(o, "body"));
                if (!stop.contains(x)) stop.add(x);
            }
        }
        p.put("start", start);
        if (!stop.isEmpty()) p.put("stop", stop);
        return Response.json(200, LocalServer.Json.write(map("payment", p)));
    }

    /** appmsg: 401/402 for a test-marked account that has not paid; otherwise LocalServer's reply. */
    static Response appmsg(Request r) {
        String who = r.param("fmnumber");
        if (st().mustPay(intOr(who, -1)))
            return Response.text(WebApis.appmsgDenyCode, "Konto " + who + " wymaga opłaconego abonamentu.");
        return Response.text(200, WebApis.server().appmsgReply(who));
    }
}
