package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AccountLoginScreen extends Window
{
    private Session accountManager;
    private MainScreen uiHelper;
    private Image logo;
    private UserRecord selectedAccount;
    private FormItem accountList;
    private FormItem okItem;
    private FormItem disabledItem;
    private FormItem logoItem;
    private FormItem loginField;
    private FormItem passwordField;
    private FormItem cancelItem;
    private FormItem helpItem;
    private FormItem saveItem;
    private FormItem chooseItem;
    private FormItem deleteItem;
    private FormItem exitItem;
    private static int padding;
    private int listY;

    public AccountLoginScreen()
    {
        this.accountManager = null;
        this.uiHelper = null;
        this.selectedAccount = null;
        this.accountManager = Session.getInstance();
        this.uiHelper = MainScreen.getInstance();
        this.logo = AppConstants.splashImage;
        // The shared static padding is set from the scaled font height and is used by every menu
        // item and list entry.
        padding = AppConstants.scaledFontHeight;
        this.cancelItem = FormItem.createListEntry(AppConstants.privacyPolicyMenuText, AppConstants.menuIcons[78], padding);
        this.helpItem = FormItem.createListEntry(AppConstants.regulationsMenuText, AppConstants.menuIcons[79], padding);
        this.saveItem = FormItem.createListEntry(AppConstants.loginMenuText, AppConstants.menuIcons[66], padding);
        // This item is created but never kept, so it never shows in the options menu.
        FormItem.createListEntry(AppConstants.newAccountMenuText, AppConstants.menuIcons[69], padding);
        this.chooseItem = FormItem.createListEntry(AppConstants.selectAccountMenuText, AppConstants.menuIcons[68], padding);
        this.deleteItem = FormItem.createListEntry(AppConstants.removeAccountMenuText, AppConstants.menuIcons[67], padding);
        this.exitItem = FormItem.createListEntry(AppConstants.exitAppMenuText, AppConstants.menuIcons[34], padding);
        this.okItem = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, AppConstants.loginMenuText);
        this.disabledItem = FormItem.createTextSoftkeyBar(AppConstants.optionsMenuText, null, null);
        (this.accountList = FormItem.createColumn(-1, 137472507904L)).setImage(Toolkit.ICONS[57]);
        this.logoItem = FormItem.createImage(this.logo, -1, -1, 131072L);
        this.loginField = this.createField(AppConstants.optionLoginText, 100, 0);
        this.passwordField = this.createField(AppConstants.optionPasswordText, 32, 65536);
        this.accountList.children.addElement(this.logoItem);
        this.accountList.children.addElement(this.loginField);
        this.accountList.children.addElement(this.passwordField);
        super.children.addElement(this.accountList);
        setMenu(this.okItem);
        selectChild(this, this.accountList);
        // Runs the layout at once with the requested size so the logo and fields are sized before
        // the first paint.
        onScreenResize(getRequestedWidth(), getRequestedHeight());
    }

    // label, input field and spacer stacked in one container
    private FormItem createField(final String s, final int n, final int n2) {
        final FormItem label = FormItem.createLabel(s, -1, 0L, 1);
        final FormItem field = FormItem.createTextField(null, n, n2, 10, 68719476737L, 0);
        final FormItem spacer = FormItem.createPanel(1, Toolkit.getDefaultFontHeight(), 0L);
        final FormItem container = FormItem.createColumn(-1, 281475513581568L);
        container.children.addElement(label);
        container.children.addElement(field);
        container.children.addElement(spacer);
        container.selectChild(this, field);
        container.updateHeight();
        return container;
    }

    /**
     * Expects the label, field and spacer triple from createField; any other shape is left
     * unchanged. The spacer is collapsed to zero height. The int argument is unused.
     */
    private static void resetSelection(final FormItem formItem, final int n) {
        if (formItem.children == null || formItem.children.size() != 3) {
            return;
        }
        final FormItem formItem2 = (FormItem)formItem.children.elementAt(2);
        formItem2.setRequestedHeight(0);
        formItem.updateHeight();
    }

    public final void setAccount(final UserRecord selectedAccount)
    {
        // Focus goes to the password field only when a login is known but no saved password
        // exists; otherwise it goes to the login field.
        if ((this.selectedAccount = selectedAccount) != null)
        {
            this.loginField.getSecondChild().setText(selectedAccount.getDisplayId() != null ? selectedAccount.getDisplayId() : "");
            this.passwordField.getSecondChild().setText(selectedAccount.hasEncodedNick() ? selectedAccount.decodeNick() : "");
            if (selectedAccount.getDisplayId() != null && !selectedAccount.hasEncodedNick())
            {
                this.accountList.selectChild(this, this.passwordField);
            }
            else
            {
                this.accountList.selectChild(this, this.loginField);
            }
        }
        else
        {
            this.loginField.getSecondChild().setText(null);
            this.passwordField.getSecondChild().setText(null);
            this.accountList.selectChild(this, this.loginField);
        }
        this.updateButtons();
    }

    /**
     * Runs only while no account is chosen. No stored accounts means a blank record, one is used
     * directly, several open a picker; cancelling the picker asks whether to exit.
     */
    protected final void onShow()
    {
        if (this.selectedAccount == null)
        {
            Toolkit.setFullScreen(true);
            final Vector accounts;
            UserRecord account;
            if ((accounts = this.accountManager.getContactList()).size() == 0)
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

    protected final void onScreenResize(final int n, final int n2)
    {
        // The form fills the screen minus the soft-key bar.
        this.listY = n2 - this.okItem.getRequestedHeight();
        final int height = (this.logo != null) ? this.logo.getHeight() : 0;
        // Half of the height left over after the logo and four paddings; the logo item gets the
        // logo height plus 1.5 times that, which pushes the fields downward.
        final int n3 = this.getRequestedHeight() - (height + (AccountLoginScreen.padding << 2)) >> 1;
        this.logoItem.setRequestedHeight(height + n3 + (n3 >> 1));
        resetSelection(this.loginField, 0);
        resetSelection(this.passwordField, 0);
        this.accountList.setRequestedHeight(this.listY);
    }

    protected final void onKeyPressed(final Widget widget, final int n)
    {
        if (widget == this.okItem)
        {
            if (n == 1)
            {
                this.showOptions();
            }
            else if (n == 2)
            {
                this.saveAccount();
            }
        }
        else if (widget == this.disabledItem)
        {
            if (n == 1)
            {
                this.showOptions();
            }
        }
        else if ((widget == this.loginField.getSecondChild() || widget == this.passwordField.getSecondChild()) && (n == 20 || n == 22 || n == 3 || n == 2))
        {
            this.updateButtons();
        }
    }

    private void updateButtons()
    {
        if (this.hasCredentials())
        {
            setMenu(this.okItem);
        }
        else
        {
            setMenu(this.disabledItem);
        }
    }

    private boolean hasCredentials()
    {
        final String displayText = this.loginField.getSecondChild().getDisplayText();
        final String displayText2 = this.passwordField.getSecondChild().getDisplayText();
        return displayText != null && displayText.length() != 0 && displayText2 != null && displayText2.length() != 0;
    }

    /**
     * Builds the options menu from the current state: login only with credentials, account
     * switching only with more than one account, and removal only for a stored account that
     * matches the entered login.
     */
    private void showOptions() {
        final String text = this.loginField.getSecondChild().getText();
        final FormItem menu = FormItem.createColumn(0, 0L);
        final Vector accounts = this.accountManager.getContactList();
        String s = text;
        final Vector vector = accounts;
        int i = 0;
        UserRecord found;
        // match the entered login by number first, then by display id
        while (true) {
            // After no number matches, falls back to a case-insensitive match on the display id.
            if (i >= vector.size()) {
                found = null;
                for (int j = 0; j < vector.size(); ++j) {
                    final UserRecord candidate = (UserRecord)vector.elementAt(j);
                    if (s.equalsIgnoreCase(candidate.getDisplayId())) {
                        found = candidate;
                        break;
                    }
                }
                break;
            }
            found = (UserRecord)vector.elementAt(i);
            if (s.equals(String.valueOf(found.uin))) {
                break;
            }
            ++i;
        }
        // A matched account is always named by its number in the confirmation and the removal
        // call.
        if (found != null) {
            s = String.valueOf(found.uin);
        }
        if (this.hasCredentials()) {
            menu.children.addElement(this.saveItem);
        }
        if (accounts.size() > 1) {
            menu.children.addElement(this.chooseItem);
        }
        if (found != null) {
            menu.children.addElement(this.deleteItem);
        }
        menu.children.addElement(this.cancelItem);
        menu.children.addElement(this.helpItem);
        menu.children.addElement(this.exitItem);
        final Window popup = Window.createItemPopup(0, 0, -1, -1, menu, null);
        // Preselects login even when it is missing from the menu.
        popup.setChoice(this.saveItem);
        final FormItem chosen = Toolkit.runWindowWithResult(popup, getMenu(), 65536);
        if (chosen == this.cancelItem) {
            Toolkit.openLink(AppConstants.privacyPolicyLinkText);
        } else if (chosen == this.helpItem) {
            Toolkit.openLink(AppConstants.regulationsLinkText);
        } else if (chosen == this.saveItem) {
            this.saveAccount();
        } else if (chosen == this.chooseItem) {
            this.setAccount(this.pickAccount(this.accountManager.getContactList()));
        } else if (chosen == this.deleteItem) {
            final String message = DateTextUtil.replaceAll(AppConstants.removeAccountConfirmText, "%1", s);
            if (MainScreen.confirm(message)) {
                this.accountManager.removeAccountData(s);
                this.setAccount(null);
            }
        } else if (chosen == this.exitItem) {
            this.exitApp();
        }
    }

    private void saveAccount() {
        String text = this.loginField.getSecondChild().getText();
        final String text2 = this.passwordField.getSecondChild().getText();
        if (text != null && text.length() != 0) {
            if (text2 != null && text2.length() != 0) {
                int int1;
                try {
                    // A login that is not a number, or is not positive, leaves the account's uin
                    // unchanged.
                    int1 = Integer.parseInt(text);
                } catch (Exception e) {
                    int1 = -1;
                }
                if (this.selectedAccount == null || !text.equals(this.selectedAccount.getDisplayId())) {
                    this.selectedAccount = new UserRecord();
                }
                if (int1 > 0) {
                    this.selectedAccount.uin = int1;
                }
                this.selectedAccount.setDisplayName(text);
                this.selectedAccount.encodeNick(text2);
                MainScreen.showProgress(AppConstants.loadingText);
                try {
                    this.accountManager.saveAccount(this.selectedAccount);
                    this.accountManager.switchAccount(this.selectedAccount);
                    final UserRecord selectedAccount = this.selectedAccount;
                    final AccountLoginScreen accountLoginScreen = this;
                    accountLoginScreen.accountManager.setStatus((byte) 1, accountLoginScreen.accountManager.connection.getStatusDescription());
                    accountLoginScreen.accountManager.requestProfile(selectedAccount);
                    accountLoginScreen.accountManager.connection.requestReconnect(true);
                    accountLoginScreen.accountManager.changeStatusTo(accountLoginScreen.accountManager.getStatusCode(), selectedAccount.getNick(), true);
                } catch (Exception ex) {}
                MainScreen.hideProgress();
                final AccountLoginScreen accountLoginScreen2 = this;
                accountLoginScreen2.uiHelper.handleEvent(25, null);
                Toolkit.setPendingWindow(accountLoginScreen2.uiHelper);
                Toolkit.repaintAll(true);
            } else {
                MainScreen.showMessage(AppConstants.passwordPromptText);
            }
        }
    }

    private UserRecord pickAccount(final Vector vector) {
        final FormItem menu = FormItem.createColumn(0, 0L);
        FormItem formItem = null;
        // List entries are narrowed by two icon widths to leave room for the menu frame.
        final int n = this.width - (Toolkit.ICONS[12].getWidth() << 1);
        for (int i = 0; i < vector.size(); ++i) {
            final UserRecord account = (UserRecord)vector.elementAt(i);
            // Accounts without a positive uin are left out; each entry keeps its index in the
            // vector in percent, so the choice maps back even with gaps.
            if (account != null && account.uin > 0) {
                final String displayId = account.getDisplayId();
                final FormItem entry = FormItem.createSizedLabel(displayId, n, padding, 537395201L, 0);
                entry.setPercent(i);
                menu.children.addElement(entry);
                if (this.selectedAccount != null && displayId.equals(String.valueOf(this.selectedAccount.uin))) {
                    formItem = entry;
                }
            }
        }
        final Window popup = Window.createItemPopup(0, 0, -1, -1, menu, null);
        popup.setChoice(formItem);
        final FormItem chosen = Toolkit.runWindowWithResult(popup, getMenu(), 131072);
        // A cancelled picker returns null.
        return (chosen != null) ? ((UserRecord)vector.elementAt(chosen.getPercent())) : null;
    }

    private void exitApp() {
        if (MainScreen.confirm(AppConstants.exitRequestText)) {
            // The session is closed before the MIDlet is destroyed, and only after the user
            // confirms.
            this.accountManager.disconnect(true);
            Toolkit.getMidlet().notifyDestroyed();
        }
    }
}
