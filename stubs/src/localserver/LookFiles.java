/*
 * Generates the client's look files at server start-up. It replaces the outside look
 * file host (the %gfx% and %map% addresses of configs) that AppConstants.downloadResource reads:
 *   skin.json + skin.png    AppConstants.loadSkin: {"skin":{"border":N,"<key>":"WxH+X+Y"}} + one atlas
 *   local.json              AppConstants.loadLocalization: {"localization":{"<key>":"text"}} (LookTexts)
 *   emots.json + emots.png  AppConstants.loadEmoticons: {"Emots":{"Emot":[{Animation,Frames,Code}]}}
 *   font0..2.json + .png    AppConstants.loadFonts / Toolkit.loadFont: regular, bold, small bitmap fonts
 *   keys-<map>.json         AppConstants.run / Toolkit.loadKeyMap: {"config":{...}}
 * Images are drawn with java.awt into BufferedImages and written as PNG; the fonts are rendered
 * from a font the JDK has. Nothing is copied from the original service.
 */
package localserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class LookFiles {

    /** Key map name handed out in userinfo ("keymap"); the client asks for keys-<name>.json. */
    public static final String KEYMAP = "default";

    /** Atlas and font image width in pixels. */
    private static final int SHEET_WIDTH = 256;

    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    /** @param baseUrl http://127.0.0.1:port, used for the links in the texts */
    public LookFiles(String baseUrl) {
        try {
            makeSkin();
            files.put("local.json", LocalServer.utf8(LocalServer.Json.write(
                    LocalServer.map("localization", LookTexts.texts(baseUrl)))));
            makeEmoticons();
            makeFont(0, "regular", Font.PLAIN, 12);
            makeFont(1, "bold", Font.BOLD, 12);
            makeFont(2, "small", Font.PLAIN, 10);
            files.put("keys-" + KEYMAP + ".json", keys(KEYMAP));
            files.put("keys-qwerty.json", keys("qwerty"));
        } catch (IOException e) {
            throw new IllegalStateException("could not generate look files", e);
        }
    }

    /** A generated file by name (e.g. "skin.png"), or null. */
    public byte[] get(String name) {
        return files.get(name);
    }

    /** Names of all generated files. */
    public List<String> names() {
        return new ArrayList<String>(files.keySet());
    }

    /** Cache version for configs: a digest of the named files, so new content means a reload. */
    public String version(String... names) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String n : names) {
            byte[] b = files.get(n);
            if (b != null)
                all.write(b, 0, b.length);
        }
        return LocalServer.hex(LocalServer.digest(all.toByteArray())).substring(0, 8);
    }

    /**
     * Key map (Toolkit.loadKeyMap): the phone keypad letters with Polish characters; key codes
     * are left at the client's defaults. special_img false: plain crops (no two-pass masking).
     * A map name containing "qwerty" declares a QWERTY keyboard.
     */
    public byte[] keys(String mapName) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        String[] pad = { " 0", ".,?!1@'-()/:;", "abc2ąć", "def3ę", "ghi4", "jkl5ł", "mno6ńó", "pqrs7ś", "tuv8",
                "wxyz9źż" };
        for (int d = 0; d <= 9; d++)
            c.put(String.valueOf(d), pad[d]);
        c.put("double_screen", Boolean.FALSE);
        c.put("double_menu", Boolean.FALSE);
        c.put("special_img", Boolean.FALSE);
        if (mapName.toLowerCase().indexOf("qwerty") >= 0)
            c.put("qwerty_keyboard", Boolean.TRUE);
        return LocalServer.utf8(LocalServer.Json.write(LocalServer.map("config", c)));
    }

    // ---- skin --------------------------------------------------------------------------------

    private static final Color BLUE = new Color(0x2B5797);
    private static final Color DARK = new Color(0x1E3F6F);
    private static final Color LIGHT = new Color(0xDDE5EF);
    private static final Color GREY = new Color(0x9A9A9A);

    /** Shelf packer for one atlas. */
    private static final class Sheet {
        final List<Object[]> items = new ArrayList<Object[]>(); // key, BufferedImage
        final Map<String, String> rects = new LinkedHashMap<String, String>();
        BufferedImage image;

        void add(String key, BufferedImage img) {
            items.add(new Object[] { key, img });
        }

        void pack() {
            int x = 0, y = 0, shelf = 0;
            List<int[]> pos = new ArrayList<int[]>();
            for (Object[] it : items) {
                BufferedImage img = (BufferedImage) it[1];
                if (x + img.getWidth() > SHEET_WIDTH) {
                    x = 0;
                    y += shelf + 1;
                    shelf = 0;
                }
                pos.add(new int[] { x, y });
                x += img.getWidth() + 1;
                shelf = Math.max(shelf, img.getHeight());
            }
            image = new BufferedImage(SHEET_WIDTH, Math.max(1, y + shelf), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int i = 0; i < items.size(); i++) {
                BufferedImage img = (BufferedImage) items.get(i)[1];
                int[] p = pos.get(i);
                g.drawImage(img, p[0], p[1], null);
                rects.put((String) items.get(i)[0], img.getWidth() + "x" + img.getHeight() + "+" + p[0] + "+" + p[1]);
            }
            g.dispose();
        }
    }

    private void makeSkin() throws IOException {
        Sheet s = new Sheet();
        // splash: shown on the loading screen
        BufferedImage splash = img(120, 48);
        Graphics2D g = gfx(splash);
        g.setColor(BLUE);
        g.fillRoundRect(0, 0, 120, 48, 12, 12);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        FontMetrics fm = g.getFontMetrics();
        g.drawString("renralia", (120 - fm.stringWidth("renralia")) / 2, 24 + fm.getAscent() / 2 - 2);
        g.dispose();
        s.add("skn_splash", splash);

        // bars and backgrounds (stretched or tiled by the client)
        s.add("skn_header_bg", bar(8, 22, BLUE, DARK));
        s.add("skn_header_bg_orange", bar(8, 22, new Color(0xFF7900), new Color(0xC85A00)));
        s.add("skn_adv_bg", bar(8, 20, new Color(0xEEEEEE), new Color(0xCCCCCC)));
        s.add("skn_top_menu_bg", bar(8, 20, BLUE, DARK));
        s.add("skn_top_menu_text_color", solid(1, 1, Color.WHITE));
        s.add("skn_top_menu_desc_color", solid(1, 1, new Color(0xC8D8F0)));
        s.add("skn_bottom_menu_bg", bar(8, 20, DARK, BLUE));
        s.add("skn_bottom_menu_text_color", solid(1, 1, Color.WHITE));
        s.add("skn_tab_normal", bar(8, 22, new Color(0xC8D3E0), new Color(0xAFBFD2)));
        s.add("skn_tab_focus", bar(8, 22, Color.WHITE, LIGHT));
        s.add("skn_tab_bg", bar(8, 22, new Color(0x9FB2C8), new Color(0x8599B0)));
        s.add("skn_tab_larrow", arrow(6, 10, true));
        s.add("skn_tab_rarrow", arrow(6, 10, false));
        s.add("skn_tab2_normal", bar(8, 18, new Color(0xC8D3E0), new Color(0xAFBFD2)));
        s.add("skn_tab2_focus", bar(8, 18, Color.WHITE, LIGHT));
        s.add("skn_tab2_bg", bar(8, 18, new Color(0x9FB2C8), new Color(0x8599B0)));
        s.add("skn_list_bg", solid(16, 16, Color.WHITE));
        s.add("skn_list_bar", bar(8, 20, LIGHT, new Color(0xC9D5E3)));
        s.add("skn_list_header", bar(8, 16, new Color(0xD0DAE6), new Color(0xB9C7D8)));
        // *_color keys: the client takes the top-left pixel
        s.add("skn_list_bg_color", solid(1, 1, Color.WHITE));
        s.add("skn_list_text_color", solid(1, 1, Color.BLACK));
        s.add("skn_list_desc_color", solid(1, 1, new Color(0x666666)));
        s.add("skn_list_semi_transparent_color", solid(4, 4, new Color(255, 255, 255, 0x80)));
        s.add("skn_screen_bg_color", solid(4, 4, Color.WHITE));
        s.add("skn_list_marker", dot(6, BLUE));
        s.add("skn_list_tick", tick(10, new Color(0x2E8B2E)));
        s.add("skn_hscroll_bg", solid(8, 4, new Color(0xDDDDDD)));
        s.add("skn_hscroll_border", solid(4, 4, GREY));
        s.add("skn_vscroll_scroll", solid(4, 8, BLUE));
        s.add("skn_vscroll_bg", solid(4, 8, new Color(0xDDDDDD)));
        s.add("skn_vscroll_border", solid(4, 4, GREY));
        // nine-slices: 10x10 gives 4 px corners and a 2 px stretched centre
        s.add("skn_select", frame(10, 10, new Color(0xBFD3EE), BLUE));
        s.add("skn_window", frame(10, 10, Color.WHITE, GREY));
        // the middle tile repeats across the field: lines at top and bottom only, the sides are left/right
        BufferedImage edit = solid(8, 18, Color.WHITE);
        g = gfx(edit);
        g.setColor(GREY);
        g.drawLine(0, 0, 7, 0);
        g.drawLine(0, 17, 7, 17);
        g.dispose();
        s.add("skn_edit_edit", edit);
        s.add("skn_edit_right", solid(3, 18, GREY));
        s.add("skn_edit_left", solid(3, 18, GREY));
        s.add("skn_checkbox_unchecked", frame(12, 12, Color.WHITE, DARK));
        BufferedImage checked = frame(12, 12, Color.WHITE, DARK);
        g = gfx(checked);
        g.drawImage(tick(8, DARK), 2, 2, null);
        g.dispose();
        s.add("skn_checkbox_checked", checked);
        s.add("skn_progressbar_left", solid(3, 8, DARK));
        s.add("skn_progressbar_right", solid(3, 8, DARK));
        s.add("skn_progressbar_progress", solid(8, 8, BLUE));
        s.add("skn_progressbar_bg", solid(8, 8, new Color(0xDDDDDD)));
        s.add("skn_indicator_opened", dot(8, GREY));
        s.add("skn_indicator_unread", dot(8, new Color(0xFF7900)));
        s.add("skn_indicator_current", dot(8, BLUE));
        s.add("skn_badge", frame(10, 10, new Color(0xD01010), new Color(0xD01010)));
        s.add("skn_badge_text_color", solid(1, 1, Color.WHITE));

        // chat marks
        s.add("icn_chat_image", icon("img", new Color(0x4A7FC1)));
        s.add("icn_chat_ack", tick(12, new Color(0x2E8B2E)));
        BufferedImage typing = img(16, 8);
        g = gfx(typing);
        g.setColor(GREY);
        for (int i = 0; i < 3; i++)
            g.fillOval(1 + i * 5, 2, 4, 4);
        g.dispose();
        s.add("icn_chat_typing", typing);

        // icons: a coloured tile with a letter; selected = strong, unselected = light, inactive = grey
        String[] cards = { "chat", "phone", "history" };
        for (String c : cards) {
            s.add("icn_card_" + c + "_selected", icon(c, BLUE));
            s.add("icn_card_" + c + "_unselected", icon(c, new Color(0x8FA8C8)));
            s.add("icn_card_" + c + "_inactive", icon(c, GREY));
        }
        s.add("icn_card_favorite_on_selected", star(16, new Color(0xF0B000), true));
        s.add("icn_card_favorite_on_unselected", star(16, new Color(0xF5D060), true));
        s.add("icn_card_favorite_off_selected", star(16, BLUE, false));
        s.add("icn_card_favorite_off_unselected", star(16, new Color(0x8FA8C8), false));
        s.add("icn_card_favorite_inactive", star(16, GREY, false));
        String[] contact = { "gg", "mail", "mobile", "tel", "name" };
        for (String c : contact)
            s.add("icn_contact_" + c, icon(c, new Color(0x3C7A3C)));
        String[] menu = { "add_contact", "erase", "contact", "stats", "edit", "archive", "settings", "photo",
                "gadu-gadu", "lockscreen", "minimalize", "logout", "exit", "more", "chat", "close", "refresh",
                "leave_chat", "clear_chat", "close_chat", "info", "login", "remove_account", "select_account",
                "create_new_account", "search", "search_basic", "search_advanced", "invite_contact", "conference",
                "add_interlocutor", "privacy_policy", "regulations" };
        for (String m : menu)
            s.add("icn_menu_" + m, icon(m, DARK));
        s.add("icn_my_profile", icon("profile", DARK));
        s.add("icn_extra_games", icon("games", new Color(0x7A3C7A)));
        s.add("icn_extra_recommend", icon("recommend", new Color(0x7A3C7A)));
        String[] tabs = { "more", "recent", "mail", "contact_list" };
        for (String t : tabs) {
            s.add("icn_tab_" + t + "_unselected", icon(t, new Color(0x8FA8C8)));
            s.add("icn_tab_" + t + "_selected", icon(t, BLUE));
        }
        String[] mail = { "attachment", "read_attachment", "unread_attachment", "forward", "forwarded", "read",
                "replied", "reply", "replyall", "save", "send", "unread", "delete", "reload", "add_recipient",
                "remove_recipient" };
        for (String m : mail)
            s.add("icn_mail_" + m, icon(m, new Color(0x996600)));

        // status icons: 12 px circles in the usual status colours
        s.add("icn_status_avail", dot(12, new Color(0x22AA22)));
        s.add("icn_status_busy", dot(12, new Color(0xE0A000)));
        s.add("icn_status_invis", ring(12, GREY));
        s.add("icn_status_notavail", dot(12, new Color(0xB0B0B0)));
        s.add("icn_status_message", dot(12, new Color(0x3377DD)));
        s.add("icn_status_chatme", dot(12, new Color(0x00DD55)));
        s.add("icn_status_dnd", dot(12, new Color(0xDD2222)));
        s.add("icn_status_blockedme", cross(12, new Color(0xAA1111)));
        s.add("icn_status_blockbyme", cross(12, Color.BLACK));
        s.add("icn_status_disconnected", ring(12, new Color(0xCCCCCC)));
        s.add("icn_favorite_selected", star(12, new Color(0xF0B000), true));
        s.add("icn_favorite_unselected", star(12, GREY, false));
        s.add("icn_status_conf_active", dot(12, new Color(0x7A3C9A)));
        s.add("icn_status_unknown", icon("?", GREY, 12));

        s.pack();
        Map<String, Object> skin = new LinkedHashMap<String, Object>();
        skin.put("border", Integer.valueOf(4));
        skin.putAll(s.rects);
        files.put("skin.json", LocalServer.utf8(LocalServer.Json.write(LocalServer.map("skin", skin))));
        files.put("skin.png", png(s.image));
    }

    // ---- emoticons ---------------------------------------------------------------------------

    private void makeEmoticons() throws IOException {
        // code(s), mouth kind; the wink has two frames (frame, delay) to use "Frames"
        Object[][] set = { { new String[] { ":)", ":-)" }, "smile" }, { new String[] { ":(", ":-(" }, "sad" },
                { new String[] { ";)", ";-)" }, "wink" }, { new String[] { ":D", ":-D" }, "grin" },
                { new String[] { ":P", ":-P" }, "tongue" }, { new String[] { ":O", ":-O" }, "oh" },
                { new String[] { ":|" }, "flat" }, { new String[] { "<3" }, "heart" } };
        Sheet s = new Sheet();
        for (Object[] e : set) {
            String kind = (String) e[1];
            boolean wink = kind.equals("wink");
            BufferedImage strip = img(wink ? 32 : 16, 16);
            Graphics2D g = gfx(strip);
            face(g, 0, kind, false);
            if (wink)
                face(g, 16, kind, true);
            g.dispose();
            s.add(kind, strip);
        }
        s.pack();
        List<Object> emots = new ArrayList<Object>();
        for (Object[] e : set) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            String kind = (String) e[1];
            m.put("Animation", s.rects.get(kind));
            if (kind.equals("wink")) {
                List<Object> frames = new ArrayList<Object>();
                frames.add(new int[] { 0, 1500 });
                frames.add(new int[] { 1, 400 });
                m.put("Frames", frames);
            }
            List<Object> codes = new ArrayList<Object>();
            for (String c : (String[]) e[0])
                codes.add(c);
            m.put("Code", codes);
            emots.add(m);
        }
        files.put("emots.json", LocalServer.utf8(LocalServer.Json.write(
                LocalServer.map("Emots", LocalServer.map("Emot", emots)))));
        files.put("emots.png", png(s.image));
    }

    private static void face(Graphics2D g, int x, String kind, boolean secondFrame) {
        if (kind.equals("heart")) {
            g.setColor(new Color(0xDD2244));
            g.fillOval(x + 1, 2, 8, 8);
            g.fillOval(x + 7, 2, 8, 8);
            g.fillPolygon(new Polygon(new int[] { x + 1, x + 15, x + 8 }, new int[] { 7, 7, 15 }, 3));
            return;
        }
        g.setColor(new Color(0xFFD040));
        g.fillOval(x, 0, 15, 15);
        g.setColor(new Color(0x805000));
        g.drawOval(x, 0, 15, 15);
        g.fillRect(x + 4, 4, 2, 3);
        if (kind.equals("wink") && secondFrame)
            g.fillRect(x + 9, 6, 3, 1);
        else
            g.fillRect(x + 10, 4, 2, 3);
        if (kind.equals("smile") || kind.equals("wink"))
            g.drawArc(x + 3, 5, 9, 6, 200, 140);
        else if (kind.equals("sad"))
            g.drawArc(x + 3, 10, 9, 6, 20, 140);
        else if (kind.equals("grin")) {
            g.fillArc(x + 3, 6, 9, 7, 180, 180);
        } else if (kind.equals("tongue")) {
            g.drawLine(x + 4, 10, x + 11, 10);
            g.setColor(new Color(0xDD4466));
            g.fillOval(x + 7, 10, 4, 4);
        } else if (kind.equals("oh"))
            g.drawOval(x + 6, 9, 3, 4);
        else
            g.drawLine(x + 4, 11, x + 11, 11);
    }

    // ---- fonts -------------------------------------------------------------------------------

    /** Characters of the bitmap fonts: ASCII, Polish letters, Latin-1 and common punctuation. */
    static String fontChars() {
        StringBuilder sb = new StringBuilder();
        for (char c = 0x20; c < 0x7f; c++)
            sb.append(c);
        sb.append("ąćęłńóśźżĄĆĘŁŃÓŚŹŻ");
        for (char c = 0xa1; c <= 0xff; c++)
            if (c != 0xad && "óÓ".indexOf(c) < 0)
                sb.append(c);
        sb.append("–—‘’‚“”„•…€™←↑→↓");
        return sb.toString();
    }

    /**
     * One font in Toolkit.loadFont's format: glyphs left to right in rows `height` tall, a new row
     * when the next glyph would pass the image width; transparent background (pixel 0,0 is the
     * space glyph, never inked); codes as char values, U+FFFD last (the client stores codes as
     * shorts, so it sorts first and is the fallback for unknown characters).
     */
    private void makeFont(int index, String name, int style, int size) throws IOException {
        Font font = new Font(Font.SANS_SERIF, style, size);
        BufferedImage probe = img(1, 1);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        pg.dispose();
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();

        String chars = fontChars();
        List<Character> glyphs = new ArrayList<Character>();
        for (int i = 0; i < chars.length(); i++)
            if (font.canDisplay(chars.charAt(i)) && glyphs.indexOf(Character.valueOf(chars.charAt(i))) < 0)
                glyphs.add(Character.valueOf(chars.charAt(i)));
        glyphs.add(Character.valueOf('\ufffd'));
        int n = glyphs.size();
        int[] widths = new int[n];
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            char c = glyphs.get(i).charValue();
            int w = c == '\ufffd' ? Math.max(4, height / 2 + 1) : fm.charWidth(c);
            widths[i] = Math.max(1, Math.min(127, w));
            codes[i] = c;
        }
        // positions exactly as Toolkit.loadFont walks them
        int[] xs = new int[n], ys = new int[n];
        int ix = 0, iy = 0;
        for (int i = 0; i < n; i++) {
            xs[i] = ix;
            ys[i] = iy;
            ix += widths[i];
            if (i + 1 < n && ix + widths[i + 1] > SHEET_WIDTH) {
                ix = 0;
                iy += height;
            }
        }
        BufferedImage sheet = img(SHEET_WIDTH, iy + height);
        Graphics2D g = sheet.createGraphics();
        // one-bit glyphs: the client turns any non-background pixel into ink
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        for (int i = 0; i < n; i++) {
            g.setClip(xs[i], ys[i], widths[i], height);
            char c = (char) codes[i];
            if (c == '\ufffd')
                g.drawRect(xs[i] + 1, ys[i] + 2, widths[i] - 3, height - 5);
            else if (c != ' ')
                g.drawString(String.valueOf(c), xs[i], ys[i] + ascent);
        }
        g.dispose();
        // pixel (0,0) is the background reference of the client: keep it clear
        sheet.setRGB(0, 0, 0);

        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("name", name);
        json.put("height", Integer.valueOf(height));
        json.put("widths", widths);
        json.put("codes", codes);
        files.put("font" + index + ".json", LocalServer.utf8(LocalServer.Json.write(json)));
        files.put("font" + index + ".png", png(sheet));
    }

    // ---- drawing helpers ---------------------------------------------------------------------

    private static BufferedImage img(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    private static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static BufferedImage solid(int w, int h, Color c) {
        BufferedImage img = img(w, h);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    /** Vertical two-colour bar (top to bottom). */
    private static BufferedImage bar(int w, int h, Color top, Color bottom) {
        BufferedImage img = img(w, h);
        for (int y = 0; y < h; y++) {
            float t = h == 1 ? 0 : y / (float) (h - 1);
            int r = Math.round(top.getRed() + t * (bottom.getRed() - top.getRed()));
            int gr = Math.round(top.getGreen() + t * (bottom.getGreen() - top.getGreen()));
            int b = Math.round(top.getBlue() + t * (bottom.getBlue() - top.getBlue()));
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, 0xFF000000 | (r << 16) | (gr << 8) | b);
        }
        return img;
    }

    private static BufferedImage frame(int w, int h, Color fill, Color border) {
        BufferedImage img = solid(w, h, fill);
        Graphics2D g = img.createGraphics();
        g.setColor(border);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage dot(int size, Color c) {
        BufferedImage img = img(size, size);
        Graphics2D g = gfx(img);
        g.setColor(c);
        g.fillOval(0, 0, size - 1, size - 1);
        g.dispose();
        return img;
    }

    private static BufferedImage ring(int size, Color c) {
        BufferedImage img = img(size, size);
        Graphics2D g = gfx(img);
        g.setColor(c);
        g.setStroke(new BasicStroke(2f));
        g.drawOval(1, 1, size - 3, size - 3);
        g.dispose();
        return img;
    }

    private static BufferedImage cross(int size, Color c) {
        BufferedImage img = ring(size, c);
        Graphics2D g = gfx(img);
        g.setColor(c);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(3, 3, size - 4, size - 4);
        g.dispose();
        return img;
    }

    private static BufferedImage tick(int size, Color c) {
        BufferedImage img = img(size, size);
        Graphics2D g = gfx(img);
        g.setColor(c);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(1, size / 2, size * 2 / 5, size - 2);
        g.drawLine(size * 2 / 5, size - 2, size - 1, 1);
        g.dispose();
        return img;
    }

    private static BufferedImage arrow(int w, int h, boolean left) {
        BufferedImage img = img(w, h);
        Graphics2D g = gfx(img);
        g.setColor(DARK);
        g.fillPolygon(left ? new Polygon(new int[] { w - 1, 0, w - 1 }, new int[] { 0, h / 2, h - 1 }, 3)
                : new Polygon(new int[] { 0, w - 1, 0 }, new int[] { 0, h / 2, h - 1 }, 3));
        g.dispose();
        return img;
    }

    private static BufferedImage star(int size, Color c, boolean filled) {
        BufferedImage img = img(size, size);
        Graphics2D g = gfx(img);
        g.setColor(c);
        Polygon p = new Polygon();
        double r1 = size / 2.0 - 0.5, r2 = r1 * 0.45;
        for (int i = 0; i < 10; i++) {
            double r = i % 2 == 0 ? r1 : r2;
            double a = Math.PI / 2 + i * Math.PI / 5;
            p.addPoint((int) Math.round(size / 2.0 - 0.5 + r * Math.cos(a)), (int) Math.round(size / 2.0 - r * Math.sin(a)));
        }
        if (filled)
            g.fillPolygon(p);
        else
            g.drawPolygon(p);
        g.dispose();
        return img;
    }

    private static BufferedImage icon(String label, Color c) {
        return icon(label, c, 16);
    }

    /** Placeholder icon: a rounded tile with the label's first letter. */
    private static BufferedImage icon(String label, Color c, int size) {
        BufferedImage img = img(size, size);
        Graphics2D g = gfx(img);
        g.setColor(c);
        g.fillRoundRect(0, 0, size, size, 5, 5);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size - 5));
        FontMetrics fm = g.getFontMetrics();
        String letter = label.substring(0, 1).toUpperCase();
        g.drawString(letter, (size - fm.stringWidth(letter)) / 2, (size + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", out))
            throw new IOException("no PNG writer");
        return out.toByteArray();
    }
}
