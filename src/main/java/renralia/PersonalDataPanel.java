/*
 * An editing window for the current user's own profile. The constructor lays out a header and an
 * empty grouped table. loadData shows a loading state and starts an InitThread, which calls
 * initFields to build every field widget from lookup lists and the session's contact channels. The
 * thread then requests the user's own person record with this panel as listener, so onPersonLoaded
 * fills the fields and restores the save menu. onKeyPressed saves the whole form through the
 * person client, closes the window, or adds and replaces email and mobile channels through the
 * channel service, rebuilding the table after each change. The field widgets stay null until
 * initFields has run.
 */
package renralia;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * @see Window
 * @see ProfileLookup
 */
public final class PersonalDataPanel extends Window implements PersonListener {

    /**
     * Supplies the person client, channel service, current uin and server clock used throughout.
     */
    private Session session;

    /**
     * Given to Toolkit as the pending window whenever this panel closes.
     */
    private MainScreen mainScreen = null;

    /**
     * Source of the education and job choice lists read by initFields.
     */
    private ProfileLookup lookups;

    /**
     * Lists the user's contact channels, deletes them and requests tokens for new ones.
     */
    private ChannelService channelService;

    private FormItem headerBar;
    /**
     * Scrollable table that rebuildTable fills with group headings and field rows.
     */
    private TextRowItem mainTable;

    /**
     * Save and cancel softkeys, shown once data has loaded.
     */
    private FormItem saveButton;
    /**
     * Cancel-only softkeys, shown from loadData until onPersonLoaded runs.
     */
    private FormItem backButton;

    /**
     * Except the three date choices, each field is a labelled row whose second child holds the
     * value that onPersonLoaded writes and the save path reads.
     */
    private FormItem nickModeField;
    private FormItem titleLabel;
    private FormItem cityField;
    private FormItem firstNameField;
    private FormItem lastNameField;
    private FormItem emailsField;
    private FormItem mobilesField;
    private FormItem dayField;
    private FormItem monthField;
    private FormItem yearField;
    /**
     * Row holding the birth label and the day, month and year choices.
     */
    private FormItem birthPanel;
    private FormItem genderField;
    private FormItem nicknameField;
    private FormItem homepageField;
    private FormItem educationField;
    private FormItem occupationField;

    /**
     * Row height is 1.25 times the font height, and the spacer is an eighth of it: a font height
     * of 16 gives 16 + 4 = 20 and 2.
     */
    private int rowHeight;
    private int spacerHeight;
    /**
     * Panel height less the header and the softkey bar, recomputed in onShow.
     */
    private int tableHeight;

    /**
     * Channel lists behind the two contact fields. initFields fills them, the key handler edits
     * them, and createContactField draws them.
     */
    private Vector mobileContacts = new Vector(0, 2);
    private Vector emailContacts = new Vector(0, 2);

    public PersonalDataPanel(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();
        lookups = new ProfileLookup(session);
        channelService = session.getChannelService();
        // A font height of 16 gives rowHeight 16 + (16 >> 2) = 20 and spacerHeight 16 >> 3 = 2.
        rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);
        spacerHeight = AppConstants.scaledFontHeight >> 3;

        saveButton = FormItem.createTextSoftkeyBar(AppConstants.saveSettingsMenuText, null, AppConstants.cancelMenuText);
        backButton = FormItem.createTextSoftkeyBar(null, null, AppConstants.cancelMenuText);

