/*
 * Shows an archive as a scrolling list of contacts, conversation entries and wrapped message
 * bodies. A conversation gets its relative start date stored as a property of the item, and
 * drawObject reads it back as the heading line. A message is wrapped into a TextWrapper whose
 * flags mark draft, sender side and type, and a CellLabel header is attached to it before layout.
 * Commands 16 and 3 are passed to the selection listener with kind 0.
 */
package renralia;

import javax.microedition.lcdui.Graphics;

public final class ArchiveList extends WrappedListView {

	private ArchiveList(int viewMode, int width, long flags) {
		super(-1, width, flags);
	}

	public static final ArchiveList create(Session session, SelectionListener selectionListener, int viewMode, long flags) {
		ArchiveList list = new ArchiveList(-1, viewMode, 416779599872L);
		// The session supplies the server clock for relative dates and the current user id that
		// tells own messages from received ones.
		list.listener = session;
		list.selectionListener = selectionListener;
		return list;
	}

	public final void onContactSelected(Interlocutor data) {
		addUnique(data);
	}

	public final void onGroupSelected(ConversationInfo data) {
		addUnique(data);
		// The date string is stored against the conversation object and cast back to String in
		// drawObject, so it must be set before the item is drawn.
		putProperty(data, DateTextUtil.formatRelativeDate(data.beginTime, listener.serverClock(), AppConstants.monthNames,
				AppConstants.relativeDayNames));
	}

	public final void showMessage(ConversationMessage message, boolean isDraft) {
		// A null message adds nothing to the list.
		if (message == null) {
			return;
		}
		TextWrapper wrapper = TextWrapper.wrap(message.content, TokenMatcher.create(message.attachments),
				EmoticonManager.getInstance(), false);
		// Only one of flags 2 and 4 is set, chosen by isDraft, and flag 8 is added in both cases.
		if (isDraft) {
			wrapper.setFlag(2);
		} else {
			wrapper.setFlag(4);
		}
		wrapper.setFlag(8);
		boolean isPresent;
		// isPresent is false only for senderType 1 with a sender id equal to getCurrentUin(); any
		// other message gets flag 1, e.g. senderType 2 with the same id.
		if ((isPresent = ((message.senderType == 1) && (listener.getCurrentUin() == message.senderNumericId)) ? false
				: true)) {
			wrapper.setFlag(1);
		}
		if (message.messageType == 3) {
			wrapper.setFlag(32);
		}
		CellLabel header = new CellLabel(this);
		header.timeText = DateTextUtil.formatRelativeDate(message.sentTime, listener.serverClock(), AppConstants.monthNames,
				AppConstants.relativeDayNames);
		header.label = message.plainText;
		// The header is stored as a property of the wrapper before the wrapper is laid out into
		// the list.
		putProperty(wrapper, header);
		layoutLines(wrapper);
	}

	protected final int measureItem(Object item, boolean expanded) {
		if (item instanceof ConversationInfo) {
			// With no preview a conversation takes itemHeight; with one it takes two font lines,
			// e.g. fontHeight 12 gives 24.
			if (((ConversationInfo) item).contentPreview == null) {
				return itemHeight;
			}
			return (fontHeight << 1);
		}
		return super.measureItem(item, expanded);
	}

	protected final boolean isSelectable(Object item) {
		if (item instanceof FormItem) {
			return ((FormItem) item).hasFlags(524288L);
		}
		return super.isSelectable(item);
	}

	protected final int drawObject(Graphics g, Object item, int x, int y, boolean selected) {
		int h;
		if (item instanceof Interlocutor) {
			Interlocutor contact = (Interlocutor) item;
			h = drawObject(g, contact.endTime, x, y, selected);
		} else if (item instanceof ConversationInfo) {
			ConversationInfo session = (ConversationInfo) item;
			boolean hasPreview;
			// A preview counts only when non-empty, and the height is raised to itemHeight if
			// smaller, e.g. fontHeight 10 and itemHeight 24 give 24.
			h = (hasPreview = session.contentPreview != null && session.contentPreview.length() > 0) ? (fontHeight << 1)
					: fontHeight;
			if (h < itemHeight) {
				h = itemHeight;
			}
			drawCursor(g, x, y, h, selected);
			drawSeparator(g, x, y + h);
			// The heading is the date string stored by onGroupSelected, inset by padding on both
			// sides.
			Toolkit.drawStringWrapped(g, ((String) getProperty(session)), 1, color,
					(x + padding), y, (width - (padding << 1)));
			if (hasPreview) {
				Toolkit.drawStringWrapped(g, session.contentPreview, 0, secondaryColor, (x + padding), (y + fontHeight),
						(width - (padding << 1)));
			}
		} else if (item instanceof FormItem) {
			// A form item is drawn as selected only when it is also active.
			h = drawWidget(g, ((FormItem) item), x, y, (selected && (((FormItem) item).activeState())));
		} else {
			h = super.drawObject(g, item, x, y, selected);
		}
		return h;
	}

	protected final boolean handleCommand(int c, int index) {
		// Returning false lets the caller handle any other command, or any command when no
		// listener is set.
		if ((selectionListener == null) || ((c != 16) && (c != 3))) {
			return false;
		}
		Object item;
		// With no item at the index the base class handles the command, but true is still
		// returned.
		if ((item = itemAt(index)) != null) {
			selectionListener.onSelect(this, 0, item);
		} else {
			super.handleCommand(c, index);
		}
		return true;
	}
}
