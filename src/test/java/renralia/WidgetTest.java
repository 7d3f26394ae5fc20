/*
 * Drives the widgets headlessly and checks results that can be computed in advance from the fixed
 * 6-pixel glyph width. The checks cover how text is split into text, emoticon and link tokens and
 * then into rows. They also cover how arrow keys and the pointer move focus and selection, how a
 * column of labels resizes on paint, and where a framed label draws its text. Each test builds its
 * own widgets. Toolkit's border setting is shared state, so the test that changes it restores it
 * before it ends.
 */
package renralia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text wrapping, key focus and pointer hits of the widgets, run headless on {@link TestDevice}:
 * its bitmap font with every glyph 6 pixels wide makes widths exact.
 */
public class WidgetTest {

    /**
     * Runs once before any test in the class, so every widget below is built on the test device
     * and its font.
     */
    @BeforeClass
    public static void initDevice() throws Exception {
        TestDevice.init();
    }

    @Test
    public void wrapsEmoticonAndLinkIntoRowsOfTheWidth() throws Exception {
        Vector elements = new Vector();
        elements.addElement(FormItem.createLabel("www.", 1, 0L, 0));
        elements.addElement(FormItem.createLabel("http://", 1, 0L, 0));
        elements.addElement(FormItem.createLabel("https://", 1, 0L, 0));
        // The icon is 16 pixels wide and is the element at index 3, which is the value findAt and
        // argAt are expected to return for ":)".
        elements.addElement(new AnimatedIcon(Image.createImage(16, 8), 1, null, ":)"));
        EmoticonManager em = new EmoticonManager();
        em.setEmoticons(elements);
        // Position 2 of "a :) b" is the colon, so the emoticon starts exactly at the given offset.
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
        assertEquals(3, w.argAt(1));
        // "hi :) see " is 10 characters long, so the link token starts at character offset 10.
        assertEquals(10, w.offsetAt(4));

        // 54 wide less the 4-pixel scroll bar leaves 50 per row
        WrappedListView view = WrappedListView.create(null, null, 100, 0L);
        view.width = 54;
        view.layoutLines(w);
        // The rows are held in the private field items of ItemList, read by reflection; each row
        // is a CellSpan of a first token index and a token count.
        Field f = ItemList.class.getDeclaredField("items");
        f.setAccessible(true);
        Vector rows = (Vector) f.get(view);
        // Rows fill up to 50 pixels. Tokens 0 to 2 take 18+16+6=40, and adding "see " would make
        // 64, so a new row starts. "see " plus the link is 24+60=84, so "see " stands alone. The
        // 60-pixel link is wider than the row yet takes a row of its own, not split, and "now"
        // ends the text.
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
        // Items a and c carry the flag 524288L and gap does not; the test expects only flagged
        // items to take focus.
        FormItem a = FormItem.createLabel("a", -1, 524288L, 0);
        FormItem gap = FormItem.createLabel("-", -1, 0L, 0);
        FormItem c = FormItem.createLabel("c", -1, 524288L, 0);
        window.children.addElement(a);
        window.children.addElement(gap);
        window.children.addElement(c);
        // Focus starts on the first child that can take it.
        assertSame(a, window.getFocusedChild());
        window.handleAction(Toolkit.DOWN_KEY);
        assertSame("an item that takes no focus is skipped", c, window.getFocusedChild());
        window.handleAction(Toolkit.DOWN_KEY);
        // DOWN on the last focusable child leaves focus there rather than wrapping to the top.
        assertSame(c, window.getFocusedChild());
        window.handleAction(Toolkit.UP_KEY);
        assertSame(a, window.getFocusedChild());
    }