        headerBar = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0);
        headerBar.setImage(AppConstants.topMenuBackground);
        
        titleLabel = FormItem.createLabel(AppConstants.profileTitleText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        
        // An empty panel as wide as status icon 3 sits before the title and shifts it right by
        // that width.
        headerBar.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0));
        headerBar.children.addElement(titleLabel);
 
        // For example, a panel height of 320 with a 30-pixel header and a 24-pixel softkey bar
        // leaves 266 for the table.
        tableHeight = getRequestedHeight() - (headerBar.getRequestedHeight()+ saveButton.getRequestedHeight());
        mainTable = new TextRowItem(-1, tableHeight, 141767475200L);
        mainTable.setColor(AppConstants.skinColors[3]);
        mainTable.setSecondaryColor(AppConstants.skinColors[4]);
        mainTable.setImage(AppConstants.listBackground);
        children.addElement(headerBar);
        children.addElement(mainTable);
        
        // focus the table
        selectChild(this, mainTable);
        // The save menu is set here, but loadData swaps it for the cancel-only bar while loading.
        setMenu(saveButton);
    }

    /**
     * Starts loading the panel's fields and data in the background.
     * @see InitThread
     */
    public final void loadData() {
        // During loading only cancel is offered, so save cannot read fields that do not exist yet.
        setMenu(backButton);

        mainTable.setLoading(true, AppConstants.loadingText);

        // The panel is passed twice: once as the panel to build and once as the listener that
        // receives onPersonLoaded.
        InitThread loader = new InitThread(this, this);
        loader.start();
    }
    
    /**
     * Fills the table with all field groups, keeping the current selection.
     */
    private void rebuildTable() {
        // The previous selection is kept so that rebuilding after a contact change leaves the
        // focus on the same row.
        int selectedIndex = -1;

        // On the first build the table is empty, so selectedIndex stays -1 and the first entry is
        // focused instead.
        if (mainTable.itemCount() > 0) {
            selectedIndex = mainTable.getSelectedIndex();
            mainTable.reset();
        }
    
        // Each addRow call opens a group heading, and the widgets added after it belong to that
        // group. Changing the order of these calls moves fields between groups.
        mainTable.addRow(AppConstants.personalDataText);
        mainTable.addWidget(nickModeField);
        mainTable.addWidget(firstNameField);
        mainTable.addWidget(lastNameField);
        mainTable.addWidget(nicknameField);
        
        mainTable.addRow(AppConstants.optionGroupPswRestoreText);
        mainTable.addWidget(emailsField);
        mainTable.addWidget(mobilesField);
        
        mainTable.addRow(AppConstants.optionGroupPublicDataText);
        mainTable.addWidget(birthPanel);
        mainTable.addWidget(genderField);
        mainTable.addWidget(cityField);
        mainTable.addWidget(homepageField);

        mainTable.addRow(AppConstants.optionGroupStatisticDataText);
        mainTable.addWidget(educationField);
        mainTable.addWidget(occupationField);
        
        // restore focus
        if (selectedIndex >= 0) {
            // The group layout is fixed, and a replaced contact field takes its old slot, so the
            // saved index still points at the same row.
            mainTable.focusIndex(this, selectedIndex);
        } else {
            mainTable.focusFirst(this);
        }
    }

    /**
     * Factory for multiple choice item.
     */
    private FormItem createChoiceField(String name, String[] choices) {
        // Choices start at index 0. getPercent on the value child reads the selected index back
        // when saving.
        FormItem field = FormItem.createLabeledChoice(name, 10, choices, 0, 0, rowHeight, 0, 0);
        Widget value = field.getSecondChild();
        // The value child loses the same flag that createTextField removes, and the whole row gets
        // the same flag used for text and contact rows.
        value.removeFlags(524288L);
        value.addFlags(4294967296L);
        field.addFlags(68719476736L);
        return field;
    }

    /**
     * Factory for generic text field.
     * @param  title optional field label
     * @param  size maximum input length (characters)
     * @param  indent currently unused
     */
    private FormItem createTextField(String title, int size, int indent) {
        // A null title picks the unlabelled factory. Every call in this class passes a title, so
        // each text field here is labelled.
        FormItem field;
        
        if (title != null) {
            field = FormItem.createLabeledTextField(title, null, size, 0, 10, -1, rowHeight, 0, 0);
        } else {
            field = FormItem.createLabeledField(null, null, size, 0, 10, -1, rowHeight, 0, 0);
        }
        
        // The flags change as in createChoiceField, except that a different set is added to the
        // value child.
        Widget value = field.getSecondChild();
        value.removeFlags(524288L);
        value.addFlags(4831838208L);
        field.addFlags(68719476736L);
        return field;
    }

    /**
     * Factory for generic contact field.
     */
    private FormItem createContactField(String title, String action, Vector contacts) {
        // draw list of [modifiable] contacts while hijacking last row for "add-new" action
        Widget label = FormItem.createLabel(title, -1, 1125899906842624L, 0);
        // The grid's children, in order, are a spacer at index 0, one row per contact, and a final
        // add-new row.
        FormItem root = FormItem.createGrid(-1, 281474976710656L);
        // The last row's action entry. Because it is not a contact label, the key handler treats
        // it as an add and not a replace.
        LabelItem textbox = new LabelItem(action, rowHeight, 72057663294275584L);
        // An empty panel as wide as the label. Rows after the first use it so their values line up
        // under the first value.
        FormItem container = FormItem.createPanel(label.getRequestedWidth(), 1, 0);
        root.children.addElement(FormItem.createPanel(1, spacerHeight, 0));

        if (contacts.size() > 0) {
            for (int i = 0; i < contacts.size(); ++i) {
                Channel contact = (Channel) contacts.elementAt(i);
                FormItem row = FormItem.createRow(-1, 68719476736L);
                FormItem item;

                // A primary contact is drawn as a plain label. Others are LabelItems, whose
                // getLabel the key handler reads as the old value.
                if (contact.isPrimary()) {
                    item = FormItem.createLabel(contact.value, -1, 36028866275311616L, 0);
                } else {
                    item = new LabelItem(contact.value, -1, 36028866275311616L);
                }

                // Only the first contact row shows the title label.
                row.children.addElement(i == 0 ? label : container);
                row.children.addElement(item);
                row.updateSize();
                root.children.addElement(row);
            }
        }

        FormItem row = FormItem.createRow(-1, 68719476736L);
        // With no contacts the add-new row carries the label, so the title always appears once.
        row.children.addElement(contacts.size() == 0 ? label : container);
        row.children.addElement(textbox);
        row.updateSize();
        root.children.addElement(row);

        // Index 1 is the first row after the spacer: the first contact, or the add-new row when
        // the list is empty.
        root.setSelectedIndex(this, 1);
        // The height is updated only after all rows are added, so it covers every row.
        root.updateHeight();
        return root;
    }

    /**
     * Adds or removes a flag of the given item depending on <code>focused</code>.
     * @param item target item, may be null
     * @param focused whether the flag is set
     */
    private static void setEditable(FormItem item, boolean focused) {
        // Null items are skipped, so this can be called before initFields has built the date
        // choices.
        if (item == null) {
            return;
        }

        // Callers pass true for at most one of the three date choices.
        if (focused) {
            item.addFlags(562949953421312L);
        } else {
            item.removeFlags(562949953421312L);
        }
    }

    /**
     * Recomputes the table height from the panel height.
     */
    protected final void onShow() {
        // Uses the same formula as the constructor, because the panel height may have changed by
        // the time it is shown.
        tableHeight = getRequestedHeight() - (headerBar.getRequestedHeight() + saveButton.getRequestedHeight());
        mainTable.setRequestedHeight(tableHeight);
    }

    /**
     * @see Window#onKeyPressed(Widget, int)
     */
    protected final void onKeyPressed(Widget sender, int key) {
        switch (key) {
        // When the sender has flag 8, only the sender among the three date choices keeps the flag.
        // For example, with monthField as sender, day loses it, month gets it and year loses it;
        // any other sender clears all three.
        case 18:
            if (sender != null && sender.hasFlags(8L)) {
                setEditable(dayField, sender == dayField);
                setEditable(monthField, sender == monthField);
                setEditable(yearField, sender == yearField);
            }
            break;
        case 1:
            if (sender == saveButton) {
                // Text rows are read through their second child, while the date choices are read
                // directly.
                String city = cityField.getSecondChild().getText();
                String firstName = firstNameField.getSecondChild().getText();
                String lastName = lastNameField.getSecondChild().getText();
                String day = dayField.getText();
                String month = monthField.getText();
                String year = yearField.getText();
                String nickname = nicknameField.getSecondChild().getText();
                String homepage = homepageField.getSecondChild().getText();
                String education = educationField.getSecondChild().getText();
                String occupation = occupationField.getSecondChild().getText();
                // get gender
                int gender = genderField.getSecondChild().getPercent() + 1;
                // get nick mode
                boolean nickMode = nickModeField.getSecondChild().getPercent() == 1;

                // every field except the homepage is required
                boolean complete = city != null && city.length() > 0
                        && firstName != null && firstName.length() > 0
                        && lastName != null && lastName.length() > 0
                        && day != null && day.length() > 0
                        && month != null && month.length() > 0
                        && year != null && year.length() > 0
                        && nickname != null && nickname.length() > 0
                        && education != null && education.length() > 0
                        && occupation != null && occupation.length() > 0;

                // If anything is missing, the window stays open with the user's input untouched.
                // Only the homepage may be empty.
                if (!complete) {
                    MainScreen.showMessage(AppConstants.incompleteDataText);
                } else {
                    PersonClient client = session.getPersonClient();
                    PersonInfo person = new PersonInfo();
                    // set uin and own details
                    person.id = String.valueOf(session.getCurrentUin());
                    person.city = city;
                    person.firstName = firstName;
                    person.lastName = lastName;
                    person.nick = nickname;
                    person.wwwUrl = homepage;
                    person.education = education;
                    person.profession = occupation;
                    // formatBirthDate returns an empty string if any part fails to parse.
                    person.birth = formatBirthDate(year, month, day);
                    // Choice index plus one: female (index 0) gives 1 and male gives 2, which
                    // matches onPersonLoaded, where 1 shows female.
                    person.gender = (byte) gender;
                    // True when the second nick choice, the nickname, is selected.
                    person.labelSrc = nickMode;
                    // The progress dialog covers the blocking updatePerson call.
                    MainScreen.showProgress(AppConstants.saveContactsText);

                    boolean failed = false;

                    // A refused update or any exception counts as a failure. The dialog is hidden on
                    // both paths before the outcome is shown.
                    try {
                        // A false result from updatePerson or any exception both set failed. The
                        // window closes only when neither happens.
                        failed = !client.updatePerson(person);
                    } catch (Exception ex) {
                        failed = true;
                    }

                    MainScreen.hideProgress();

                    // exit immediately
                    if (!failed) {
                        close();
                    } else {
                        MainScreen.showMessage(AppConstants.saveFailText);
                    }
                }
            }
            break;

        // The cancel softkey of either bar closes the window without saving.
        case 2:
            if (sender == saveButton || sender == backButton) {
                close();
            }
            break;

            // add or change a contact value
        case 3:
            // The last selectable widget in the contact grid decides the action. A contact label
            // means replace, with its text as the old value; the add-new entry means add. A
            // changed value deletes the old channel first, then requests a token for the new one.
            // Clearing an existing value deletes it without adding anything: old "a" and new ""
            // deletes "a" only.
            if (sender == emailsField) {
                Widget last = emailsField.findLastSelectable();

                if (last != null) {
                    // query for previous contact value (removed first)
                    String oldValue = null;

                    if (last.hasFlags(36028797018963968L)) {
                        oldValue = ((LabelItem) last).getLabel();
                    }

                    String value = MainScreen.promptInput(AppConstants.personalEmailText, oldValue, 1);

                    // create/update only if value is not empty
                    if ((oldValue == null && value != null && value.length() > 0)
                        || (oldValue != null && oldValue.equals(value) == false)) {
                        boolean status = true;
                        // show progress modal
                        MainScreen.showProgress(AppConstants.saveContactsText);

                        try {
                            if (oldValue != null) {
                                // A refused delete leaves status false, which skips the add and
                                // shows the failure message.
                                status = channelService.deleteChannel(oldValue, "email");

                                if (status) {
                                    // update contact views and selection mapping
                                    for (int i = 0; i < emailContacts.size(); ++i) {
                                        Channel contact = (Channel) emailContacts.elementAt(i);

                                        // Only the first matching channel is removed, because the
                                        // loop breaks.
                                        if (contact.value == oldValue) {
                                            emailContacts.removeElementAt(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            if (status && value != null && value.length() > 0) {
                                // create/update item by requesting new token
                                String token = channelService.requestToken(value, "email");
                                // A null token counts as a refusal, so the list grows only when a
                                // token arrives.
                                status = token != null;

                                if (status) {
                                    // The new channel is appended after the existing ones.
                                    emailContacts.addElement(ChannelService.createChannel(value, "email", 0));
                                }
                            }

                            if (status) {
                                // The table holds the old grid object, so the field is rebuilt
                                // from the list and rebuildTable puts the new grid into the same
                                // slot.
                                emailsField = createContactField(AppConstants.personalEmailText, AppConstants.addNewEmailText, emailContacts);
                                rebuildTable();
                            } else {
                                MainScreen.showMessage(AppConstants.saveFailText);
                            }
                        } catch (Exception ex) {
                            // a failed request is told as a refused one
                            MainScreen.showMessage(AppConstants.saveFailText);
                        }

                        // close progress modal
                        MainScreen.hideProgress();
                    }
                }
            } else if (sender == mobilesField) {
                // Same flow as the email branch, using the mobile prompt text, the "mobile"
                // channel type and mobileContacts.
                Widget last = mobilesField.findLastSelectable();

                if (last != null) {
                    // query for previous contact value (removed first)
                    String oldValue = null;

                    if (last.hasFlags(36028797018963968L)) {
                        oldValue = ((LabelItem) last).getLabel();
                    }

                    String value = MainScreen.promptInput(AppConstants.mobilePhoneText, oldValue, 3);
                    // create/update only if value is not empty
                    if ((oldValue == null && value != null && value.length() > 0)
                        || (oldValue != null && oldValue.equals(value) == false)) {
                        boolean status = true;
                        // show progress modal
                        MainScreen.showProgress(AppConstants.saveContactsText);

                        // The progress dialog closes after this block whether the change
                        // succeeded, was refused or threw.
                        try {
                            if (oldValue != null) {
                                status = channelService.deleteChannel(oldValue, "mobile");

                                if (status) {
                                    // update contact views and selection mapping
                                    for (int i = 0; i < mobileContacts.size(); ++i) {
                                        Channel contact = (Channel) mobileContacts.elementAt(i);

                                        if (contact.value == oldValue) {
                                            mobileContacts.removeElementAt(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            if (status && value != null && value.length() > 0) {
                                // create/update item by obtaining new token value
                                String token = channelService.requestToken(value, "mobile");
                                status = token != null;

                                if (status) {
                                    mobileContacts.addElement(ChannelService.createChannel(value, "mobile", 0));
                                }
                            }

                            if (status) {
                                mobilesField = createContactField(AppConstants.mobilePhoneText, AppConstants.addNewPhoneText, mobileContacts);
                                rebuildTable();
                            } else {
                                MainScreen.showMessage(AppConstants.saveFailText);
                            }
                        } catch (Exception ex) {
                            // a failed request is told as a refused one
                            MainScreen.showMessage(AppConstants.saveFailText);
                        }

                        // close progress modal
                        MainScreen.hideProgress();
                    }
                }
            }
            break;
        }
    }

    /**
     * Constructs (iso-formatted) birthdate date string from given arguments.
     *
     * @param  y year
     * @param  m month (where January is 1)
     * @param  d day-of-month
     * @return date in string (iso-date) format
     */
    private String formatBirthDate(String y, String m, String d) {
        // Calendar months count from 0, hence the minus one. Calendar is lenient by default, so
        // 1990, "2", "31" rolls over to March 3, 1990. The time of day is kept from the current
        // time.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(y));
            calendar.set(Calendar.MONTH, Integer.parseInt(m) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d));
            Date birthdate = calendar.getTime();
            // Formats the millisecond value together with the session's server clock.
            return DateTextUtil.formatIsoDate(birthdate.getTime(), session.serverClock());
        } catch (Exception ex) {
            // Any parse or format exception gives an empty birth string, which is then sent as it
            // is.
            return "";
        }
    }

    /**
     * Immediately close panel without saving any changes.
     */
    private void close() {
        // The main screen is made pending before going back, so it is shown next.
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }

    /**
     * @see PersonListener#onPersonsLoaded(Vector)
     * <p>Required method for interface conformance.
     * Currently inactive.
     */
    public final void onPersonsLoaded(Vector entries) {
    }

    /**
     * @see PersonListener#onPersonLoaded(PersonInfo)
     * <p>Fills the fields with the loaded person data.
     */
    public final void onPersonLoaded(PersonInfo person) {
        // With a null person the fields keep their built defaults, but loading still stops and the
        // save menu returns.
        if (person != null) {
            // assign values (i assume lists were alredy initialized)
            nickModeField.getSecondChild().setText(person.labelSrc ? AppConstants.pseudonymNickText : AppConstants.pseudonymNameText);
            cityField.getSecondChild().setText(person.city);
            firstNameField.getSecondChild().setText(person.firstName);
            lastNameField.getSecondChild().setText(person.lastName);
            // The stored birth value is parsed once into milliseconds, then split into text for
            // the three date choices.
            long miliseconds = DateTextUtil.parseIsoDate(person.birth);
            dayField.setText(DateTextUtil.getDayOfMonth(miliseconds));
            monthField.setText(DateTextUtil.getMonth(miliseconds));
            yearField.setText(DateTextUtil.getYear(miliseconds));
            nicknameField.getSecondChild().setText(person.nick);
            homepageField.getSecondChild().setText(person.wwwUrl);
            // Only gender 1 shows female; any other value shows male.
            genderField.getSecondChild().setText(person.gender == 1 ? AppConstants.optionGenderFemaleText : AppConstants.optionGenderMaleText);
            educationField.getSecondChild().setText(person.education);
            occupationField.getSecondChild().setText(person.profession);
        }

        // stop loading indicator and restore menu
        mainTable.setLoading(false, null);
        setMenu(saveButton);
    }

    /**
     * Initializes this panel's fields.
     * @param panel the panel to initialize
     */
    static void initFields(PersonalDataPanel panel) {
        // build array ranges
        String[] monthdays = new String[31];
        // Day and month choices are the numbers as text: "1" to "31" and "1" to "12".
        for (int i = 0; i < monthdays.length; ++i) {
            monthdays[i] = String.valueOf(i+1);
        }

        String[] months = new String[12];
        for (int i = 0; i < months.length; ++i) {
            months[i] = String.valueOf(i+1);
        }

        // The year is clamped to at least 1990, and the list runs from the year before it down to
        // 1900. A clamped 1990 gives 90 entries, "1989" down to "1900".
        int currentYear = DateTextUtil.getField(Session.currentTimeOffset(), Calendar.YEAR);
        if (currentYear < 1990) currentYear = 1990;
        String[] years = new String[currentYear - 1900];

        for (int i = 0; i < years.length; ++i) {
            years[i] = String.valueOf(currentYear - i - 1);
        }

        // Order matters: index 0 is female, so the save path maps it to gender 1.
        String[] genders = new String[]{
                AppConstants.optionGenderFemaleText,
                AppConstants.optionGenderMaleText
        };
        // Index 1 is the nickname, which the save path turns into nickMode true.
        String[] nicks = new String[] {
                AppConstants.pseudonymNameText,
                AppConstants.pseudonymNickText };
        // initialize [lookup] lists
        String[] education = panel.lookups.getEducation();
        // The lookup lists become the education and profession choices below.
        String[] professions = panel.lookups.getJobs();
        // Channels are sorted into the two lists by type, ignoring case; other types are dropped.
        Vector contacts = panel.channelService.listChannels();

        for (int i = 0; i < contacts.size(); ++i) {
            Channel contact = (Channel) contacts.elementAt(i);

            if ("email".equalsIgnoreCase(contact.type)) {
                // push primary channel to top of list
                if (contact.isPrimary() && panel.emailContacts.size() > 0) {
                    // A primary channel goes to index 0 when the list already has entries; into an
                    // empty list it is appended and is first anyway.
                    panel.emailContacts.insertElementAt(contact, 0);
                } else {
                    panel.emailContacts.addElement(contact);
                }
            } else if ("mobile".equalsIgnoreCase(contact.type)) {
                if (contact.isPrimary() && panel.mobileContacts.size() > 0) {
                    panel.mobileContacts.insertElementAt(contact, 0);
                } else {
                    panel.mobileContacts.addElement(contact);
                }
            }
        }

        // layout set of fields
        panel.nickModeField = panel.createChoiceField(null, nicks);
        // First, last and nick names accept up to 30 characters.
        panel.firstNameField = panel.createTextField(AppConstants.optionFirstNameText, 30, 0);
        panel.lastNameField = panel.createTextField(AppConstants.optionLastNameText, 30, 0);
        panel.nicknameField = panel.createTextField(AppConstants.optionNickNameText, 30, 0);

        // layout readonly list of contact fields
        panel.emailsField = panel.createContactField(AppConstants.personalEmailText, AppConstants.addNewEmailText, panel.emailContacts);
        // Both contact fields are built from the lists filled above.
        panel.mobilesField = panel.createContactField(AppConstants.mobilePhoneText, AppConstants.addNewPhoneText, panel.mobileContacts);

        // layout set of date choices
        panel.dayField = FormItem.createChoice(3, monthdays, 0, 69256347648L, 0);
        // Each choice starts at index 0: day "1", month "1", and year one less than the current
        // year.
        panel.monthField = FormItem.createChoice(4, months, 0, 69256347648L, 0);
        panel.yearField = FormItem.createChoice(5, years, 0, 69256347648L, 0);
        // The birth row is one row tall, with the label followed by day, month and year, and the
        // day choice selected first.
        panel.birthPanel = FormItem.createRow(panel.rowHeight, 281474976710656L);
        panel.birthPanel.children.addElement(FormItem.createLabel(AppConstants.optionBirthText, -1, 536870912L, 0));
        panel.birthPanel.children.addElement(panel.dayField);
        panel.birthPanel.children.addElement(panel.monthField);
        panel.birthPanel.children.addElement(panel.yearField);
        panel.birthPanel.selectChild(panel, panel.dayField);
        // layout set of choices
        panel.genderField = panel.createChoiceField(AppConstants.optionGenderText, genders);

        // layout set of text fields
        panel.cityField = panel.createTextField(AppConstants.optionCityText, 15, 0);
        // The city accepts 15 characters and the homepage 150.
        panel.homepageField = panel.createTextField(AppConstants.optionWwwText, 150, 0);
        // layout set of choices again
        panel.educationField = panel.createChoiceField(AppConstants.optionEducationText, education);
        // Education and occupation choices come from the lookup lists, starting at the first
        // entry.
        panel.occupationField = panel.createChoiceField(AppConstants.optionProfessionText, professions);
        // finalize
        panel.rebuildTable();
    }

    /**
     * Returns the application context of the given panel.
     * @param panel the panel
     * @return the panel's application context
     */
    static Session getSession(PersonalDataPanel panel) {
        // Static accessor so InitThread can reach the person client and current uin.
        return panel.session;
    }
}
