/*
 * A directory search window that shows results in a list above a query box. In simple mode, typed
 * text longer than two characters becomes an any-field query, while search builds a query from
 * separate parameters and switches to advanced mode. Both go through runSearch, which remembers
 * the query, resets the person client's offset only when the query changes, and requests persons
 * with this window as listener. onPersonsLoaded replaces the list contents and appends a "more
 * results" item that reruns the last query. A popup on a result offers adding the contact, opening
 * a chat, or switching mode, and closeSearch clears the list and offset before returning to the
 * main screen.
 */
package renralia;

import java.util.Vector;

/**
 * Search screen for finding users online and on directory server.
 * Shows tiny box for quick searches and list of contacts for actions.
 */
public final class SearchPanel extends Window implements PersonListener {

    private Session session;

    private MainScreen mainScreen;
    /**
     * Created on the first switch to advanced mode and reused afterwards.
     */
    private SearchFormScreen searchForm = null;
    
    /**
     * Chooses the softkeys, the list height in onShow and the mode item in the context menu.
     */
    private boolean advancedMode = false;

    private FormItem headerPanel;

    private UserList resultsList;

    /**
     * Search softkeys, returned by getActiveItem once the query is long enough.
     */
    private FormItem searchCommands;
    private FormItem backCommands;
    private FormItem queryField;
    private FormItem advancedCommands;
    /**
     * Close-only softkeys, shown while the query box is being edited.
     */
    private FormItem closeCommands;
    /**
     * Appended at the end of a non-empty result list to rerun the last query.
     */
    private FormItem moreItem;
    private FormItem titleLabel;

    /**
     * Popup entries reused on every context menu; the open-chat label is replaced each time.
     */
    private FormItem openChatItem;
    private FormItem addContactItem;
    private FormItem simpleButton;
    private FormItem advancedButton;

    private int rowHeight;
    private int listHeight;
    /**
     * The last query sent. runSearch compares against it to decide on an offset reset, and
     * moreItem reruns it.
     */
    private String lastQuery = null;

    public SearchPanel(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();
        rowHeight = AppConstants.scaledFontHeight;

        backCommands = FormItem.createTextSoftkeyBar(AppConstants.backMenuText, null, AppConstants.closeMenuText);
        searchCommands = FormItem.createTextSoftkeyBar(AppConstants.searchPubdirMenuText, null, AppConstants.closeMenuText);
        closeCommands = FormItem.createTextSoftkeyBar(null, null, AppConstants.closeMenuText);

        advancedCommands = FormItem.createTextSoftkeyBar(AppConstants.backMenuText, null, AppConstants.cancelMenuText);
        headerPanel = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0);
        headerPanel.setImage(AppConstants.topMenuBackground);
        
        titleLabel = FormItem.createLabel(AppConstants.publicDirectoryTitleText, -1, 536870912L, 1);
        titleLabel.setColor(AppConstants.skinColors[0]);
        
