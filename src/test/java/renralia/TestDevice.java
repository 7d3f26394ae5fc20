package renralia;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Shared headless set-up for tests that build lcdui images and the app's windows: MicroEmulator's
 * J2SE device (java.awt.headless) behind Image and Font, a stub emulator with in-memory record
 * stores and the descriptor properties of {@link #PROPERTIES}, a MIDlet for Toolkit, a 240x320
 * screen, 4x4 skin images, a bitmap font whose glyphs are all 6 px wide and 8 px high, and the
 * shared title bar. Call {@link #init()} from a @BeforeClass; it runs once per JVM.
 */
final class TestDevice {

    /** Answers of MIDlet.getAppProperty; tests may add to it before init. */
    static final Hashtable PROPERTIES = new Hashtable();

    /**
     * Set at the end of init, so later calls in the same JVM return at once.
     */
    private static boolean ready = false;

    static synchronized void init() throws Exception {
        if (ready)
            return;
        // Must be set before the J2SE device touches AWT.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            // The display component is a no-UI one, so nothing draws to a screen.
            public DisplayComponent getDisplayComponent() { return new org.microemu.app.ui.noui.NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // With no resources, a lookup always returns null.
            public java.io.InputStream getResourceAsStream(String n) { return null; }
            public boolean platformRequest(String u) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, TestDevice.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Record stores live only in memory, so nothing outlasts the JVM.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public org.microemu.app.launcher.Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String) PROPERTIES.get(key); }
            public java.io.InputStream getResourceAsStream(String n) { return null; }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; }
        });
        // These statics are set by reflection. Toolkit needs a MIDlet and a screen size before any
        // window is built.
        setStatic(Toolkit.class, "MIDLET", new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean b) {}
        });
        setStatic(Toolkit.class, "SCREEN_WIDTH", new Integer(240));
        setStatic(Toolkit.class, "SCREEN_HEIGHT", new Integer(320));
        // Toolkit.getLock() is the root window once the app runs
        setStatic(Toolkit.class, "ROOT_WINDOW", new Window(0, 0, 240, 320, 0L));
        Toolkit.setIcons(images(80));
        // 95 codes cover characters 32 to 126, each 6 px wide, so the font strip is 570 by 8 px.
        short[] codes = new short[95];
        byte[] widths = new byte[95];
        for (int i = 0; i < 95; i++) {
            codes[i] = (short) (32 + i);
            widths[i] = 6;
        }
        // An image is made for the font strip, with its size taken from the count and width above.
        if (!Toolkit.loadFont("regular", Image.createImage(95 * 6, 8), codes, widths, 8))
            throw new AssertionError("the bitmap font was not loaded");
        AppConstants.scaledFontHeight = 20;
        AppConstants.menuIcons = images(80);
        AppConstants.statusIcons = images(16);
        AppConstants.topMenuBackground = Image.createImage(4, 4);
        AppConstants.listBackground = Image.createImage(4, 4);
        AppConstants.skinColors = new int[8];
        MainScreen.titleBar = FormItem.createRow(4, 0L);
        ready = true;
    }

    /**
     * A Session holding a contact store and server settings, built without its constructor's
     * start-up (which reads descriptor properties and builds the network side). It becomes
     * Session.getInstance().
     */
    static Session session() throws Exception {
        // Unsafe.allocateInstance builds the Session without running its constructor. Fields not
        // set below stay null or zero.
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Session session = (Session) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, Session.class);
        session.userSettings = new ServerConfig(session);
        session.profileStore = new ContactManager(session);
        // Once it is stored in the static field, Session.getInstance() returns this session.
        setStatic(Session.class, "instance", session);
        return session;
    }

    private static Image[] images(int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++)
            images[i] = Image.createImage(4, 4);
        return images;
    }

    /**
     * Works on private fields too, because access checks are turned off first.
     */
    static void setStatic(Class owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
