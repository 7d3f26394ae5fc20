/*
 * Drives a three-level browser over one list widget. Each open step sets level, clears the list to
 * a loading row and sends a request. The matching callback fills the list only while level still
 * matches, so a late reply for a level already left is dropped. Fetched interlocutors and
 * conversations are kept, so the back key redraws the previous level without asking again.
 * Conversations come in pages, and the last one held is the cursor for the next page. Callbacks
 * take Toolkit's lock before touching this shared state.
 */
package renralia;

import java.util.Vector;

/**
 * The conversation archive: the interlocutors, then one interlocutor's conversations by day, then
 * one conversation's messages. Conversations can be removed. ConversationClient answers on its
 * request thread.
 */
public final class ArchivePanel extends Window implements ConversationCallback, SelectionListener {

    // the server's page of conversations
    private static final int PAGE = 15;

    private Session session;
    private MainScreen mainScreen;

    private ArchiveList list;
    private FormItem header;
    private FormItem titleLabel;
    private FormItem commands;
    private FormItem moreItem;
    private FormItem refreshItem;
    private FormItem removeItem;

    // 0 interlocutors, 1 conversations of one interlocutor, 2 messages of one conversation
    int level = 0;
    Interlocutor interlocutor = null;
    private ConversationInfo conversation = null;
    /**
     * The conversation whose removal request is under way; onFetched drops it from conversations.
     */
    private ConversationInfo removed = null;
    private Vector interlocutors = new Vector();
    private Vector conversations = new Vector();
    /**
     * Set from the size of each conversations reply, and cleared as soon as the next page is asked
     * for.
     */
    private boolean morePending = false;

    private int listHeight;

