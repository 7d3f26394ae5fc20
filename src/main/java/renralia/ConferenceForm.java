/*
 * Lets the user pick contacts for a conference. After construction, setConference must fill the
 * list, either for a new conference (null) or for an existing one, which shows its members, the
 * contacts that can still join and a leave entry. The choices table links each check box to its
 * contact and is shared by setConference and markChosen. On confirm, the checked contacts are
 * flagged and Session is asked to create the conference or sync the existing one. Cancel, confirm
 * and leave all end in close, which returns to the main screen.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A conference from chosen contacts: for a new one (null) the contacts to start it with, for an
 * existing one its members, the contacts to add and leaving it. The chosen contacts carry flag
 * 16384 until Session sends them (syncEntryContacts, also once the server has created a new
 * conference).
 */
public final class ConferenceForm extends Window {

    private Session session;
    private MainScreen mainScreen;

    // null: a new conference
    private Conference conference = null;

    private FormItem header;
    private FormItem titleLabel;
    private FormItem commands;
    private TextRowItem list;
    private FormItem leaveItem;

    // check box -> contact
    private Hashtable choices = new Hashtable();

    private int rowHeight;
    private int listHeight;

    public ConferenceForm(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();
        // The row height is the font height plus a quarter of it: a 16 px font gives 16 + (16 >>
        // 2) = 20.
        rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        header.setImage(AppConstants.topMenuBackground);
        titleLabel = FormItem.createLabel(AppConstants.conferenceTitleText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0L));
        header.children.addElement(titleLabel);

        commands = FormItem.createTextSoftkeyBar(AppConstants.createConferenceMenuText, null, AppConstants.cancelMenuText);
        // The list gets the window height left over after the header and the softkey bar. onShow
        // recomputes this because setConference swaps in a new bar.
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list = new TextRowItem(-1, listHeight, 141767475200L);
        list.setColor(AppConstants.skinColors[3]);
        list.setSecondaryColor(AppConstants.skinColors[4]);
        list.setImage(AppConstants.listBackground);
        leaveItem = FormItem.createListEntry(AppConstants.leaveChatMenuText, AppConstants.menuIcons[63], rowHeight);

        children.addElement(header);
        children.addElement(list);
        selectChild(this, list);
        setMenu(commands);
    }

    /**
     * Lists the members (an existing conference) and a check box for every other contact that
     * can take part: numbered, on the list, not blocked, not oneself.
     */
    public final void setConference(Conference c) {
        conference = c;
        // Clearing both the table and the list means a reused form keeps no boxes from an earlier
        // conference, since markChosen walks every entry of choices.
        choices.clear();
        list.reset();
        int own = session.getCurrentUin();
        Vector contacts = session.getContacts();
        if (c != null) {
            list.addRow(AppConstants.groupInterlocutorsText);
            for (int i = 0; i < contacts.size(); i++) {
                Chat chat = (Chat) contacts.elementAt(i);
                // Members get plain entries with status icons rather than check boxes, so they
                // never enter choices and markChosen cannot flag them.
                if (c.contains(chat))
                    list.addWidget(FormItem.createListEntry(chat.getDisplayName(), AppConstants.getStatusIcon(chat.status), rowHeight));
            }
        }
        list.addRow(c == null ? AppConstants.groupContactsText : AppConstants.groupNewInterlocutorsText);
        for (int i = 0; i < contacts.size(); i++) {
            Chat chat = (Chat) contacts.elementAt(i);
            // The last condition keeps current members out of the candidate boxes, so no contact
            // is listed twice.
            if (chat.getUin() <= 0 || chat.getUin() == own || chat.hasFlag(1) || chat.hasFlag(4096) || chat.isBlocked()
                    || (c != null && c.contains(chat)))
                continue;
            FormItem box = FormItem.createCheckBox(false, chat.getDisplayName(), rowHeight, 0L, 0);
            box.removeFlags(524288L);
            box.addFlags(74625056768L);
            choices.put(box, chat);
            list.addWidget(box);
        }
        if (c != null)
            list.addWidget(leaveItem);
        list.focusFirst(this);
        titleLabel.setCaption(c == null ? AppConstants.createConferenceMenuText : AppConstants.conferenceTitleText, -1);
        // onKeyPressed compares the sender with this field, so the rebuilt bar must be the one
        // passed to setMenu.
        commands = FormItem.createTextSoftkeyBar(c == null ? AppConstants.createConferenceMenuText : AppConstants.addInterlocutorMenuText,
                null, AppConstants.cancelMenuText);
        setMenu(commands);
    }

    /**
     * Marks the checked contacts (flag 16384); returns how many.
     */
    final int markChosen() {
        // This runs before any marking, so after this call only the boxes checked now receive flag
        // 16384 here.
        session.clearConferenceChoices();
        int count = 0;
        for (Enumeration e = choices.keys(); e.hasMoreElements();) {
            FormItem box = (FormItem) e.nextElement();
            // Only checked boxes count. A return of 0 makes onKeyPressed show a message and leave
            // the form open.
            if (box.activeState()) {
                ((Chat) choices.get(box)).addFlag(16384);
                count++;
            }
        }
        return count;
    }

    protected final void onShow() {
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list.setRequestedHeight(listHeight);
    }

    protected final void onKeyPressed(Widget sender, int key) {
        if (sender == commands) {
            if (key == 1) {
                // Key 1 confirms. With nothing checked, the form stays open; otherwise Session is
                // told, and the form then closes.
                if (markChosen() == 0) {
                    MainScreen.showMessage(AppConstants.fillOneFieldText);
                    return;
                }
                if (conference == null) {
                    // the server answers with the new conference, which Session then fills and opens
                    session.createConference();
                } else {
                    session.syncEntryContacts(conference);
                }
                close();
            } else if (key == 2) {
                close();
            }
        } else if (sender == leaveItem && key == 3) {
            // The conference is copied to a local because close() sets the field to null, and its
            // number is still needed afterwards to close its session.
            Conference left = conference;
            session.refreshEntry(left);
            close();
            mainScreen.closeSession(left.getNumber());
        }
    }

    /**
     * Resetting conference means the form starts as a new conference unless setConference names
     * another one. The main screen is made pending before going back.
     */
    private void close() {
        conference = null;
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }
}
