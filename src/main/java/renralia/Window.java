/*
 * Screen window built on Widget: it sizes and positions itself, paints its children top to bottom
 * with a soft-key bar along the screen bottom, and turns device keys and pointer events into
 * numeric action codes. Key presses go through handleAction, which maps each key to a code and
 * offers it to the focused child and to handleEvent(Window, int). What stays unhandled becomes a
 * choice, a pendingKey or a raised actionPending. In image-view mode, arrows and drags pan an
 * image held in the first child. Events queued by postEvent reach the overridable handleEvent(int,
 * Object) one per dispatchEvent call, and resize redoes message and item layouts when the screen
 * size changes.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Window extends Widget
{
    /**
     * Soft-key bar drawn along the screen bottom; handleAction pairs its children 0, 1 and 2 with
     * the left soft key, fire and the right soft key.
     */
    private FormItem menu = null;

    boolean pending = false;

    /**
     * Time base, in the same units as Toolkit.NOW_MILLIS, for the click-delay test in
     * handleAction.
     */
    private long lastTapTime = -1;

    /**
     * With flag 16384 set, handleAction takes its deferred branch only when NOW_MILLIS -
     * lastTapTime exceeds this value; createPopup sets it to 0.
     */
    private int clickDelay = -1;

    /**
     * Action code stored by the deferred branch of handleAction; -100 means the key was not tied
     * to a particular soft-key entry.
     */
    int pendingKey = -100;

    /**
     * Result of the window: the last selectable item or a nested popup's pick on fire or right,
     * and null on a soft key or on a left that closes.
     */
    FormItem choice = null;

    /**
     * When set, alignToAnchor and resize place the window relative to this item instead of scaling
     * the window's own position.
     */
    FormItem anchor = null;

    /**
     * Set to true by handleAction and handlePointer once the window has an outcome; this class
     * only ever sets it and never clears it.
     */
    boolean actionPending = false;

    /**
     * Screen size at the last layout; resize compares the new size with it and uses it as the old
     * size when scaling the window's position.
     */
    private int baseWidth = -1;

    private int baseHeight = -1;

    private EmoticonManager emoticons = null;

    /**
     * First-in, first-out list of {Integer tag, arg} pairs, created on the first postEvent call.
     */
    private Vector eventQueue = null;

    /**
     * Set by finish, or when the focused child's handleEvent returns true, after which
     * handleEvent(Window, int) returns true at once.
     */
    boolean finished = false;

    public final void postEvent(int tag, Object arg)
    {
        if (eventQueue == null) eventQueue = new Vector(5);
        Object[] ev = new Object[2];
        // Boxed because the Vector and the pair array hold only objects.
        ev[0] = new Integer(tag);
        ev[1] = arg;
        eventQueue.addElement(ev);
    }

    /**
     * Override point for queued events; the default ignores every event.
     */
    public void handleEvent(int tag, Object arg)
    {
    }

    /**
     * Delivers at most one event per call, oldest first, so draining the queue needs repeated
     * calls; an empty or never-created queue does nothing.
     */
    public final void dispatchEvent()
    {
        if (eventQueue != null && eventQueue.size() > 0)
        {
            Object[] ev = (Object[]) eventQueue.firstElement();
            eventQueue.removeElementAt(0);
            handleEvent(((Integer) ev[0]).intValue(), ev[1]);
        }
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final void finish()
    {
        finished = true;
    }

    /**
     * Flag 0x2000 is always added to the caller's flags, and the current screen size is recorded
     * as the base for later resize checks.
     */
    public Window(int x, int y, int width, int height, long flags)
    {
        super(width, height, 0x2000L | flags);
        left = x;
        top = y;
        baseWidth = Toolkit.getScreenWidth();
        baseHeight = Toolkit.getScreenHeight();
    }

    /**
     * Full-screen window: its flags include 34359738368, so paint and resize pin it to the screen
     * origin and to the current screen size.
     */
    public Window()
    {
        super(Toolkit.getScreenWidth(), Toolkit.getScreenHeight(), 34359746560L);
        left = 0;
        top = 0;
        baseWidth = Toolkit.getScreenWidth();
        baseHeight = Toolkit.getScreenHeight();
    }

    public static final Window createPopup(int x, int y, int width, int height, int unused, FormItem menu)
    {
        Window window;
        // Flags 24576 include 16384, which turns on the click-delay path in handleAction; with
        // clickDelay 0 that path applies as soon as NOW_MILLIS is past lastTapTime.
        window = new Window(0, 0, width, height, 24576L);
        window.setImage(Toolkit.ICONS[17]);
        window.setMenu(menu);
        window.clickDelay = 0;
        return window;
    }

    public static final Window createDialog(int x, int y, int width, int height)
    {
        Window window;
        window = new Window(10, 10, 200, 100, 549755822080L);
        window.setImage(Toolkit.ICONS[17]);
        return window;
    }

    /**
     * Builds a centred message box three quarters of the screen wide. Its children end up as
     * background, a spacer and the text grid, in that order, and resize relies on that order to
     * rebuild the box. For example, a screen 240 wide gives a width of 180, a margin of 22 and
     * text wrapped to 158.
     */
    public final void setMessage(FormItem background, String msg)
    {
        setRequestedWidth((Toolkit.getScreenWidth() * 3) >> 2);
        byte hMargin = (byte) (requestedWidth >> 3);
        FormItem textGrid = FormItem.createGrid(0, 4328652800L);
        // appendText's return value becomes the grid's requested height.
        textGrid.setRequestedHeight(textGrid.appendText(msg, requestedWidth - hMargin, 131072L,
                0, emoticons, hasFlags(1099511627776L)));
        textGrid.setText(msg);
        trySelectChild(this, textGrid);
        textGrid.focusFirst(this);
        // Box height is the text height plus two font lines, plus the background height if there
        // is one. It is clamped between a quarter of the screen and the screen minus two heights
        // of icon 28. For example, text 60 and font 16 give 92, which stays 92 on a 320 screen
        // because the minimum there is 80.
        int boxHeight = textGrid.requestedHeight + (Toolkit.getFontHeight(0) << 1);
        if (background != null) boxHeight += background.getRequestedHeight();
        if (boxHeight < Toolkit.getScreenHeight() >> 2)
            boxHeight = Toolkit.getScreenHeight() >> 2;
        if (boxHeight > Toolkit.getScreenHeight() -
            (Toolkit.ICONS[28].getHeight() << 1))
            boxHeight = Toolkit.getScreenHeight() -
                              (Toolkit.ICONS[28].getHeight() << 1);
        // Centred on the screen; for example, a 240 screen and a 180 box give left 30.
        left = (Toolkit.getScreenWidth() >> 1) - (requestedWidth >> 1);
        top = (Toolkit.getScreenHeight() >> 1) - (boxHeight >> 1);
        int textSpace = boxHeight;
        if (background != null) textSpace -= background.getRequestedHeight();
        // The spacer pushes the grid to the middle of the space below the background. For example,
        // box 100, background 20 and text 30 give 40 - 15 = 25. It stays at 0 when the text is
        // taller.
        int spacerHeight = (textSpace >> 1) - (textGrid.getRequestedHeight() >> 1);
        if (spacerHeight < 0) spacerHeight = 0;
        FormItem spacer = FormItem.createPanel(1, spacerHeight, 0L);
        setRequestedHeight(boxHeight);

        // A null background is still stored, so the spacer and the grid keep indices 1 and 2;
        // paint skips null children. Later calls overwrite the three slots instead of appending.
        if (children.size() < 3)
        {
            children.addElement(background);
            children.addElement(spacer);
            children.addElement(textGrid);
        }
        else
        {
            children.setElementAt(background, 0);
            children.setElementAt(spacer, 1);
            children.setElementAt(textGrid, 2);
        }
    }

    public static final Window createItemPopup(int x, int y, int width, int height, FormItem body, FormItem menu)
    {
        Window window;
        // Size -1 until layoutItems measures body. Flags 40960 include 32768, which routes keys in
        // handleAction to item selection and makes resize run layoutItems again.
        window = new Window(0, 0, -1, -1, 40960L);
        window.setImage(Toolkit.ICONS[17]);
        // With no menu supplied, a soft-key bar with the OK and NO labels is used.
        if (menu == null) menu = FormItem.createTextSoftkeyBar(null, Toolkit.OK_LABEL, Toolkit.NO_LABEL);
        window.setMenu(menu);
        if (body != null) window.layoutItems(body, -1, -1);
        return window;
    }

    /**
     * Measures the rows of body and sizes this window to fit. The height is capped at the scroll
     * split position, and body becomes child 0.
     */
    private void layoutItems(FormItem body, int fixedWidth, int fixedHeight)
    {
        if (body == null) return;

        // Height budget for the rows; for example, a 320 screen with icon 27 at 30 and icon 10 at
        // 8 gives 320 - 30 - 32 = 258.
        int maxHeight = Toolkit.getScreenHeight() -
                             Toolkit.ICONS[27].getHeight() -
                             ((Toolkit.ICONS[10].getHeight()) << 2);
        int fittingHeight = 0;

        this.requestedWidth = fixedWidth;
        int contentHeight = 0;
        int contentWidth = 0;
        for (int ii = 0; ii < body.children.size(); ++ii)
        {
            FormItem child = (FormItem) body.children.elementAt(ii);
            if (child == null) continue;
            // Recorded once, just before the row that would reach the budget; for example, rows of
            // 100, 100 and 100 against 258 give 200.
            if (fittingHeight == 0 && (contentHeight + child.requestedHeight) >= maxHeight)
                fittingHeight = contentHeight;
            contentHeight += child.requestedHeight;
            int childWidth = 0;
            // For rows not matching flags 2142, the width is the sum of their cells' requested
            // widths; otherwise the row's own width is used. The widest row sets contentWidth.
            if (!child.hasFlags(2142L))
            {
                for (int jj = 0; jj < child.children.size(); ++jj)
                {
                    FormItem grandchild = (FormItem) child.children.elementAt(jj);
                    if (grandchild == null) continue;
                    childWidth += grandchild.requestedWidth;
                }
            }
            else childWidth = child.requestedWidth;
            if (childWidth > contentWidth) contentWidth = childWidth;
        }
        if (fixedWidth == -1)
        {
            // every child gets the widest row's width
            for (int ii = 0; ii < body.children.size(); ++ii)
            {
                FormItem child = (FormItem) body.children.elementAt(ii);
                if (child == null) continue;
                child.setRequestedWidth(contentWidth);
            }
        }

        // Flag 536870912 on body reserves room for Toolkit.scrollbarWidth().
        if (body.hasFlags(536870912L))
            contentWidth += Toolkit.scrollbarWidth();

        if (fixedWidth == -1)
        {
            // Content wider than the screen is cut to the screen width less 1/32; for example, 240
            // gives 233.
            if (contentWidth > Toolkit.getScreenWidth())
                contentWidth = Toolkit.getScreenWidth() - (Toolkit.getScreenWidth() >> 5);

            this.requestedWidth = contentWidth;
        }
        else this.requestedWidth = fixedWidth;
        // Overflow adds the width of the scrollbar image. The 0x2000000 flag is set on body in both
        // branches.
        if (contentHeight > fixedHeight && fixedHeight != -1 || contentHeight > maxHeight)
        {
            body.flags |= 0x2000000L;
            this.requestedWidth += Toolkit.ICONS[22].getWidth();
        }
        body.flags |= 0x2000000L;
        if (fixedHeight == -1)
        {
            // An auto-height list that overflows shows only fittingHeight, so only whole rows fit.
            if (contentHeight > maxHeight) contentHeight = fittingHeight;
            this.requestedHeight = contentHeight;
        }
        else
        {
            // A fixed height above the budget is replaced by fittingHeight, not by maxHeight.
            if (fixedHeight > maxHeight) fixedHeight = fittingHeight;
            this.requestedHeight = fixedHeight;
        }
        // In the fixed-height branch contentHeight is not capped, so body keeps its full height
        // while the window takes the fixed or fitting height.
        body.setRequestedHeight(contentHeight);

        if (children.size() == 0) children.addElement(body);
        else children.setElementAt(body, 0);
    }

    public final boolean isPending()
    {
        return pending;
    }

    public final void clearPending(boolean execute)
    {
        pending = false;
    }

    public final void setX(int x)
    {
        left = x;
    }

    public final void setY(int y)
    {
        top = y;
    }

    /**
     * Places the window at (x, y), then pulls it inside the screen. It uses a frame margin of one
     * icon 16 width at each side and of one icon 10 height above, and it keeps the bottom above
     * the menu and icon 14.
     */
    public final void setPosition(int x, int y)
    {
        left = x;
        top = y;
        int edge;
        // For example, a 240 screen, icon 16 at 6, width 100 and x 150 give edge 262, so left
        // moves back by 22 to 128.
        if ((edge = left + requestedWidth + (Toolkit.ICONS[16].getWidth() << 1))
                    >= Toolkit.getScreenWidth())
            left -= edge - Toolkit.getScreenWidth();
        // These tests use the requested coordinates, not the shifted left, so a small x still
        // overrides the right-edge pull-in.
        if (x <= Toolkit.ICONS[16].getWidth())
            left = Toolkit.ICONS[16].getWidth();
        if (y <= Toolkit.ICONS[10].getHeight())
            top = Toolkit.ICONS[10].getHeight();
        // Starts from the requested y; if the test trips, top becomes the edge minus the height
        // and overrides the top clamp above. For example, screen 320, menu 20 and icon 14 at 10
        // give edge 290, so with height 100 and y 200 the top becomes 190.
        int bottom = y + requestedHeight + (Toolkit.ICONS[10].getHeight() << 1);
        int menuHeight = 0;
        if (menu != null) menuHeight = menu.getRequestedHeight();
        if (bottom >= (edge = Toolkit.getScreenHeight() - menuHeight -
                           Toolkit.ICONS[14].getHeight())) top = edge - requestedHeight;
    }

    public final void alignToAnchor()
    {
        if (anchor != null)
        {
            // Starts at the anchor's left and a quarter of the way down it; a requested width of
            // -1 falls back to the anchor's laid-out width.
            int x = anchor.left;
            int y = anchor.top + (anchor.requestedHeight >> 2);
            int width = anchor.requestedWidth;
            if (width == -1) width = anchor.width;
            // Bits 0x70000 pick the alignment: 131072 centres on the anchor, 262144 lines up the
            // right edges, 65536 keeps the left edge, and anything else indents by an eighth. For
            // example, anchor left 20, width 160 and window 80, when centred, give 20 + 80 - 40 =
            // 60.
            switch ((int) (flags & 0x70000L))
            {
            case 131072:
                x += (width >> 1) - (requestedWidth >> 1);
                break;
            case 262144:
                x += width - requestedWidth;
                break;
            case 65536:
                break;
            default:
                x += (width >> 3);
            }
            setPosition(x, y);
        }
    }

    public final void setChoice(FormItem item)
    {
        choice = item;
    }

    /**
     * Steps from selectedIndex by direction to the next non-null focusable child and selects it;
     * it does not wrap, so with no such child the selection stays as it was.
     */
    private void moveFocus(int direction)
    {
        for (int ii = selectedIndex + direction; ii >= 0 && ii < children.size(); ii += direction)
        {
            FormItem child = (FormItem) children.elementAt(ii);
            if (child == null || !child.isFocusable()) continue;
            setSelectedIndex(this, ii);
            return;
        }
    }

    public final void setMenu(FormItem m)
    {
        // An item without flag 512 is ignored and the old menu stays; null is accepted and clears
        // the menu.
        if (m != null && !m.hasFlags(512L)) return;
        // Sets bits 0x1800000, the bits that paint tests before drawing the frame and the fill and
        // clears when it finishes.
        flags |= 0x1800000L;
        menu = m;
        // On device type 7 the labels are also shown as LCDUI Commands: child 0's text as the menu
        // command and child 2's text as the status command. A non-null menu must therefore have at
        // least three children, or elementAt throws.
        if (Toolkit.DEVICE_TYPE == 7)
        {
            Toolkit.removeMenuCommands();
            if (m != null)
            {
                FormItem left;
                String txt;
                if ((left = (FormItem) m.children.elementAt(0)) != null &&
                        (txt = left.getText()) != null)
                    Toolkit.setMenuCommand(new Command(txt, Command.OK, 1));
                FormItem right;
                if ((right = (FormItem) m.children.elementAt(2)) != null &&
                        (txt = right.getText()) != null)
                    Toolkit.setStatusCommand(new Command(txt, Command.OK, 1));
            }
        }
    }

    public final FormItem getMenu()
    {
        return menu;
    }

    /**
     * Picks the bar drawn at the bottom: the window menu normally, Toolkit.EDIT_MENU while an item
     * is being edited, and the window menu again if a modal is also up.
     */
    public FormItem getActiveItem()
    {
        return Toolkit.EDITED_ITEM != null ? Toolkit.hasModal() ?
               menu : Toolkit.EDIT_MENU : menu;
    }

    public final void paint(Graphics g)
    {
        FormItem item;
        // A full-screen window is re-pinned to the origin and the current screen size on every
        // paint.
        if (hasFlags(34359738368L))
        {
            left = 0;
            top = 0;
            requestedWidth = Toolkit.getScreenWidth();
            requestedHeight = Toolkit.getScreenHeight();
        }
        // The requested size becomes the drawn size, and the window's own position is its absolute
        // position.
        absoluteX = left;
        absoluteY = top;
        this.width = this.requestedWidth;
        this.height = this.requestedHeight;
        int fleft = absoluteX;
        int ftop = absoluteY;
        // The frame lies outside the window by one edge icon on each side and is drawn only while
        // bit 16777216 is set.
        if (hasFlags(549755863040L) && hasFlags(16777216L))
        {
            Toolkit.drawFrame(g, fleft - Toolkit.ICONS[16].getWidth(),
                              ftop - Toolkit.ICONS[10].getHeight(),
                              requestedWidth + (Toolkit.ICONS[12].getWidth() << 1),
                              requestedHeight + (Toolkit.ICONS[14].getHeight() << 1), 9);
        }
        // paint(null), as called from resize, skips this fill and so only commits sizes.
        if (g != null && hasFlags(8388608L) && image != null)
            Toolkit.fillArea(g, image, absoluteX, absoluteY, width, height);
        if (hasFlags(4398046511104L))
        {
            if (g == null || !hasFlags(16777216L)) {}
            else
            {
                //tylko pierwsze dziecko
                if (this.menu != null) height -= this.menu.getRequestedHeight();
                // Clipped to the area above the menu; the clip width is baseWidth, the screen
                // width at the last layout.
                g.setClip(0, 0, baseWidth, height);
                item = (FormItem) children.elementAt(0);
                // An image smaller than the screen is centred on that axis; a larger one keeps the
                // offset that handleAction pans.
                if (item.getRequestedWidth() < Toolkit.getScreenWidth())
                    item.left = (Toolkit.getScreenWidth() >> 1) - (item.getRequestedWidth() >> 1);
                if (item.getRequestedHeight() < Toolkit.getScreenHeight())
                    item.top = (Toolkit.getScreenHeight() >> 1) - (item.getRequestedHeight() >> 1);
                //obraz jest w pierwszym dziecku
                Image img = (Image) item.children.elementAt(0);
                g.drawImage(img, item.left, item.top, 0);
            }
        }
        else
        {
            // y runs down the children; painting stops once it passes the bottom of the window.
            int x = absoluteX;
            int y = absoluteY;
            // Found once and passed to every child's paint as the focused item.
            FormItem focused = findLastSelectable();
            for (int ii = 0; ii < children.size() && y < top + height; ++ii)
            {
                item = (FormItem) children.elementAt(ii);
                if (item == null) continue;
                // Bit 16777216 on the window is passed down to each child as bits 0x1800000.
                if (hasFlags(16777216L)) item.flags |= 0x1800000L;
                // Read before the child paints, so the next row starts where this row's height put
                // it at layout.
                int height = item.requestedHeight;
                item.paint(g, this, x, y, absoluteX, absoluteY, focused, false);
                y += height;
            }
        }
        // The active bar is stretched to the screen width and drawn flush with the screen bottom
        // after the children, so it lies over them.
        if ((item = getActiveItem()) != null)
        {
            if (hasFlags(16777216L)) item.flags |= 0x1800000L;
            item.setRequestedWidth(Toolkit.getScreenWidth());
            item.paint(g, null, 0, Toolkit.getScreenHeight() - item.getRequestedHeight(), 0,
                       Toolkit.getScreenHeight() - item.getRequestedHeight(), null, false);
        }
        // One-shot overlay: AppConstants.transparentTile is tiled over the window when bits
        // 0x1800000 allow it, and the flag is removed whether or not anything was drawn.
        if (hasFlags(18014398509481984L))
        {
            //gradacja
            if (g == null || !hasFlags(25165824L))
            {}
            else
            {
                g.setClip(absoluteX, absoluteY, width, height);
                Toolkit.tileImageRegion(g, AppConstants.transparentTile,
                                       absoluteX, absoluteY, width, height);
            }
            removeFlags(18014398509481984L);
        }
        // Clears bits 0x1800000 and the top bit, so the next paint skips the frame and the fill
        // until something sets those bits again.
        flags &= 0x7ffffffffe7fffffL;
    }

    /**
     * Empty hooks for subclasses; in this class only onScreenResize, called from resize, and
     * onKeyPressed, called from dispatchKey, are invoked.
     */
    protected void onShow()
    {
    }

    protected void onTick()
    {
    }

    protected void onExit()
    {
    }

    protected void onScreenResize(int screenWidth, int screenHeight)
    {
    }

    protected void onResume()
    {
    }

    /**
     * Re-lays out only when the size differs from the stored base; full-screen windows take the
     * new size first.
     */
    final void resize(int screenWidth, int screenHeight)
    {
        if (hasFlags(34359738368L))
        {
            left = 0;
            top = 0;
            requestedWidth = screenWidth;
            requestedHeight = screenHeight;
        }
        if (baseWidth != screenWidth || baseHeight != screenHeight)
        {
            // A message window with exactly three children is rebuilt by setMessage from the same
            // background and text, which recomputes its size and centring.
            if (hasFlags(549755830272L))
            {
                FormItem background, textGrid;
                if (children.size() == 3)
                {
                    background = (FormItem) children.elementAt(0);
                    textGrid = (FormItem) children.elementAt(2);
                    String str = textGrid.getText();
                    setMessage(background, str);
                }
            }
            else if (hasFlags(32768L))
            {
                if (children != null && children.size() > 0)
                    layoutItems((FormItem) children.elementAt(0), -1, -1);
                // Without an anchor, the bottom-right corner is scaled by new over old screen size
                // in 10-bit fixed point. For example, a right edge of 200 going from a width of
                // 240 to 320 gives 266, and left becomes 266 minus the width before setPosition
                // clamps it.
                if (anchor == null)
                    setPosition((((left + requestedWidth) * screenWidth << 10) / baseWidth >> 10) -
                                requestedWidth,
                                (((top + requestedHeight) * screenHeight << 10) / baseHeight >> 10) -
                                requestedHeight);
                else alignToAnchor();
            }
            // After the subclass hook, paint(null) commits the new sizes without drawing; then the
            // menu and Toolkit.EDIT_MENU are widened to the new screen width.
            onScreenResize(screenWidth, screenHeight);
            markDirty();
            paint(null);
            markDirty();
            if (menu != null)
            {
                menu.setRequestedWidth(Toolkit.getScreenWidth());
                menu.markDirty();
            }
            Toolkit.EDIT_MENU.setRequestedWidth(Toolkit.getScreenWidth());
            Toolkit.EDIT_MENU.markDirty();
        }
        // Stored even when nothing changed, so the next call compares against this size.
        baseWidth = screenWidth;
        baseHeight = screenHeight;
    }

    protected void onPauseChanged(boolean paused)
    {
    }

    protected void onItemKey(FormItem item, int key)
    {
    }

    /**
     * For a widget with flag 4, action 19 commits its character, ends editing and marks the menu
     * dirty, while 18 marks Toolkit.EDIT_MENU dirty. Every non-null widget's action then goes to
     * onKeyPressed, and exceptions from that hook are swallowed and never reach the caller.
     */
    public final void dispatchKey(Widget item, int action)
    {
        if (item != null)
        {
            if (item.hasFlags(4L))
            {
                if (action == 19)
                {
                    ((FormItem) item).commitChar();
                    Toolkit.EDITED_ITEM = null;
                    menu.markDirty();
                }
                else if (action == 18)
                {
                    Toolkit.EDIT_MENU.markDirty();
                }
            }
            try
            {
                onKeyPressed(item, action);
            }
            catch (Exception ex)
            {}
        }
    }

    protected void onKeyPressed(Widget widget, int action)
    {
    }

    /**
     * The focused child sees the action first and the action is dispatched as a key. If that child
     * finishes the window, the method returns true at once; otherwise codes 4 and 5 move focus up
     * or down and count as handled.
     */
    public final boolean handleEvent(Window window, int action)
    {
        boolean handled = false;
        Widget item;
        if ((item = (Widget) getFocusedChild()) != null)
        {
            if (item.handleEvent(this, action)) finished = true;
            dispatchKey(item, action);
            if (finished) return true;
        }
        if (action == 4)
        {
            moveFocus(-1);
            handled = true;
        }
        else if (action == 5)
        {
            moveFocus(1);
            handled = true;
        }
        return handled;
    }

    /**
     * Maps the key to a code: 3 for fire, 1 and 2 for the soft keys, 4 to 7 for up, down, right
     * and left, 22 for backspace, and 20 for anything else.
     */
    protected final void handleAction(int action)
    {
        int code = 20;
        if (action == Toolkit.FIRE_KEY) code = 3;
        else if (action == Toolkit.LEFT_SOFT) code = 1;
        else if (action == Toolkit.RIGHT_SOFT) code = 2;
        else if (action == Toolkit.UP_KEY) code = 4;
        else if (action == Toolkit.DOWN_KEY) code = 5;
        else if (action == Toolkit.RIGHT_KEY) code = 6;
        else if (action == Toolkit.LEFT_KEY) code = 7;
        else if (action == Toolkit.BACKSPACE_KEY) code = 22;
        // Deferred branch: if nothing handles the code, a fire or soft key whose menu entry is
        // focusable is stored in pendingKey. Without a three-entry menu, any unhandled key raises
        // actionPending with pendingKey -100.
        if (hasFlags(16384L) &&
                Toolkit.NOW_MILLIS - lastTapTime > clickDelay)
        {
            if (handleEvent(this, code)) {}
            else if (menu == null || (menu.children.size() != 3))
            {
                pendingKey = -100;
                actionPending = true;
            }
            else if ((code == 3 && menu.children.elementAt(1) != null &&
                      ((FormItem) menu.children.elementAt(1)).isFocusable()) ||
                     (code == 1 && menu.children.elementAt(0) != null &&
                      ((FormItem) menu.children.elementAt(0)).isFocusable()) ||
                     ((code == 2) && menu.children.elementAt(2) != null &&
                      ((FormItem) menu.children.elementAt(2)).isFocusable()))
            {
                pendingKey = code;
                actionPending = true;
            }
        }
        else
        {
            boolean handled = handleEvent(this, code);
            // Item-list windows (flag 32768) turn unhandled keys into results: fire picks the last
            // selectable item, the soft keys give a null choice, right opens a row's submenu, and
            // left may close.
            if (hasFlags(32768L) && !handled)
            {
                FormItem item;
                if (code == 3)
                {
                    if ((item = findLastSelectable()) != null)
                    {
                        // A row with flag 128 whose last cell has flag 1024 opens a nested item
                        // popup from that cell's last child; the popup's result replaces the item,
                        // and a null result leaves no choice.
                        if (item.hasFlags(128L))
                        {
                            FormItem lastCell = (FormItem) item.children.lastElement();
                            if (lastCell != null && lastCell.hasFlags(1024L))
                                item = Toolkit.runWindowWithResult(
                                        createItemPopup(0, 0, -1, -1,
                                                        (FormItem) lastCell.children.lastElement(),
                                                        getActiveItem()),
                                        lastCell, 65536);
                        }
                        if (item != null)
                        {
                            choice = item;
                            actionPending = true;
                        }
                    }
                }
                else if (code == 1 || code == 2)
                {
                    choice = null;
                    actionPending = true;
                }
                else if (code == 6)
                {
                    Widget parent;
                    if ((parent = (Widget) findLastSelectable()) != null &&
                            parent.hasFlags(128L))
                    {
                        FormItem lastCell = (FormItem) parent.children.lastElement();
                        if (lastCell != null && lastCell.hasFlags(1024L))
                        {
                            FormItem chosen;
                            // Right sets a result only when the nested popup returns one.
                            if ((chosen = Toolkit.runWindowWithResult(
                                    createItemPopup(0, 0, -1, -1,
                                                    (FormItem) lastCell.children.lastElement(),
                                                    getActiveItem()),
                                    lastCell, 65536)) != null)
                            {
                                this.choice = chosen;
                                actionPending = true;
                            }
                        }
                    }
                }
                else if (code == 7)
                {
                    // Left ends with a null choice only when the anchor carries flag 1024, as the
                    // cells that open nested popups do.
                    if (anchor != null && anchor.hasFlags(1024L))
                    {
                        choice = null;
                        actionPending = true;
                    }
                }
            }
            else if (hasFlags(4398046511104L))
            {
                //obraz jest w pierwszym dziecku
                Widget item = (FormItem) children.elementAt(0);
                // Image view: arrows pan by a tenth of the screen and are clamped so no image edge
                // moves inside the window. For example, a 400-wide image in a 240 window stops at
                // left -160, and left and top never go above 0.
                int dw = Toolkit.getScreenWidth() / 10;
                int dh = Toolkit.getScreenHeight() / 10;
                if (code == 6)
                {
                    item.left -= dw;
                    if (item.requestedWidth + item.left < this.requestedWidth)
                        item.left = this.requestedWidth - item.requestedWidth;
                    flags |= 0x1800000L;
                }
                else if (code == 7)
                {
                    item.left += dw;
                    if (item.left > 0) item.left = 0;
                    flags |= 0x1800000L;
                }
                else if (code == 5)
                {
                    item.top -= dh;
                    if (item.requestedHeight + item.top < this.requestedHeight)
                        item.top = this.requestedHeight - item.requestedHeight;
                    flags |= 0x1800000L;
                }
                else if (code == 4)
                {
                    item.top += dh;
                    if (item.top > 0) item.top = 0;
                    flags |= 0x1800000L;
                }
                else if (menu != null)
                {
                    // Fire raises actionPending only when the menu has a centre entry.
                    if (code == 3 &&
                            menu.children.elementAt(1) != null)
                    {
                        actionPending = true;
                    }
                }
            }
            FormItem item;
            // Keys still unhandled go to the active bar so its entries can react.
            if ((item = getActiveItem()) != null)
            {
                if (!handled)
                {
                    dispatchKey(item, code);
                }
            }
        }
        // Every call ends by dispatching code 20 to the window and then the mapped code, which is
        // 20 again for keys with no mapping.
        dispatchKey(this, 20);
        if (code != -100)
            dispatchKey(this, code);
    }

    public boolean handlePointer(Window window, int event, int x, int y, int lastX,
                                 int lastY)
    {
        // Image view: event 17 above the menu carries movement since (lastX, lastY). A move longer
        // than a tenth of the screen becomes one arrow action per axis, opposite in sign so the
        // image follows the pointer, and the stored pointer position resets. For example, on a
        // 320-high screen a 40 downward move fires UP_KEY once.
        if (hasFlags(4398046511104L) && event == 17 &&
                menu != null &&
                y < baseHeight - menu.getRequestedHeight())
        {
            int dw = Toolkit.getScreenWidth() / 10;
            int dh = Toolkit.getScreenHeight() / 10;
            int dx = x - lastX;
            int dy = y - lastY;
            int stepX = 0, stepY = 0;
            if (dy > 0)
            {
                if (dy > dh)
                {
                    stepY = -1;
                    Toolkit.lastPointerY = y;
                }
            }
            else if (dy < 0)
            {
                if (-dy > dh)
                {
                    stepY = 1;
                    Toolkit.lastPointerY = y;
                }
            }
            if (stepY > 0) handleAction(Toolkit.DOWN_KEY);
            else if (stepY < 0) handleAction(Toolkit.UP_KEY);
            if (dx > 0)
            {
                if (dx > dw)
                {
                    stepX = -1;
                    Toolkit.lastPointerX = x;
                }
            }
            else if (dx < 0)
            {
                if (-dx > dw)
                {
                    stepX = 1;
                    Toolkit.lastPointerX = x;
                }
            }
            if (stepX > 0) handleAction(Toolkit.RIGHT_KEY);
            else if (stepX < 0) handleAction(Toolkit.LEFT_KEY);
        }
        else if (!hasFlags(16384L) || menu == null)
        {
            // Event 15 outside the window's box raises actionPending unless an item is being
            // edited.
            boolean handled = false;
            if (event == 15 &&
                    (x <= left || x > left + requestedWidth ||
                     y <= top || y > top + requestedHeight))
            {
                if (Toolkit.EDITED_ITEM == null)
                    actionPending = true;
            }
            else
            {
                FormItem item;
                // Events 14 and 17 outside the selected child's rows still go to that child first.
                if ((event == 14 || event == 17) &&
                        (item = getSelectedChild()) != null && item.isFocusable() &&
                        !item.hasFlags(2147483648L) &&
                        (y < item.top || y > item.top + item.requestedHeight))
                    handled = item.handlePointer(this, event, x, y, lastX, lastY);
            }
            if (!handled)
            {
                // Otherwise the first focusable child whose vertical span holds y gets the event,
                // and x is not tested. Events 15 and 16 also select that child, and an unhandled
                // 16, or a 15 on a child with flag 1, plays Toolkit.errorSound.
                for (int ii = 0; ii < children.size(); ++ii)
                {
                    FormItem item = (FormItem) children.elementAt(ii);
                    if (item == null) continue;
                    if (item.isFocusable() &&
                            !item.hasFlags(2147483648L) && y >= item.top &&
                            y <= item.top + item.requestedHeight)
                    {
                        if (event == 15 || event == 16)
                            setSelectedIndex(this, ii);
                        if (item.handlePointer(this, event, x, y, lastX,
                                               lastY)) {} else if (event == 16 || (event == 15 &&
                                (item.hasFlags(1L))))
                        {
                            Toolkit.playSound(Toolkit.errorSound);
                        }
                        break;
                    }
                }
            }
        }
        FormItem item;
        // The active bar then sees any event at or below its top, and the method always reports
        // the event as handled.
        if ((item = getActiveItem()) != null && y >= item.top)
            item.handlePointer(this, event, x, y, lastX, lastY);
        dispatchKey(this, event);
        return true;
    }
}
