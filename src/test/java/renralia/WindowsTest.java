/*
 * Builds the profile, contact-form, photo, conference and archive windows from prepared inputs and
 * checks the rows they show. The windows run on the headless test device and share one session.
 * Before any test runs, the AppConstants labels and month names are set to short fixed strings, so
 * row texts such as "City: Oslo" or "05 m2 2020" can be compared exactly. The helper texts reduces
 * a list to the strings shown in its rows.
 */
package renralia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The windows of the profile, contact form, photo, conference and archive, built from their inputs, headless (TestDevice). */
public class WindowsTest {

    /**
     * Shared by every test in the class, so contacts added to its profileStore stay there for the
     * tests that run after.
     */
    private static Session session;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
        // The labels are fixed here so the rows checked below have known prefixes such as "City: "
        // and "Number: ".
        AppConstants.optionCityText = "City";
        AppConstants.optionPhoneText = "Phone";
        AppConstants.optionWwwText = "WWW";
        AppConstants.optionEmailText = "E-mail";
        AppConstants.ggNumberText = "Number";
        AppConstants.photoSizeText = "Size";
        AppConstants.kiloBytesText = "kB";
        // Months become "m0" to "m11", so March, the month at index 2, shows as "m2".
        for (int i = 0; i < 12; i++)
            AppConstants.monthNames[i] = "m" + i;
        session = TestDevice.session();
    }

    /** The texts of a list's rows (a row's text is its last label). */
    private static Vector texts(ItemList list) {
        Vector texts = new Vector();
        for (int i = 0; i < list.itemCount(); i++) {
            Object row = list.itemAt(i);
            // A FormItem row without children keeps its own text; any row that is not a FormItem,
            // such as a ConversationInfo, is added to the result unchanged.
            if (row instanceof FormItem && ((FormItem) row).children != null && !((FormItem) row).children.isEmpty())
                row = ((FormItem) row).children.lastElement();
            texts.addElement(row instanceof FormItem ? ((FormItem) row).getText() : row);
        }
        return texts;
    }

    private static Chat contact(int uin, String name) {
        Chat chat = new Chat(uin);
        chat.setField(ContactField.showNameKey, name);
        return chat;
    }

    @Test
    public void profileListsTheLinksThatAreSetAndNoneThatAreEmpty() {
        ProfilePanel panel = new ProfilePanel();
        Chat chat = new Chat(1234);
        chat.setField(ContactField.mobilePhoneKey, "600100200");
        panel.setProfile(chat);
        PersonInfo info = new PersonInfo();
        info.id = "1234";
        info.label = "Ann";
        info.city = "Oslo";
        info.wwwUrl = "www.ann.pl";
        info.nick = "";
        panel.onPersonLoaded(info);
        // The list of rows is the panel's third child.
        Vector rows = texts((ItemList) panel.children.elementAt(2));
        // The phone row comes from the Chat's field and the other rows come from the loaded
        // PersonInfo.
        assertTrue(rows.toString(), rows.contains("Number: 1234") && rows.contains("City: Oslo"));
        assertTrue(rows.contains("Phone: 600100200") && rows.contains("WWW: www.ann.pl"));
        for (int i = 0; i < rows.size(); i++) {
            String row = (String) rows.elementAt(i);
            // No e-mail was set, and the nick is empty, so neither may show; a row ending in ": "
            // would be a label with an empty value.
            assertFalse(row, row != null && (row.startsWith("E-mail") || row.endsWith(": ")));
        }
        PersonInfo other = new PersonInfo();
        other.id = "99";
        other.city = "Rome";
        // The panel holds the profile of number 1234, so a reply with id "99" must be ignored.
        panel.onPersonLoaded(other);
        assertFalse("a reply for another number changes nothing",
                texts((ItemList) panel.children.elementAt(2)).contains("City: Rome"));
    }

    @Test
    public void contactFormIsEmptyForANewContactAndFilledForAnEdit() {
        AddContactPanel panel = new AddContactPanel(session);
        // After reset, a new contact gets five rows with empty fields.
        panel.reset();
        ItemList list = (ItemList) panel.children.elementAt(1);
        assertEquals("number, name, two phones, e-mail", 5, list.itemCount());
        Chat chat = contact(77, "Bob");
        chat.setField(ContactField.emailKey, "bob@x.pl");
        panel.setContact(chat);
        // An edit adds the ignore option, making six rows, and the number appears as a plain text
        // row instead of an input.
        assertEquals("number row, four fields, ignore option", 6, list.itemCount());
        assertEquals("Number: 77", texts(list).elementAt(0));
        // Rows 1 and 4 hold their input field as second child, filled with the name and the
        // e-mail.
        assertEquals("Bob", ((FormItem) list.itemAt(1)).getSecondChild().getText());
        assertEquals("bob@x.pl", ((FormItem) list.itemAt(4)).getSecondChild().getText());
    }

    @Test
    public void photoIsShownScaledToTheWindowWithItsSize() throws Exception {
        // A 600×100 image encoded as PNG through ImageIO, the form the panel gets as photo bytes.
        java.awt.image.BufferedImage photo = new java.awt.image.BufferedImage(600, 100, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(photo, "png", png);
        PhotoPanel panel = new PhotoPanel(session);
        // Three bytes that do not form an image make show return false.
        assertFalse("not a picture", panel.show(new Chat(5), new byte[] {1, 2, 3}));
        assertTrue(panel.show(new Chat(5), png.toByteArray()));
        FormItem preview = (FormItem) panel.children.elementAt(1);
        FormItem image = (FormItem) preview.children.elementAt(0);
        // The 600-pixel-wide photo is expected to come out 240 pixels wide, the width the test
        // takes as the window's.
        assertEquals(240, ((javax.microedition.lcdui.Image) image.children.elementAt(0)).getWidth());
        // The caption joins the fixed texts "Size" and "kB" around the size in kilobytes.
        assertEquals("Size 1kB", ((FormItem) preview.children.elementAt(1)).getText());
    }

    @Test
    public void conferenceFormOffersTheContactsThatCanTakePart() {
        Chat ann = contact(11, "Ann"), temp = contact(12, "Tim"), blocked = contact(13, "Bea"), cid = contact(14, "Cid");
        // Tim gets flag 1 and Bea gets kind 1; the form is expected to offer neither of them.
        temp.addFlag(1);
        blocked.setKind(1);
        session.profileStore.addContact(ann);
        session.profileStore.addContact(temp);
        session.profileStore.addContact(blocked);
        session.profileStore.addContact(cid);
        ConferenceForm form = new ConferenceForm(session);
        // With no conference, the list offers every contact that can take part.
        form.setConference(null);
        Vector rows = texts((ItemList) form.children.elementAt(1));
        assertTrue(rows.toString(), rows.contains("Ann") && rows.contains("Cid"));
        assertFalse(rows.contains("Tim") || rows.contains("Bea"));

        Conference conference = new Conference(5L, null);
        conference.addMember(ann);
        form.setConference(conference);
        ItemList list = (ItemList) form.children.elementAt(1);
        rows = texts(list);
        // The member comes first, at row 1, and contacts that can still be added follow it.
        assertEquals("Ann is a member, Cid can be added", 1, rows.indexOf("Ann"));
        int cidRow = rows.indexOf("Cid");
        assertTrue(cidRow > 1);
        ((FormItem) list.itemAt(cidRow)).setActive(true);
        // One contact is chosen, and only Cid gets the flag 16384; Ann was already a member.
        assertEquals(1, form.markChosen());
        assertTrue(cid.hasFlag(16384) && !ann.hasFlag(16384));
    }

    @Test
    public void conversationsReplyBecomesTheDayList() {
        ArchivePanel archive = new ArchivePanel(session);
        // Level 1 with an interlocutor set is the state in which a conversations reply becomes the
        // day list.
        archive.level = 1;
        archive.interlocutor = new Interlocutor();
        archive.interlocutor.endTime = "Ann";
        Vector reply = new Vector();
        // Noon UTC keeps each timestamp on the same calendar day in any time zone within eleven
        // hours of UTC.
        long[] days = {1583409600000L, 1583496000000L};    // 2020-03-05 and 03-06, 12:00 UTC
        for (int i = 0; i < days.length; i++) {
            ConversationInfo info = new ConversationInfo();
            info.conversationId = "c" + i;
            info.beginTime = days[i];
            reply.addElement(info);
        }
        archive.onConversations(reply);
        archive.onConversations(reply);     // a repeated page adds nothing
        ArchiveList list = (ArchiveList) archive.children.elementAt(1);
        assertEquals(2, list.itemCount());
        for (int i = 0; i < 2; i++) {
            ConversationInfo info = (ConversationInfo) list.itemAt(i);
            assertEquals("c" + i, info.conversationId);
            String day = (String) list.getProperty(info);
            // For i = 0 the day must start "05 m2 2020": a two-digit day, the month name at index
            // 2 and the year.
            assertTrue(day, day.startsWith("0" + (5 + i) + " m2 2020"));
        }
    }
}
