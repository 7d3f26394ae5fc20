/*
 * Stand-in record of MIDlet.platformRequest (http links, tel: calls, sms: links). MicroEmulator
 * hands the request to its launcher's EmulatorContext, which only shows an info message (a dialog
 * in the Swing launcher, a log line when headless) and returns false. This wraps the host's
 * MicroEmulator (MIDletBridge) so each request is also written to System.out
 * ("Platform request: <url>") and kept in a list a test can read; the host still handles it.
 */
package standins;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public final class PlatformRequests implements MicroEmulator {

    private static final List<String> REQUESTED = Collections.synchronizedList(new ArrayList<String>());

    private final MicroEmulator host;

    private PlatformRequests(MicroEmulator host) {
        this.host = host;
    }

    /** Wraps the MicroEmulator now in MIDletBridge (once); the host's Common must exist. */
    static void install() {
        MicroEmulator current = MIDletBridge.getMicroEmulator();
        if (current == null)
            throw new IllegalStateException("install the stand-ins after creating the host's Common");
        if (!(current instanceof PlatformRequests))
            MIDletBridge.setMicroEmulator(new PlatformRequests(current));
    }

    /** The URLs requested so far, oldest first (a copy). */
    public static List<String> requested() {
        synchronized (REQUESTED) {
            return new ArrayList<String>(REQUESTED);
        }
    }

    public static void clear() {
        REQUESTED.clear();
    }

    public boolean platformRequest(String url) {
        REQUESTED.add(url);
        System.out.println("Platform request: " + url);
        return host.platformRequest(url);
    }

    public RecordStoreManager getRecordStoreManager() {
        return host.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return host.getLauncher();
    }

    public String getAppProperty(String key) {
        return host.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return host.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        host.notifyDestroyed(context);
    }

    public void destroyMIDletContext(MIDletContext context) {
        host.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return host.checkPermission(permission);
    }
}
