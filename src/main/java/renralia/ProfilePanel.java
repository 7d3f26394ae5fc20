/*
 * Shows one person's profile as a list of data rows and link rows, under a softkey bar chosen by
 * whether the number is a listed contact. setContact and setProfile both go through show, which
 * drops any earlier directory data and calls rebuild. setContact also asks the person client for
 * the profile, and an accepted reply in onPersonLoaded rebuilds the list with the richer data. The
 * links table, refilled on each rebuild, maps each link row to the address that onKeyPressed
 * opens. close forgets the chat and returns to the main screen.
 */
package renralia;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A contact's public profile: its directory data and its links (phone, e-mail, web page, profile
 * page), each link a row that opens it. setContact shows a contact of the list and asks the
 * directory for its profile; setProfile shows a directory entry, which can then be added.
 */
public final class ProfilePanel extends Window implements PersonListener {

    private Session session;
    private MainScreen mainScreen;

    private Chat chat = null;
    /**
     * Directory entry for the shown number: null until onPersonLoaded accepts a reply, and reset
     * by every show, so data from an earlier contact never appears under a new one.
     */
    private PersonInfo person = null;

    private FormItem header;
    private FormItem titleLabel;
    private TextRowItem list;

    /**
     * show picks one of these two bars. Key 1 on the first opens the options popup, and key 1 on
     * the second adds the entry as a contact.
     */
    private FormItem contactCommands;
    private FormItem profileCommands;
    private FormItem writeItem;
    private FormItem editItem;
    private FormItem removeItem;

    // link row -> address it opens
    private Hashtable links = new Hashtable(5);

    private int rowHeight;
    private int listHeight;

