/*
 * Draws a contact list where each chat row shows a status icon, the display name, an optional
 * right-edge indicator and the description. When the selection rests on one row for more than half
 * a second, that row grows to show the full wrapped description. setSelectedIndex records the
 * time, paintExtra sees the delay pass, sets refreshPending and asks for a relayout, and
 * measureItem and paintUser then add the description height. blinkState, toggled by MainScreen's
 * timer, swaps in a typing icon for chats whose session is typing. Commands 16 and 3 report chats
 * with kind 1 and form items with kind 2.
 */
package renralia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserList extends TextRowItem {

	/**
	 * Wrapped description height plus one, computed in paintUser and reused by drawItemContent so
	 * both use the same expanded row height.
	 */
	private int descriptionHeight = 0;
	/**
	 * While true, a chat whose session is typing shows the typing icon instead of its status icon.
	 */
	private boolean blinkState = false;
	/**
	 * Time of the last selection change, where the half-second delay starts.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Set once the delay has passed and the relayout was requested; cleared when the selection
	 * moves.
	 */
	private boolean refreshPending = false;

	private UserList(int viewMode, int width, long flags) {
		super(-1, width, flags);
		Toolkit.measureChar('X', 0);
		children = null;
	}

	public static final UserList create(Session session, SelectionListener selectionListener, int viewMode, long flags) {
		// Flag 0x100000000 is always added to the caller's flags.
		UserList list = new UserList(-1, viewMode, (0x100000000L | flags));
		list.listener = session;
		list.selectionListener = selectionListener;
		return list;
	}

	public final void addEntry(Contact contact) {
		addUnique(contact);
	}

	public final Contact getSelectedEntry() {
		Object object;
		// Null when the selected item is not a Contact.
		if ((object = itemAt(selectedIndex)) instanceof Contact) {
			return (Contact) object;
		}
		return null;
	}

	public final Chat getSelectedUser() {
		Object object;
		if ((object = itemAt(selectedIndex)) instanceof Chat) {
			return (Chat) object;
		}
		return null;
	}

	protected final int measureItem(Object item, boolean visible) {
		if (item instanceof Chat) {
			Chat user = (Chat) item;
			int h = itemHeight;
			// Extra height applies only when visible is true, the row may show a description and
			// the delay has passed; a wrapped height of 24 adds 25.
			if (visible && (canShowDescription(user)) && shouldBlink()) {
				int textWidth = width - (padding << 1);
				h += measureText(user.description, textWidth, 3) + 1;
			}
			return h;
		}
		return super.measureItem(item, visible);
	}

	protected final boolean isSelectable(Object item) {
		// Only chats and form items can take the selection.
		if (!(item instanceof Chat) && !(item instanceof FormItem)) {
			return false;
		}
		return true;
	}

	public final void setSelectedIndex(Window owner, int index) {
		int old = selectedIndex;
		super.setSelectedIndex(owner, index);
		// The delay restarts only when the index really changes, so selecting the same row again
		// keeps an expanded description open.
		if (old != selectedIndex) {
			lastUpdateTime = System.currentTimeMillis();
			refreshPending = false;
		}
	}

	public final void restoreState(ItemState selectedItemState) {
		boolean blinking = refreshPending;
		boolean done = false;
		if (selectedItemState != null) {
			if (selectedItemState.item instanceof Chat) {
				Chat target = (Chat) selectedItemState.item;
				for (int i = 0; i < itemCount(); i++) {
					Object object;
					if ((object = itemAt(i)) instanceof Chat) {
						if (target.isSameAs((Chat) object)) {
							setSelectedIndex(null, i);
							done = true;
						}
					}
				}
				// A stored scroll position is restored even when the chat was found, and that also
				// counts as restored.
				if (selectedItemState.index >= 0) {
					firstVisible = selectedItemState.index;
					done = true;
				}
			}
		}
		if (!done) {
			super.restoreState(selectedItemState);
		}
		// For a row that was expanded, the clock is set back 501 ms so shouldBlink is already true
		// and the next paintExtra expands the restored selection again.
		if (blinking) {
			lastUpdateTime = System.currentTimeMillis() - 501;
			refreshPending = false;
		}
	}

	// The selected row is brought into view again at its current height and the list relaid out.
	private void resetItem() {
		focusIndex(null, selectedIndex);
		flags |= 0x1800000L;
	}

	// The description is expanded once the selection has rested for more than half a second.
	private boolean shouldBlink() {
		return ((refreshPending) || (getTouchState() == 1))
				&& (System.currentTimeMillis() - lastUpdateTime) > 500;
	}

	private boolean canShowDescription(Chat user) {
		// Needs the list flag 72057594037927936 clear, a non-zero session state, media enabled and
		// a non-empty description.
		return (!hasFlags(72057594037927936L)) && (Session.getState() != 0) && Session.mediaEnabled
				&& user.description != null && user.description.length() > 0;
	}

	private ChatSession findOwnerGroup(Contact user) {
		return listener == null ? null : listener.findSessionById(user.getNumber());
	}

	private int measureText(String s, int width, int flags) {
		// Only the low 16 bits of the measured result are used as the height.
		return measureWrappedText(s, width, 3, 0) & 0xFFFF;
	}

	private int paintUser(Graphics g, Chat user, int x, int y, boolean selected) {
		// ty is the vertical centre of the standard row, used for icons, and textY centres one
		// font line on it.
		int tx = x + padding, ty = y + (itemHeight >> 1), textY = ty - (fontHeight >> 1), right = width - padding;
		int textWidth = width - (padding << 1), h = itemHeight;
		boolean canShowDescription = canShowDescription(user);
		boolean shouldBlink = shouldBlink();
		if (selected && canShowDescription && shouldBlink) {
			descriptionHeight = measureText(user.description, textWidth, 3) + 1;
			h += descriptionHeight;
		}
		drawCursor(g, x, y, h, selected);
		drawSeparator(g, x, (y + h));
		Image icon = null;
		// Icon order: disconnected, blocked, typing during the blink's on phase, then status
		// unless contact flag 1024 is set, with icon 3 for a uin below -1.
		if (!listener.isConnected()) {
			icon = AppConstants.statusIcons[13];
		} else if (user.isBlocked()) {
			icon = AppConstants.statusIcons[10];
		} else {
			ChatSession conversation = findOwnerGroup(user);
			if (blinkState && conversation != null && conversation.isTyping()) {
				icon = AppConstants.statusIcons[4];
			} else if (!user.hasFlag(1024)) {
				if (user.getUin() < -1) {
					icon = AppConstants.statusIcons[3];
				} else {
					icon = AppConstants.getStatusIcon(user.status);
				}
			}
		}
		// ix moves past the icon's returned width plus padding.
		int ix = tx + (ItemList.drawIcon(g, icon, tx, ty) + padding);
		if (!hasFlags(36028797018963968L)) {
			int ix2 = right;
			Image indicator = null;
			// With this flag only contacts flagged 0x4000 get icon 61; otherwise icon 11 or 12
			// shows online and unblocked or not.
			if (hasFlags(144115188075855872L)) {
				if (user.hasFlag(0x4000)) {
					indicator = Toolkit.ICONS[61];
				}
			} else {
				indicator = AppConstants.statusIcons[(user.isOnline() && !user.isBlocked()) ? 11 : 12];
			}
			if (indicator != null) {
				ix2 = right - indicator.getWidth();
				g.drawImage(indicator, ix2, ty - (indicator.getHeight() >> 1), (Graphics.TOP | Graphics.LEFT));
			}
			// right becomes the indicator's left edge, e.g. 230 and a 16-wide icon give 214; with
			// no indicator it is unchanged.
			right -= right - ix2;
		}
		// ix moves past the drawn name, where an unexpanded description is scrolled in the
		// remaining width.
		ix = ix
				+ ((Toolkit.drawStringWrapped(g, user.getDisplayName(), 1, color, ix, textY, (right
						- ix))) + padding);
		if (canShowDescription) {
			if (selected && shouldBlink) {
				// The expanded description is drawn below the standard row at full inner width.
				drawWrappedText(g, user.description, x + padding, (y + itemHeight), textWidth, 3, 0);
			} else {
				if (user.description != null && user.description.length() > 0) {
					paintScrolledText(g, user.description, 0, secondaryColor, ix, textY, (right - ix));
				}
			}
		}
		return h;
	}

	protected final int drawWidget(Graphics g, FormItem widget, int x, int y, boolean selected) {
		// Form items are drawn one padding lower and reported with padding above and below.
		return super.drawWidget(g, widget, x, (y + padding), selected) + (padding << 1);
	}

	protected final int drawObject(Graphics g, Object item, int x, int y, boolean selected) {
		if (item instanceof Chat) {
			return paintUser(g, (Chat) item, x, y, selected);
		}
		return super.drawObject(g, item, x, y, selected);
	}

	protected final int drawItemContent(Graphics g, Object item, int x, int y, boolean selected) {
		if (item instanceof Chat) {
			Chat user = (Chat) item;
			boolean canShowDescription = canShowDescription(user);
			int h = itemHeight;
			if (selected && canShowDescription && shouldBlink()) {
				// Uses the height cached by the last paintUser, so it lags until the row has been
				// painted expanded.
				h += descriptionHeight;
			}
			ChatSession conversation;
			if ((conversation = findOwnerGroup(user)) != null) {
				// Only rows whose session is typing are repainted here, with the background filled
				// unless the row is selected.
				if (conversation.isTyping()) {
					if (!selected) {
						Toolkit.fillArea(g, image, x, y, width, h);
					}
					h = paintUser(g, user, x, y, selected);
				}
			}
			return h;
		}
		return super.drawItemContent(g, item, x, y, selected);
	}

	protected final boolean paintExtra(Graphics g, int w, int h) {
		// The first paint after the delay asks for one relayout; refreshPending stops it from
		// repeating.
		if (!refreshPending && shouldBlink()) {
			resetItem();
			refreshPending = true;
		}
		// blinkState flips each time the shared timer is due, giving the typing icon's on and off
		// phases.
		if (MainScreen.blinkTimer.isDue()) {
			blinkState = !blinkState;
		}
		return super.paintExtra(g, w, h);
	}

	protected final boolean handleCommand(int c, int index) {
		boolean selected = false;
		// With no listener nothing is reported and false is returned.
		if (selectionListener != null) {
			Object item;
			if ((item = super.itemAt(index)) instanceof Chat) {
				if (c == 16 || c == 3) {
					selectionListener.onSelect(this, 1, item);
					selected = true;
				}
			} else if (item instanceof FormItem) {
				FormItem widget = (FormItem) item;
				// A form item with flag 1 is reported for any command.
				if (c == 16 || c == 3 || widget.hasFlags(1L)) {
					selectionListener.onSelect(this, 2, item);
					selected = true;
				}
			}
		}
		return selected;
	}
}
