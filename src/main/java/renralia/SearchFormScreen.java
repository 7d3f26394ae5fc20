package renralia;

/**
 * Okienko z polami do wyszukiwania numerów
 */
public final class SearchFormScreen extends Window {
    /**
     * Panel wyszukiwania, ktory otworzyl to okno
     */
    private SearchPanel owner;

    /**
     * Nag³ówek
     */
    private FormItem header;

    /**
     * Lista z polami formularza
     */
    private ColumnWidthView menu2;

    /**
     * Pasek przyciskow na dole okna
     */
    private FormItem okCommand;

    private FormItem backCommand;

    private FormItem nameField;

    private FormItem numberField;

    private FormItem maleOption;

    private FormItem femaleOption;

    private FormItem ageField;

    /**
     * Pole wpisywania miasta
     */
    private FormItem cityField;

    private FormItem okButton;

    private FormItem cancelButton;

    /**
     * Wysokoœæ przycisków
     */
    private int buttonHeight;

    /**
     * Wysokoœæ dostepnego miejsca
     */
    private int availableHeight;

    /**
     * Konstruktor szukajki zaawansowanej
     */
    public SearchFormScreen(SearchPanel searchTab) {
        owner = searchTab;
        // Button and row height is the font height plus a quarter of it; with a 16 px font that
        // gives 20 px.
        buttonHeight = AppConstants.scaledFontHeight
            + (AppConstants.scaledFontHeight >> 2);

        okCommand = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.closeMenuText);

        okButton = FormItem.createListEntry(AppConstants.searchPubdirMenuText, AppConstants.menuIcons[70],
                buttonHeight);

        cancelButton = FormItem.createListEntry(AppConstants.simpleSearchMenuText, AppConstants.menuIcons[73],
                buttonHeight);