    public ProfilePanel() {
        session = Session.getInstance();
        mainScreen = MainScreen.getInstance();
        // Rows are a quarter taller than the font: a 16-pixel font gives 16 + (16 >> 2) = 20.
        rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

        contactCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.backMenuText);
        profileCommands = FormItem.createTextSoftkeyBar(AppConstants.addContactMenuText, null, AppConstants.backMenuText);

        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        header.setImage(AppConstants.topMenuBackground);
        titleLabel = FormItem.createLabel(AppConstants.contactInfoMenuText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0L));
        header.children.addElement(titleLabel);

        // The list gets what the title bar, header and command bar leave of the window; onShow
        // repeats this each time the window is shown.
        listHeight = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + header.getRequestedHeight() + contactCommands.getRequestedHeight());
        list = new TextRowItem(-1, listHeight, 141767475200L);
        list.setColor(AppConstants.skinColors[3]);
        list.setSecondaryColor(AppConstants.skinColors[4]);
        list.setImage(AppConstants.listBackground);

        writeItem = FormItem.createListEntry(AppConstants.writeMessageMenuText, AppConstants.menuIcons[36], rowHeight);
        editItem = FormItem.createListEntry(AppConstants.editContactMenuText, AppConstants.menuIcons[23], rowHeight);
        removeItem = FormItem.createListEntry(AppConstants.removeContactMenuText, AppConstants.menuIcons[20], rowHeight);

        children.addElement(MainScreen.titleBar);
        children.addElement(header);
        children.addElement(list);
        selectChild(this, list);
        setMenu(contactCommands);
    }

    /**
     * A contact of the list: its data now, its public profile once the directory answers.
     */
    public final void setContact(Chat c) {
        show(c);
        // Only a positive number is looked up in the directory; otherwise the list keeps just the
        // contact's own fields.
        if (c.getUin() > 0)
            session.getPersonClient().requestPerson(this, c.getUin());
    }

    /**
     * A directory entry (a search result, or a number whose profile MainScreen has requested).
     */
    public final void setProfile(Chat c) {
        show(c);
    }

    private void show(Chat c) {
        chat = c;
        person = null;
        // For a positive number this is the contact list's own entry (null when the number is not
        // listed); otherwise it is the chat itself.
        Chat listed = c.getUin() > 0 ? session.getContactById(c.getUin()) : c;
        // The contact bar is used only for a listed entry without flag 1; an unlisted number or a
        // flagged entry gets the add-contact bar.
        setMenu(listed != null && !listed.hasFlag(1) ? contactCommands : profileCommands);
        rebuild();
    }

    /**
     * Fills the list: the data that is set, then one row per link that is set.
     */
    private void rebuild() {
        // Clearing first lets addLink put the link heading before the first link again, and drops
        // rows from the last rebuild from the lookup.
        links.clear();
        list.reset();
        // The directory label wins once a profile has arrived; before that the contact's display
        // name is used.
        String name = person != null && person.label != null ? person.label : chat.getDisplayName();
        titleLabel.setCaption(name, -1);

        list.addRow(AppConstants.optionGroupPublicDataText);
        addData(AppConstants.ggNumberText, chat.getUin() > 0 ? String.valueOf(chat.getUin()) : null);
        // With directory data the rows come from person, and gender is numeric (1 or 2). Without
        // it they come from the contact's fields, which give fewer rows and code gender as "f" or
        // "m". Any other gender value maps to null, and addData then skips the row.
        if (person != null) {
            addData(AppConstants.optionNickNameText, person.nick);
            addData(AppConstants.optionFirstNameText, person.firstName);
            addData(AppConstants.optionLastNameText, person.lastName);
            addData(AppConstants.optionCityText, person.city);
            addData(AppConstants.optionBirthText, formatDate(person.birth));
            addData(AppConstants.optionGenderText, person.gender == 1 ? AppConstants.optionGenderFemaleText
                    : person.gender == 2 ? AppConstants.optionGenderMaleText : null);
            addData(AppConstants.optionEducationText, person.education);
            addData(AppConstants.optionProfessionText, person.profession);
        } else {
            addData(AppConstants.optionNickNameText, chat.getField(ContactField.nickNameKey));
            addData(AppConstants.optionFirstNameText, chat.getField(ContactField.firstNameKey));
            addData(AppConstants.optionCityText, chat.getField(ContactField.cityKey));
            addData(AppConstants.optionBirthText, formatDate(chat.getField(ContactField.birthKey)));
            String gender = chat.getField(ContactField.genderKey);
            addData(AppConstants.optionGenderText, gender.equals("f") ? AppConstants.optionGenderFemaleText
                    : gender.equals("m") ? AppConstants.optionGenderMaleText : null);
        }

        String phone = chat.getField(ContactField.mobilePhoneKey);
        // The address is built before addLink checks the value, but when the phone is null or
        // empty addLink returns before storing it, so "tel:null" never reaches the table.
        addLink(AppConstants.optionPhoneText, AppConstants.menuIcons[16], phone, "tel:" + phone);
        String home = chat.getField(ContactField.homePhoneKey);
        addLink(AppConstants.fixedPhoneText, AppConstants.menuIcons[17], home, "tel:" + home);
        String email = chat.getField(ContactField.emailKey);
        addLink(AppConstants.optionEmailText, AppConstants.menuIcons[15], email, "mailto:" + email);
        // A web address from the directory replaces the contact's stored one.
        String www = person != null && person.wwwUrl != null ? person.wwwUrl : chat.getField(ContactField.wwwAddressKey);
        addLink(AppConstants.optionWwwText, AppConstants.menuIcons[14], www, www);
        // The profile page link appears only for a positive number whose chat has flag 2.
        String page = chat.hasFlag(2) && chat.getUin() > 0 ? Session.formatVoiceGateway(chat.getUin()) : null;
        addLink(AppConstants.profileMenuText, AppConstants.menuIcons[21], page, page);

        list.focusFirst(this);
        markDirty();
    }

    private void addData(String caption, String value) {
        // Null and empty values add no row, so missing fields leave no blank lines.
        if (value != null && value.length() > 0)
            list.addWidget(FormItem.createListEntry(caption + ": " + value, null, rowHeight));
    }

    private void addLink(String caption, Image icon, String value, String url) {
        if (value == null || value.length() == 0)
            return;
        // The table is empty only before the first link of this rebuild, so the heading appears at
        // most once.
        if (links.isEmpty())
            list.addRow(AppConstants.openLinkMenuText);
        FormItem row = FormItem.createListEntry(caption + ": " + value, icon, rowHeight);
        // The row object itself is the key; onKeyPressed finds the address by looking up the
        // widget that sent the key.
        links.put(row, url);
        list.addWidget(row);
    }

    // "1980-05-17..." gives "17.5.1980"; anything unparsable is shown as it is.
    private static String formatDate(String iso) {
        long time;
        // A parse result of zero or less counts as a failure, so the raw text is shown.
        if (iso == null || iso.length() == 0 || (time = DateTextUtil.parseIsoDate(iso)) <= 0L)
            return iso;
        return DateTextUtil.getDayOfMonth(time) + "." + DateTextUtil.getMonth(time) + "." + DateTextUtil.getYear(time);
    }

    protected final void onShow() {
        // The height is computed again here with the current window size, using the same sum as
        // the constructor.
        listHeight = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + header.getRequestedHeight() + contactCommands.getRequestedHeight());
        list.setRequestedHeight(listHeight);
    }

    protected final void onKeyPressed(Widget sender, int key) {
        // Key 3 on a mapped row opens its address. tel: addresses go through Toolkit.openLink, and
        // a false return shows the cannot-call message; every other address goes to LinkOpener
        // with the midlet.
        if (key == 3 && links.containsKey(sender)) {
            String url = (String) links.get(sender);
            if (url.startsWith("tel:")) {
                if (Toolkit.openLink(url) == false)
                    MainScreen.showMessage(AppConstants.cannotCallText);
            } else {
                LinkOpener.open(Toolkit.getMidlet(), url);
            }
        } else if (sender == contactCommands && key == 1) {
            showOptions();
        } else if (sender == profileCommands && key == 1) {
            // the directory entry becomes a contact: the add form opens with its number and label
            Chat contact = session.getOrAddContact(chat.getUin(), 0);
            if (contact.getName() == null)
                contact.setName(person != null && person.label != null ? person.label : chat.getName());
            // close clears chat, which is why the contact was fetched first; it also sets the main
            // screen as the pending window before editContact opens the form.
            close();
            mainScreen.editContact(contact);
        } else if ((sender == contactCommands || sender == profileCommands) && key == 2) {
            close();
        }
    }

    private void showOptions() {
        FormItem top = FormItem.createColumn(0, 0L);
        top.children.addElement(writeItem);
        top.children.addElement(editItem);
        top.children.addElement(removeItem);
        Window popup = Window.createItemPopup(0, 0, -1, -1, top, null);
        popup.setChoice(writeItem);
        // The popup starts on writeItem, and the call hands back the chosen item, which is then
        // compared with the three entries.
        FormItem selected = Toolkit.runWindowWithResult(popup, getMenu(), 65536);
        // The chat is copied before close() nulls it, because the chosen action still needs it.
        Chat c = chat;   // close() forgets the shown contact
        if (selected == writeItem) {
            close();
            mainScreen.openContact(c);
        } else if (selected == editItem) {
            close();
            mainScreen.editContact(c);
        } else if (selected == removeItem) {
            // The panel stays open when removeContact returns false, so the profile is still
            // shown.
            if (mainScreen.removeContact(c))
                close();
        }
    }

    private void close() {
        // person is left as it is; the next show resets it.
        chat = null;
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }

    /**
     * @see PersonListener#onPersonsLoaded(Vector)
     */
    public final void onPersonsLoaded(Vector persons) {
    }

    /**
     * The profile of the shown number; a reply for another number (or none) changes nothing.
     */
    public final void onPersonLoaded(PersonInfo info) {
        // Holding Toolkit's lock keeps this rebuild from running alongside other code that takes
        // the same lock.
        synchronized (Toolkit.getLock()) {
            // The number is compared as text: uin 12345 matches id "12345" but not "012345". After
            // close, chat is null and any late reply is ignored.
            if (info != null && chat != null && String.valueOf(chat.getUin()).equals(info.id)) {
                person = info;
                rebuild();
            }
        }
    }
}
