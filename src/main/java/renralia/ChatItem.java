package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem extends TextRowItem
{
    private int color2 = 0;
    private int fontHeight2;
    private boolean blink = false;
    private int iconWidth;
    private int iconHeight;

    /**
     * Builds the chat list and makes the session its listener, which later supplies the clock, the
     * connection state and per-contact conversations.
     */
    public static final ChatItem create(final Session session, final int visible, final long scroll)
    {
        // The align and scroll arguments are ignored; every chat list is built with the same fixed
        // scroll flags, and the constructor passes -1 as the alignment regardless.
        final ChatItem chatItem = new ChatItem(-1, visible, 141901692928L);
        chatItem.listener = session;
        return chatItem;
    }

    private ChatItem(final int align, final int visible, final long scroll) {
        super(-1, visible, scroll);
        this.fontHeight2 = Toolkit.getFontHeight(2);
        this.iconWidth = Toolkit.ICONS[54].getWidth();
        this.iconHeight = Toolkit.ICONS[48].getHeight();
    }

    /**
     * Clearing flag 512 makes the row show the latest message instead of a date label; the contact
     * is added only if not already listed.
     */
    public final void flagForUpdate(final Contact contact)
    {
        contact.clearFlag(512);
        addUnique(contact);
    }

    public final void updateMessage(final Contact contact)
    {
        // 512: the row shows a date label instead of the last message
        contact.addFlag(512);
        addUnique(contact);
        // A zero or negative time means no message time is known, so no date label is set and the
        // row keeps whatever label it had.
        if (contact.lastMessageTime > 0L)
        {
            putProperty(contact, DateTextUtil.formatRelativeDate(contact.lastMessageTime, this.listener.serverClock(), AppConstants.monthNames, AppConstants.relativeDateNames));
        }
    }

    /**
     * Notifications get the same relative date label as contacts, taken from their own time rather
     * than the last message time.
     */
    public final void updateEvent(final Notification notification)
    {
        addUnique(notification);
        if (notification.releaseTime > 0L)
        {
            putProperty(notification, DateTextUtil.formatRelativeDate(notification.releaseTime, this.listener.serverClock(), AppConstants.monthNames, AppConstants.relativeDateNames));
        }
    }

    /**
     * Returns the selected row only when it is a contact; header strings and notifications give
     * null.
     */
    public final Contact getMessage()
    {
        final Object scrollOffset = scrollOffset(selectedIndex);
        if (scrollOffset instanceof Contact)
        {
            return (Contact)scrollOffset;
        }
        return null;
    }

    public final Notification getEvent()
    {
        final Object scrollOffset = scrollOffset(selectedIndex);
        if (scrollOffset instanceof Notification)
        {
            return (Notification)scrollOffset;
        }
        return null;
    }

    /**
     * Changing the badge text colour sets the 0x1800000 flag bits so the list repaints; setting
     * the same colour again does nothing.
     */
    public final void scrollThumbOffset(final int color2)
    {
        if (this.color2 != color2)
        {
            this.flags |= 0x1800000L;
            this.color2 = color2;
        }
    }

    /**
     * Header strings use the shorter header height; contacts and notifications share the row
     * height, and any other object takes no space.
     */
    protected final int measureItem(final Object o, final boolean b)
    {
        int itemHeight = 0;
        if (o instanceof Contact)
        {
            itemHeight = this.itemHeight;
        }
        else if (o instanceof String)
        {
            itemHeight = this.rowHeight;
        }
        else if (o instanceof Notification)
        {
            itemHeight = this.itemHeight;
        }
        return itemHeight;
    }

    protected final boolean isSelectable(final Object o)
    {
        // Section headers cannot be selected, so the cursor skips over them.
        return !(o instanceof String);
    }

    public final void paintItems(final Window window, final int n)
    {
        this.focusIndex(window, n);
    }

    /**
     * Without a listener there is no conversation lookup, so callers must handle a null result.
     */
    private ChatSession findInfo(final Contact contact) {
        if (this.listener != null) {
            return this.listener.findSessionById(contact.getNumber());
        }
        return null;
    }

    private int drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        return Toolkit.drawStringWrapped(graphics, s, 1, this.color, n, n2, n3);
    }

    private static int drawIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        final Image icon = Toolkit.ICONS[58];
        Toolkit.drawImageCentered(graphics, icon, n, n2, icon.getWidth(), n3);
        return icon.getWidth();
    }

    /**
     * Right-aligns the label so it ends at x n and returns the drawn width, or 0 when the object
     * has no display text.
     */
    private int drawLabel(final Graphics graphics, final Object o, final int n, final int n2) {
        int align = 0;
        String s;
        if ((s = (String)this.getProperty(o)) != null) {
            align = Toolkit.drawStringWrapped(graphics, s, 0, this.align, n - Toolkit.measureString(s, 0), n2, -1);
        }
        return align;
    }

    private int drawMessage(final Graphics g, final Contact contact, final int x, final int y, final boolean b)
    {
        final int n = x + this.padding;
        final int n2 = this.width - this.padding;
        final int n3;
        final int y2 = (n3 = y + (this.itemHeight >> 1)) - (this.fontHeight >> 1);
        this.drawCursor(g, x, y, this.itemHeight, b);
        final int b2 = this.drawSeparator(g, x, y + this.itemHeight);
        int n4 = 0;
        // Type 1 contacts get a status icon and type 2 a fixed icon; any other type draws no icon
        // and the name starts at the left padding.
        if (contact.getType() == 1)
        {
            final Chat chat = (Chat)contact;
            Image icon = null;
            // Priority: offline session, then blocked, then a blinking unread icon, then presence;
            // flag 1024 suppresses the presence icon.
            if (!this.listener.isConnected())
            {
                icon = AppConstants.statusIcons[13];
            }
            else if (chat.isBlocked())
            {
                icon = AppConstants.statusIcons[10];
            }
            else
            {
                final ChatSession chatInfo = this.findInfo(chat);
                if (this.blink && chatInfo != null && chatInfo.hasPending())
                {
                    icon = AppConstants.statusIcons[4];
                }
                else if (!chat.hasFlag(1024))
                {
                    // Status codes below -1 share one icon instead of being looked up.
                    if (chat.getUin() < -1)
                    {
                        icon = AppConstants.statusIcons[3];
                    }
                    else
                    {
                        icon = AppConstants.getStatusIcon(chat.status);
                    }
                }
            }
            n4 = ItemList.drawIcon(g, icon, n, n3);
        }
        else if (contact.getType() == 2)
        {
            n4 = ItemList.drawIcon(g, AppConstants.statusIcons[14], n, n3);
        }
        final int n5 = n + (n4 + this.padding);
        if (contact.hasFlag(512))
        {
            final int n6 = n2 - (this.drawLabel(g, contact, n2, y2) + this.padding);
            this.drawText(g, contact.getDisplayName(), n5, y2, n6 - n5);
        }
        else
        {
            final ChatSession info = this.findInfo(contact);
            int n7 = 0;
            // unread counter badge at the right edge
            if (info != null && info.hasPending())
            {
                final String value = String.valueOf(info.getPendingCount());
                // The badge is as wide as the count text plus one icon width on each side plus 1;
                // for example text width 12 with icon width 4 gives 12 + 8 + 1 = 21.
                final int n8 = Toolkit.measureString(value, 2) + (this.iconWidth << 1) + 1;
                final int n9 = this.fontHeight2 + (this.iconHeight << 1) + 1;
                final int n10 = n2 - n8;
                // Centres the badge vertically on the row's middle line n3.
                final int n11 = n3 - (n9 >> 1);
                Toolkit.drawFramedPanel(g, n10, n11, n8, n9, 47);
                Toolkit.drawStringWrapped(g, value, 2, this.color2, n10 + this.iconWidth, n11 + this.iconHeight, -1);
                n7 = n8;
            }
            // The right limit for the name moves left by the badge width so text never overlaps
            // the badge.
            final int n12 = n2 - (n7 + this.padding);
            int n13 = n5;
            if (info != null && info.isUnseen())
            {
                // The mark icon is drawn in the row's own box, shortened by the separator height,
                // and pushes the name right.
                n13 += drawIcon(g, x, y, this.itemHeight - b2) + this.padding;
            }
            final int n14 = n13 + (this.drawText(g, contact.getDisplayName(), n13, y2, n12 - n13) + this.padding);
            final int n15 = n12 - this.padding - n14;
            final int n17 = y2;
            final int n18 = n14;
            final int n19 = n15;
            // latest message of type 1 after the name
            if (info != null && info.messages != null && info.messages.size() > 0)
            {
                final Vector messages = info.messages;
                // Scans from newest to oldest and shows only the latest type 1 message, clipped to
                // the space left after the name.
                for (int i = messages.size() - 1; i >= 0; --i)
                {
                    final Message message = (Message)messages.elementAt(i);
                    if (message.hasFlag(1))
                    {
                        this.paintScrolledText(g, message.label, 0, this.align, n18, n17, n19);
                        break;
                    }
                }
            }
        }
        return this.itemHeight;
    }

    protected final int drawObject(final Graphics graphics, final Object o, final int n, final int n2, final boolean b)
    {
        int n3 = 0;
        if (o instanceof Contact)
        {
            n3 = this.drawMessage(graphics, (Contact)o, n, n2, b);
        }
        else if (o instanceof String)
        {
            n3 = this.paintRow(graphics, (String)o, n, n2);
        }
        else if (o instanceof Notification)
        {
            final Notification notification = (Notification)o;
            int n4 = n + this.padding;
            final int n5 = this.width - this.padding;
            final int n6;
            final int y = (n6 = n2 + (this.itemHeight >> 1)) - (this.fontHeight >> 1);
            this.drawCursor(graphics, n, n2, this.itemHeight, b);
            final int b2 = this.drawSeparator(graphics, n, n2 + this.itemHeight);
            if (notification.image != null)
            {
                n4 += ItemList.drawIcon(graphics, notification.image, n4, n6) + this.padding;
            }
            // The date label is drawn first because its width sets how much room the notification
            // text gets.
            final int n21 = n5 - (this.drawLabel(graphics, notification, n5, y) + this.padding);
            if (notification.isPending())
            {
                n4 += drawIcon(graphics, n, n2, this.itemHeight - b2) + this.padding;
            }
            this.drawText(graphics, notification.text, n4, y, n21 - n4);
            n3 = this.itemHeight;
        }
        return n3;
    }

    /**
     * Redraws only contacts with unread messages, clearing the background first unless the row is
     * selected; other rows just report their height.
     */
    protected final int drawItemContent(final Graphics graphics, final Object o, final int n, final int n2, final boolean b)
    {
        int itemHeight = 0;
        if (o instanceof Contact)
        {
            final Contact contact = (Contact)o;
            int n3 = this.itemHeight;
            final ChatSession info;
            if ((info = this.findInfo(contact)) != null && info.hasPending())
            {
                if (!b) {
                    Toolkit.fillArea(graphics, this.image, n, n2, this.width, n3);
                }
                n3 = this.drawMessage(graphics, contact, n, n2, b);
            }
            itemHeight = n3;
        }
        else if (o instanceof String)
        {
            itemHeight = getRowHeight();
        }
        else if (o instanceof Notification)
        {
            itemHeight = this.itemHeight;
        }
        return itemHeight;
    }

    /**
     * The blink state flips once each time the shared timer expires, which makes unread chat icons
     * flash.
     */
    protected final boolean paintExtra(final Graphics graphics, final int n, final int n2)
    {
        if (MainScreen.blinkTimer.isDue())
        {
            this.blink = !this.blink;
        }
        return super.paintExtra(graphics, n, n2);
    }
}
