/*
 * Drives the contact profile screen against the local server: it seeds contact 1002's directory
 * entry and its attributes on account 1001's list, opens the profile through ContactSteps, and
 * reads the rows through rows(). open() focuses a captioned row and fires it, and lastRequest()
 * reads what the program asked the platform to open, so each link is checked by the request it
 * produces. The phone row must ask first; later steps check a contact with no links and a
 * directory reply whose fields are objects.
 */
package renralia;

import static org.junit.Assert.*;
import static renralia.ContactSteps.*;

import java.util.Map;

import javax.microedition.lcdui.Canvas;

import localserver.LocalServer;
import localserver.State;

import org.junit.After;
import org.junit.Test;

import standins.PlatformRequests;

/** Jobs: a contact's profile and links (ProfilePanel, the directory's person); opening a link from it. */
public class ContactProfileJobTest {
    /**
     * Created inside the test after the server state is seeded, because the constructor logs in
     * and loads the list; stop() checks for null in case seeding threw first.
     */
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    /** The profile's rows: headers in braces, then "caption: value" rows. */
    private static String rows(ProfilePanel p) {
        // The panel's third child holds the rows: String items are group headers and Widget items
        // are caption/value rows, so a header X and a row "A: 1" read as "{X}|A: 1|".
        TextRowItem list = (TextRowItem) p.children.elementAt(2);
        String r = "";
        for (int i = 0; i < list.itemCount(); i++) {
            Object o = list.itemAt(i);
            r += (o instanceof String ? "{" + o + "}" : UiSteps.text((Widget) o)) + "|";
        }
        return r;
    }

    /** Moves the focus to the row captioned caption and presses fire on it. */
    private void open(ProfilePanel p, String caption) throws Exception {
        TextRowItem list = (TextRowItem) p.children.elementAt(2);
        int row = 0;
        // Scans from the top for the first Widget row whose text starts with the caption and a
        // colon; the loop has no bound of its own, so callers pass only captions the profile
        // shows.
        while (!(list.itemAt(row) instanceof Widget && UiSteps.text((Widget) list.itemAt(row)).startsWith(caption + ":")))
            row++;
        // Moves the selection one row at a time toward the target and gives up after 12 presses,
        // so an unreachable row ends in a failed await rather than an endless loop.
        for (int i = 0; i < 12 && list.getSelectedIndex() != row; i++)
            s.ui.game(list.getSelectedIndex() < row ? Canvas.DOWN : Canvas.UP);
        s.ui.game(Canvas.FIRE);
    }

    private static String lastRequest() {
        // Comparing with the newest entry lets each link step wait for its own request without
        // clearing the list between steps.
        return PlatformRequests.requested().isEmpty() ? "" : PlatformRequests.requested().get(PlatformRequests.requested().size() - 1);
    }

    @Test
    public void profileListsOnlyTheLinksSetAndOpensThem() throws Exception {
        // The web address comes from the directory profile, while phone and mail come from the
        // list attributes, so both sources feed the link rows.
        State.shared().getAccount(1002).profile.put("wwwUrl", "bob.example");      // Bob's directory entry
        Map<String, String> bob = served().get(1002).attributes;                         // Bob on Ann's list
        bob.put("GGNumber", "1002");
        bob.put("ShowName", "Bob");
        bob.put("MobilePhone", "500100200");
        bob.put("Email", "bob@example.com");
        // Cleared before the MIDlet starts, so the count of three at the end covers only the web,
        // mail and call requests.
        PlatformRequests.clear();
        s = new ContactSteps();
        ProfilePanel p = s.profile();
        // The directory answer arrives after the panel opens; the first-name row shows it has been
        // merged.
        s.h.await("the directory's data", 10000, () -> rows(p).contains(AppConstants.optionFirstNameText + ": Robert|"));
        assertTrue(rows(p), rows(p).startsWith("{" + AppConstants.optionGroupPublicDataText + "}|" + AppConstants.ggNumberText + ": 1002|"));
        assertTrue(rows(p), rows(p).endsWith("{" + AppConstants.openLinkMenuText + "}|" + AppConstants.optionPhoneText
                + ": 500100200|" + AppConstants.optionEmailText + ": bob@example.com|" + AppConstants.optionWwwText + ": bob.example|"));

        open(p, AppConstants.optionWwwText);
        s.h.await("web page opened", 5000, () -> lastRequest().equals("http://bob.example"));
        open(p, AppConstants.optionEmailText);
        s.h.await("mail opened", 5000, () -> lastRequest().equals("mailto:bob@example.com"));
        open(p, AppConstants.optionPhoneText);
        // The call is not placed at once: a question window built from warnCallingText with %1
        // replaced by the number comes up first.
        s.h.await("asked before calling", 5000, () -> AppConstants.warnCallingText.replace("%1", "500100200").equals(UiSteps.text(Toolkit.getTopWindow())));
        assertTrue("the question names the number", UiSteps.text(Toolkit.getTopWindow()).contains("500100200"));
        s.ui.soft(Toolkit.RIGHT_SOFT);                                                   // no
        open(p, AppConstants.optionPhoneText);
        // A top window other than the profile shows the question came up again after the decline.
        s.h.await("asked again", 5000, () -> Toolkit.getTopWindow() != p);
        s.ui.soft(Toolkit.LEFT_SOFT);                                                    // yes
        s.h.await("called", 5000, () -> lastRequest().equals("tel:500100200"));
        // Three requests: web, mail and the accepted call; the declined call added none.
        assertEquals(3, PlatformRequests.requested().size());

        s.ui.soft(Toolkit.RIGHT_SOFT);                                                   // back to the list
        s.h.await("list", 5000, () -> Toolkit.getTopWindow() == MainScreen.getInstance());
        s.ui.game(Canvas.DOWN);
        ProfilePanel cecil = s.profile();
        s.h.await("Cecil's directory data", 10000, () -> rows(cecil).contains(": Cecil|"));
        // With no phone, mail or web set, the link header is left out entirely.
        assertFalse(rows(cecil), rows(cecil).contains(AppConstants.openLinkMenuText));

        s.ui.soft(Toolkit.RIGHT_SOFT);
        s.h.await("list again", 5000, () -> Toolkit.getTopWindow() == MainScreen.getInstance());
        // Replaces the directory answer for 1002 with one whose name and label source are objects
        // holding _content, the label source empty.
        s.h.http.register(LocalServer.P_PUBDIR + "/persons/1002.json", r -> LocalServer.Response.json(200,   // fields as objects
                "{\"result\":{\"users\":[{\"id\":\"1002\",\"name\":{\"_content\":\"Bobby\"},\"labelSrc\":{\"_content\":\"\"}}]}}"));
        // UP returns the selection to the first contact, whose profile now loads from the replaced
        // answer.
        s.ui.game(Canvas.UP);
        ProfilePanel bobby = s.profile();
        s.h.await("an empty label source read", 10000, () -> rows(bobby).contains(AppConstants.optionFirstNameText + ": Bobby|"));
    }
}
