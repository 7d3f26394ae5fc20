/*
 * Stand-in for the host's missing alpha blending in Graphics.drawRGB. MIDP blends the pixels of
 * drawRGB(..., processAlpha = true) by their alpha, subject to translate and clip; MicroEmulator's
 * J2SEDisplayGraphics.drawRGB copies them with BufferedImage.setRGB into the (TYPE_INT_RGB) image,
 * ignoring alpha, translation and clip, so transparent pixels come out black. Here AlphaGraphics
 * overrides drawRGB (source-over through its Graphics2D, which carries the translation and clip),
 * AlphaImage is the host's mutable image with getGraphics handing out an AlphaGraphics, and
 * AlphaDisplay creates AlphaImages in createImage(int, int) (Image.createImage(w, h), the
 * GameCanvas buffer). install() puts an AlphaDisplay in place of the J2SEDeviceDisplay of the
 * host's EmulatorContext (Headless' and the windowed Main's); Standins.install() calls it, which
 * --impl runs before the device is created, so the device XML's display settings land on the new
 * display (any already set are copied).
 */
package standins;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public final class AlphaBlending {

    private AlphaBlending() {
    }

    /** Replaces the display of the host's EmulatorContext (once); the host's Common must exist. */
    static void install() {
        try {
            Field instance = Common.class.getDeclaredField("instance");
            Field context = Common.class.getDeclaredField("emulatorContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            EmulatorContext ctx = (EmulatorContext) context.get(instance.get(null));
            for (Field f : ctx.getClass().getDeclaredFields()) {
                if (f.getType() != DeviceDisplay.class)
                    continue;
                f.setAccessible(true);
                Object host = f.get(ctx);
                if (host instanceof AlphaDisplay || !(host instanceof J2SEDeviceDisplay))
                    continue;
                AlphaDisplay display = new AlphaDisplay(ctx);
                for (Field s : J2SEDeviceDisplay.class.getDeclaredFields())
                    if (!Modifier.isStatic(s.getModifiers())) {
                        s.setAccessible(true);
                        s.set(display, s.get(host));
                    }
                f.set(ctx, display);
            }
        } catch (Exception e) {
            throw new IllegalStateException("install the stand-ins after creating the host's Common", e);
        }
    }

    public static final class AlphaDisplay extends J2SEDeviceDisplay {
        AlphaDisplay(EmulatorContext context) {
            super(context);
        }

        public javax.microedition.lcdui.Image createImage(int width, int height) {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException();
            return new AlphaImage(width, height);
        }
    }

    /** J2SEMutableImage, getGraphics as the host's but with the blending AlphaGraphics. */
    public static final class AlphaImage extends J2SEMutableImage {
        AlphaImage(int width, int height) {
            super(width, height);
        }

        public javax.microedition.lcdui.Graphics getGraphics() {
            Graphics2D g = (Graphics2D) getImage().getGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            AlphaGraphics graphics = new AlphaGraphics(g, this);
            graphics.setColor(0);
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            return graphics;
        }
    }

    public static final class AlphaGraphics extends J2SEDisplayGraphics {
        AlphaGraphics(Graphics2D g, MutableImage image) {
            super(g, image);
        }

        public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
                boolean processAlpha) {
            if (rgbData == null)
                throw new NullPointerException();
            if (width <= 0 || height <= 0)
                return;
            BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] pixels = ((DataBufferInt) src.getRaster().getDataBuffer()).getData();
            for (int row = 0; row < height; row++)
                System.arraycopy(rgbData, offset + row * scanlength, pixels, row * width, width);
            if (!processAlpha)
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] |= 0xFF000000;
            getGraphics().drawImage(src, x, y, null);
        }
    }
}
