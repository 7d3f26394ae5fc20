/*
 * Tests sending a camera photo into a chat, with one MIDlet shared by all tests. Setup sets the
 * snapshot encoding before start, caps the picture size contact 1003 accepts and logs in. Before
 * each test the contact list is brought back. photoFor walks the list to the named contact, opens
 * the chat, takes a snapshot from its menu and sends it after checking the preview. The tests
 * follow the picture exchange at the server, the refusal of a picture too big for the contact, and
 * the snapshot's size when no preset size exists.
 */
package renralia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import localserver.State;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job: a photo from the camera sent into a chat (PhotoPanel); one MIDlet for all tests. */
public class PhotoJobTest {
    private static MidletHarness h;
    private static State st;
    private static UiSteps m;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the MIDlet starts, so the program sees a JPEG encoding of 160x120 when it
        // starts.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=160&height=120");
        h = MidletHarness.start();
        st = h.chat.getState();
        st.getAccount(1003).profile.put("maxImageKb", "1");           // Cecil takes pictures up to 1 KB
        h.login("1001", "alpha1");
        m = new UiSteps(h);
    }

    @AfterClass
    public static void stop() { if (h != null) h.stop(); }

    /**
     * The tests share the MIDlet, so each one leaves an open chat with RIGHT_SOFT and waits for
     * the contact list with an entry selected.
     */
    @Before
    public void onContactList() throws Exception {
        if (MainScreen.getInstance().getFocusedChild() instanceof WrappedListView) h.press(Toolkit.RIGHT_SOFT);
        h.await("contact list", 15000, () -> Toolkit.getTopWindow() == MainScreen.getInstance()
                && ((UserList) MainScreen.getInstance().getFocusedChild()).getSelectedEntry() != null);
    }

    /** Opens the chat with this contact from the contact list, then takes a photo from its menu. */
    private static void photoFor(String name) throws Exception {
        UserList list = (UserList) MainScreen.getInstance().getFocusedChild();
        int want = -1;
        // The last matching Chat row wins; want stays -1 when no contact has this name, and the
        // assert then fails with the name.
        for (int i = 0; i < list.itemCount(); i++)
            if (list.itemAt(i) instanceof Chat && name.equals(((Chat) list.itemAt(i)).getDisplayName())) want = i;
        assertTrue(name, want >= 0);
        while (list.getSelectedIndex() != want) m.game(list.getSelectedIndex() < want ? Canvas.DOWN : Canvas.UP);
        m.game(Canvas.FIRE);
        h.await("chat open", 5000, () -> MainScreen.getInstance().getFocusedChild() instanceof WrappedListView);
        m.menu(Toolkit.LEFT_SOFT, AppConstants.makePhotoMenuText);
        h.press(Toolkit.LEFT_SOFT);                                  // the camera's snapshot
        h.await("preview", 5000, () -> Toolkit.getTopWindow() instanceof PhotoPanel);
        // Polls screenshots until the strip beside the picture is a single colour; a chat drawn
        // beneath the preview would break it.
        h.await("the preview's own background beside the picture, no chat under it", 5000, () -> plainStrip(h.screenshot()));
        h.press(Toolkit.LEFT_SOFT);                                  // send
    }

    /** Whether the screen's strip left of the picture, between title and soft keys, is one colour. */
    private static boolean plainStrip(BufferedImage screen) {
        // Rows 25 to 294 and columns 0 to 19 of the 240x320 screen are compared with the pixel at
        // (0,25); the first differing pixel returns false.
        for (int y = 25; y < 295; y++)
            for (int x = 0; x < 20; x++)
                if (screen.getRGB(x, y) != screen.getRGB(0, 25)) return false;
        return true;
    }

    @Test
    public void takesAPhotoAndSendsIt() throws Exception {
        photoFor("Bob");
        h.await("the offer (11, block 2) at the server, relayed as a message to Bob", 5000,
                () -> st.chatBetween(1001, 1002).size() == 1 && st.chatBetween(1001, 1002).get(0).attachment[0] == 2);
        // The offer's bytes from index 7 become the contact's request, with its first byte set to
        // block 4; bytes 8 to 15 are the size and CRC that the data blocks must repeat.
        byte[] offer = st.chatBetween(1001, 1002).get(0).attachment;
        byte[] request = Arrays.copyOfRange(offer, 7, 16), sizeAndCrc = Arrays.copyOfRange(offer, 8, 16);
        request[0] = 4;
        h.chat.sendPicture(1002, 1001, "", request);                 // Bob asks for it (block 4)
        h.await("the picture data (11, blocks 5/6) sent to Bob", 5000, () -> {
            // Under pictureBlocks the server keeps the last picture blocks; byte 0 is the block (5
            // or 6), and bytes 1 to 8 must equal the offer's size and CRC.
            byte[] b = (byte[]) st.getAccount(1001).extra.get("pictureBlocks");
            return b != null && (b[0] == 5 || b[0] == 6) && Arrays.equals(sizeAndCrc, Arrays.copyOfRange(b, 1, 9));
        });
        h.await("delivered: the picture's waiting mark is gone", 5000, () -> {
            Message sent = (Message) Session.getInstance().findSessionById(1002).messages.lastElement();
            // Delivered means the chat's last message is the picture tag and has flag 2, while its
            // layout no longer has flag 16, the waiting mark.
            return sent.label.startsWith("<img;") && sent.hasFlag(2) && !sent.cachedLayout.hasFlag(16);
        });
    }

    @Test
    public void photoTooBigForTheContactIsNotSent() throws Exception {
        photoFor("Cecil");
        // Contact 1003 takes pictures up to 1 KB, so the program refuses this snapshot itself:
        // nothing reaches the server or the chat.
        assertEquals(AppConstants.tooBigText, m.message());
        assertTrue(st.chatBetween(1001, 1003).isEmpty());
        assertTrue(Session.getInstance().findSessionById(1003).messages.isEmpty());
        // FIRE dismisses the message so the next test's setup finds the contact list.
        m.game(Canvas.FIRE);
    }

    @Test
    public void withoutAPresetSizeTheSnapshotTakesTheViewsWidthAndHeight() throws Exception {
        Field preset = Toolkit.class.getDeclaredField("SNAPSHOT_SIZE"); // encodings that name no size
        preset.setAccessible(true);
        Object size = preset.get(null);
        // With the static preset cleared, the capture sizes the picture from the view; the finally
        // restores it for the other tests in this JVM.
        preset.set(null, null);
        byte[][] shot = new byte[1][];
        // The capture waits for the snapshot key, so it runs on its own thread while the test
        // waits for the modal camera view and presses LEFT_SOFT.
        Thread camera = new Thread(() -> shot[0] = Toolkit.captureSnapshot());
        try {
            camera.start();
            h.await("the camera", 5000, () -> Toolkit.hasModal());
            h.press(Toolkit.LEFT_SOFT);                              // the snapshot
            camera.join(5000);
        } finally {
            preset.set(null, size);
        }
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(shot[0]));
        // The picture must be as wide as the screen and taller than it is wide.
        assertEquals(Toolkit.getScreenWidth(), picture.getWidth());
        assertTrue(picture.getHeight() > picture.getWidth());
    }
}
