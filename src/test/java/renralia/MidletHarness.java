package renralia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import localserver.ChatServer;
import localserver.LocalServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.ui.CommandUI;

/**
 * Runs a MIDlet under MicroEmulator, headless, in this JVM. By default: renralia.MainMidlet with
 * the test-only descriptor (/renralia-test.jad: it carries MIDlet-Jar-RSA-SHA1, so the program
 * starts behind the authenticity check), the local HTTP server and socket server started here,
 * the JVM's HTTP proxy set to the local server, the stand-ins of stubs/src (standins.Standins),
 * record stores in memory, a 240x320 display.
 * The MIDlet is loaded by the system class loader, so tests read its static state directly
 * (Session.getInstance(), MainScreen.getInstance(), Toolkit statics). One MIDlet per JVM:
 * surefire gives each test class its own JVM (pom.xml: reuseForks false).
 */
public final class MidletHarness {

    public static final String MIDLET = "renralia.MainMidlet";
    public static final String TEST_JAD = "/renralia-test.jad";
    public static final int WIDTH = 240, HEIGHT = 320;

    /** The local servers; null when started without them. */
    public LocalServer http;
    public ChatServer chat;
    private final String midletClass;

    private MidletHarness(String midletClass) { this.midletClass = midletClass; }

    /** renralia.MainMidlet behind the check, against the local servers. */
    public static MidletHarness start() throws Exception {
        return start(MIDLET, TEST_JAD, true);
    }

    /** jad: a classpath resource ("/x.jad") or a file path. Returns once the MIDlet shows something. */
    public static MidletHarness start(String midletClass, String jad, boolean servers) throws Exception {
        // Set before any AWT class loads, because AWT reads java.awt.headless only once.
        // Screenshots still work headless through BufferedImage.
        System.setProperty("java.awt.headless", "true");
        final MidletHarness h = new MidletHarness(midletClass);
        if (servers) {
            LocalServer.setVerbose(false);
            // Port 0 lets a free port be chosen, so parallel JVMs do not clash; the proxy setting
            // below reads the real port back with getPort().
            h.http = new LocalServer().start(0);
            h.chat = new ChatServer();
            h.chat.start(0);
            // With the JVM's HTTP proxy pointed here, the MIDlet's HTTP requests to any host reach
            // the local server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(h.http.getPort()));
        }
        // what MicroEmulator's windowed app sets from its Config (org.microemu.app.Config), which
        // Headless skips
        MIDletSystemProperties.setProperty("microedition.configuration", "CLDC-1.0");
        MIDletSystemProperties.setProperty("microedition.profiles", "MIDP-2.0");
        // A classpath resource is turned into a file path for MicroEmulator; anything not found on
        // the classpath is passed on as a file path.
        String jadFile = MidletHarness.class.getResource(jad) != null
                ? new File(MidletHarness.class.getResource(jad).toURI()).getPath() : jad;
        final String[] args = {"--appclassloader", "system", "--impl", "standins.Standins",
                "--resizableDevice", "" + WIDTH, "" + HEIGHT, "--propertiesjad", jadFile, midletClass};
        // startApp may block (an alert waits for its command), so the start gets its own thread
        Thread t = new Thread(() -> Headless.main(args), "harness-start");
        // Daemon, so a startApp that never returns cannot keep the JVM alive after the test class
        // ends.
        t.setDaemon(true);
        t.start();
        // Both conditions are needed: the MIDlet is current, and it has set something to show.
        // Until then, current() throws and counts as false.
        h.await("MIDlet " + midletClass + " started", 20000, () -> h.isRunning() && h.current() != null);
        return h;
    }

