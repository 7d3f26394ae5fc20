/*
 * Shows the advanced search window: a header row with a title, a scrolling list of fields (number,
 * name, an age range, gender and city), and a softkey bar. The options softkey opens a popup that
 * offers a search or a switch to simple search. A search passes the field texts to the owning
 * SearchPanel and returns to it, while the close softkey calls its closeSearch. onShow refits the
 * list between the header and the softkeys.
 */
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
    private ColumnWidthView fieldList;

    /**
     * Pasek przyciskow na dole okna
     */
    private FormItem commands;

    private FormItem titleLabel;

    private FormItem numberField;

    private FormItem nameField;

    private FormItem ageFromField;

    private FormItem ageToField;

    private FormItem genderChoice;

    /**
     * Pole wpisywania miasta
     */
    private FormItem cityField;

    private FormItem searchItem;

    private FormItem simpleSearchItem;

    /**
     * Wysokoœæ przycisków
     */
    private int rowHeight;

    /**
     * Wysokoœæ dostepnego miejsca
     */
    private int availableHeight;

    /**
     * Konstruktor szukajki zaawansowanej
     */
    public SearchFormScreen(SearchPanel searchTab) {
        owner = searchTab;
        // Font height plus a quarter, e.g. 16 + 4 = 20, used for the menu entries and the field
        // rows.
        rowHeight = AppConstants.scaledFontHeight
            + (AppConstants.scaledFontHeight >> 2);

        commands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.closeMenuText);

        searchItem = FormItem.createListEntry(AppConstants.searchPubdirMenuText, AppConstants.menuIcons[70],
                rowHeight);

        simpleSearchItem = FormItem.createListEntry(AppConstants.simpleSearchMenuText, AppConstants.menuIcons[73],
                rowHeight);

        //Robienie nag³ówka
        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(),
                0L);
        header.setImage(AppConstants.topMenuBackground);

        titleLabel = FormItem.createLabel(AppConstants.searchFormTitleText, -1,
                536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);

        // A blank panel as wide as a status icon sits before the title in the header row.
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(),
                1, 0));

        header.children.addElement(titleLabel);

        //Dostepna wysokosc dla listy
        availableHeight = getRequestedHeight()
            - (header.getRequestedHeight() + commands.getRequestedHeight());

        // Sized to the height left after the header and softkey bar; onShow sizes it again.
        fieldList = new ColumnWidthView(-1,
                availableHeight,
                141767475200L);
        fieldList.setColor(AppConstants.skinColors[3]);
        fieldList.setImage(AppConstants.listBackground);

        String[] genders;

        genders = new String[3];
        genders[0] = AppConstants.optionGenderNoneText;
        genders[1] = AppConstants.optionGenderFemaleText;
        genders[2] = AppConstants.optionGenderMaleText;

        numberField = createField(AppConstants.optionGgNumberText, 30, 2);
        nameField = createField(AppConstants.optionLabelText, 30, 0);

        // The two age fields are bare text fields with no label, so their text is read directly
        // and not through getSecondChild.
        ageFromField = FormItem.createTextField(null, 3, 2, 3,
                68719476736L, 0);

        ageToField = FormItem.createTextField(null, 3, 2, 3,
                68719476736L, 0);

        FormItem ageRow = FormItem.createRow(rowHeight,
                281474976710656L);

        ageRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeText, -1, 536870912L, 0));

        ageRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeFromText, -1, 536870912L, 0));

        ageRow.children.addElement(ageFromField);

        ageRow.children.addElement(FormItem.createLabel(
                AppConstants.optionAgeToText, -1, 536870912L, 0));
        ageRow.children.addElement(ageToField);
        ageRow.children.addElement(FormItem.createPanel(Toolkit.getMargin(),
                1, 0));

        // Makes the lower age bound the row's initially selected child.
        ageRow.selectChild(this, ageFromField);

        genderChoice = FormItem.createLabeledChoice(AppConstants.optionGenderText, 10, genders, 0, 0,
                rowHeight, 0L, 0);

        // The choice's second child is the selector, and its flags are swapped like the prompts in
        // createField.
        Widget comboBox = genderChoice.getSecondChild();
        comboBox.removeFlags(524288L);
        comboBox.addFlags(4294967296L);

        genderChoice.addFlags(68719476736L);

        cityField = createField(AppConstants.optionCityText, 15, 0);

        fieldList.addWidget(numberField);
        fieldList.addWidget(nameField);
        fieldList.addWidget(ageRow);
        fieldList.addWidget(genderChoice);
        fieldList.addWidget(cityField);

        fieldList.focusFirst(this);

        // The header goes in before the list, and the list is the selected child; the softkey bar
        // is attached as the menu, not as a child.
        children.addElement(header);
        children.addElement(fieldList);

        selectChild(this, fieldList);
        setMenu(commands);
    }

    /**
     * Builds a labeled text field of at most max characters in the given mode. Its second child
     * holds the text that onKeyPressed reads.
     */
    private FormItem createField(String label, int max, int mode) {
        FormItem field = FormItem.createLabeledTextField(label, null, max, mode,
                10, -1, rowHeight, 0L, 0);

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
        // One flag alone marks the item as checked; adding or removing it is the whole change.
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
        // Repeats the constructor's calculation, since the requested height may differ at display
        // time.
        availableHeight = getRequestedHeight()
            - (header.getRequestedHeight() + commands.getRequestedHeight());
        fieldList.setHeight(availableHeight);
    }

    protected final void onKeyPressed(Widget widget, int action) {
        // Action 18 on either age field marks that field and clears the other, so exactly one of
        // the two ends up marked.
        if ((action == 18)
                && ((widget == ageFromField) || (widget == ageToField))) {
            setCheckState(ageFromField, widget == ageFromField);
            setCheckState(ageToField, widget == ageToField);
        }

        //Pasek przyciskow
        if (widget == commands) {
            if (action == 1) {
                FormItem panel = FormItem.createGrid(0, 0);
                panel.children.addElement(searchItem);
                panel.children.addElement(simpleSearchItem);

                // The widget returned is compared with the two entries; any other result does
                // nothing.
                Window window = Window.createItemPopup(0, 0, -1, -1, panel,
                        null);
                window.setChoice(searchItem);

                Widget focused = Toolkit.runWindowWithResult(window, getMenu(),
                        65536);

                if (focused == searchItem) {

                    //Pobieranie wartoœci z pól
                    String uin = numberField.getSecondChild().getText();
                    // The text of each field goes into search in the order the fields appear.
                    String name = nameField.getSecondChild().getText();
                    String ageFrom = ageFromField.getText();
                    String ageTo = ageToField.getText();
                    String city = cityField.getSecondChild().getText();

                    String gender;
                    // A value above 0 becomes its decimal string, e.g. 2 gives "2"; 0 or less
                    // sends null for gender.
                    int genderIndex = genderChoice.getSecondChild().getPercent();
                    if (genderIndex > 0) {
                        gender = String.valueOf(genderIndex);
                    } else {
                        gender = null;
                    }

                    // At least one non-empty value is required. If all are empty, only a message
                    // is shown and the window stays open.
                    if ((uin != null && uin.length() > 0)
                            || (name != null && name.length() > 0)
                            || (ageFrom != null && ageFrom.length() > 0)
                            || (ageTo != null && ageTo.length() > 0)
                            || (city != null && city.length() > 0)
                            || (gender != null && gender.length() > 0)) {
                        //Je¿eli wszystko ok, to wywo³ywanie metody szukania
                        owner.search(uin, name, ageFrom, ageTo, gender, city);

                        //Zamykanie okna
                        Toolkit.setPendingWindow(owner);
                    } else {
                        MainScreen.showMessage(AppConstants.fillOneFieldText);
                    }
                } else if (focused == simpleSearchItem) {
                    //Przelaczenie na wyszukiwanie proste
                    owner.setAdvancedMode(false);

                    //Zamykanie okna
                    Toolkit.setPendingWindow(owner);
                }
            } else if (action == 2) {
                // Action 2 on the softkey bar closes the search through the owner.
                owner.closeSearch();
            }
        }
    }
}
