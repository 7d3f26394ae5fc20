/*
 * Stand-in camera: MicroEmulator has no capture:// player and no JSR-135 VideoControl. The Manager
 * stand-in hands this player out for "capture://..." locators; its VideoControl ("VideoControl")
 * shows nothing and getSnapshot returns a picture drawn with java.awt (PNG, or JPEG when the
 * parameters ask for encoding=jpeg), sized by width=/height= when given, else 320x240.
 */
package standins;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;
import org.microemu.midp.media.BasicPlayer;

/**
 * A capture player that is its own VideoControl and shows nothing; getSnapshot paints a gradient
 * with a shot counter and the locator, then encodes it through ImageIO.
 */
public final class CameraPlayer extends BasicPlayer implements VideoControl {

    private static final int SOURCE_WIDTH = 320;
    private static final int SOURCE_HEIGHT = 240;
    private static int shots;

    private final String locator;
    private int displayWidth = SOURCE_WIDTH;
    private int displayHeight = SOURCE_HEIGHT;

    public CameraPlayer(String locator) {
        this.locator = locator;
    }

    public void realize() {
        if (getState() == UNREALIZED)
            setState(REALIZED);
    }

    public void close() {
        setState(CLOSED);
    }

    public String getContentType() {
        return "video/x-stand-in";
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Any name ending in VideoControl matches, and a null type throws NullPointerException here,
     * where JSR-135 specifies IllegalArgumentException.
     */
    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    /**
     * Returns null for every mode, unlike JSR-135, where USE_GUI_PRIMITIVE yields a GUI object
     * such as an Item.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayLocation(int x, int y) {
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode) {
    }

    public void setVisible(boolean visible) {
    }

    /** imageType as in JSR-135, e.g. "encoding=jpeg&width=160&height=120"; null gives a PNG. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = param(imageType, "encoding", "png").toLowerCase();
        String format = encoding.indexOf("jp") >= 0 ? "jpeg" : "png";
        int width = Integer.parseInt(param(imageType, "width", "" + SOURCE_WIDTH));
        int height = Integer.parseInt(param(imageType, "height", "" + SOURCE_HEIGHT));
        if (width <= 0 || height <= 0)
            throw new MediaException("bad size in " + imageType);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x2266cc), width, height, new Color(0xffcc33)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 10)));
        g.drawString("stand-in camera #" + (++shots), width / 20, height / 2);
        g.drawString(locator, width / 20, height / 2 + Math.max(10, height / 10) + 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static String param(String params, String name, String otherwise) {
        if (params != null)
            for (String p : params.split("&"))
                if (p.startsWith(name + "="))
                    return p.substring(name.length() + 1);
        return otherwise;
    }
}
