package renralia;

import javax.microedition.lcdui.TextBox;

/**
 * Drives the program's windows for the job tests as a user does: device key codes of
 * MicroEmulator's keypad (fire -5, down -2, right -4; the Toolkit constants FIRE_KEY, UP_KEY and
 * DOWN_KEY are game actions, not key codes), the native TextBox for typed text, and the texts a
 * window shows.
 */
final class FormDriver {
    static final int FIRE = -5, DOWN = -2, RIGHT = -4;
    private final MidletHarness h;

    FormDriver(MidletHarness h) { this.h = h; }

    /** One key press, then time for the UI thread to take it (it keeps one pending key). */
    void key(int code) throws InterruptedException {
        h.press(code);
        Thread.sleep(250);
    }

    /** Opens an entry of the main menu's first submenu (the tools: Ustawienia, Profil, ...). */
    void openTool(String label) throws Exception {
        key(Toolkit.LEFT_SOFT);
        key(FIRE);
        Window menu = Toolkit.getTopWindow();
        for (int i = 0; i < 12 && !texts(((FormItem) menu.children.elementAt(0)).getFocusedChild()).contains(label); i++)
            key(DOWN);
        key(FIRE);
    }

    /** Moves the focus in the window's list (child listIndex) down to the row with a line label. */
    void focusRow(int listIndex, String label) throws Exception {
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(listIndex);
        for (int i = 0; i < 30 && !hasLine(list.getSelectedItem(), label); i++)
            key(DOWN);
        if (!hasLine(list.getSelectedItem(), label))
            throw new AssertionError("no row " + label + " in " + texts(list));
    }

    static boolean hasLine(Object widget, String line) {
        return ("\n" + texts(widget)).contains("\n" + line + "\n");
    }

    /** Types text into the native text box the program opened and confirms it. */
    void type(String text) throws Exception {
        h.await("text box", 5000, () -> h.current() instanceof TextBox);
        ((TextBox) h.current()).setString(text);
        h.command(Toolkit.OK_LABEL);
        h.await("text box closed", 5000, () -> !(h.current() instanceof TextBox));
        Thread.sleep(250);
    }

    /** Whether the top window shows text (wrapped lines joined with blanks). */
    static boolean shows(String text) {
        return texts(Toolkit.getTopWindow()).replace('\n', ' ').contains(text);
    }

    /** Every text in the widget tree, list rows and soft keys included, one per line. */
    static String texts(Object w) {
        StringBuilder sb = new StringBuilder();
        collect(w, sb);
        return sb.toString();
    }

    private static void collect(Object o, StringBuilder sb) {
        if (o instanceof String)
            sb.append(o).append('\n');
        if (!(o instanceof Widget))
            return;
        if (o instanceof LabelItem && ((LabelItem) o).getText2() != null)
            sb.append(((LabelItem) o).getText2()).append('\n');
        else if (o instanceof FormItem && ((FormItem) o).getText() != null)
            sb.append(((FormItem) o).getText()).append('\n');
        if (o instanceof ItemList)
            for (int i = 0; i < ((ItemList) o).size2(); i++)
                collect(((ItemList) o).scrollOffset(i), sb);
        if (o instanceof Window)
            collect(((Window) o).getMenu(), sb);
        if (((Widget) o).children != null)
            for (Object c : ((Widget) o).children)
                collect(c, sb);
    }
}
