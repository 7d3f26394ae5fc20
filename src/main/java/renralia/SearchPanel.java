package renralia;

import java.util.Vector;

/**
 * Search screen for finding users online and on directory server.
 * Shows tiny box for quick searches and list of contacts for actions.
 */
public final class SearchPanel extends Window implements PersonListener {

    private Session session;

    private MainScreen notifier;
    private SearchFormScreen picker = null;
    
    private boolean advancedMode = false;

    private FormItem headerPanel;

    private UserList resultsList;

    private FormItem searchField;
    private FormItem backButton;
    private FormItem browseButton;
    private FormItem resetButton;
    private FormItem addressButton;
    private FormItem nextButton;
    private FormItem optionsField;

    private FormItem maleButton;
    private FormItem femaleButton;
    private FormItem simpleButton;
    private FormItem advancedButton;

    private int fieldWidth;
    private int contentWidth;
    private String lastQuery = null;

    public SearchPanel(Session session) {
        this.session = session;
        notifier = MainScreen.getInstance();
        fieldWidth = AppConstants.scaledFontHeight;

        backButton = FormItem.createTextSoftkeyBar(AppConstants.backMenuText, null, AppConstants.closeMenuText);
        searchField = FormItem.createTextSoftkeyBar(AppConstants.searchPubdirMenuText, null, AppConstants.closeMenuText);
        addressButton = FormItem.createTextSoftkeyBar(null, null, AppConstants.closeMenuText);

        resetButton = FormItem.createTextSoftkeyBar(AppConstants.backMenuText, null, AppConstants.cancelMenuText);
        headerPanel = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0);
        headerPanel.setImage(AppConstants.topMenuBackground);
        
        optionsField = FormItem.createLabel(AppConstants.publicDirectoryTitleText, -1, 536870912L, 1);
        optionsField.setColor(AppConstants.skinColors[0]);
        
