/*
 * Turns the server's notification payload into Notification objects for display and reports their
 * states back. reload or parseTemplates reads the payload's templatesVersion. When the cached
 * templates are older, it queues a template fetch and keeps the payload in templatesJson until
 * parseTemplateResponse has stored the new templates; otherwise showNotifications builds the
 * notifications at once. Icons come from the icon cache or from a queued image fetch, and
 * applyStates later marks or removes entries using a second payload. The notifications table is
 * the shared state read by getActiveNotifications, and the listener is told after each change.
 */
package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class NotificationManager implements RequestHandler {
    private TemplateCache templateCache;
    private ImageCache imageCache;

    private Session session;
    private String listPath;
    private String templatesPath;
    private String imagesPath;

    /**
     * Holds the payload waiting for showNotifications. It is kept across a template fetch and set
     * back to null once shown, so a second showNotifications call does nothing.
     */
    private JsonObject templatesJson;

    private NotificationListener listener;

    private Hashtable notifications = new Hashtable(); // id -> Notification
    /**
     * Keyed by object identity, since Notification overrides neither equals nor hashCode. Each
     * value is the icon URL still being fetched for that notification, removed when the reply is
     * handled.
     */
    private Hashtable pendingImages = new Hashtable(3); // Notification -> String

    // {width, height}
    private static final int[][] sizes = new int[][] {
        {20, 20},
        {30, 30},
        {35, 25},
        {40, 40},
        {60, 60},
        {80, 80},
    };

    public NotificationManager(Session s, NotificationListener l) {
        this.session = s;
        this.listener = l;
        this.templateCache = s.getTemplateCache();
        this.imageCache = s.getIconCache();
        this.listPath = s.userSettings.getNotificationsUrl();
        this.templatesPath = s.userSettings.getTemplates();
        this.imagesPath = s.userSettings.getIcons();
    }

    /**
     * Clearing first means notifications missing from the new payload, or lost to a failed parse,
     * do not survive the reload.
     */
    public final void reload(byte[] notificationsData) {
        notifications.clear();
        parseTemplates(notificationsData);
    }

    public final void parseTemplates(byte[] notificationsData) {
        // Any exception thrown here ends the call silently, without notifying the listener.
        try {
            this.templatesJson = new JsonObject(DateTextUtil.decodeUtf8(notificationsData));
            int templatesVersion = templatesJson.getInt("templatesVersion");
            // Templates are fetched only when the payload names a newer version than the cache.
            // With cache version 3, payload 4 queues "…/lang,pl?version=4", while payload 3 shows
            // notifications at once.
            if (templatesVersion > templateCache.getVersion()) {
                String url = new StringBuffer().append(templatesPath)
                    .append("/lang,pl?version=").append(String.valueOf(templatesVersion))
                    .toString();
                QueuedRequest request = QueuedRequest
                    .get(this, fetch(url));
                // The 2 matches the handleResult case that passes the reply to
                // parseTemplateResponse.
                session.getRequestDispatcher().queue(2, request);
            } else {
                showNotifications();
            }
        } catch (Exception e) {
        }
    }

    /**
     * An item in NS_POSTPONED marks its held notification sent. An item in any other state, or
     * with no state, removes it. If an exception stops the loop, the listener is still called.
     */
    public final void applyStates(byte[] notificationsData) {
        try {
            JsonObject activeJson = new JsonObject(
                    DateTextUtil.decodeUtf8(notificationsData));
            JsonArray items = activeJson.getArray("items");
            for (int i=0; i < items.length(); i++) {
                JsonObject item = items.getObject(i);
                String state = item.optString("state", null);
                String notificationId = item.optString("id", null);
                if ("NS_POSTPONED".equals(state)) {
                    Notification n = (Notification)
                        notifications.get(notificationId);
                    if (n != null) {
                        n.markSent();
                    }
                } else {
                    notifications.remove(notificationId);
                }
            }
        } catch (Exception e) {
        }
        listener.onNotificationsChanged();
    }

    /**
     * Returns a vector of the held notifications, sorted by release time.
     */
    public final Vector getActiveNotifications() {
        Vector vec = new Vector();
        for (Enumeration ne = notifications.elements(); ne.hasMoreElements(); ) {
            Notification n = (Notification) ne.nextElement();
            int pos = vec.size();
            // Works as an insertion sort: each entry goes before the first one with a later
            // release time. Times 5, 3, 5 met in that order end as 3, 5, 5, with equal times kept
            // in meeting order, which follows the Hashtable's undefined enumeration.
            for (int i=0; i < vec.size(); i++) {
                Notification n2 = (Notification) vec.elementAt(i);
                if (n2.releaseTime > n.releaseTime) {
                    pos = i;
                    break;
                }
            }
            vec.insertElementAt(n, pos);
        }
        return vec;
    }


    /**
     * Executes a synchronous HTTP call to set the state of the provided
     * notifications on the server.
     */
    public final boolean sendStateUpdate(Vector v, String state) {
        String url = new StringBuffer()
            .append(listPath)
            .append("/state/")
            .append("uin,")
            .append(String.valueOf(this.session.getCurrentUin())).toString();
        StringBuffer b = new StringBuffer(50);
        b.append("state=").append(state);
        // Ids are joined as repeated id[] fields: state "S" with ids a and b gives
        // "state=S&id[]=a&id[]=b".
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Notification nn = (Notification) e.nextElement();
            b.append("&id[]=").append(nn.getId());
        }
        RequestDispatcher dispatcher = this.session.getRequestDispatcher();
        HttpRequestBase r = dispatcher.newRequest(url);
        prepare(r);
        session.httpClient.post(r, b.toString().getBytes());

        // Only a 200 reply counts as success; any other code returns false, with no retry.
        if (r.getResponseCode() == 200) {
            for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
                e.nextElement();
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the same URL and body as sendStateUpdate, but queues the POST instead of waiting. An
     * empty vector still sends a body holding just the state.
     */
    private void sendState(Vector v, String state) {
        String url = new StringBuffer()
            .append(listPath)
            .append("/state/")
            .append("uin,")
            .append(String.valueOf(this.session.getCurrentUin())).toString();
        StringBuffer b = new StringBuffer(50);
        b.append("state=").append(state);
        for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Notification nn = (Notification) e.nextElement();
            b.append("&id[]=").append(nn.getId());
        }
        RequestDispatcher dispatcher = session.getRequestDispatcher();
        QueuedRequest r = dispatcher.preparePost(this, url, null,
                b.toString());
        // The 1 matches no case in handleResult, so the reply is ignored.
        dispatcher.queue(1, r);
    }

    /**
     * Builds a notification for each item that has an id, a template id and a state, whose state
     * is NS_RELEASED or NS_POSTPONED, and whose template is cached; other items are skipped
     * quietly. An exception from any item ends the loop and skips the NS_RECEIVED report, but
     * notifications already added stay and the listener is still called.
     */
    private void showNotifications() {
        if (templatesJson == null) {
            return;
        }
        try {
            Vector shown = new Vector(3);
            JsonArray items = templatesJson.getArray("items");
            for (int i=0; i < items.length(); i++) {
                JsonObject item = items.getObject(i);
                String notificationId = item.optString("id", null);
                String state = item.optString("state", null);
                String templateId = item.optString("template", null);
                JsonObject template;
                if (notificationId != null && templateId != null
                        && state != null
                        && (state.equals("NS_RELEASED")
                                || state.equals("NS_POSTPONED"))
                        && (template = templateCache.getTemplate(templateId)) != null) {
                    JsonObject args = item.getObject("args");
                    Notification n = new Notification(notificationId, args);
                    // releaseAt is in seconds, so 1700 becomes 1700000 milliseconds.
                    n.releaseTime = item.getLong("releaseAt") * 1000;
                    n.appName = item.optString("appName", null);

                    n.text = TemplateFormatter.formatPlain(template, item);

                    String iconId = TemplateFormatter
                        .formatIcon(template, item);
                    String imageUrl = buildImageUrl(iconId);
                    Image image;
                    // A cached icon is used at once. Otherwise the notification has no image until
                    // handleImage fills it in; the notification goes in the tag and the URL in
                    // pendingImages so the reply can be matched.
                    if ((image = imageCache.getIcon(imageUrl)) != null) {
                        n.image = image;
                    } else {
                        QueuedRequest request = QueuedRequest.get(this,
                                fetch(imageUrl));
                        request.tag = n;
                        pendingImages.put(n, imageUrl);
                        RequestDispatcher dispatcher = session
                            .getRequestDispatcher();
                        dispatcher.queue(3, request);
                    }
                    // A postponed item starts already marked sent, unlike a released one.
                    if (state.equals("NS_POSTPONED")) {
                        n.markSent();
                    }
                    notifications.put(n.getId(), n);

                    shown.addElement(n);
                }
            }
            // Every item built in this pass is reported as NS_RECEIVED in one queued request, even
            // when none were built.
            sendState(shown, "NS_RECEIVED");
        } catch (Exception e) {
        }
        templatesJson = null;
        listener.onNotificationsChanged();
    }

    private HttpRequestBase fetch(String url) {
        RequestDispatcher dispatcher = session.getRequestDispatcher();
        HttpRequestBase request = dispatcher.buildRequest(url, true, false);
        return request;
    }

    /**
     * Picks the size whose height is closest to the status icon height, keeping the earlier size
     * on ties. A height of 32 gives differences 12, 2, 7, 8, 28, 48, so 30x30 wins and id "a"
     * yields imagesPath + "/30x30/a.png". A height of 35 ties 30x30 and 40x40 at 5, and 30x30 is
     * kept.
     */
    private String buildImageUrl(String id) {
        int statusIconHeight = AppConstants.getStatusIconHeight();

        int bestHeightIndex = 0;
        int bestDiff = Integer.MAX_VALUE;
        for (int i=0; i < sizes.length; i++) {
            int diff = Math.abs(sizes[i][1] - statusIconHeight);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestHeightIndex = i;
            }
        }
        String sizeStr = DateTextUtil.replaceAll("/%size%/%id%.png",
                "%size%",
                new StringBuffer().append(String.valueOf(sizes[bestHeightIndex][0]))
                .append("x")
                .append(String.valueOf(sizes[bestHeightIndex][1]))
                .toString());
        String imageUrl = DateTextUtil.replaceAll(sizeStr, "%id%", id);
        return this.imagesPath + imageUrl;
    }

    /**
     * The pending entry is removed whatever the reply. On 200 the bytes become the notification's
     * image and are cached under the URL when one was pending. A decode failure is dropped and
     * leaves the notification without an image. Always returns 0.
     */
    private int handleImage(HttpRequestBase request, Notification n) {
        String url = (String) pendingImages.remove(n);
        if (request.getResponseCode() == 200) {
            byte[] responseBody = request.getResponseBody();
            try {
                int offset = 0;
                n.image = Image.createImage(responseBody, offset, responseBody.length);
                if (url != null) {
                    imageCache.putIcon(url, responseBody);
                }
                listener.onImageLoaded();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Copies the values at the reader's current level to the writer, recursing into arrays and
     * objects, until the level has no more values; the caller opens and closes the enclosing
     * object. Tokens whose code has no case are skipped, so those values vanish from the copy, and
     * numbers are copied through nextInt.
     */
    private void copyJson(JsonReader reader, JsonWriter writer)
        throws IOException {
        while (reader.hasNext()) {
            int token = reader.peek();
            switch (token) {
                case 1:
                    writer.beginArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        copyJson(reader, writer);
                    }
                    reader.endArray();
                    writer.endArray();
                    break;
                case 3:
                    writer.beginObject();
                    reader.beginObject();
                    copyJson(reader, writer);
                    reader.endObject();
                    writer.endObject();
                    break;
                case 5:
                    String name = reader.nextName();
                    writer.writeName(name);
                    break;
                case 6:
                    writer.writeString(reader.nextString());
                    break;
                case 7:
                    writer.writeInt(reader.nextInt());
                    break;
                case 8:
                    writer.writeBoolean(reader.nextBoolean());
                    break;
                default:
                    reader.skipValue();
            }
        }
    }

    /**
     * Called directly by sendStateUpdate, and marks the id[] state bodies as form data.
     */
    public final void prepare(HttpRequestBase request) {
        request.setDefaultHeader("Content-Type",
                "application/x-www-form-urlencoded");
    }

    public final QueuedRequest nextRequest() {
        return null;
    }

    /**
     * Routes template replies to parseTemplateResponse and icon replies to handleImage, and
     * ignores replies under any other purpose. The template branch always yields 0.
     */
    public final int handleResult(QueuedRequest queued) {
        int rvalue = 0;
        switch (queued.purpose) {
            case 2:
                parseTemplateResponse(queued.request);
                break;
            case 3:
                rvalue = handleImage(queued.request, (Notification) queued.tag);
                break;
            default:
        }
        return rvalue;
    }

    /**
     * On 200, stores each entry of result.templates as its own JSON text keyed by template id,
     * records result.templatesVersion, saves the cache, then shows the held payload. Any other
     * code clears the notifications without telling the listener and leaves templatesJson in
     * place.
     */
    private int parseTemplateResponse(HttpRequestBase request) {
        if (request.getResponseCode() == 200) {
            InputStream stream = RequestDispatcher.decodedStream(request);
            InputStreamReader streamReader = RequestDispatcher.utf8Reader(stream);
            JsonReader reader = new JsonReader(streamReader);
            // A reply without templatesVersion records version 0.
            int version = 0;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equalsIgnoreCase("result")) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if (name.equalsIgnoreCase("templates")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String templateId = reader.nextName();

                                    // copy the template object into its own JSON text
                                    {
                                        ByteArrayOutputStream templateBytes = new ByteArrayOutputStream();
                                        JsonWriter writer = new JsonWriter(new OutputStreamWriter(templateBytes));
                                        writer.beginObject();
                                        reader.beginObject();
                                        copyJson(reader, writer);
                                        reader.endObject();
                                        writer.endObject();
                                        templateCache.putTemplate(templateId, templateBytes.toString());
                                    }
                                }
                                reader.endObject();
                            } else if (name.equalsIgnoreCase("templatesVersion")) {
                                version = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // The version is set and the cache saved only after the whole reply is read. An
                // IOException skips both, but showNotifications below still runs with whatever
                // templates were already stored.
                templateCache.setVersion(version);
                templateCache.save();
            } catch (IOException ioe) {
                // XXX handle exception
            }
            showNotifications();
        } else {
            notifications.clear();
        }
        return 0;
    }
}
