/*
 * Builds a scrolling profile form and submits its values through the session's account registrar.
 * The constructor creates only the header, an empty list and the soft-key bars. The field widgets
 * are created later by populateForm, which RefreshThread runs after load(). The field members stay
 * null until then, and onKeyPressed reads them. On save, onKeyPressed collects every widget value,
 * checks that the two passwords match and builds a ProfileData. It then sends the data while a
 * progress indicator shows. The response picks the outcome: a return to the main screen, a
 * message, or red markers on the fields the result flags.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProfileEditForm
extends Window {
    private Session session;
    private MainScreen mainView;
    private ProfileLookup optionLists;
    private FormItem header;
    private TextRowItem itemList;
    private FormItem okButton;
    private FormItem cancelButton;
    private FormItem visibilityChoice;
    private FormItem subtitle;
    private FormItem nameField;
    private FormItem surnameField;
    private FormItem nicknameField;
    private FormItem emailField;
    private FormItem phoneField;
    private FormItem publicCheckbox;
    private FormItem dayChoice;
    private FormItem monthChoice;
    private FormItem yearChoice;
    private FormItem genderChoice;
    private FormItem cityField;
    private FormItem educationChoice;
    private FormItem professionChoice;
    private FormItem rulesCheckbox;
    private FormItem dataAnalysisCheckbox;
    private FormItem showPasswordCheckbox;
    private FormItem passwordField;
    private FormItem repeatPasswordField;
    private EmoticonManager emoticons;
    /**
     * This 1x1 red image is set as the image of any field that the last response flagged.
     */
    private Image errorMarker;
    /**
     * Row height is 1.25 times the scaled font height. A 16-pixel font gives 16 + (16 >> 2) = 20.
     */
    private int rowHeight;
    private int listHeight;

    public ProfileEditForm(Session session) {
        this.mainView = null;
        this.session = session;
        this.mainView = MainScreen.getInstance();
        this.optionLists = new ProfileLookup(session);
        this.rowHeight = AppConstants.scaledFontHeight + (AppConstants.scaledFontHeight >> 2);
        // The emoticon manager is handed to appendWrappedText in buildTextRow when wrapping
        // checkbox labels.
        Vector v = new Vector(1);
            v.addElement(new BrowserItem());
            v.addElement(new MessageItem());
            this.emoticons = new EmoticonManager();
            this.emoticons.setItems(v);
        // This builds the single red pixel used by setIconVisible.
        this.errorMarker = Image.createImage(1, 1);
        Graphics graphics = this.errorMarker.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, 1, 1);
        // Two bars exist: save-plus-cancel for normal use, and cancel-only, which RefreshThread
        // shows while the list fills.
        this.okButton = FormItem.createTextSoftkeyBar(AppConstants.saveSettingsMenuText, null, AppConstants.cancelMenuText);
        this.cancelButton = FormItem.createTextSoftkeyBar(null, null, AppConstants.cancelMenuText);
        // The header row is exactly as tall as its background image, and the subtitle label is its
        // child.
        this.header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        this.header.setImage(AppConstants.topMenuBackground);
        this.subtitle = FormItem.createLabel(AppConstants.migrationTitleText, -1, 0x20000000L, 1);
        this.subtitle.setColor(AppConstants.skinColors[0]);
        this.header.children.addElement(this.subtitle);
        // The list height: window height minus header and soft-key bar.
        this.listHeight = this.getRequestedHeight() - (this.header.getRequestedHeight() + this.okButton.getRequestedHeight());
        this.itemList = new TextRowItem(-1, this.listHeight, 0x2102000000L);
        this.itemList.setColor(AppConstants.skinColors[3]);
        this.itemList.setSecondaryColor(AppConstants.skinColors[4]);
        this.itemList.setImage(AppConstants.listBackground);
        this.children.addElement(this.header);
        this.children.addElement(this.itemList);
        this.selectChild(this, this.itemList);
        this.setMenu(this.okButton);
    }

    /**
     * This returns at once. The fields are built on the new thread, so the field members are still
     * null right after this call.
     */
    public final void load() {
        RefreshThread refreshThread = new RefreshThread(this);
        refreshThread.start();
    }

    /**
     * Builds a checkbox row from these children: a spacer, the checkbox, any continuation lines of
     * the label, then the same spacer object again. The first label line is wrapped to the width
     * left beside the box and limited to one line. The returned index marks where it stopped. Any
     * rest, from split + 1 onward, is wrapped to the full width. For example, a 40-character label
     * that splits at 18 continues with characters 19 to 39. The checkbox ends up at index 1, the
     * child callers read through getSecondChild() for activeState().
     */
    private FormItem buildTextRow(String label) {
        FormItem checkbox = FormItem.createCheckBox(false, null, -1, 0L, 0);
        checkbox.addFlags(0x1000000000L);
        FormItem spacer = FormItem.createPanel(1, Toolkit.getMargin(), 0L);
        FormItem row = FormItem.createGrid(-1, 0x1000020000000L);
        int width = this.getRequestedWidth() - (Toolkit.getMargin() << 1);
        row.children.addElement(spacer);
        if (label != null && label.length() > 0) {
            int split = row.appendWrappedText(label, width - checkbox.getRequestedWidth(), 0x1000000000000L, 0, this.emoticons, false, 1);
            if (split < label.length()) {
                row.appendWrappedText(label.substring(split + 1), width, 0x1000000000000L, 0, this.emoticons, false, Integer.MAX_VALUE);
            }
            // the first wrapped line is moved into the checkbox so it sits beside the box
            FormItem firstLine = (FormItem)row.children.elementAt(1);
            checkbox.children.addElement(firstLine.children.firstElement());
            // The checkbox replaces the first-line grid at index 1, so the row does not show that
            // line twice.
            row.children.setElementAt(checkbox, 1);
        } else {
            row.children.addElement(checkbox);
        }
        row.children.addElement(spacer);
        row.selectChild(this, checkbox);
        // Height is recomputed last, after all children are in place.
        row.updateHeight();
        return row;
    }

    private FormItem createChoice(String label, String[] options) {
        FormItem item = FormItem.createLabeledChoice(label, 10, options, 0, 0, this.rowHeight, 0L, 0);
        item.addFlags(0x1001000000000L);
        return item;
    }

    /**
     * A null label gives an unlabeled field; the two password fields use this. Both kinds set the
     * same flags on the item and on its input child.
     */
    private FormItem createField(String label, int maxLength, int constraints) {
        FormItem item;
        if (label != null) {
            item = FormItem.createLabeledTextField(label, null, maxLength, constraints, 10, -1, this.rowHeight, 0L, 0);
        } else {
            item = FormItem.createLabeledField(null, null, maxLength, constraints, 10, -1, this.rowHeight, 0L, 0);
        }
        item.getSecondChild().addFlags(0x20000000L);
        item.addFlags(0x1001000000000L);
        return item;
    }

    /**
     * A null item is ignored. Otherwise this adds or removes the one flag bit according to the
     * boolean.
     */
    private static void setFocusable(FormItem item, boolean focused) {
        if (item == null) {
            return;
        }
        if (focused) {
            item.addFlags(0x2000000000000L);
        } else {
            item.removeFlags(0x2000000000000L);
        }
    }

    /**
     * Showing the marker clears bit 0x1000000000000L and sets the red image. Hiding it sets the
     * bit and drops the image.
     */
    private void setIconVisible(FormItem item, boolean visible) {
        if (visible) {
            item.removeFlags(0x1000000000000L);
            item.setImage(this.errorMarker);
        } else {
            item.addFlags(0x1000000000000L);
            item.setImage((Image)null);
        }
    }

    /**
     * The && short-circuits, so when highlight is false the result is never read. A null result is
     * then allowed, as the success branch passes. One passwordError marks both password fields.
     */
    private void updateFields(boolean highlight, ProfileResult result) {
        this.setIconVisible(this.nameField, highlight && result.nameError);
        this.setIconVisible(this.surnameField, highlight && result.surnameError);
        this.setIconVisible(this.nicknameField, highlight && result.nickError);
        this.setIconVisible(this.emailField, highlight && result.emailError);
        this.setIconVisible(this.phoneField, highlight && result.phoneError);
        this.setIconVisible(this.dayChoice, highlight && result.birthDayError);
        this.setIconVisible(this.monthChoice, highlight && result.birthMonthError);
        this.setIconVisible(this.yearChoice, highlight && result.birthYearError);
        this.setIconVisible(this.cityField, highlight && result.cityError);
        this.setIconVisible(this.educationChoice, highlight && result.educationError);
        this.setIconVisible(this.professionChoice, highlight && result.professionError);
        this.setIconVisible(this.passwordField, highlight && result.passwordError);
        this.setIconVisible(this.repeatPasswordField, highlight && result.passwordError);
        // Either terms flag from the result marks the single rules checkbox.
        this.setIconVisible(this.rulesCheckbox, highlight && (result.acceptTosError || result.termsError));
        this.setIconVisible(this.dataAnalysisCheckbox, highlight && result.personalDataError);
    }

    /**
     * The list height is worked out again here from the window height at show time, using the same
     * formula as the constructor.
     */
    protected final void onShow() {
        this.listHeight = this.getRequestedHeight() - (this.header.getRequestedHeight() + this.okButton.getRequestedHeight());
        this.itemList.setRequestedHeight(this.listHeight);
    }

    protected final void onKeyPressed(Widget widget, int action) {
        // Action 18 sets the flag on whichever date choice the widget is and clears it on the
        // other two. Any other widget clears all three.
        if (action == 18) {
            ProfileEditForm.setFocusable(this.dayChoice, widget == this.dayChoice);
            ProfileEditForm.setFocusable(this.monthChoice, widget == this.monthChoice);
            ProfileEditForm.setFocusable(this.yearChoice, widget == this.yearChoice);
            return;
        }
        if (action == 1) {
            if (widget == this.okButton) {
                String name = this.nameField.getSecondChild().getText();
                String surname = this.surnameField.getSecondChild().getText();
                String nickname = this.nicknameField.getSecondChild().getText();
                String email = this.emailField.getSecondChild().getText();
                String phone = this.phoneField.getSecondChild().getText();
                String day = this.dayChoice.getText();
                String month = this.monthChoice.getText();
                String year = this.yearChoice.getText();
                // The selected index is read through getPercent. Gender index 1 is the second
                // option, male, and visibility 1 is the nick option.
                int gender = this.genderChoice.getSecondChild().getPercent();
                int visibility = this.visibilityChoice.getSecondChild().getPercent();
                String city = this.cityField.getSecondChild().getText();
                String education = this.educationChoice.getSecondChild().getText();
                String profession = this.professionChoice.getSecondChild().getText();
                String password = this.passwordField.getSecondChild().getText();
                String repeatedPassword = this.repeatPasswordField.getSecondChild().getText();
                boolean isPublic = this.publicCheckbox.getSecondChild().activeState();
                boolean acceptRules = this.rulesCheckbox.getSecondChild().activeState();
                boolean allowDataAnalysis = this.dataAnalysisCheckbox.getSecondChild().activeState();
                // The match is checked only while show-password is unchecked, since checking it
                // hides the repeat row. A null password also skips the check.
                boolean checkPasswords = !this.showPasswordCheckbox.getSecondChild().activeState();
                if (checkPasswords && password != null && !password.equals(repeatedPassword)) {
                    MainScreen.showMessage(AppConstants.passwordsMismatchText);
                    return;
                }
                ProfileData profileData = new ProfileData();
                profileData.nick = nickname;
                profileData.name = name;
                profileData.surname = surname;
                profileData.password = password;
                profileData.email = email;
                profileData.phone = phone;
                profileData.city = city;
                profileData.education = education;
                profileData.profession = profession;
                profileData.enableAol = isPublic;
                profileData.gender = gender == 1;
                profileData.labelType = visibility == 1;
                profileData.acceptTos = acceptRules;
                // One checkbox drives both flags, so termsCommercial always equals acceptTos.
                profileData.termsCommercial = acceptRules;
                profileData.personalDataAnalyzing = allowDataAnalysis;
                // The date choices hold plain numeric strings, so parseInt yields the day, month
                // and year directly.
                profileData.birthDay = Integer.parseInt(day);
                profileData.birthMonth = Integer.parseInt(month);
                profileData.birthYear = Integer.parseInt(year);
                // The registrar call blocks behind the progress indicator. Any exception becomes a
                // null result, which falls through to the generic error message.
                MainScreen.showProgress(AppConstants.migrationSendingText);
                ProfileResult profileResult;
                try {
                    profileResult = this.session.getAccountRegistrar().registerAccount(profileData);
                }
                catch (Exception e) {
                    profileResult = null;
                }
                MainScreen.hideProgress();
                // Success needs both status 0 and response code 200. It clears every marker,
                // passes email, phone and token to showFieldErrors, and then leaves the form.
                if (profileResult != null && profileResult.status == 0 && profileResult.responseCode == 200) {
                    this.updateFields(false, null);
                    this.session.getAccountRegistrar();
                    AccountRegistrar.showFieldErrors(email, phone, profileResult.token);
                    this.returnToMain();
                    return;
                }
                // Status 1 means a connection failure. The existing markers are left as they are.
                if (profileResult != null && profileResult.status == 1) {
                    MainScreen.showMessage(AppConstants.connectionFailedText);
                    return;
                }
                // Code 400 marks each field the result flags and asks the user to complete the
                // form. The user stays on the form.
                if (profileResult != null && profileResult.responseCode == 400) {
                    this.updateFields(true, profileResult);
                    MainScreen.showMessage(AppConstants.fillAllFieldsText);
                    return;
                }
                MainScreen.showMessage(AppConstants.migrationErrorText);
                return;
            }
        } else if (action == 2) {
            // Cancel from either bar leaves the form and also refreshes the main view.
            if (widget == this.okButton || widget == this.cancelButton) {
                this.returnToMain();
                this.mainView.refresh();
                return;
            }
        } else if (action == 3) {
            // Checking show-all sets the password field's input mode to 0 (plain) and hides the repeat
            // row (setVisible(true) sets the hidden bit); unchecking restores 65536 (password) and shows it.
            if (widget == this.showPasswordCheckbox) {
                if (this.showPasswordCheckbox.getSecondChild().activeState()) {
                    this.passwordField.getSecondChild().setInputMode(0);
                    this.repeatPasswordField.setVisible(true);
                } else {
                    this.passwordField.getSecondChild().setInputMode(65536);
                    this.repeatPasswordField.setVisible(false);
                }
                this.markDirty();
                return;
            }
        }
    }

    /**
     * This hides any progress indicator, queues the main view as the next window and repaints
     * everything.
     */
    private void returnToMain() {
        MainScreen.hideProgress();
        Toolkit.setPendingWindow(this.mainView);
        Toolkit.repaintAll(true);
    }

    /**
     * These static accessors give RefreshThread the private bars and list.
     */
    static FormItem getCancelButton(ProfileEditForm profileEditForm) {
        return profileEditForm.cancelButton;
    }

    static TextRowItem getItemList(ProfileEditForm profileEditForm) {
        return profileEditForm.itemList;
    }

    /**
     * Creates every field widget and adds them to the list in five headed groups, then focuses the
     * first item. It runs on RefreshThread and assigns the field members that onKeyPressed relies
     * on.
     */
    static void populateForm(ProfileEditForm profileEditForm) {
        // Days are the strings from "1" to "31", and months from "1" to "12". Later, parseInt
        // reads them back unchanged.
        String[] days = new String[31];
        for (int i = 0; i < days.length; ++i) {
            days[i] = String.valueOf(i + 1);
        }
        String[] months = new String[12];
        for (int i = 0; i < months.length; ++i) {
            months[i] = String.valueOf(i + 1);
        }
        int n;
        // The year list counts down from startYear - 1 to 1900, so startYear itself is never
        // offered. If the clock gives an earlier year, startYear is 2011. That yields 111 entries,
        // from "2010" down to "1900".
        int currentYear = DateTextUtil.getField(Session.currentTimeOffset(), 1);
        int startYear = currentYear >= 2011 ? currentYear : 2011;
        String[] years = new String[startYear - 1900];
        for (n = 0; n < years.length; ++n) {
            years[n] = String.valueOf(startYear - n - 1);
        }
        String[] genders = new String[]{AppConstants.optionGenderFemaleText, AppConstants.optionGenderMaleText};
        String[] visibilityOptions = new String[]{AppConstants.pseudonymNameText, AppConstants.pseudonymNickText};
        String[] educationOptions = profileEditForm.optionLists.getEducation();
        String[] jobOptions = profileEditForm.optionLists.getJobs();
        profileEditForm.visibilityChoice = profileEditForm.createChoice(null, visibilityOptions);
        profileEditForm.nameField = profileEditForm.createField(AppConstants.optionFirstNameText, 30, 0);
        profileEditForm.surnameField = profileEditForm.createField(AppConstants.optionLastNameText, 30, 0);
        profileEditForm.nicknameField = profileEditForm.createField(AppConstants.optionNickNameText, 30, 0);
        profileEditForm.emailField = profileEditForm.createField(AppConstants.optionEmailText, 50, 0);
        profileEditForm.phoneField = profileEditForm.createField(AppConstants.optionPhoneText, 15, 0);
        profileEditForm.publicCheckbox = profileEditForm.buildTextRow(AppConstants.optionAolText);
        // The public checkbox starts checked.
        profileEditForm.publicCheckbox.getSecondChild().setActive(true);
        // Day, month and year choices are built directly, not via createChoice, so they lack the
        // row flags and row height the other fields get.
        profileEditForm.dayChoice = FormItem.createChoice(3, days, 0, 0x1020000000L, 0);
        profileEditForm.monthChoice = FormItem.createChoice(4, months, 0, 0x1020000000L, 0);
        profileEditForm.yearChoice = FormItem.createChoice(5, years, 0, 0x1020000000L, 0);
        // The birth row holds the label and the three date choices, with the day choice selected
        // first.
        FormItem birthRow = FormItem.createRow(profileEditForm.rowHeight, 0x1000000000000L);
        birthRow.children.addElement(FormItem.createLabel(AppConstants.optionBirthText, -1, 0x20000000L, 0));
        birthRow.children.addElement(profileEditForm.dayChoice);
        birthRow.children.addElement(profileEditForm.monthChoice);
        birthRow.children.addElement(profileEditForm.yearChoice);
        birthRow.selectChild(profileEditForm, profileEditForm.dayChoice);
        profileEditForm.genderChoice = profileEditForm.createChoice(AppConstants.optionGenderText, genders);
        profileEditForm.cityField = profileEditForm.createField(AppConstants.optionCityText, 15, 0);
        profileEditForm.educationChoice = profileEditForm.createChoice(AppConstants.optionEducationText, educationOptions);
        profileEditForm.professionChoice = profileEditForm.createChoice(AppConstants.optionProfessionText, jobOptions);
        profileEditForm.rulesCheckbox = profileEditForm.buildTextRow(AppConstants.optionRulesText);
        profileEditForm.dataAnalysisCheckbox = profileEditForm.buildTextRow(AppConstants.optionPersonalDataAnalyzingText);
        profileEditForm.showPasswordCheckbox = profileEditForm.buildTextRow(AppConstants.optionShowPasswordCharsText);
        // Constraint 0x10000 equals 65536, the same mode that onKeyPressed puts back when
        // show-password is unchecked.
        profileEditForm.passwordField = profileEditForm.createField(null, 16, 0x10000);
        profileEditForm.repeatPasswordField = profileEditForm.createField(null, 16, 0x10000);
        // Each addRow call adds a group heading before the widgets that follow it, so call order
        // sets the on-screen order.
        profileEditForm.itemList.addRow(AppConstants.optionGroupNickDataText);
        profileEditForm.itemList.addWidget(profileEditForm.visibilityChoice);
        profileEditForm.itemList.addWidget(profileEditForm.nameField);
        profileEditForm.itemList.addWidget(profileEditForm.surnameField);
        profileEditForm.itemList.addWidget(profileEditForm.nicknameField);
        profileEditForm.itemList.addRow(AppConstants.optionGroupPswRestoreText);
        profileEditForm.itemList.addWidget(profileEditForm.emailField);
        profileEditForm.itemList.addWidget(profileEditForm.phoneField);
        profileEditForm.itemList.addWidget(profileEditForm.publicCheckbox);
        profileEditForm.itemList.addRow(AppConstants.optionGroupPublicDataText);
        profileEditForm.itemList.addWidget(birthRow);
        profileEditForm.itemList.addWidget(profileEditForm.genderChoice);
        profileEditForm.itemList.addWidget(profileEditForm.cityField);
        profileEditForm.itemList.addRow(AppConstants.optionGroupStatisticDataText);
        profileEditForm.itemList.addWidget(profileEditForm.educationChoice);
        profileEditForm.itemList.addWidget(profileEditForm.professionChoice);
        profileEditForm.itemList.addWidget(profileEditForm.rulesCheckbox);
        profileEditForm.itemList.addWidget(profileEditForm.dataAnalysisCheckbox);
        profileEditForm.itemList.addRow(AppConstants.optionGroupPasswordText);
        profileEditForm.itemList.addWidget(profileEditForm.passwordField);
        profileEditForm.itemList.addWidget(profileEditForm.repeatPasswordField);
        profileEditForm.itemList.addWidget(profileEditForm.showPasswordCheckbox);
        // Focus moves to the first item only after every row is added.
        profileEditForm.itemList.focusFirst(profileEditForm);
    }

    static FormItem getOkButton(ProfileEditForm profileEditForm) {
        return profileEditForm.okButton;
    }
}
