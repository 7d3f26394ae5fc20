package renralia;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

/** Key and menu steps shared by the job tests. */
final class UiSteps {
    /** Time for the UI thread to take a key (it keeps one pending key). */
    private static final int PAUSE_MS = 250;
    private final MidletHarness h;

    UiSteps(MidletHarness h) { this.h = h; }

    /** Presses the device key of a game action (Canvas.FIRE, UP, DOWN): Toolkit.FIRE_KEY etc. are game actions, not key codes. */
    void game(int action) throws InterruptedException {
        h.pressAction(action);
        // Presses the key and then waits, so the next key is not lost.
        Thread.sleep(PAUSE_MS);
    }

    int key(int action) {
        // Looks up the device key code for the game action on the current Canvas.
        return ((Canvas) h.current()).getKeyCode(action);
    }

    /** The list shown in the main screen's tab (contacts or sessions). */
    static ItemList tabList() {
        // The tab list is child 4 of the main screen.
        return (ItemList) MainScreen.getInstance().children.elementAt(4);
    }

    /** Presses a device key code (Toolkit.LEFT_SOFT, RIGHT_SOFT ...), then gives the UI thread time to take it. */
    void soft(int key) throws InterruptedException {
        h.press(key);
        Thread.sleep(PAUSE_MS);
    }

    /** Presses key until cond holds (a key that ends text editing first is pressed again, as a user would). */
    void pressUntil(int key, String what, Callable<Boolean> cond) throws Exception {
        // Checks once without pressing, then presses up to 3 times, waiting up to 1.5 s after each
        // press.
        for (int i = 0; i < 3 && !h.waitFor(0, cond); i++) {
            h.press(key);
            h.waitFor(1500, cond);
        }
        // A short final wait that fails with the description what.
        h.await(what, 100, cond);
    }

    /** Presses the game action (UP, DOWN) until cond holds, up to 40 times. */
    void moveUntil(int action, String what, Callable<Boolean> cond) throws Exception {
        // Up to 40 presses, with up to 300 ms for the condition after each one.
        for (int i = 0; i < 40 && !h.waitFor(300, cond); i++)
            h.pressAction(action);
        h.await(what, 100, cond);
    }

    /** Opens a menu with the soft key and picks the entry labelled label. */
    void menu(int softKey, String label) throws Exception {
        Window root = Toolkit.getTopWindow();
        // The menu counts as open once the top window changes.
        pressUntil(softKey, "menu", () -> Toolkit.getTopWindow() != root);
        pick(label);
    }

    /** The text of item or of its first descendant that has one. */
    static String text(Widget w) {
        // A FormItem's own text wins. Otherwise the children are searched depth-first.
        if (w instanceof FormItem && ((FormItem) w).getText() != null) return ((FormItem) w).getText();
        if (w != null && w.children != null)
            for (Object c : w.children) {
                String t = c instanceof Widget ? text((Widget) c) : null;
                if (t != null) return t;
            }
        return null;
    }

    /** In the open popup menu (top window), moves to the entry labelled label and presses fire. */
    void pick(String label) throws Exception {
        // Waits for the label before reading the popup, which may still be building.
        h.await("menu with " + label, 5000, () -> indexOf(label) >= 0);
        Window popup = Toolkit.getTopWindow();
        FormItem menu = (FormItem) popup.children.elementAt(0);
        Object entry = menu.children.elementAt(indexOf(label));
        moveUntil(Canvas.DOWN, "on " + label, () -> menu.getFocusedChild() == entry);
        pressUntil(key(Canvas.FIRE), label + " chosen", () -> Toolkit.getTopWindow() != popup);
    }

    private static int indexOf(String label) {
        Window top = Toolkit.getTopWindow();
        FormItem menu = (FormItem) top.children.elementAt(0);
        for (int i = 0; i < menu.children.size(); i++)
            if (label.equals(text((Widget) menu.children.elementAt(i)))) return i;
        return -1;
    }

    /** Types text into field as the harness's login does, then sends the field its edit-done event. */
    static void type(Window w, FormItem field, String s) {
        // Holds the Toolkit lock so the UI thread sees the new text and the event together.
        synchronized (Toolkit.getLock()) {
            field.setText(s);
            w.dispatchKey(field, 20);
        }
    }

