package renralia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/**
 * Text wrapping, key focus and pointer hits of the widgets, run headless: MicroEmulator's J2SE
 * device backs lcdui images, a stub emulator answers the MIDlet's properties, and a bitmap font
 * with every glyph 6 pixels wide makes widths exact.
 */
public class WidgetTest {

    @BeforeClass
    public static void initDevice() throws Exception {
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return new org.microemu.app.ui.noui.NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String n) { return null; }
            public boolean platformRequest(String u) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, WidgetTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return null; }
            public org.microemu.app.launcher.Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public java.io.InputStream getResourceAsStream(String n) { return null; }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; }
        });
        // AppConstants reads the MIDlet's properties when it is first touched (list constructors).
        Field midlet = Toolkit.class.getDeclaredField("MIDLET");
        midlet.setAccessible(true);
        midlet.set(null, new MIDlet() {
            protected void startApp() {}
            protected void pauseApp() {}
            protected void destroyApp(boolean b) {}
        });
        Image[] icons = new Image[70];
        for (int i = 0; i < icons.length; i++)
            icons[i] = Image.createImage(4, 4);
        Toolkit.setIcons(icons);
        short[] codes = new short[95];
        byte[] widths = new byte[95];
        for (int i = 0; i < 95; i++) {
            codes[i] = (short) (32 + i);
            widths[i] = 6;
        }
        assertTrue(Toolkit.loadFont("regular", Image.createImage(95 * 6, 8), codes, widths, 8));
        AppConstants.scaledFontHeight = 20;
    }

    @Test
    public void wrapsEmoticonAndLinkIntoRowsOfTheWidth() throws Exception {
        Vector elements = new Vector();
        elements.addElement(FormItem.createLabel("www.", 1, 0L, 0));
        elements.addElement(FormItem.createLabel("http://", 1, 0L, 0));
        elements.addElement(FormItem.createLabel("https://", 1, 0L, 0));
        elements.addElement(new AnimatedIcon(Image.createImage(16, 8), 1, null, ":)"));
        EmoticonManager em = new EmoticonManager();
        em.setEmoticons(elements);
        assertEquals(3, em.findAt("a :) b", 2, 0L));
        assertEquals(-1, em.findAt("www.x", 0, 2L));

        TextWrapper w = TextWrapper.wrap("hi :) see www.ab.pl now", null, em, true);
        // tokens: "hi ", ":)", " ", "see ", "www.ab.pl " (up to and with the space), "now"
        assertEquals(6, w.size());
        int[] kinds = {1, 5, 1, 1, 3, 1};
        int[] widthsPx = {18, 16, 6, 24, 60, 18};
        for (int i = 0; i < 6; i++) {
            assertEquals("kind " + i, kinds[i], w.kindAt(i));
            assertEquals("width " + i, widthsPx[i], w.widthAt(i));
        }
        assertEquals(3, w.startAt(1));
        assertEquals(10, w.offsetAt(4));

        // 54 wide less the 4-pixel scroll bar leaves 50 per row
        WrappedListView view = WrappedListView.create(null, null, 100, 0L);
        view.width = 54;
        view.layoutLines(w);
        Field f = ItemList.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector rows = (Vector) f.get(view);
        int[][] expected = {{0, 3}, {3, 1}, {4, 1}, {5, 1}};
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            CellSpan row = (CellSpan) rows.elementAt(i);
            assertEquals("row " + i, expected[i][0], row.start);
            assertEquals("row " + i, expected[i][1], row.length);
        }
    }

    @Test
    public void arrowKeysMoveFocusBetweenItemsOfAWindow() {
        Window window = new Window(0, 0, 100, 100, 0L);
        FormItem a = FormItem.createLabel("a", -1, 524288L, 0);
        FormItem gap = FormItem.createLabel("-", -1, 0L, 0);
        FormItem c = FormItem.createLabel("c", -1, 524288L, 0);
        window.children.addElement(a);
        window.children.addElement(gap);
        window.children.addElement(c);
        assertSame(a, window.getFocusedChild());
        window.handleAction(Toolkit.DOWN_KEY);
        assertSame("an item that takes no focus is skipped", c, window.getFocusedChild());
        window.handleAction(Toolkit.DOWN_KEY);
        assertSame(c, window.getFocusedChild());
        window.handleAction(Toolkit.UP_KEY);
        assertSame(a, window.getFocusedChild());
    }

    @Test
    public void pointerReleaseOnARowSelectsItAndTellsTheListener() {
        final Object[] got = new Object[3];
        ContactList list = ContactList.create(null, new SelectionListener() {
            public void onSelect(Object source, int type, Object item) {
                got[0] = source;
                got[1] = new Integer(type);
                got[2] = item;
            }
        }, 100, 0L);
        list.addString("first");
        list.addString("second");
        list.addString("third");
        list.absoluteX = 0;
        list.absoluteY = 10;
        list.width = 100;
        list.height = 100;
        // rows are 20 high from y 10: y 35 lies in the second one
        assertTrue(list.handlePointer(null, 16, 50, 35, 50, 35));
        assertEquals(1, list.getSelectedIndex());
        assertSame(list, got[0]);
        assertEquals(new Integer(0), got[1]);
        assertEquals("second", got[2]);
    }
}
