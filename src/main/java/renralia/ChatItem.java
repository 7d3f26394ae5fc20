/*
 * List widget for the chat overview whose rows are Contact entries, Notification entries and plain
 * String rows, drawn with status icons, relative date labels, unread-count badges and a preview of
 * the newest message. The Session set as listener supplies the server clock for dates, the
 * ChatSession found for each contact's number, and the connection state. updateMessage and
 * flagForUpdate switch a contact between the date-label layout and the badge-and-preview layout
 * through flag 512, and both add the contact to the list only once. paintExtra flips a blink flag
 * on the shared blink timer, and drawMessage uses it to alternate a pending icon with the status
 * icon.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem extends TextRowItem
{
    /**
     * Text colour of the unread-count badge; zero until setBadgeColor is called.
     */
    private int badgeColor = 0;
    private int badgeFontHeight;
    /**
     * Toggled by paintExtra; while true, contacts with pending messages show the pending icon
     * instead of their status icon.
     */
    private boolean blink = false;
    /**
     * Width of icon 54 and height of icon 48, used as the horizontal and vertical insets of the
     * badge text.
     */
    private int badgeEdgeWidth;
    private int badgeEdgeHeight;

    public static final ChatItem create(final Session session, final int height, final long flags)
    {
        // The flags argument is ignored; every chat list is built with the same fixed scroll flags,
        // and the constructor passes -1 as the width regardless.
        final ChatItem chatItem = new ChatItem(-1, height, 141901692928L);
        chatItem.listener = session;
        return chatItem;
    }

    private ChatItem(final int width, final int height, final long flags) {
        super(-1, height, flags);
        this.badgeFontHeight = Toolkit.getFontHeight(2);
        this.badgeEdgeWidth = Toolkit.ICONS[54].getWidth();
        this.badgeEdgeHeight = Toolkit.ICONS[48].getHeight();
    }

    public final void flagForUpdate(final Contact contact)
    {
        // Clearing flag 512 switches the row back to the badge-and-preview layout; addUnique keeps
        // the contact from appearing twice.
        contact.clearFlag(512);
        addUnique(contact);
    }

    public final void updateMessage(final Contact contact)
    {
        // 512: the row shows a date label instead of the last message
        contact.addFlag(512);
        addUnique(contact);
        // A time of zero or less stores no date, so drawLabel then draws nothing for this row.
        if (contact.lastMessageTime > 0L)
        {
            putProperty(contact, DateTextUtil.formatRelativeDate(contact.lastMessageTime, this.listener.serverClock(), AppConstants.monthNames, AppConstants.relativeDateNames));
        }
    }

    public final void updateEvent(final Notification notification)
    {
        addUnique(notification);
        if (notification.releaseTime > 0L)
        {
            putProperty(notification, DateTextUtil.formatRelativeDate(notification.releaseTime, this.listener.serverClock(), AppConstants.monthNames, AppConstants.relativeDateNames));
        }
    }

    /**
     * Returns the selected row only when it is a Contact; a selected Notification or String yields
     * null.
     */
    public final Contact getMessage()
    {
        final Object item = itemAt(selectedIndex);
        if (item instanceof Contact)
        {
            return (Contact)item;
        }
        return null;
    }

    public final Notification getEvent()
    {
        final Object item = itemAt(selectedIndex);
        if (item instanceof Notification)
        {
            return (Notification)item;
        }
        return null;
    }

    public final void setBadgeColor(final int badgeColor)
    {
        if (this.badgeColor != badgeColor)
        {
            // The flag bits are set only when the colour actually changes, so repeated calls with
            // the same value leave the flags untouched.
            this.flags |= 0x1800000L;
            this.badgeColor = badgeColor;
        }
    }

    /**
     * Contacts and notifications take the full item height, String rows the shorter row height,
     * and any other object 0.
     */
    protected final int measureItem(final Object item, final boolean selected)
    {
        int itemHeight = 0;
        if (item instanceof Contact)
        {
            itemHeight = this.itemHeight;
        }
        else if (item instanceof String)
        {
            itemHeight = this.rowHeight;
        }
        else if (item instanceof Notification)
        {
            itemHeight = this.itemHeight;
        }
        return itemHeight;
    }

    protected final boolean isSelectable(final Object o)
    {
        // String rows are never selectable, so focus skips them.
        return !(o instanceof String);
    }

    public final void paintItems(final Window window, final int index)
    {
        this.focusIndex(window, index);
    }

    /**
     * Looks up the session by the contact's number; with no listener set it returns null, and
     * every caller checks for that.
     */
    private ChatSession findInfo(final Contact contact) {
        if (this.listener != null) {
            return this.listener.findSessionById(contact.getNumber());
        }
        return null;
    }

    private int drawText(final Graphics graphics, final String s, final int x, final int y, final int maxWidth) {
        // Draws with font 1 in the list colour and returns what Toolkit.drawStringWrapped returns,
        // which callers use as the drawn width.
        return Toolkit.drawStringWrapped(graphics, s, 1, this.color, x, y, maxWidth);
    }

    /**
     * Draws icon 58 centred vertically within the given height, starting at x, and returns the
     * icon width so callers can shift the following text.
     */
    private static int drawIcon(final Graphics graphics, final int x, final int y, final int height) {
        final Image icon = Toolkit.ICONS[58];
        Toolkit.drawImageCentered(graphics, icon, x, y, icon.getWidth(), height);
        return icon.getWidth();
    }

    /**
     * Right-aligns the label so it ends at x right and returns the drawn width, or 0 when the
     * object has no display text.
     */
    private int drawLabel(final Graphics graphics, final Object item, final int right, final int y) {
        int width = 0;
        String s;
        if ((s = (String)this.getProperty(item)) != null) {
            width = Toolkit.drawStringWrapped(graphics, s, 0, this.secondaryColor, right - Toolkit.measureString(s, 0), y, -1);
        }
        return width;
    }

    private int drawMessage(final Graphics g, final Contact contact, final int x, final int y, final boolean focused)
    {
        final int left = x + this.padding;
        final int right = this.width - this.padding;
        final int middleY;
        // middleY is the row's vertical centre; textY places a line of the list font centred on
        // it.
        final int textY = (middleY = y + (this.itemHeight >> 1)) - (this.fontHeight >> 1);
        this.drawCursor(g, x, y, this.itemHeight, focused);
        final int separatorHeight = this.drawSeparator(g, x, y + this.itemHeight);
        int iconWidth = 0;
        // Type 1 contacts get a state icon and type 2 a fixed icon; other types get none, so the
        // name starts at the left padding.
        if (contact.getType() == 1)
        {
            final Chat chat = (Chat)contact;
            Image icon = null;
            // The icon is chosen in this order: offline, blocked, blinking pending, then status. A
            // contact with flag 1024 and nothing pending gets no icon.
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
                    // A number below -1 takes icon 3 in place of the status icon.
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
            iconWidth = ItemList.drawIcon(g, icon, left, middleY);
        }
        else if (contact.getType() == 2)
        {
            iconWidth = ItemList.drawIcon(g, AppConstants.statusIcons[14], left, middleY);
        }
        final int nameX = left + (iconWidth + this.padding);
        // In the date layout the name is clipped so it ends one padding before the right-aligned
        // date.
        if (contact.hasFlag(512))
        {
            final int labelLeft = right - (this.drawLabel(g, contact, right, textY) + this.padding);
            this.drawText(g, contact.getDisplayName(), nameX, textY, labelLeft - nameX);
        }
        else
        {
            final ChatSession info = this.findInfo(contact);
            int badgeSpace = 0;
            // unread counter badge at the right edge
            if (info != null && info.hasPending())
            {
                final String value = String.valueOf(info.getPendingCount());
                // The badge is as wide as the count text plus one edge width on each side plus 1;
                // for example text width 12 with edge width 4 gives 12 + 8 + 1 = 21.
                final int badgeWidth = Toolkit.measureString(value, 2) + (this.badgeEdgeWidth << 1) + 1;
                final int badgeHeight = this.badgeFontHeight + (this.badgeEdgeHeight << 1) + 1;
                final int badgeX = right - badgeWidth;
                // Centres the badge vertically on the row's middle line.
                final int badgeY = middleY - (badgeHeight >> 1);
                Toolkit.drawFramedPanel(g, badgeX, badgeY, badgeWidth, badgeHeight, 47);
                Toolkit.drawStringWrapped(g, value, 2, this.badgeColor, badgeX + this.badgeEdgeWidth, badgeY + this.badgeEdgeHeight, -1);
                badgeSpace = badgeWidth;
            }
            // The name stops one padding before the badge, or before the right edge when no badge
            // is drawn.
            final int nameRight = right - (badgeSpace + this.padding);
            int nameLeft = nameX;
            // An unseen session adds the marker icon at the row's left edge and moves the name
            // right by its width plus padding.
            if (info != null && info.isUnseen())
            {
                nameLeft += drawIcon(g, x, y, this.itemHeight - separatorHeight) + this.padding;
            }
            final int previewX = nameLeft + (this.drawText(g, contact.getDisplayName(), nameLeft, textY, nameRight - nameLeft) + this.padding);
            final int previewWidth = nameRight - this.padding - previewX;
            // latest message of type 1 after the name
            if (info != null && info.messages != null && info.messages.size() > 0)
            {
                final Vector messages = info.messages;
                // Walks from the end, so the newest message with flag 1 is shown; if none has the
                // flag, no preview is drawn.
                for (int i = messages.size() - 1; i >= 0; --i)
                {
                    final Message message = (Message)messages.elementAt(i);
                    if (message.hasFlag(1))
                    {
                        this.paintScrolledText(g, message.label, 0, this.secondaryColor, previewX, textY, previewWidth);
                        break;
                    }
                }
            }
        }
        return this.itemHeight;
    }

    protected final int drawObject(final Graphics graphics, final Object item, final int x, final int y, final boolean focused)
    {
        int height = 0;
        if (item instanceof Contact)
        {
            height = this.drawMessage(graphics, (Contact)item, x, y, focused);
        }
        else if (item instanceof String)
        {
            height = this.paintRow(graphics, (String)item, x, y);
        }
        else if (item instanceof Notification)
        {
            final Notification notification = (Notification)item;
            int textX = x + this.padding;
            final int right = this.width - this.padding;
            final int middleY;
            final int textY = (middleY = y + (this.itemHeight >> 1)) - (this.fontHeight >> 1);
            this.drawCursor(graphics, x, y, this.itemHeight, focused);
            final int separatorHeight = this.drawSeparator(graphics, x, y + this.itemHeight);
            // A notification image shifts the text right by the image width plus padding.
            if (notification.image != null)
            {
                textX += ItemList.drawIcon(graphics, notification.image, textX, middleY) + this.padding;
            }
            // The date label is drawn first so the text can be clipped to end one padding before
            // it.
            final int textRight = right - (this.drawLabel(graphics, notification, right, textY) + this.padding);
            if (notification.isPending())
            {
                textX += drawIcon(graphics, x, y, this.itemHeight - separatorHeight) + this.padding;
            }
            this.drawText(graphics, notification.text, textX, textY, textRight - textX);
            height = this.itemHeight;
        }
        return height;
    }

    protected final int drawItemContent(final Graphics graphics, final Object item, final int x, final int y, final boolean focused)
    {
        int itemHeight = 0;
        if (item instanceof Contact)
        {
            final Contact contact = (Contact)item;
            int rowHeight = this.itemHeight;
            final ChatSession info;
            // Only contacts with pending messages are redrawn here; for an unfocused row the
            // background image is filled first, so the old content is covered.
            if ((info = this.findInfo(contact)) != null && info.hasPending())
            {
                if (!focused) {
                    Toolkit.fillArea(graphics, this.image, x, y, this.width, rowHeight);
                }
                rowHeight = this.drawMessage(graphics, contact, x, y, focused);
            }
            itemHeight = rowHeight;
        }
        else if (item instanceof String)
        {
            // String rows are not redrawn here; only their height is reported.
            itemHeight = getRowHeight();
        }
        else if (item instanceof Notification)
        {
            itemHeight = this.itemHeight;
        }
        return itemHeight;
    }

    protected final boolean paintExtra(final Graphics graphics, final int x, final int y)
    {
        // The blink flag flips at most once per due tick of the shared timer before the base class
        // paints.
        if (MainScreen.blinkTimer.isDue())
        {
            this.blink = !this.blink;
        }
        return super.paintExtra(graphics, x, y);
    }
}