    /** Types s on the device keys into the field w is editing, one key after the field took the last. */
    void typeKeys(Window w, String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            final int n = i + 1;
            h.press(s.charAt(i));
            if (!h.waitFor(1500, () -> typed(w).length() == n))
                h.press(s.charAt(i));                                   // the key was lost: only the latest is kept
            // Fails if, even after a second press, the field does not hold n characters.
            h.await("key " + s.charAt(i) + " taken: " + typed(w), 3000, () -> typed(w).length() == n);
        }
    }

    /** The text of the field w has focused (the deepest focused child). */
    static String typed(Window w) {
        FormItem f = w.getFocusedChild();
        while (f != null && f.getFocusedChild() != null && f.getFocusedChild() != f) f = f.getFocusedChild();
        // No field or no text reads as "".
        return f == null || f.getText() == null ? "" : f.getText();
    }

    /** Types text into the native text box the program opened and confirms it. */
    void typeInBox(String text) throws Exception {
        h.await("text box", 5000, () -> h.current() instanceof TextBox);
        ((TextBox) h.current()).setString(text);
        h.command(Toolkit.OK_LABEL);
        h.await("text box closed", 5000, () -> !(h.current() instanceof TextBox));
        // Gives the UI thread time after the box closes.
        Thread.sleep(PAUSE_MS);
    }

    /** Moves the focus in the top window's list (child listIndex) down to the row with a line label. */
    void focusRow(int listIndex, String label) throws Exception {
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(listIndex);
        // Moves down at most 30 rows.
        for (int i = 0; i < 30 && !hasLine(list.getSelectedItem(), label); i++)
            game(Canvas.DOWN);
        if (!hasLine(list.getSelectedItem(), label))
            throw new AssertionError("no row " + label + " in " + texts(list));
    }

    /** The text of the message window on top (Window.setMessage: the text grid is child 2). */
    String message() throws Exception {
        // The message window is told apart by its three children, with text in child 2.
        h.await("message window", 5000, () -> Toolkit.getTopWindow() != MainScreen.getInstance()
                && Toolkit.getTopWindow().children.size() == 3
                && ((FormItem) Toolkit.getTopWindow().children.elementAt(2)).getText() != null);
        return ((FormItem) Toolkit.getTopWindow().children.elementAt(2)).getText();
    }

    /** The row of the top window's list (child 1) whose first text is label. */
    static FormItem row(String label) {
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(1);
        for (int i = 0; i < list.itemCount(); i++)
            if (texts(list.itemAt(i)).startsWith(label + "\n"))
                return (FormItem) list.itemAt(i);
        throw new AssertionError("no row " + label);
    }

    static boolean hasLine(Object widget, String line) {
        // The leading newline makes line match only whole lines. For example "ab" does not match
        // the line "xab".
        return ("\n" + texts(widget)).contains("\n" + line + "\n");
    }

    /** Whether the top window shows text (wrapped lines joined with blanks). */
    static boolean shows(String text) {
        // Newlines become blanks, so a text wrapped over lines still matches.
        return texts(Toolkit.getTopWindow()).replace('\n', ' ').contains(text);
    }

    /** Every text in the widget tree, list rows and soft keys included, one per line. */
    static String texts(Object w) {
        StringBuilder sb = new StringBuilder();
        collect(w, sb);
        return sb.toString();
    }

    private static void collect(Object o, StringBuilder sb) {
        // Strings found among children or list rows count as texts too.
        if (o instanceof String)
            sb.append(o).append('\n');
        if (!(o instanceof Widget))
            return;
        // A label is taken in place of the item's text.
        if (o instanceof LabelItem && ((LabelItem) o).getLabel() != null)
            sb.append(((LabelItem) o).getLabel()).append('\n');
        else if (o instanceof FormItem && ((FormItem) o).getText() != null)
            sb.append(((FormItem) o).getText()).append('\n');
        if (o instanceof ItemList)
            for (int i = 0; i < ((ItemList) o).itemCount(); i++)
                collect(((ItemList) o).itemAt(i), sb);
        if (o instanceof Window)
            collect(((Window) o).getMenu(), sb);
        if (((Widget) o).children != null)
            for (Object c : ((Widget) o).children)
                collect(c, sb);
    }

    /** The top window once it is of type c. */
    <T> T top(Class<T> c) throws Exception {
        h.await(c.getSimpleName() + " on top", 10000, () -> c.isInstance(Toolkit.getTopWindow()));
        return c.cast(Toolkit.getTopWindow());
    }

    /**
     * One line per widget, indented by depth. A FormItem also gets its text, which shows as 'null'
     * when there is none.
     */
    static String tree(Object o) {
        StringBuilder sb = new StringBuilder();
        dump(o, "", sb);
        return sb.toString();
    }

    private static void dump(Object o, String indent, StringBuilder sb) {
        if (o == null) return;
        sb.append(indent).append(o.getClass().getSimpleName());
        if (o instanceof FormItem) sb.append(" '").append(((FormItem) o).getText()).append("'");
        sb.append('\n');
        if (o instanceof Widget && ((Widget) o).children != null)
            for (Object c : ((Widget) o).children) dump(c, indent + "  ", sb);
    }
}
