/*
 * Holds one notification built from server data: its id, app name, formatted text, release time in
 * milliseconds, optional icon and template args. Identity is the id alone, and pending stays true
 * until markSent clears it.
 */
package renralia;

import javax.microedition.lcdui.Image;

public final class Notification {
    private String notificationId;
    public String appName;
    public String text;
    public long releaseTime = 0;
    public Image image;
    public JsonObject args;
    private boolean pending = true;

    public Notification(String id, JsonObject args) {
        this.notificationId = id;
        this.args = args;
    }

    public final String getId() {
        return this.notificationId;
    }

    /**
     * A null id never matches, not even another null id.
     */
    public final boolean isSameAs(Notification that) {
        if (this.notificationId != null
                && this.notificationId.equals(that.notificationId)) {
            return true;
        }
        return false;
    }

    public final boolean isPending() {
        return pending;
    }

    public final void markSent() {
        pending = false;
    }
}
