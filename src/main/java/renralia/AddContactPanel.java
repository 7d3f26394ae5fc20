package renralia;

import java.util.Vector;

/**
 * The contact form. reset() opens it empty to add a contact: by number (its public profile is
 * looked up first and gives the name when none is typed), by e-mail (an invitation is sent) or by
 * phone only. setContact opens it on a contact to edit it, or to add a contact that is not yet
 * on the list (flag 1).
 */
public final class AddContactPanel extends Window implements PersonListener {

    private Session session;
    private MainScreen mainScreen;

    // null while adding a new contact
    private Chat edited = null;
    // the number whose profile is looked up before it is added, 0 when none
    private int pendingUin = 0;

    private FormItem header;
    private FormItem titleLabel;
    private FormItem commands;
    private TextRowItem list;

    private FormItem numberField;
    private FormItem nameField;
    private FormItem mobileField;
    private FormItem phoneField;
    private FormItem emailField;
    private FormItem ignoreToggle;

    private int rowHeight;
    private int listHeight;

    public AddContactPanel(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();
        // Row height is the font height plus a quarter, e.g. 16 gives 20.
        rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);

        commands = FormItem.createTextSoftkeyBar(AppConstants.saveContactMenuText, null, AppConstants.cancelMenuText);
        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        header.setImage(AppConstants.topMenuBackground);
        titleLabel = FormItem.createLabel(AppConstants.addNewContactMenuText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0L));
        header.children.addElement(titleLabel);

        // The list takes the height left between the header and the soft-key bar. onShow computes
        // it again.
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list = new TextRowItem(-1, listHeight, 141767475200L);
        list.setColor(AppConstants.skinColors[3]);
        list.setSecondaryColor(AppConstants.skinColors[4]);
        list.setImage(AppConstants.listBackground);

        // input modes: 2 numeric, 3 phone number, 1 e-mail
        numberField = createField(AppConstants.ggNumberText, 10, 2);
        nameField = createField(AppConstants.optionLabelText, 40, 0);
        mobileField = createField(AppConstants.mobilePhoneText, 20, 3);
        phoneField = createField(AppConstants.fixedPhoneText, 20, 3);
        emailField = createField(AppConstants.personalEmailText, 60, 1);
        ignoreToggle = FormItem.createCheckBox(false, AppConstants.ignoreContactOptionText, rowHeight, 0L, 0);
        ignoreToggle.removeFlags(524288L);
        ignoreToggle.addFlags(74625056768L);

        children.addElement(header);
        children.addElement(list);
        selectChild(this, list);
        setMenu(commands);
    }

    private FormItem createField(String label, int max, int mode) {
        FormItem field = FormItem.createLabeledTextField(label, null, max, mode, 10, -1, rowHeight, 0L, 0);
        Widget prompt = field.getSecondChild();
        prompt.removeFlags(524288L);
        prompt.addFlags(4831838208L);
        field.addFlags(68719476736L);
        return field;
    }

    /**
     * Empty form for a new contact.
     */
    public final void reset() {
        edited = null;
        pendingUin = 0;
        titleLabel.setCaption(AppConstants.addNewContactMenuText, -1);
        numberField.getSecondChild().setText(null);
        nameField.getSecondChild().setText(null);
        mobileField.getSecondChild().setText(null);
        phoneField.getSecondChild().setText(null);
        emailField.getSecondChild().setText(null);
        // The list is rebuilt on every open. Only the add form has the number field.
        list.reset();
        list.addWidget(numberField);
        list.addWidget(nameField);
        list.addWidget(mobileField);
        list.addWidget(phoneField);
        list.addWidget(emailField);
        list.focusFirst(this);
    }

    /**
     * The form on a contact; a conference is not edited here (MainScreen opens its own form).
     */
    public final void setContact(Contact c) {
        // Any Contact that is not a Chat throws ClassCastException here.
        edited = (Chat) c;
        pendingUin = 0;
        titleLabel.setCaption(edited.hasFlag(1) ? AppConstants.addContactMenuText : AppConstants.editContactMenuText, -1);
        nameField.getSecondChild().setText(edited.getName());
        mobileField.getSecondChild().setText(edited.getField(ContactField.mobilePhoneKey));
        phoneField.getSecondChild().setText(edited.getField(ContactField.homePhoneKey));
        emailField.getSecondChild().setText(edited.getField(ContactField.emailKey));
        ignoreToggle.setActive(edited.isBlocked());
        list.reset();
        // A contact with no number (uin 0 or less) gets no number row. An existing number is shown
        // but cannot be edited.
        if (edited.getUin() > 0)
            list.addWidget(FormItem.createListEntry(AppConstants.ggNumberText + ": " + edited.getUin(), null, rowHeight));
        list.addWidget(nameField);
        list.addWidget(mobileField);
        list.addWidget(phoneField);
        list.addWidget(emailField);
        list.addWidget(ignoreToggle);
        list.focusFirst(this);
    }

    private static String valueOf(FormItem field) {
        String text = field.getSecondChild().getText();
        // A missing text counts as empty, and surrounding spaces are dropped.
        return text == null ? "" : text.trim();
    }

    // Empty values remove the field.
    private void apply(Chat c) {
        c.setName(valueOf(nameField));
        c.setProperty(ContactField.mobilePhoneKey, valueOf(mobileField));
        c.setProperty(ContactField.homePhoneKey, valueOf(phoneField));
        c.setProperty(ContactField.emailKey, valueOf(emailField));
        // The ignore toggle is only on the edit form, so it is applied only when editing.
        if (edited != null)
            c.setKind(ignoreToggle.activeState() ? 1 : 0);
    }

    private void save() {
        if (edited != null) {
            apply(edited);
            store(edited);
            return;
        }
        String number = valueOf(numberField);
        String email = valueOf(emailField);
        // A typed number takes precedence over an e-mail, and an e-mail over the phone fields.
        if (number.length() > 0) {
            // Zero or less, including the -1 default given here, is refused below.
            int uin = DateTextUtil.parseIntOr(number, -1);
            Chat known;
            if (uin <= 0) {
                MainScreen.showMessage(AppConstants.enterGgNumberText);
            } else if (uin == session.getCurrentUin()) {
                MainScreen.showMessage(AppConstants.cantTalkToSelfText);
            } else if ((known = session.getContactById(uin)) != null && !known.hasFlag(1)) {
                MainScreen.showMessage(AppConstants.contactExistsText);
            } else {
                // profile lookup first; onPersonLoaded adds the contact
                pendingUin = uin;
                MainScreen.showProgress(AppConstants.loadingText);
                session.getPersonClient().requestPerson(this, uin);
            }
        } else if (email.length() > 0) {
            if (LinkOpener.isEmail(email) == false) {
                MainScreen.showMessage(AppConstants.invalidEmailText);
                return;
            }
            // A null answer leaves the form open and sends nothing.
            String text = MainScreen.promptInput(AppConstants.sendInvitationMenuText, AppConstants.invitationMsgText, 0);
            if (text != null) {
                session.getInvitationService().sendEmailInvitation(email, text);
                close();
            }
        } else if (valueOf(mobileField).length() > 0 || valueOf(phoneField).length() > 0) {
            // a contact without a number (flag 8 after refreshState)
            Chat contact = new Chat();
            apply(contact);
            contact.refreshState();
            store(contact);
        } else {
            MainScreen.showMessage(AppConstants.fillOneFieldText);
        }
    }

    /**
     * A new contact, or one not yet on the list, is registered and taken onto the list; a listed
     * contact's changes are stored.
     */
    private void store(Chat contact) {
        // New contacts and flag-1 contacts are registered. Listed contacts are updated by their
        // uin.
        if (edited == null || contact.hasFlag(1)) {
            session.registerContact(contact);
            if (contact.hasFlag(1))
                session.disableContactFlag(contact);
        } else {
            session.updateContactEntry(contact.getUin(), contact);
        }
        close();
    }

    protected final void onShow() {
        // Recomputed on each show so the list fills whatever height the window has then.
        listHeight = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight());
        list.setRequestedHeight(listHeight);
    }

    protected final void onKeyPressed(Widget sender, int key) {
        if (sender == commands) {
            // Key 1 is the save soft key and key 2 the cancel one, in the order the bar was built.
            if (key == 1) {
                save();
            } else if (key == 2) {
                close();
            }
        }
    }

    private void close() {
        // Clearing pendingUin makes onPersonLoaded drop a profile answer that arrives after the
        // form is closed.
        edited = null;
        pendingUin = 0;
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }

    /**
     * @see PersonListener#onPersonsLoaded(Vector)
     */
    public final void onPersonsLoaded(Vector persons) {
    }

    /**
     * The looked-up profile of the number being added (null when it has none): its label names
     * the contact unless a name was typed.
     */
    public final void onPersonLoaded(PersonInfo info) {
        // The form's state is read and changed here, so the toolkit lock is held.
        synchronized (Toolkit.getLock()) {
            // Answers are dropped when nothing is pending or when they are for another number. A
            // null profile still adds the contact.
            if (pendingUin <= 0 || (info != null && !String.valueOf(pendingUin).equals(info.id)))
                return;
            MainScreen.hideProgress();
            // This may return an existing flag-1 contact, which store then registers.
            Chat contact = session.getOrAddContact(pendingUin, 0);
            apply(contact);
            // The profile label is used only when the contact still has no name after the typed
            // values are applied.
            if (contact.getName() == null && info != null)
                contact.setName(info.label);
            store(contact);
        }
    }
}