        //Robienie nag³ówka
        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(),
                0L);
        header.setImage(AppConstants.topMenuBackground);

        backCommand = FormItem.createLabel(AppConstants.awayTimeoutNonText2, -1,
                536870912L, 1);
        backCommand.setColor(AppConstants.skinColors[0]);

        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(),
                1, 0));

        header.children.addElement(backCommand);

        //Dostepna wysokosc dla listy
        availableHeight = getRequestedHeight()
            - (header.getRequestedHeight() + okCommand.getRequestedHeight());

        menu2 = new ColumnWidthView(-1,
                availableHeight,
                141767475200L);
        menu2.setColor(AppConstants.skinColors[3]);
        menu2.setImage(AppConstants.listBackground);

        String[] sexTexts;

        sexTexts = new String[3];
        sexTexts[0] = AppConstants.optionGenderNoneText;
        sexTexts[1] = AppConstants.optionGenderFemaleText;
        sexTexts[2] = AppConstants.optionGenderMaleText;

        // Maximum lengths are 30 for the first two fields and 15 for the city field; the last
        // argument is passed on to createPrompt as the field mode.
        nameField = createField(AppConstants.optionGgNumberText, 30, 2);
        numberField = createField(AppConstants.optionLabelText, 30, 0);

        maleOption = FormItem.createTextField(null, 3, 2, 3,
                68719476736L, 0);

        femaleOption = FormItem.createTextField(null, 3, 2, 3,
                68719476736L, 0);

        FormItem genderRow = FormItem.createRow(buttonHeight,
                281474976710656L);

        genderRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeText, -1, 536870912L, 0));

        genderRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeFromText, -1, 536870912L, 0));

        genderRow.children.addElement(maleOption);

        genderRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeToText, -1, 536870912L, 0));
        genderRow.children.addElement(femaleOption);
        genderRow.children.addElement(FormItem.createPanel(Toolkit.getMargin(),
                1, 0));

        // Sets the initial selection inside the row to the first of the two items, before the user
        // moves between them.
        genderRow.selectChild(this, maleOption);

        FormItem tempItem = FormItem.createLabeledChoice(AppConstants.optionGenderText, 10, sexTexts, 0, 0,
                buttonHeight, 0L, 0);

        Widget comboBox = tempItem.getSecondChild();
        comboBox.removeFlags(524288L);
        comboBox.addFlags(4294967296L);

        tempItem.addFlags(68719476736L);

        ageField = tempItem;

        cityField = createField(AppConstants.optionCityText, 15, 0);

        menu2.addWidget(nameField);
        menu2.addWidget(numberField);
        menu2.addWidget(genderRow);
        menu2.addWidget(ageField);
        menu2.addWidget(cityField);

        menu2.focusFirst(this);

        children.addElement(header);
        children.addElement(menu2);

        selectChild(this, menu2);
        setMenu(okCommand);
    }

    private FormItem createField(String label, int max, int mode) {
        FormItem field = FormItem.createLabeledTextField(label, null, max, mode,
                10, -1, buttonHeight, 0L, 0);

        Widget prompt = field.getSecondChild();

        prompt.removeFlags(524288L);
        prompt.addFlags(4831838208L);

        field.addFlags(68719476736L);

        return field;
    }

    /**
     * Zaznacza lub odznacza element
     */
    private static void setCheckState(FormItem item, boolean bool) {
        if (bool) {
            item.addFlags(562949953421312L);
        } else {
            item.removeFlags(562949953421312L);
        }
    }

    /**
     * Przeliczenie wysokosci listy
     */
    protected final void onShow() {
        availableHeight = getRequestedHeight()
            - (header.getRequestedHeight() + okCommand.getRequestedHeight());
        menu2.setHeight(availableHeight);
    }

    protected final void onKeyPressed(Widget widget, int action) {
        // Action 18 on either item marks that item and clears the other, so at most one is marked.
        if ((action == 18)
                && ((widget == maleOption) || (widget == femaleOption))) {
            setCheckState(maleOption, widget == maleOption);
            setCheckState(femaleOption, widget == femaleOption);
        }

        //Pasek przyciskow
        if (widget == okCommand) {
            if (action == 1) {
                FormItem panel = FormItem.createGrid(0, 0);
                panel.children.addElement(okButton);
                panel.children.addElement(cancelButton);

                Window window = Window.createItemPopup(0, 0, -1, -1, panel,
                        null);
                window.setChoice(okButton);

                Widget focused = Toolkit.runWindowWithResult(window, getMenu(),
                        65536);

                if (focused == okButton) {

                    //Pobieranie wartoœci z pól
                    String gg = nameField.getSecondChild().getText();
                    // The text of each field goes into search in the order the fields appear,
                    // whatever the local names say.
                    String gender = numberField.getSecondChild().getText();
                    String male = maleOption.getText();
                    String female = femaleOption.getText();
                    String city = cityField.getSecondChild().getText();

                    String age;
                    // A choice index of 0, the first entry, means no value was chosen, so null is
                    // passed on instead.
                    int number = ageField.getSecondChild().getPercent();
                    if (number > 0) {
                        age = String.valueOf(number);
                    } else {
                        age = null;
                    }

                    // The search runs only if at least one field is non-empty; otherwise an error
                    // is shown and the window stays open.
                    if ((gg != null && gg.length() > 0)
                            || (gender != null && gender.length() > 0)
                            || (male != null && male.length() > 0)
                            || (female != null && female.length() > 0)
                            || (city != null && city.length() > 0)
                            || (age != null && age.length() > 0)) {
                        //Je¿eli wszystko ok, to wywo³ywanie metody szukania
                        owner.search(gg, gender, male, female, age, city);

                        //Zamykanie okna
                        Toolkit.setPendingWindow(owner);
                    } else {
                        MainScreen.showMessage(AppConstants.fillOneFieldText);
                    }
                } else if (focused == cancelButton) {
                    //Przelaczenie na wyszukiwanie proste
                    owner.setAdvancedMode(false);

                    //Zamykanie okna
                    Toolkit.setPendingWindow(owner);
                }
            } else if (action == 2) {
                owner.closeSearch();
            }
        }
    }
}