    public ArchivePanel(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();
        // A quarter of the font height is added as padding, so a 16-pixel font gives 20-pixel
        // rows.
        int rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

        commands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.backMenuText);
        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        header.setImage(AppConstants.topMenuBackground);
        titleLabel = FormItem.createLabel(AppConstants.archiveTitleText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0L));
        header.children.addElement(titleLabel);

        // The list takes whatever height the header and soft-key bar leave of the window.
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list = ArchiveList.create(session, this, listHeight, 0L);
        list.setColor(AppConstants.skinColors[3]);
        list.setSecondaryColor(AppConstants.skinColors[4]);
        list.setImage(AppConstants.listBackground);

        moreItem = FormItem.createSizedLabel(AppConstants.moreResultsMenuText, -1, rowHeight, 70369281703937L, 1);
        refreshItem = FormItem.createListEntry(AppConstants.refreshArchiveMenuText, AppConstants.menuIcons[38], rowHeight);
        removeItem = FormItem.createListEntry(AppConstants.removeArchiveMenuText, AppConstants.menuIcons[20], rowHeight);

        children.addElement(header);
        children.addElement(list);
        selectChild(this, list);
        setMenu(commands);
    }

    /**
     * Opens the archive at its interlocutors.
     */
    public final void open() {
        level = 0;
        interlocutor = null;
        // A fresh vector, so the back key has nothing old to redraw until onInterlocutors replaces
        // it.
        interlocutors = new Vector();
        titleLabel.setCaption(AppConstants.archiveTitleText, -1);
        loading();
        session.getConversationClient().fetchInterlocutors(this);
    }

    private void openInterlocutor(Interlocutor inter) {
        level = 1;
        interlocutor = inter;
        // Conversations of a previous interlocutor are dropped before the first page arrives; a
        // null cursor asks for that first page.
        conversations = new Vector();
        titleLabel.setCaption(inter.endTime, -1);
        loading();
        session.getConversationClient().fetchConversationsInfo(this, inter.id, inter.type, null);
    }

    private void openConversation(ConversationInfo info) {
        level = 2;
        conversation = info;
        // The title is the text the list gives this conversation's row.
        titleLabel.setCaption((String) list.getProperty(info), -1);
        loading();
        session.getConversationClient().fetchMessages(this, info.conversationId);
    }

    private void loading() {
        list.reset();
        // Any earlier placeholder row is cleared before the loading one is set.
        list.setLoading(false, null);
        list.setLoading(true, AppConstants.loadingText);
    }

    private void showEmpty(boolean empty) {
        list.setLoading(false, null);
        // The placeholder row also serves as the empty notice, so an empty level shows the no-data
        // text instead of a blank list.
        if (empty)
            list.setLoading(true, AppConstants.noDataText);
        list.focusFirst(this);
        markDirty();
    }

    private void showInterlocutors() {
        level = 0;
        interlocutor = null;
        titleLabel.setCaption(AppConstants.archiveTitleText, -1);
        list.reset();
        for (int i = 0; i < interlocutors.size(); i++)
            list.onContactSelected((Interlocutor) interlocutors.elementAt(i));
        showEmpty(interlocutors.isEmpty());
    }

    // One row per conversation, labelled by its day; the "more" row while pages may follow.
    private void showConversations() {
        level = 1;
        conversation = null;
        titleLabel.setCaption(interlocutor.endTime, -1);
        list.reset();
        for (int i = 0; i < conversations.size(); i++)
            list.onGroupSelected((ConversationInfo) conversations.elementAt(i));
        if (morePending)
            list.addWidget(moreItem);
        showEmpty(conversations.isEmpty());
    }

    // The name of a person, or the participants of a room (oneself left out).
    private String nameOf(Interlocutor inter) {
        // For a single chat the contact is looked up by its numeric id, falling back to the raw id
        // string when it is not on the list.
        if (inter.type == Interlocutor.TYPE_CHAT) {
            Chat chat = session.getContactById((int) inter.numericId);
            return chat != null ? chat.getDisplayName() : inter.id;
        }
        StringBuffer sb = new StringBuffer();
        int own = session.getCurrentUin();
        for (int i = 0; i < inter.participants.size(); i++) {
            String uin = (String) inter.participants.elementAt(i);
            // An id that does not parse gives 0; it is not looked up and is shown as written.
            // Example: with own number 123 and participants 123 and 456, the result is the name of
            // 456, or 456 itself. If only oneself is listed, the generic conference text is
            // returned.
            int number = DateTextUtil.parseIntOr(uin, 0);
            if (number == own)
                continue;
            Chat chat = number > 0 ? session.getContactById(number) : null;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(chat != null ? chat.getDisplayName() : uin);
        }
        return sb.length() > 0 ? sb.toString() : AppConstants.conferenceChatText;
    }

    // ***** ConversationCallback *****

    /**
     * The list draws an interlocutor by its endTime text, which the reply leaves empty: the
     * name goes there.
     */
    public final void onInterlocutors(Vector found) {
        synchronized (Toolkit.getLock()) {
            if (level != 0)
                return;
            // The name is written into endTime before the list is built, and showConversations
            // later reuses it as the title.
            for (int i = 0; i < found.size(); i++) {
                Interlocutor inter = (Interlocutor) found.elementAt(i);
                inter.endTime = nameOf(inter);
            }
            // The reply vector itself becomes the store that the back key redraws from.
            interlocutors = found;
            showInterlocutors();
        }
    }

    /**
     * A page of conversations of the open interlocutor, appended to those already shown.
     */
    public final void onConversations(Vector found) {
        synchronized (Toolkit.getLock()) {
            if (level != 1)
                return;
            for (int i = 0; i < found.size(); i++) {
                ConversationInfo info = (ConversationInfo) found.elementAt(i);
                boolean known = false;
                // A conversation whose id is already held is skipped, so a page that overlaps the
                // previous one adds no duplicates.
                for (int j = 0; j < conversations.size() && !known; j++)
                    known = ((ConversationInfo) conversations.elementAt(j)).conversationId.equals(info.conversationId);
                if (!known)
                    conversations.addElement(info);
            }
            // A full page of 15 suggests more may follow and keeps the "more" row; a page of 14 or
            // fewer hides it.
            morePending = found.size() >= PAGE;
            showConversations();
        }
    }

    public final void onMessages(Vector messages) {
        synchronized (Toolkit.getLock()) {
            if (level != 2)
                return;
            list.reset();
            for (int i = 0; i < messages.size(); i++)
                list.showMessage((ConversationMessage) messages.elementAt(i), false);
            showEmpty(messages.isEmpty());
        }
    }

    /**
     * The conversation is removed (the server's status is not read).
     */
    public final void onFetched() {
        synchronized (Toolkit.getLock()) {
            conversations.removeElement(removed);
            removed = null;
            // At level 1 or 2 the view returns to the updated conversation list, so removing the
            // open conversation leaves its message view. At level 0 only the stored list changes.
            if (level != 0)
                showConversations();
        }
    }

    // ***** SelectionListener *****

    public final void onSelect(Object source, int type, Object item) {
        if (item instanceof Interlocutor) {
            openInterlocutor((Interlocutor) item);
        } else if (item instanceof ConversationInfo) {
            openConversation((ConversationInfo) item);
        } else if (item == moreItem && conversations.size() > 0) {
            morePending = false;
            session.getConversationClient().fetchConversationsInfo(this, interlocutor.id, interlocutor.type,
                    ((ConversationInfo) conversations.lastElement()).conversationId);
        } else if (type == 3) {
            Toolkit.openLink((String) item);
        }
    }

    /**
     * Recomputed on each show so the list fills the space between the header and the soft-key bar.
     */
    protected final void onShow() {
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list.setRequestedHeight(listHeight);
    }

    protected final void onKeyPressed(Widget sender, int key) {
        if (sender != commands)
            return;
        if (key == 1) {
            showOptions();
        } else if (key == 2) {
            // The back key climbs one level using the stored lists, with no new request; only at
            // the top does it leave the archive.
            if (level == 2) {
                showConversations();
            } else if (level == 1) {
                showInterlocutors();
            } else {
                close();
            }
        }
    }

    private void showOptions() {
        Object selected = list.getSelectedItem();
        // At level 2 the target is the open conversation, and at level 1 the selected row if it is
        // a conversation. Otherwise there is no target, and remove is not offered.
        ConversationInfo target = level == 2 ? conversation
                : selected instanceof ConversationInfo ? (ConversationInfo) selected : null;
        FormItem top = FormItem.createColumn(0, 0L);
        top.children.addElement(refreshItem);
        if (target != null)
            top.children.addElement(removeItem);
        Window popup = Window.createItemPopup(0, 0, -1, -1, top, null);
        popup.setChoice(refreshItem);
        FormItem chosen = Toolkit.runWindowWithResult(popup, getMenu(), 65536);
        // Refresh re-runs the open step of the current level, which clears that level's list and
        // fetches it again.
        if (chosen == refreshItem) {
            if (level == 2)
                openConversation(conversation);
            else if (level == 1)
                openInterlocutor(interlocutor);
            else
                open();
        } else if (chosen == removeItem && MainScreen.confirm(AppConstants.removeConversationQuestionText)) {
            // The target is remembered so that onFetched can drop it once the request returns.
            removed = target;
            session.getConversationClient().fetchConversation(this, target.conversationId);
        }
    }

    private void close() {
        // State is cleared so the next open starts from empty lists.
        level = 0;
        list.reset();
        interlocutors = new Vector();
        conversations = new Vector();
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }
}
