package renralia;

import java.util.Map;

import localserver.State;

/** Steps shared by the contact job tests: Ann logged in, her list as shown and as the server keeps it, the contact form. */
final class ContactSteps {
    final MidletHarness h;
    final UiSteps ui;

    /** Starts the MIDlet, logs Ann (1001) in and waits for her two contacts on the list. */
    ContactSteps() throws Exception {
        h = MidletHarness.start();
        ui = new UiSteps(h);
        h.login("1001", "alpha1");
        // rows() puts a space after every row, so "Bob Cecil " means exactly these two contacts
        // and no other rows.
        h.await("the server's contacts listed", 15000, () -> rows().equals("Bob Cecil "));
    }

    static UserList list() { return (UserList) UiSteps.tabList(); }

    /** The list's rows as the user reads them: contact names, other rows in brackets. */
    static String rows() {
        String s = "";
        for (int i = 0; i < list().itemCount(); i++) {
            Object o = list().itemAt(i);
            // Rows that are not contacts are bracketed so that a row comparison shows them.
            s += (o instanceof Chat ? ((Chat) o).getDisplayName() : "[" + UiSteps.text((Widget) o) + "]") + " ";
        }
        return s;
    }

    /** Ann's contacts as the server keeps them, by contact id. */
    static Map<Integer, State.Contact> served() { return State.shared().getAccount(1001).contacts; }

    /** The editable part of the contact form's field in row i. */
    static FormItem field(AddContactPanel form, int i) {
        // The form's row list is its second child; each row is a FormItem whose second child is
        // the editable field.
        return ((FormItem) ((TextRowItem) form.children.elementAt(1)).itemAt(i)).getSecondChild();
    }

    /** Main menu, the tools submenu, "add new contact". */
    AddContactPanel addForm() throws Exception {
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        ui.pick(AppConstants.addNewContactMenuText);
        return ui.top(AddContactPanel.class);
    }

    /** The selected contact's profile through the main menu's contact entry. */
    ProfilePanel profile() throws Exception {
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.contactInfoMenuText);
        return ui.top(ProfilePanel.class);
    }

    /** The selected contact's form: its profile, Options, Edit. */
    AddContactPanel editForm() throws Exception {
        // Editing is reached from the profile's menu, so the profile has to open first.
        profile();
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.editContactMenuText);
        return ui.top(AddContactPanel.class);
    }
}
