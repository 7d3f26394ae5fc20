/*
 * Drives the people search of the public directory against the harness's local server. Twenty-five
 * accounts in Poznan are seeded, and a simple search by a typed filter shows them twenty to a page
 * with a trailing "more" row; firing that row brings the remaining five. The advanced form is then
 * sent empty, which must bring the fill-one-field message, and after that with label, age range,
 * city and male gender, which must narrow the results to Bob. Opening a chat with Bob from the
 * menu must leave a session with 1002 and the main screen on top.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** Job: people search in the public directory, simple and advanced, with paging and opening a result. */
public class SearchJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    /** The results shown (names; "+" for the "more results" row). */
    private static String results() {
        // Child 2 of the top window is read as the result list, so this only works once a
        // SearchPanel is on top; the callers wait for that first.
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.itemCount(); i++)
            sb.append(list.itemAt(i) instanceof Chat ? ((Chat) list.itemAt(i)).getDisplayName() : "+").append(' ');
        return sb.toString().trim();
    }

    private static void type(Window w, Object row, int child, String text) {
        UiSteps.type(w, (FormItem) ((FormItem) row).children.elementAt(child), text);
    }

    @Test
    public void searchesPagesAndOpensAResult() throws Exception {
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        // Uins 2000 to 2024, labelled Poz0 to Poz24 and all in Poznan, give 25 matches: 20 on the
        // first page and 5 on the second.
        for (int i = 0; i < 25; i++) h.chat.getState().addAccount(2000 + i, "x", "Poz" + i).profile.put("city", "Poznan");
        // The birth date set here is read by the 20 to 60 age criterion of the advanced search
        // below.
        h.chat.getState().getAccount(1002).profile.put("birth", "1990-05-01T00:00:00+00:00");
        h.login("1001", "alpha1");
        // Two contacts on the list show that the login has finished, so the menu below acts on a
        // ready main screen.
        h.await("contacts", 15000, () -> Session.getInstance().getContacts().size() == 2);

        ui.menu(Toolkit.LEFT_SOFT, AppConstants.searchPubdirMenuText);       // simple search: the filter box
        ui.typeKeys(MainScreen.getInstance(), "poznan");
        ui.pressUntil(Toolkit.LEFT_SOFT, "search panel", () -> Toolkit.getTopWindow() instanceof SearchPanel);
        h.await("first page", 10000, () -> results().startsWith("Poz0 Poz1") && results().endsWith("Poz19 +"));
        ItemList list = (ItemList) Toolkit.getTopWindow().children.elementAt(2);
        // Index 20 is the row after the twenty people, which is the more-results row.
        Object more = list.itemAt(20);
        ui.moveUntil(Canvas.DOWN, "on more results", () -> list.getSelectedItem() == more);
        Object first = list.itemAt(0);
        // A changed first row is the sign that the next page arrived; pressing until then covers a
        // key that was lost.
        ui.pressUntil(ui.key(Canvas.FIRE), "next page asked", () -> list.itemAt(0) != first);
        h.await("second page", 10000, () -> results().equals("Poz20 Poz21 Poz22 Poz23 Poz24 +"));

        ui.menu(Toolkit.LEFT_SOFT, AppConstants.advancedSearchMenuText);
        SearchFormScreen form = ui.top(SearchFormScreen.class);
        // With every field empty, the search must show the fill-one-field message instead of
        // sending a request.
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.searchPubdirMenuText);        // nothing filled in
        h.await("fill one field", 5000, () -> UiSteps.tree(Toolkit.getTopWindow()).contains(AppConstants.fillOneFieldText));
        ui.pressUntil(ui.key(Canvas.FIRE), "back to the form", () -> Toolkit.getTopWindow() == form);
        ItemList rows = (ItemList) form.children.elementAt(1);
        type(form, rows.itemAt(1), 1, "rob");                           // label
        // The child index picks the editable part of a row; the age row holds its from and to
        // fields at children 2 and 4.
        type(form, rows.itemAt(2), 2, "20");                            // age from
        type(form, rows.itemAt(2), 4, "60");                            // age to
        type(form, rows.itemAt(4), 1, "krak");                          // city
        // Gender (row 3) is not typed: it is chosen from a popup opened by fire on that row.
        ui.moveUntil(Canvas.DOWN, "on gender", () -> rows.getSelectedItem() == rows.itemAt(3));
        ui.pressUntil(ui.key(Canvas.FIRE), "gender choice", () -> Toolkit.getTopWindow() != form);
        ui.pick(AppConstants.optionGenderMaleText);
        h.await("male chosen", 5000, () -> Toolkit.getTopWindow() == form);
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.searchPubdirMenuText);
        // Of all accounts only Bob meets every criterion, and he is followed by the more row.
        h.await("Bob alone", 10000, () -> Toolkit.getTopWindow() instanceof SearchPanel && results().equals("Bob +"));

        // The menu label is the open-chat template with %1 replaced by the contact's name.
        String open = DateTextUtil.replaceAll(AppConstants.openChatMenuText, "%1", "Bob");
        ui.menu(Toolkit.LEFT_SOFT, open);
        h.await("chat with Bob", 10000, () -> Toolkit.getTopWindow() instanceof MainScreen
                && Session.getInstance().findSessionById(1002) != null);
    }
}
