/*
 * Tests receiving a picture from contact 1002 in an open chat, with one MIDlet shared by both
 * tests. offerAndOpen plays the contact's side: it sends the offer and waits for the message to
 * show as a picture. It then opens that message, waits for the program's request at the server and
 * sends the data, returning the image cache key. A valid PNG must end up cached and shown. Bytes
 * that are no image must bring the bad-image message and leave nothing cached.
 */
package renralia;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job: pictures in chat: Bob's picture shows as a picture and opens (one MIDlet, Bob's chat open). */
public class PictureJobTest {
    private static MidletHarness h;
    private static UiSteps m;

    @BeforeClass
    public static void openBobsChat() throws Exception {
        h = MidletHarness.start();
        h.login("1001", "alpha1");
        m = new UiSteps(h);
        h.await("Bob's row selected", 15000, () -> "Bob".equals(
                ((UserList) MainScreen.getInstance().getFocusedChild()).getSelectedEntry().getDisplayName()));
        m.game(Canvas.FIRE);
        h.await("chat open", 5000, () -> MainScreen.getInstance().getFocusedChild() instanceof WrappedListView);
    }

    @AfterClass
    public static void stop() { if (h != null) h.stop(); }

    /**
     * The four bytes of v, least significant first; le(258) gives {2, 1, 0, 0}.
     */
    private static byte[] le(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    /**
     * Joins the parts in argument order into one array.
     */
    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /**
     * Bob offers a picture as his client does (11, block 2, at text position 0); Ann opens it in the
     * chat, her client asks Bob for it (block 4) and Bob sends it (block 5). Returns its cache key.
     */
    private static String offerAndOpen(byte[] data) throws Exception {
        CRC32 c = new CRC32();
        c.update(data);
        // CRC32 cut to a signed int, the way the label shows it, so a CRC above 2147483647 appears
        // negative.
        int crc = (int) c.getValue();
        // Clears what the other test left, so the wait for block 4 sees only this test's request.
        h.chat.getState().getAccount(1001).extra.remove("pictureBlocks");
        h.chat.sendPicture(1002, 1001, "\u00a0", cat(new byte[] {2, 13, 0, 0, 0, -128, 9, 1}, le(data.length), le(crc)));
        ChatSession bob = Session.getInstance().findSessionById(1002);
        // The label the program gives the message, such as <img;1234;-5> for 1234 bytes whose CRC
        // reads as -5.
        String tag = "<img;" + data.length + ";" + crc + ">";
        h.await("picture message", 5000, () -> tag.equals(((Message) bob.messages.lastElement()).label));
        Message pic = (Message) bob.messages.lastElement();
        h.await("shown as a picture, not as text", 5000, () -> pic.cachedLayout != null && pic.cachedLayout.kindAt(0) == 2);
        // UP then FIRE selects the picture line and opens it.
        m.game(Canvas.UP);
        m.game(Canvas.FIRE);
        h.await("picture requested from Bob (11 block 4)", 5000, () -> {
            byte[] b = (byte[]) h.chat.getState().getAccount(1001).extra.get("pictureBlocks");
            return b != null && b[0] == 4;
        });
        // The data block: 5, size and CRC again, a NUL-ended file name, then the bytes.
        h.chat.sendPicture(1002, 1001, "", cat(new byte[] {5}, le(data.length), le(crc), "p.png\0".getBytes(), data));
        // The cache key is the size and the CRC joined by a dot, such as 1234.-5.
        return data.length + "." + crc;
    }

    @Test
    public void pictureFromBobShowsAndOpens() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String key = offerAndOpen(png.toByteArray());
        // Shown means a window other than the main screen is on top and the cache holds the image;
        // FIRE then closes it.
        h.await("picture shown", 5000, () -> Toolkit.getTopWindow() != MainScreen.getInstance()
                && Session.getInstance().imageCache.get(key) != null);
        m.game(Canvas.FIRE);
    }

    @Test
    public void brokenPictureIsReported() throws Exception {
        String key = offerAndOpen("not a picture".getBytes());
        // Bytes that are no image bring the bad-image message, and nothing is cached under the
        // key.
        assertEquals(AppConstants.badImageText, m.message());
        assertNull(Session.getInstance().imageCache.get(key));
        m.game(Canvas.FIRE);
    }
}
