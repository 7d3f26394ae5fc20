package renralia;

import javax.microedition.lcdui.Canvas;

/** Key steps of the job tests on the main screen: device keys, menu popups, message windows. */
final class MenuSteps {
    private final MidletHarness h;

    MenuSteps(MidletHarness h) { this.h = h; }

    /** Presses the device key of a game action (Canvas.FIRE ...), then gives the UI thread a frame. */
    void tap(int gameAction) throws InterruptedException {
        h.pressAction(gameAction);
        Thread.sleep(200);                                           // the program keeps one pending key
    }

    /** Opens the menu of the main screen (left soft key: Options). */
    void openMenu() throws Exception {
        h.press(Toolkit.LEFT_SOFT);
        h.await("menu", 5000, () -> Toolkit.getTopWindow() != MainScreen.getInstance());
        Thread.sleep(200);
    }

    /** In the open menu popup, moves to the entry with this caption and picks it. */
    void choose(String entry) throws Exception {
        FormItem body = (FormItem) Toolkit.getTopWindow().children.elementAt(0);
        int want = -1;
        for (int i = 0; i < body.children.size(); i++)
            for (Object label : ((FormItem) body.children.elementAt(i)).children)
                if (entry.equals(((FormItem) label).getText())) want = i;
        if (want < 0)
            throw new AssertionError("no menu entry " + entry);
        while (body.getSelectedIndex() != want)
            tap(body.getSelectedIndex() < want ? Canvas.DOWN : Canvas.UP);
        tap(Canvas.FIRE);
    }

    /** The text of the message window on top (Window.setMessage: the text grid is child 2). */
    String message() throws Exception {
        h.await("message window", 5000, () -> Toolkit.getTopWindow() != MainScreen.getInstance()
                && Toolkit.getTopWindow().children.size() == 3
                && ((FormItem) Toolkit.getTopWindow().children.elementAt(2)).getText() != null);
        return ((FormItem) Toolkit.getTopWindow().children.elementAt(2)).getText();
    }
}