    @Test
    public void pointerReleaseOnARowSelectsItAndTellsTheListener() {
        final Object[] got = new Object[3];
        ArchiveList list = ArchiveList.create(null, new SelectionListener() {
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
        // (35 − 10) / 20 = 1.25, so the hit falls on row index 1.
        assertEquals(1, list.getSelectedIndex());
        assertSame(list, got[0]);
        // The listener is expected to get type 0 and the row's string itself as the item.
        assertEquals(new Integer(0), got[1]);
        assertEquals("second", got[2]);
    }

    @Test
    public void columnOfAListShrinksWhenItsWidestRowGoes() {
        ColumnWidthView view = new ColumnWidthView(-1, 100, 0L);
        view.width = 200;
        view.height = 100;
        // The labels are 12 and 2 glyphs long, 72 and 12 pixels, so wide sets the column.
        FormItem wide = FormItem.createLabeledTextField("a long label", null, 10, 0, 10, -1, 20, 0L, 0);
        FormItem narrow = FormItem.createLabeledTextField("ab", null, 10, 0, 10, -1, 20, 0L, 0);
        // Taken before either field is added to the view, so this is the width narrow asks for on
        // its own.
        int narrowWidth = narrow.getFirstChild().getRequestedWidth();
        view.addWidget(wide);
        view.addWidget(narrow);
        Toolkit.initFontBuffers();
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Column widths are applied during paintExtra, which is why the assertions only follow a
        // paint.
        view.paintExtra(g, 0, 0);
        assertEquals(wide.getFirstChild().getRequestedWidth(), narrow.getFirstChild().getRequestedWidth());
        // Once the widest row is gone, the next paint must shrink the column back to the narrow
        // label's own width.
        view.removeItem(wide);
        view.paintExtra(g, 0, 0);
        assertEquals(narrowWidth, narrow.getFirstChild().getRequestedWidth());
    }

    @Test
    public void firstRowOfAMessageFromSmsCountsTheFromSmsLine() throws Exception {
        WrappedListView view = WrappedListView.create(null, null, 100, 0L);
        view.width = 100;
        TextWrapper w = TextWrapper.wrap("hi", null, null, false);
        // Flags 2 and 32 are both set so the first row is laid out with the extra line the test
        // name refers to.
        w.setFlag(2);
        w.setFlag(32);
        view.layoutLines(w);
        Field f = ItemList.class.getDeclaredField("items");
        f.setAccessible(true);
        // A y of 1000 lies far below the only row, so hitItem returns the row's drawn height
        // instead of a hit, and that must match measureItem.
        Object row = ((Vector) f.get(view)).elementAt(0);
        // a point far below the row: the row's drawn height comes back
        assertEquals(view.measureItem(row, false), view.hitItem(0, 0, 1000, 0));
    }

    /**
     * The timeout makes a wrap that does not finish fail this test instead of hanging the run.
     */
    @Test(timeout = 10000)
    public void unclosedImageTagRunsToTheEndOfTheText() {
        Vector elements = new Vector();
        FormItem img = FormItem.createLabel("<img", 1, 0L, 0);
        elements.addElement(img);
        EmoticonManager em = new EmoticonManager();
        em.setEmoticons(elements);
        // "<img" is never closed by the text, so everything from it to the end is expected to form
        // one token.
        TextWrapper w = TextWrapper.wrap("a <img;12", null, em, true);
        assertEquals(2, w.size());
        assertEquals(2, w.kindAt(1));
        // The "a " before the tag takes offsets 0 and 1, so the image token begins at 2.
        assertEquals(2, w.offsetAt(1));
    }

    @Test
    public void focusLastReachesAFocusableItemAtIndexZero() {
        Window window = new Window(0, 0, 100, 100, 0L);
        FormItem row = FormItem.createRow(20, 0L);
        row.children.addElement(FormItem.createLabel("a", -1, 524288L, 0));
        row.children.addElement(FormItem.createLabel("-", -1, 0L, 0));
        window.children.addElement(row);
        // Selection is placed first on the item that takes no focus, so focusLast must search back
        // and reach index 0.
        row.focusIndex(null, 1);
        row.focusLast(window);
        assertEquals(0, row.getSelectedIndex());
    }

    @Test
    public void framedLabelTextStartsInsideItsMargin() {
        final int[] textX = {-1};
        // Labels draw their text with drawRGB, so the x of the last such call is where the text
        // starts.
        Graphics g = new Graphics() {
            public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
                textX[0] = x;
            }
        };
        Toolkit.initFontBuffers();
        Toolkit.setBorder(3);
        try {
            new LabelItem("a", -1, 536870912L).paint(g, null, 10, 0, 0, 0, null, false);
        } finally {
            // Restored in finally so later tests see no border even if paint throws.
            Toolkit.setBorder(0);
        }
        // Painted at x 10 with a 3-pixel border: 10 + 3 = 13.
        assertEquals("the text starts after the 3-pixel margin", 13, textX[0]);
    }
}