        headerPanel.children.addElement(FormItem.createLabel(null, AppConstants.statusIcons[3].getWidth(), 0L, 0));
        headerPanel.children.addElement(titleLabel);
        queryField = FormItem.createTextField(null, 50, 0, 100, 0L, 0);
        // For example, a panel height of 320 with title 20, header 30, query box 24 and softkeys
        // 24 leaves 222 for the list.
        listHeight = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + headerPanel.getRequestedHeight() + queryField.getRequestedHeight() + backCommands.getRequestedHeight());
        resultsList = UserList.create(session, null, listHeight, 36028934625689600L);
        resultsList.setColor(AppConstants.skinColors[3]);
        resultsList.setSecondaryColor(AppConstants.skinColors[4]);
        resultsList.setImage(AppConstants.listBackground);

        // small buttons
        moreItem = FormItem.createSizedLabel(AppConstants.moreResultsMenuText, -1, rowHeight, 70369281703937L, 1);
        openChatItem = FormItem.createListEntry(AppConstants.openChatMenuText, AppConstants.menuIcons[19], rowHeight);
        addContactItem = FormItem.createListEntry(AppConstants.addContactMenuText, AppConstants.menuIcons[36], rowHeight);
        simpleButton = FormItem.createListEntry(AppConstants.simpleSearchMenuText, AppConstants.menuIcons[73], rowHeight);
        advancedButton = FormItem.createListEntry(AppConstants.advancedSearchMenuText, AppConstants.menuIcons[74], rowHeight);

        // layout items
        children.addElement(MainScreen.titleBar);
        children.addElement(headerPanel);
        children.addElement(resultsList);
        children.addElement(queryField);

        // mark as selected
        selectChild(this, queryField);
        // The window starts with the back-and-close softkeys and the query box selected.
        setMenu(backCommands);
    }

    /**
     * A shortcut function for launching new
     * query with single parameter mask.
     * @param query
     */
    public final void showQuery(String query) {
        // The offset is reset first, so the query starts from the first page.
        PersonClient client = session.getPersonClient();
        client.resetOffset();
        runSearch(session.getPersonClient().anyQueryParam(query));

        // set mode and assign default query text
        setAdvancedMode(false);

        // assign query
        queryField.setText(query);
    }

    /**
     * Execute new query for given search parameters.
     */
    public final void search(String uin, String name, String fromAge, String toAge, String sex, String city) {
        // Each non-empty parameter adds "key=value&", and the final "&" is cut. For example, a
        // name "ann" and city "x" give "label=ann&city=x". With every parameter empty the query is
        // "", which is still sent.
        PersonClient client = session.getPersonClient();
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
        runSearch(buffer.toString());

        // Switching mode afterwards selects the result list and shows the advanced softkeys.
        setAdvancedMode(true);
    }

    /**
     * Execute new query for pre-build query parameters.
     */
    private void runSearch(String query) {
        // A null query sends nothing and leaves lastQuery unchanged.
        if (query == null) {
            return;
        }

        // The comparison ignores case. An unchanged query keeps the offset, which lets moreItem
        // continue from the current position.
        if (lastQuery != null && lastQuery.equalsIgnoreCase(query) == false) {
            session.getPersonClient().resetOffset();
        }

        lastQuery = query;
        // The progress dialog closes in onPersonsLoaded or closeSearch.
        MainScreen.showProgress(AppConstants.loadingText);
        session.getPersonClient().requestPersons(this, query);
    }

    /**
     * Recomputes the result list height.
     */
    protected final void onShow() {
        // refresh scrollbar
        listHeight = getRequestedHeight() - (MainScreen.titleBar.getRequestedHeight() + headerPanel.getRequestedHeight() + (advancedMode ? 0 : queryField.getRequestedHeight()) + backCommands.getRequestedHeight());
        // In advanced mode the query box height is not subtracted.
        resultsList.setRequestedHeight(listHeight);
    }

    /**
     * In simple mode with the query box selected, returns the search menu
     * once the query is longer than two characters.
     */
    public final FormItem getActiveItem() {
        // Only in simple mode with the query box selected: "ab" keeps the current menu, and "abc"
        // shows the search softkeys.
        if (advancedMode == false) {
            FormItem item = getSelectedChild();
            if (item != null && item == queryField) {
                String query = queryField.getDisplayText();
                
                if(query == null || query.length() <= 2)
                    return getMenu();
                                
                return searchCommands;
            }
        }

        return super.getActiveItem();
    }

    /**
     * @see renralia.Window#onKeyPressed(Widget, int)
     */
    protected final void onKeyPressed(Widget sender, int key) {
        // With a printable pending key, the query box is selected and set to editing before the
        // key is queued again, so the typed character lands in the box.
        if (sender == resultsList) {
            if (key == 20) {
                int flags = Toolkit.getPendingKey();

                if (Toolkit.isPrintableKey(flags)) {
                    selectChild(this, queryField);
                    queryField.startEditing();
                    dispatchKey(queryField, 20);
                    Toolkit.queueKey(flags);
                }
            } else if (key == 22 && advancedMode == false) {
                // In simple mode this moves the focus from the list back to the query box and
                // passes key 22 on to the window.
                selectChild(this, queryField);
                queryField.startEditing();
                handleEvent(this, 22);
            } else if (key == 1) {
                showContextMenu();
            }
        } else if (sender == queryField) {
            // These keys can change the query length, so the active softkey bar is redrawn to pick
            // search or back.
            if (key == 20 || key == 22 || key == 3) {
                // refresh the active item
                getActiveItem().markDirty();
            } else if (key == 1) {
                String value = queryField.getText();
                // Uses the same more-than-two-characters threshold as getActiveItem.
                if(value != null && value.length() > 2)
                {
                    PersonClient client = session.getPersonClient();
                    runSearch(client.anyQueryParam(value));
                }
                        
            } else if (key == 2) {
                closeSearch();
            } else if (key == 4) {
                // Keys 4 and 5 move the list focus up or down one entry and select the list.
                resultsList.moveFocus(this, -1);
                selectChild(this, resultsList);
                finish();
            } else if (key == 5) {
                resultsList.moveFocus(this, 1);
                selectChild(this, resultsList);
                finish();
            } else if (key == 18) {
                // Editing shows the close-only bar; key 19 restores back and close.
                queryField.startEditing();
                setMenu(closeCommands);
            } else if (key == 19) {
                setMenu(backCommands);
            }
        } else if (sender == backCommands || sender == closeCommands) {
            if (key == 2) {
                closeSearch();
            }
        } else if (sender == advancedCommands) {
            if (key == 2) {
                // The back softkey in advanced mode returns to the search form.
                Toolkit.setPendingWindow(searchForm);
            }
        } else if (sender == moreItem) {
            if (key == 3) {
                // Reruns the same query; because it is unchanged, runSearch keeps the offset.
                runSearch(lastQuery);
            } else if (key == 1) {
                showContextMenu();
            }
        }
    }

    /**
     * Simple mode clears the query text, which is why showQuery sets its text only after calling
     * this.
     */
    protected final void setAdvancedMode(boolean advanced) {
        advancedMode = advanced;

        if (advancedMode == true) {
            // advanced mode shows selection at list
            queryField.setVisible(true);
            selectChild(this, resultsList);
            // switch to advanced reset mode
            setMenu(advancedCommands);

            // The form is created once and reused on later switches.
            if (searchForm == null) {
                searchForm = new SearchFormScreen(this);
            }
        } else {
            // small search shows selection at text box
            queryField.setVisible(false);
            queryField.setText(null);
            queryField.startEditing();
            selectChild(this, queryField);
            setMenu(backCommands);
        }
    }

    /**
     * Shows the context menu for the selected result.
     */
    private void showContextMenu() {
        // create context menu and display
        Chat entry = (Chat) resultsList.getSelectedEntry();
        // Without a selected result, the popup holds only the mode-switch item.
        FormItem menuRows = FormItem.createGrid(0, 0);

        // addressable entries are placed before
        if (entry != null) {
            // Replaces "%1" in the open-chat text with the result's display name.
            String label = DateTextUtil.replaceAll(AppConstants.openChatMenuText, "%1", entry.getDisplayName());
            // The entry's second child is swapped for a label with the new name, so the entry
            // keeps its child count across calls.
            openChatItem.children.removeElementAt(1); // remove old value
            openChatItem.children.addElement(FormItem.createLabel(label, -1, 2251799813750784L, 0));
            openChatItem.getFocusedChild();
            menuRows.children.addElement(addContactItem);
            menuRows.children.addElement(openChatItem);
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
        window.setChoice(addContactItem);
        // The popup's returned item decides the action; any other result does nothing.
        FormItem item = Toolkit.runWindowWithResult(window, getMenu(), 65536);

        if (item == openChatItem) {
            // The chat opens before the search closes, while adding a contact closes the search
            // first and then shows the profile.
            mainScreen.openContact((Contact) entry);
            closeSearch();
        } else if (item == addContactItem) {
            closeSearch();
            mainScreen.showChatProfile(entry);
        } else if (item == simpleButton) {
            // switch search mode
            setAdvancedMode(false);
        } else if (item == advancedButton) {
            setAdvancedMode(true);
            // Switching to advanced mode creates the form if needed, and only then is it made
            // pending.
            Toolkit.setPendingWindow(searchForm);
        }
    }

    /**
     * Closes window without further actions.
     */
    protected final void closeSearch() {
        // Hides any progress left open by a pending request and resets the offset and list before
        // returning to the main screen.
        MainScreen.hideProgress();
        resultsList.reset();
        session.getPersonClient().resetOffset();
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }

    // ***** event listeners *****

    /**
     * @see PersonListener#onPersonsLoaded(Vector)
     * <p>Shows the loaded search results.
     */
    public final void onPersonsLoaded(Vector entries) {
        // Each response replaces the list, so "more results" shows the next batch in place of the
        // previous one.
        MainScreen.hideProgress();
        // clear the list
        resultsList.reset();
        
        for (int i = 0; i < entries.size(); ++i) {
            Chat entry = (Chat) entries.elementAt(i);
            resultsList.addEntry(entry);
        }

        // if anything added append the "more results" item
        if (resultsList.itemCount() > 0) {
            // moreItem is added after focusFirst, so the first result gets the focus rather than
            // moreItem.
            resultsList.setLoading(false, null);
            resultsList.focusFirst(this);
            resultsList.addWidget(moreItem);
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