        headerPanel.children.addElement(FormItem.createLabel(null, AppConstants.statusIcons[3].getWidth(), 0L, 0));
        headerPanel.children.addElement(optionsField);
        browseButton = FormItem.createTextField(null, 50, 0, 100, 0L, 0);
        // The list gets the height left after the shared header, the title bar, the query box and
        // the soft keys.
        contentWidth = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + headerPanel.getRequestedHeight() + browseButton.getRequestedHeight() + backButton.getRequestedHeight());
        resultsList = UserList.create(session, null, contentWidth, 36028934625689600L);
        resultsList.setColor(AppConstants.skinColors[3]);
        resultsList.setSecondaryColor(AppConstants.skinColors[4]);
        resultsList.setImage(AppConstants.listBackground);

        // small buttons
        nextButton = FormItem.createSizedLabel(AppConstants.moreResultsMenuText, -1, fieldWidth, 70369281703937L, 1);
        maleButton = FormItem.createListEntry(AppConstants.openChatMenuText, AppConstants.menuIcons[19], fieldWidth);
        femaleButton = FormItem.createListEntry(AppConstants.addContactMenuText, AppConstants.menuIcons[36], fieldWidth);
        simpleButton = FormItem.createListEntry(AppConstants.simpleSearchMenuText, AppConstants.menuIcons[73], fieldWidth);
        advancedButton = FormItem.createListEntry(AppConstants.advancedSearchMenuText, AppConstants.menuIcons[74], fieldWidth);

        // layout items
        children.addElement(MainScreen.titleBar);
        children.addElement(headerPanel);
        children.addElement(resultsList);
        children.addElement(browseButton);

        // mark as selected
        selectChild(this, browseButton);
        setMenu(backButton);
    }

    /**
     * A shortcut function for launching new
     * query with single parameter mask.
     * @param query
     */
    public final void showQuery(String query) {
        PersonClient client = session.getUiUpdater();
        // Resets the paging offset so that a new query starts from the first page.
        client.resetOffset();
        runSearch(session.getUiUpdater().anyQueryParam(query));

        // set mode and assign default query text
        setAdvancedMode(false);

        // assign query
        browseButton.setText(query);
    }

    /**
     * Execute new query for given search parameters.
     */
    public final void search(String uin, String name, String fromAge, String toAge, String sex, String city) {
        PersonClient client = session.getUiUpdater();
        client.resetOffset();

        // build the query string from all non-empty parameters
        StringBuffer buffer = new StringBuffer();
        if (uin != null && uin.length() > 0) {
            buffer.append("uin=").append(uin).append('&');
        }
        if (name != null && name.length() > 0) {
            buffer.append("label=").append(name).append('&');
        }
        if (fromAge != null && fromAge.length() > 0) {
            buffer.append("ageFrom=").append(fromAge).append('&');
        }
        if (toAge != null && toAge.length() > 0) {
            buffer.append("ageTo=").append(toAge).append('&');
        }
        if (sex != null && sex.length() > 0) {
            buffer.append("gender=").append(sex).append('&');
        }
        if (city != null && city.length() > 0) {
            buffer.append("city=").append(city).append('&');
        }
        if (buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
        }
        // With every parameter empty, the query is "" and is still sent.
        runSearch(buffer.toString());

        setAdvancedMode(true);
    }

    /**
     * Execute new query for pre-build query parameters.
     */
    private void runSearch(String query) {
        if (query == null) {
            return;
        }

        // The offset is reset only when the query changes, ignoring case, so running the same
        // query again fetches the next page.
        if (lastQuery != null && lastQuery.equalsIgnoreCase(query) == false) {
            session.getUiUpdater().resetOffset();
        }

        lastQuery = query;
        MainScreen.showProgress(AppConstants.loadingText);
        session.getUiUpdater().requestPersons(this, query);
    }

    /**
     * Recomputes the result list height.
     */
    protected final void onShow() {
        // refresh scrollbar
        contentWidth = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + headerPanel.getRequestedHeight() + (advancedMode ? 0 : browseButton.getRequestedHeight()) + backButton.getRequestedHeight());
        resultsList.setRequestedHeight(contentWidth);
    }

    /**
     * In simple mode with the query box selected, returns the search menu
     * once the query is longer than two characters.
     */
    public final FormItem getActiveItem() {
        if (advancedMode == false) {
            FormItem item = getSelectedChild();
            if (item != null && item == browseButton) {
                String query = browseButton.getDisplayText();
                
                // A query of two characters or fewer, or no query at all, keeps the normal menu.
                // This matches the minimum enforced when the search is run.
                if(query == null || query.length() <= 2)
                    return getMenu();
                                
                return searchField;
            }
        }

        return super.getActiveItem();
    }

    /**
     * @see renralia.Window#onKeyPressed(Widget, int)
     */
    protected final void onKeyPressed(Widget sender, int key) {
        if (sender == resultsList) {
            if (key == 20) {
                int flags = Toolkit.getPendingKey();

                // A held key moves focus to the query box, starts editing, passes the key on to
                // it, and then releases the key.
                if (Toolkit.isPrintableKey(flags)) {
                    selectChild(this, browseButton);
                    browseButton.startEditing();
                    dispatchKey((Widget) browseButton, 20);
                    Toolkit.queueKey(flags);
                }
            } else if (key == 22 && advancedMode == false) {
                selectChild(this, browseButton);
                browseButton.startEditing();
                handleEvent(this, 22);
            } else if (key == 1) {
                showContextMenu();
            }
        } else if (sender == browseButton) {
            // These keys can change the query length, so the active item is redrawn to switch the
            // menu.
            if (key == 20 || key == 22 || key == 3) {
                // refresh the active item
                getActiveItem().markDirty();
            } else if (key == 1) {
                String value = browseButton.getText();
                // Searching needs at least three characters.
                if(value != null && value.length() > 2)
                {
                    PersonClient client = session.getUiUpdater();
                    runSearch(client.anyQueryParam(value));
                }
                        
            } else if (key == 2) {
                closeSearch();
            } else if (key == 4) {
                resultsList.moveFocus(this, -1);
                selectChild(this, resultsList);
                finish();
            } else if (key == 5) {
                resultsList.moveFocus(this, 1);
                selectChild(this, resultsList);
                finish();
            } else if (key == 18) {
                // Editing swaps in the close-only menu; key 19 brings the normal menu back.
                browseButton.startEditing();
                setMenu(addressButton);
            } else if (key == 19) {
                setMenu(backButton);
            }
        } else if (sender == backButton || sender == addressButton) {
            if (key == 2) {
                closeSearch();
            }
        } else if (sender == resetButton) {
            if (key == 2) {
                Toolkit.setPendingWindow(picker);
            }
        } else if (sender == nextButton) {
            if (key == 3) {
                runSearch(lastQuery);
            } else if (key == 1) {
                showContextMenu();
            }
        }
    }

    protected final void setAdvancedMode(boolean advanced) {
        advancedMode = advanced;

        if (advancedMode == true) {
            // advanced mode shows selection at list
            browseButton.setVisible(true);
            selectChild(this, resultsList);
            // switch to advanced reset mode
            setMenu(resetButton);

            // The search form is created once and reused.
            if (picker == null) {
                picker = new SearchFormScreen(this);
            }
        } else {
            // small search shows selection at text box
            browseButton.setVisible(false);
            browseButton.setText(null);
            browseButton.startEditing();
            selectChild(this, browseButton);
            setMenu(backButton);
        }
    }

    /**
     * Shows the context menu for the selected result.
     */
    private void showContextMenu() {
        // create context menu and display
        Chat entry = (Chat) resultsList.getSelectedEntry();
        FormItem menuRows = FormItem.createGrid(0, 0);

        // addressable entries are placed before
        if (entry != null) {
            // "%1" in the chat item's text is replaced by the entry's display name.
            String buffer = DateTextUtil.replaceAll(AppConstants.openChatMenuText, "%1", entry.getDisplayName());
            // Index 1 is the label added by the previous call; it is replaced so the name stays
            // current.
            maleButton.children.removeElementAt(1); // remove old value
            maleButton.children.addElement(FormItem.createLabel(buffer, -1, 2251799813750784L, 0));
            maleButton.getFocusedChild();
            menuRows.children.addElement(femaleButton);
            menuRows.children.addElement(maleButton);
        }

        // rest entries go bottom
        if (advancedMode) {
            menuRows.children.addElement(simpleButton);
        } else {
            menuRows.children.addElement(advancedButton);
        }

        // create window and display
        Window window = Window.createItemPopup(0, 0, -1, -1, menuRows, null);
        // This popup's choice is the add-contact item.
        window.setChoice(femaleButton);
        FormItem item = Toolkit.runWindowWithResult(window, getMenu(), 65536);

        if (item == maleButton) {
            // The cast assumes that a search result is a Contact.
            notifier.openContact((Contact) entry);
            closeSearch();
        } else if (item == femaleButton) {
            closeSearch();
            notifier.showChatProfile(entry);
        } else if (item == simpleButton) {
            // switch search mode
            setAdvancedMode(false);
        } else if (item == advancedButton) {
            setAdvancedMode(true);
            Toolkit.setPendingWindow(picker);
        }
    }

    /**
     * Closes window without further actions.
     */
    protected final void closeSearch() {
        // The dialog is closed, the results are cleared and the offset is reset, so the next
        // search opens fresh.
        MainScreen.hideProgress();
        resultsList.reset();
        session.getUiUpdater().resetOffset();
        Toolkit.setPendingWindow(notifier);
        Toolkit.back();
    }

    // ***** event listeners *****

    /**
     * @see PersonListener#onPersonsLoaded(Vector)
     * <p>Shows the loaded search results.
     */
    public final void onPersonsLoaded(Vector entries) {
        // This hides the loading dialog that runSearch showed.
        MainScreen.hideProgress();
        // clear the list
        resultsList.reset();
        
        for (int i = 0; i < entries.size(); ++i) {
            Chat entry = (Chat) entries.elementAt(i);
            resultsList.addEntry(entry);
        }

        // if anything added append the "more results" item
        if (resultsList.itemCount() > 0) {
            resultsList.setLoading(false, null);
            resultsList.focusFirst(this);
            // The "more results" row is added after the entries, so paging reruns lastQuery from
            // the next offset.
            resultsList.addWidget(nextButton);
        } else {
            // no results
            resultsList.setLoading(true, AppConstants.noResultsText);
        }

        // mark entire list for update so that selection is showed
        resultsList.markDirty();
    }

    /**
     * @see  PersonListener#onPersonLoaded(PersonInfo)
     */
    public final void onPersonLoaded(PersonInfo person) {
        // required method for abstract behavior
        // currently not in use
    }
}
