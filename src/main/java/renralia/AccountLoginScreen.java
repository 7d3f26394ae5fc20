/*
 * Login screen that collects an account login and password, fills them from a stored profile, and
 * on confirmation saves the account into the session, switches to it, starts a reconnect and hands
 * control to the main screen. The constructor builds a column holding the logo and two labelled
 * input fields, plus menu entries that are reused each time a menu is built. Whenever no account
 * is set, onShow picks the starting account and setAccount fills the fields from it. Key presses
 * on the fields recompute which soft-key bar is shown, so the login command appears only while
 * both fields hold text.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AccountLoginScreen extends Window
{
    private Session session;
    private MainScreen mainScreen;
    private Image logo;
    /**
     * Account whose data is in the fields; null until onShow or setAccount assigns one, and
     * saveAccount replaces it when the typed login no longer matches its display id.
     */
    private UserRecord selectedAccount;
    private FormItem fieldColumn;
    private FormItem loginCommands;
    private FormItem optionsCommands;
    private FormItem logoItem;
    private FormItem loginField;
    private FormItem passwordField;
    private FormItem privacyPolicyItem;
    private FormItem regulationsItem;
    private FormItem loginItem;
    private FormItem selectAccountItem;
    private FormItem removeAccountItem;
    private FormItem exitItem;
    /**
     * Static, so it is shared by every instance; each constructor call resets it to the scaled
     * font height before any entry is built with it.
     */
    private static int padding;
    /**
     * Vertical space left above the soft-key bar, computed in onScreenResize and used as the
     * height of the field column.
     */
    private int listY;

    public AccountLoginScreen()
    {
        this.session = null;
        this.mainScreen = null;
        this.selectedAccount = null;
        this.session = Session.getInstance();
        this.mainScreen = MainScreen.getInstance();
        this.logo = AppConstants.splashImage;
        padding = AppConstants.scaledFontHeight;
        this.privacyPolicyItem = FormItem.createListEntry(AppConstants.privacyPolicyMenuText, AppConstants.menuIcons[78], padding);
        this.regulationsItem = FormItem.createListEntry(AppConstants.regulationsMenuText, AppConstants.menuIcons[79], padding);
        this.loginItem = FormItem.createListEntry(AppConstants.loginMenuText, AppConstants.menuIcons[66], padding);
        FormItem.createListEntry(AppConstants.newAccountMenuText, AppConstants.menuIcons[69], padding);
        this.selectAccountItem = FormItem.createListEntry(AppConstants.selectAccountMenuText, AppConstants.menuIcons[68], padding);
        this.removeAccountItem = FormItem.createListEntry(AppConstants.removeAccountMenuText, AppConstants.menuIcons[67], padding);
        this.exitItem = FormItem.createListEntry(AppConstants.exitAppMenuText, AppConstants.menuIcons[34], padding);
        // Bar shown while both fields are filled: options on one side and the login command on the
        // other.
        this.loginCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.loginMenuText);
        // Bar with only the options command, shown while a field is empty.
        this.optionsCommands = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, null);
        (this.fieldColumn = FormItem.createColumn(-1, 137472507904L)).setImage(Toolkit.ICONS[57]);
        this.logoItem = FormItem.createImage(this.logo, -1, -1, 131072L);
        this.loginField = this.createField(AppConstants.optionLoginText, 100, 0);
        this.passwordField = this.createField(AppConstants.optionPasswordText, 32, 65536);
        this.fieldColumn.children.addElement(this.logoItem);
        this.fieldColumn.children.addElement(this.loginField);
        this.fieldColumn.children.addElement(this.passwordField);
        super.children.addElement(this.fieldColumn);
        setMenu(this.loginCommands);
        selectChild(this, this.fieldColumn);
        // Runs the layout once here, because the logo and field heights are only set by
        // onScreenResize.
        onScreenResize(getRequestedWidth(), getRequestedHeight());
    }

    // label, input field and spacer stacked in one container
    private FormItem createField(final String labelText, final int maxLength, final int inputMode) {
        final FormItem label = FormItem.createLabel(labelText, -1, 0L, 1);
        final FormItem field = FormItem.createTextField(null, maxLength, inputMode, 10, 68719476737L, 0);
        final FormItem spacer = FormItem.createPanel(1, Toolkit.getDefaultFontHeight(), 0L);
        final FormItem container = FormItem.createColumn(-1, 281475513581568L);
        container.children.addElement(label);
        container.children.addElement(field);
        container.children.addElement(spacer);
        // Focuses the input inside the container, so selecting the container puts the cursor
        // straight into the text field.
        container.selectChild(this, field);
        container.updateHeight();
        return container;
    }

    /**
     * Sets the trailing spacer of a createField container to zero height; anything that does not
     * have exactly three children is left alone, and the second argument is not used.
     */
    private static void collapseSpacer(final FormItem field, final int unused) {
        if (field.children == null || field.children.size() != 3) {
            return;
        }
        final FormItem spacer = (FormItem)field.children.elementAt(2);
        spacer.setRequestedHeight(0);
        field.updateHeight();
    }

    public final void setAccount(final UserRecord selectedAccount)
    {
        // A null account clears both fields instead of filling them.
        if ((this.selectedAccount = selectedAccount) != null)
        {
            this.loginField.getSecondChild().setText(selectedAccount.getDisplayId() != null ? selectedAccount.getDisplayId() : "");
            this.passwordField.getSecondChild().setText(selectedAccount.hasEncodedPassword() ? selectedAccount.decodePassword() : "");
            // A known login with no stored password moves focus to the password field; in every
            // other case focus goes to the login field.
            if (selectedAccount.getDisplayId() != null && !selectedAccount.hasEncodedPassword())
            {
                this.fieldColumn.selectChild(this, this.passwordField);
            }
            else
            {
                this.fieldColumn.selectChild(this, this.loginField);
            }
        }
        else
        {
            this.loginField.getSecondChild().setText(null);
            this.passwordField.getSecondChild().setText(null);
            this.fieldColumn.selectChild(this, this.loginField);
        }
        // Field text has changed, so the soft-key bar must be recomputed.
        this.updateButtons();
    }

    protected final void onShow()
    {
        // Runs only while no account is set, so once an account is chosen, showing the screen
        // again keeps the fields as they are.
        if (this.selectedAccount == null)
        {
            Toolkit.setFullScreen(true);
            final Vector accounts;
            UserRecord account;
            // No stored profiles gives a blank record, one is used directly, and several open the
            // picker.
            if ((accounts = this.session.getProfiles()).size() == 0)
            {
                account = new UserRecord();
            }
            else if (accounts.size() == 1)
            {
                account = (UserRecord)accounts.elementAt(0);
            }
            else
            {
                account = this.pickAccount(accounts);
            }
            // A cancelled picker leads to the exit confirmation; if the user declines, the account
            // stays null and the choice is offered again on the next show.
            if (account == null)
            {
                this.exitApp();
            }
            else
            {
                this.setAccount(account);
            }
        }
    }

    protected final void onScreenResize(final int width, final int height)
    {
        this.listY = height - this.loginCommands.getRequestedHeight();
        final int logoHeight = (this.logo != null) ? this.logo.getHeight() : 0;
        // Shift binds looser than minus, so this halves the height left after the logo and four
        // paddings; for example, height 320, logo 100 and padding 16 give (320 - 164) >> 1 = 78.
        final int spare = this.getRequestedHeight() - (logoHeight + (AccountLoginScreen.padding << 2)) >> 1;
        // The logo item gets one and a half times the spare space: 100 + 78 + 39 = 217 in that
        // example.
        this.logoItem.setRequestedHeight(logoHeight + spare + (spare >> 1));
        collapseSpacer(this.loginField, 0);
        collapseSpacer(this.passwordField, 0);
        this.fieldColumn.setRequestedHeight(this.listY);
    }

    protected final void onKeyPressed(final Widget widget, final int action)
    {
        // On the login bar, action 1 opens the options menu and action 2 logs in; on the
        // options-only bar, only action 1 is handled.
        if (widget == this.loginCommands)
        {
            if (action == 1)
            {
                this.showOptions();
            }
            else if (action == 2)
            {
                this.saveAccount();
            }
        }
        else if (widget == this.optionsCommands)
        {
            if (action == 1)
            {
                this.showOptions();
            }
        }
        else if ((widget == this.loginField.getSecondChild() || widget == this.passwordField.getSecondChild()) && (action == 20 || action == 22 || action == 3 || action == 2))
        {
            this.updateButtons();
        }
    }

    private void updateButtons()
    {
        if (this.hasCredentials())
        {
            setMenu(this.loginCommands);
        }
        else
        {
            setMenu(this.optionsCommands);
        }
    }

    /**
     * True only when both fields have non-empty display text; null text counts as empty.
     */
    private boolean hasCredentials()
    {
        final String login = this.loginField.getSecondChild().getDisplayText();
        final String password = this.passwordField.getSecondChild().getDisplayText();
        return login != null && login.length() != 0 && password != null && password.length() != 0;
    }

    private void showOptions() {
        String login = this.loginField.getSecondChild().getText();
        final FormItem menu = FormItem.createColumn(0, 0L);
        final Vector accounts = this.session.getProfiles();
        int i = 0;
        UserRecord found;
        // match the entered login by number first, then by display id
        while (true) {
            if (i >= accounts.size()) {
                found = null;
                for (int j = 0; j < accounts.size(); ++j) {
                    final UserRecord candidate = (UserRecord)accounts.elementAt(j);
                    if (login.equalsIgnoreCase(candidate.getDisplayId())) {
                        found = candidate;
                        break;
                    }
                }
                break;
            }
            found = (UserRecord)accounts.elementAt(i);
            if (login.equals(String.valueOf(found.uin))) {
                break;
            }
            ++i;
        }
        // A matched stored account replaces the typed login with its number, and that number is
        // what the remove confirmation shows and what removeAccountData receives.
        if (found != null) {
            login = String.valueOf(found.uin);
        }
        // The menu is built fresh on each call: login only with both fields filled, account
        // switching only with more than one profile, and removal only for a login that matches a
        // stored account.
        if (this.hasCredentials()) {
            menu.children.addElement(this.loginItem);
        }
        if (accounts.size() > 1) {
            menu.children.addElement(this.selectAccountItem);
        }
        if (found != null) {
            menu.children.addElement(this.removeAccountItem);
        }
        menu.children.addElement(this.privacyPolicyItem);
        menu.children.addElement(this.regulationsItem);
        menu.children.addElement(this.exitItem);
        final Window popup = Window.createItemPopup(0, 0, -1, -1, menu, null);
        // Suggests the login entry as the preselected choice, even when it is not in the menu.
        popup.setChoice(this.loginItem);
        final FormItem chosen = Toolkit.runWindowWithResult(popup, getMenu(), 65536);
        if (chosen == this.privacyPolicyItem) {
            Toolkit.openLink(AppConstants.privacyPolicyLinkText);
        } else if (chosen == this.regulationsItem) {
            Toolkit.openLink(AppConstants.regulationsLinkText);
        } else if (chosen == this.loginItem) {
            this.saveAccount();
        } else if (chosen == this.selectAccountItem) {
            this.setAccount(this.pickAccount(this.session.getProfiles()));
        } else if (chosen == this.removeAccountItem) {
            final String message = DateTextUtil.replaceAll(AppConstants.removeAccountConfirmText, "%1", login);
            if (MainScreen.confirm(message)) {
                this.session.removeAccountData(login);
                // After removal the fields are cleared, and a null account leaves the login field
                // focused.
                this.setAccount(null);
            }
        } else if (chosen == this.exitItem) {
            this.exitApp();
        }
    }

    private void saveAccount() {
        String login = this.loginField.getSecondChild().getText();
        final String password = this.passwordField.getSecondChild().getText();
        // An empty login does nothing; an empty password shows a prompt instead of logging in.
        if (login != null && login.length() != 0) {
            if (password != null && password.length() != 0) {
                int uin;
                // A numeric login such as "12345" becomes the number; any other text gives -1, and
                // the record's number is then left unchanged.
                try {
                    uin = Integer.parseInt(login);
                } catch (Exception e) {
                    uin = -1;
                }
                // The current record is reused only when the typed login equals its display id, so
                // logging in under another name never overwrites the selected profile.
                if (this.selectedAccount == null || !login.equals(this.selectedAccount.getDisplayId())) {
                    this.selectedAccount = new UserRecord();
                }
                if (uin > 0) {
                    this.selectedAccount.uin = uin;
                }
                this.selectedAccount.setDisplayName(login);
                this.selectedAccount.encodePassword(password);
                MainScreen.showProgress(AppConstants.loadingText);
                // The steps run in order: save, switch, set status 1, request the profile,
                // reconnect, then reapply the session's status code. Any exception stops the
                // remaining steps and is ignored, so the progress indicator is still hidden and
                // the main screen is still shown.
                try {
                    this.session.saveAccount(this.selectedAccount);
                    this.session.switchAccount(this.selectedAccount);
                    final UserRecord selectedAccount = this.selectedAccount;
                    this.session.setStatus((byte) 1, this.session.connection.getStatusDescription());
                    this.session.requestProfile(selectedAccount);
                    this.session.connection.requestReconnect(true);
                    this.session.changeStatusTo(this.session.getStatusCode(), selectedAccount.getNick(), true);
                } catch (Exception ex) {}
                MainScreen.hideProgress();
                this.mainScreen.handleEvent(25, null);
                Toolkit.setPendingWindow(this.mainScreen);
                Toolkit.repaintAll(true);
            } else {
                MainScreen.showMessage(AppConstants.passwordPromptText);
            }
        }
    }

    private UserRecord pickAccount(final Vector accounts) {
        final FormItem menu = FormItem.createColumn(0, 0L);
        FormItem current = null;
        // Each entry is narrowed by twice the width of icon 12.
        final int entryWidth = this.width - (Toolkit.ICONS[12].getWidth() << 1);
        for (int i = 0; i < accounts.size(); ++i) {
            final UserRecord account = (UserRecord)accounts.elementAt(i);
            // Accounts without a positive uin are left out; each entry keeps its index in the
            // list in percent, so the choice maps back even with gaps.
            if (account != null && account.uin > 0) {
                final String displayId = account.getDisplayId();
                final FormItem entry = FormItem.createSizedLabel(displayId, entryWidth, padding, 537395201L, 0);
                entry.setPercent(i);
                menu.children.addElement(entry);
                // The entry is preselected when its display id equals the current account's number
                // as text.
                if (this.selectedAccount != null && displayId.equals(String.valueOf(this.selectedAccount.uin))) {
                    current = entry;
                }
            }
        }
        final Window popup = Window.createItemPopup(0, 0, -1, -1, menu, null);
        popup.setChoice(current);
        final FormItem chosen = Toolkit.runWindowWithResult(popup, getMenu(), 131072);
        // The stored index maps the chosen entry back into the full vector; closing the popup
        // without a choice yields null.
        return (chosen != null) ? ((UserRecord)accounts.elementAt(chosen.getPercent())) : null;
    }

    private void exitApp() {
        // Nothing happens unless the user confirms; otherwise the session disconnects before the
        // MIDlet is destroyed.
        if (MainScreen.confirm(AppConstants.exitRequestText)) {
            this.session.disconnect(true);
            Toolkit.getMidlet().notifyDestroyed();
        }
    }
}