    /** Polls cond every 50 ms until it returns true (exceptions count as false). */
    public boolean waitFor(long timeoutMs, Callable<Boolean> cond) throws InterruptedException {
        // The condition is always tried at least once, even with a timeout of 0. The last try may
        // come up to 50 ms after the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // A null result counts as false, the same as an exception.
                if (Boolean.TRUE.equals(cond.call()))
                    return true;
            } catch (Exception notYet) { /* e.g. state not built yet */ }
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
    }

    /** waitFor, failing the test with "timed out: what" when the condition does not hold in time. */
    public void await(String what, long timeoutMs, Callable<Boolean> cond) throws InterruptedException {
        if (!waitFor(timeoutMs, cond))
            throw new AssertionError("timed out after " + timeoutMs + " ms: " + what);
    }

    /** The MIDlet, while it is the emulator's current one (after notifyDestroyed it is not). */
    public MIDlet midlet() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Null when no MIDlet is current or a different MIDlet class is, such as after
        // notifyDestroyed.
        return m != null && m.getClass().getName().equals(midletClass) ? m : null;
    }

    public boolean isRunning() { return midlet() != null; }

    private DisplayAccess display() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        // Throws instead of returning null. Inside waitFor and await conditions, this reads as
        // "not yet".
        if (a == null || a.getDisplayAccess() == null)
            throw new IllegalStateException("no MIDlet display");
        return a.getDisplayAccess();
    }

    /** The current Displayable (the Toolkit canvas, an Alert, a TextBox ...). */
    public Displayable current() { return display().getCurrent(); }

    /** Presses and releases a key as the device keypad does (queued to the MIDlet's event thread). */
    public void press(int keyCode) {
        DisplayAccess d = display();
        // Press and release together, so the MIDlet never sees a key held down.
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
    }

    /**
     * Presses the device key of a game action: Toolkit.FIRE_KEY, UP_KEY, DOWN_KEY hold game actions
     * (Canvas.FIRE = 8 ...), not key codes (key code 8 is backspace), so press(FIRE_KEY) is no fire.
     */
    public void pressAction(int gameAction) {
        // Only works while a Canvas is current. With an Alert or TextBox on screen, the cast
        // throws ClassCastException.
        press(((javax.microedition.lcdui.Canvas) current()).getKeyCode(gameAction));
    }

    /** Invokes the current screen's command with this label (as the device's soft key does). */
    public boolean command(String label) {
        DisplayAccess d = display();
        Displayable cur = d.getCurrent();
        // The first command with an equal label wins. If none matches, nothing is invoked and
        // false is returned.
        for (Object o : d.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                // Passes the Displayable read before the loop, the one whose commands were
                // searched.
                d.commandAction(c, cur);
                return true;
            }
        }
        return false;
    }

    /**
     * Logs in through the login screen as a user does: number and password typed into its two
     * fields, the Login soft key pressed, the "import contacts?" question declined. Returns once
     * the session is connected and the main screen is shown.
     */
    public void login(String number, String password) throws Exception {
        submitLogin(number, password);
        awaitLoggedIn();
    }

    /** The second half of login(): connected, the import question declined, the main screen shown. */
    public void awaitLoggedIn() throws Exception {
        await("connected", 30000, () -> Session.getState() == 2 && Toolkit.getRootWindow() instanceof MainScreen);
        // The import question may not appear. If no window covers the root within 3 s, nothing is
        // pressed.
        if (waitFor(3000, () -> Toolkit.getTopWindow() != Toolkit.getRootWindow()))
            press(Toolkit.RIGHT_SOFT);
        await("main screen", 10000, () -> Toolkit.getTopWindow() == Toolkit.getRootWindow());
    }

    /** The first half of login(): number and password typed, the Login soft key pressed. */
    public void submitLogin(String number, String password) throws Exception {
        await("login screen", 30000, () -> Toolkit.getTopWindow() instanceof AccountLoginScreen);
        Thread.sleep(300);
        Window w = Toolkit.getTopWindow();
        // The form's first child holds the rows. Rows 1 and 2 carry the number and password fields
        // as their second child.
        FormItem fields = (FormItem) w.children.elementAt(0);
        FormItem login = ((FormItem) fields.children.elementAt(1)).getSecondChild();
        FormItem pass = ((FormItem) fields.children.elementAt(2)).getSecondChild();
        // Runs under Toolkit.getLock() because these changes come from the test thread, not the
        // MIDlet's own.
        synchronized (Toolkit.getLock()) {
            login.setText(number);
            pass.setText(password);
            w.dispatchKey(pass, 2);
        }
        press(Toolkit.RIGHT_SOFT);
    }

    /** The texts of the top window's items, each followed by '|' (what the user reads there). */
    public String topTexts() {
        return texts(Toolkit.getTopWindow());
    }

    private static String texts(Widget w) {
        StringBuilder sb = new StringBuilder();
        // Depth-first: a FormItem's own text comes before its children's texts, and null texts add
        // nothing.
        if (w instanceof FormItem && ((FormItem) w).getText() != null)
            sb.append(((FormItem) w).getText()).append('|');
        // Null windows and null child lists give an empty string. Children that are not Widgets
        // are skipped.
        for (int i = 0; w != null && w.children != null && i < w.children.size(); i++)
            if (w.children.elementAt(i) instanceof Widget)
                sb.append(texts((Widget) w.children.elementAt(i)));
        return sb.toString();
    }

    /** What the emulated display shows now. */
    public BufferedImage screenshot() {
        J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = new BufferedImage(d.getFullWidth(), d.getFullHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Outside full-screen mode the device controls are painted first; the Displayable is then
        // painted over the whole image.
        if (!d.isFullScreenMode())
            d.paintControls(g);
        d.paintDisplayable(g, 0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        return img;
    }

    /** Writes screenshot() as PNG to path (e.g. "target/login.png") and returns the file. */
    public File screenshot(String path) throws Exception {
        File f = new File(path);
        // getParentFile() is null for a bare file name, so the file is written to the working
        // directory.
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        ImageIO.write(screenshot(), "png", f);
        return f;
    }

    /** Destroys the MIDlet and stops the local servers. */
    public void stop() {
        // A failing destroyApp must not stop the servers from being stopped below.
        try {
            MIDletAccess a = MIDletBridge.getMIDletAccess();
            if (a != null)
                a.destroyApp(true);
        } catch (Throwable ignored) { /* the JVM ends with the test class anyway */ }
        // Both are null when started without servers.
        if (chat != null)
            chat.stop();
        if (http != null)
            http.stop();
    }
}
