/*
 * Runs a full-screen MIDP canvas as a small window manager. The worker thread in run swaps in any
 * pending root window and then calls gameLoop, which waits out the rest of a 50 ms slot after each
 * frame. A frame ticks the timers, applies the inactivity lock, turns the latest buffered key or
 * pointer event into a window action, sends focus-change events and paints the root window plus
 * any stacked windows. Input callbacks only record events in static fields for the next frame.
 * Blocking helpers (showAlert, inputText, captureSnapshot, showWindow, runMenuWindow) loop in the
 * caller's thread until a command, a return to the canvas or finishWindow ends them. The class
 * also draws bitmap-font text, draws skinned frames from ICONS, decodes GIF frames, picks key
 * codes per detected device and opens phone, SMS and web links.
 */
package renralia;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * GameCanvas supplies the off-screen buffer that each frame paints and then shows with
 * flushGraphics. Runnable is the frame thread. CommandListener receives native commands from this
 * canvas, the TextBox and the Alert.
 */
public final class Toolkit extends GameCanvas implements Runnable, CommandListener {

    /**
     * Returns the same stream object; nothing is wrapped.
     */
    public static InputStream wrapStream(InputStream s) {
        return s;
    }

    /**
     * Marks a key binding as unset. CENTER_SOFT and SPACE_KEY start with this value, so
     * handleInput matches them only after loadKeyMap sets them.
     */
    private static int NO_KEY = -255;


    public static int LEFT_SOFT = -6;

    public static int RIGHT_SOFT = -7;

    /**
     * The default 8 equals Canvas.FIRE. UP_KEY 1 and DOWN_KEY 6 below also match Canvas.UP and
     * Canvas.DOWN.
     */
    public static int FIRE_KEY = 8;

    public static int ENTER_KEY = 10;

    private static int CENTER_SOFT = NO_KEY;

    public static int BACKSPACE_KEY = -8;

    public static int UP_KEY = 1;

    public static int DOWN_KEY = 6;

    public static int RIGHT_KEY = -4;

    public static int LEFT_KEY = -3;

    private static int SHIFT_KEY = 42;

    private static int SPACE_KEY = NO_KEY;

    private static String DEL_LABEL = "C";

    public static String OK_LABEL = "ok";

    public static String NO_LABEL = "no";

    public static String LOCKED_MESSAGE = "keyboard locked\npress * and OK\to unlock";
    public static String UNLOCK_HINT = "press unlock then OK";

    public static String EDIT_HINT = "press to edit";
    /**
     * Stays 0 when the device is unknown. Type 7 enables native menu commands, type 8 ignores key
     * repeats, and detectDevice picks the key codes from it.
     */
    public static int DEVICE_TYPE;
    private static String VENDOR = "Unknown";
    private static boolean DOUBLE_SCREEN = false;
    public static boolean QWERTY_MODE = false;

    public static boolean DOUBLE_MENU = false;

    public static boolean SPECIAL_IMG = true;
    private static boolean EXIT_REQUESTED = false;

    private static MIDlet MIDLET = null;

    private static Graphics GRAPHICS = null;
    /**
     * Coarse heap class set once by the constructor from Runtime.totalMemory.
     */
    private static int MEMORY_LEVEL = 0;
    private static Toolkit INSTANCE;
    private static boolean ready = false;
    /**
     * The lock-screen popup built by setupSoftKeys. gameLoop paints it while PAUSED, and setPaused
     * needs it to exist.
     */
    private static Window LOADING_WINDOW = null;
    private static FormItem SOFT_KEYS = null;
    private static Display DISPLAY = null;

    private static Window ROOT_WINDOW = null;
    /**
     * Set by setPendingWindow; run makes it the root before the next frame and then clears it.
     */
    private static Window PENDING_WINDOW = null;
    /**
     * Windows painted above the root in insertion order. The last element is the top window
     * returned by getTopWindow.
     */
    private static Vector WINDOW_STACK = new Vector(4);
    /**
     * Receives onTick on every frame and in every modal wait loop. It also receives onResume,
     * onPauseChanged and onExit.
     */
    private static Window HOOK_WINDOW = null;
    /**
     * Guards startThread and initMenus against running twice, and keeps run looping.
     */
    public static volatile boolean RUNNING = false;

    private static boolean HAS_POINTER = false;
    private static int POINTER_X;
    private static int POINTER_Y;
    public static int lastPointerX;
    public static int lastPointerY;
    private static long lastPointerTime;
    /**
     * -100 means no pointer action. The pointer callbacks set 14 to 17, and a later event
     * overwrites an unconsumed one until handleInput reads it.
     */
    private static int PENDING_POINTER_ACTION = -100;
    private static int PENDING_KEY;
    /**
     * One-slot key buffer: a second key arriving before the next frame replaces the first.
     */
    private static boolean KEY_PENDING = false;
    /**
     * -1 until first read. gameLoop then keeps both sizes equal to the canvas size.
     */
    private static int SCREEN_WIDTH = -1;
    private static int SCREEN_HEIGHT = -1;
    /**
     * Set when a native screen or hideDisplay takes the display; showNotify then puts the canvas
     * back.
     */
    private static boolean SUSPENDED = false;
    private static Alert ALERT;
    private static boolean ALERT_RESULT;
    private static List LIST;
    private static TextBox TEXT_BOX;
    private static Command INPUT_OK_COMMAND = null;
    private static Command INPUT_CANCEL_COMMAND = null;
    private static Command ALERT_YES_COMMAND = null;
    private static Command ALERT_NO_COMMAND = null;
    public static boolean CAPTURE_SUPPORTED = false;
    private static String SNAPSHOT_ENCODING = null;
    private static String SNAPSHOT_SIZE = null;
    private static VideoControl VIDEO_CONTROL = null;
    private static Player PLAYER = null;
    private static byte[] SNAPSHOT_DATA;
    private static String INPUT_TEXT;
    /**
     * True while a native screen opened through setModal(true) is up. gameLoop returns early and
     * the modal helpers keep waiting while it is set.
     */
    private static boolean MODAL_OPEN = false;
    private static long LAST_FRAME_TIME;

    private static long PREV_FRAME_TIME;
    /**
     * The frame clock, read once per frame in gameLoop. Key and pointer handlers use it, so their
     * timings are as of the last frame, not the event.
     */
    public static long NOW_MILLIS;
    private static long PREV_NOW = 0L;
    /**
     * Milliseconds between the clock readings of the last two frames.
     */
    private static int FRAME_DELTA = 0;
    /**
     * Keys of the keypad unlock sequence; loadKeyMap refreshes the left and fire ones.
     */
    private static int GAME_SHIFT_KEY = 42;
    private static int GAME_LEFT_KEY = LEFT_SOFT;
    private static int GAME_FIRE_KEY = FIRE_KEY;
    /**
     * Step of the two-step unlock: 0 waits for the first key or tap, 1 waits for the confirming
     * one.
     */
    private static int PAUSE_STATE = 0;
    private static boolean PAUSED = false;
    /**
     * Passed to Session.timeoutMillis for the inactivity limit. It is stored as the fifth config
     * record.
     */
    private static int TIMEOUT_INDEX = 2;
    /**
     * While paused, true means the lock popup still has to be painted. After the 5 s display it is
     * set again once the screen has been blacked out.
     */
    private static boolean PAUSE_REDRAW_PENDING = false;
    private static boolean REDRAW_NEEDED = false;
    /**
     * While true, the inactivity pause in gameLoop does not start.
     */
    private static boolean KEY_LOCK = false;
    /**
     * Time of the last user input or state change, used by the idle timeout and the unlock
     * windows.
     */
    private static long LAST_ACTIVITY;
    public static Image[] ICONS;
    private static int BACKGROUND_COLOR;
    /**
     * Throttles that gameLoop ticks with NOW_MILLIS each frame, skipped while a native screen is
     * modal.
     */
    public static final Vector TIMERS = new Vector(5);
    public static Throttle ANIMATION_CACHE = new Throttle(200);
    /**
     * One-pixel scratch buffer used by fillArea to read a 1x1 image's colour.
     */
    private static int[] PIXEL_BUFFER = new int[1];
    public static volatile int FRAME_COUNTER = 0;
    private static int MENU_STATE = 0;

    private Thread WORKER_THREAD;
    static FormItem EDIT_MENU = null;
    static FormItem EDITED_ITEM = null;
    static boolean UPPER_CASE = false;
    /**
     * Focus chain from the previous frame: slot 0 is the window and each next slot its focused
     * child, 20 levels deep. It is compared with NEXT_COMPONENTS to find what lost or gained
     * focus.
     */
    private static Widget[] PREV_COMPONENTS = new Widget[20];
    private static Widget[] NEXT_COMPONENTS = new Widget[20];

    /**
     * Native command that commandAction turns into a right-soft key press. On device type 7
     * setStatusCommand replaces it.
     */
    private static Command STATUS_COMMAND = new Command("status", Command.EXIT, 1);

    private static Command MENU_COMMAND = new Command("menu", Command.SCREEN, 1);

    /**
     * Slot 0 holds the regular font, 1 bold and 2 small; other types are appended. The fontCode
     * arguments index this Vector.
     */
    private static Vector FONTS = new Vector(3);
    /**
     * Row width of GLYPH_BUFFER, set by initFontBuffers.
     */
    private static int ROW_WIDTH;
    /**
     * Shared render target for text: glyph pixels are copied here, then drawn with one drawRGB
     * call.
     */
    private static int[] GLYPH_BUFFER;
    /**
     * The font the last measure or draw call selected. Every text method changes it as a side
     * effect.
     */
    private static BitmapFont CURRENT_FONT = null;
    // Skin border width, the one margin and padding value of all widgets; set by the loader.
    private static int BORDER = 0;
    // Whether the platform is a Nokia; set by detectDevice on every start.
    public static boolean isNokia = false;
    // Sound played when a pointer event hits nothing that handles it.
    public static AlertType errorSound = AlertType.ERROR;

    /**
     * Must run before any static helper, because it sets INSTANCE, DISPLAY and GRAPHICS, which
     * those helpers dereference. The canvas becomes current before detectDevice, since that method
     * may show an alert and switch full-screen mode.
     */
    public Toolkit(MIDlet midlet) {
        // false keeps key events flowing to keyPressed instead of suppressing the game keys.
        super(false);
        super.setFullScreenMode(true);
        MIDLET = midlet;
        Display display = Display.getDisplay(midlet);
        INSTANCE = this;
        DISPLAY = display;
        DISPLAY.setCurrent(INSTANCE);
        GRAPHICS = getGraphics();
        HAS_POINTER = hasPointerEvents();


        // Total heap size picks the memory level below.
        long heu = Runtime.getRuntime().totalMemory();

        // A total above 1048576 gives level 1048576, and above 716800 gives 716800. A total of at
        // most 563200 gives 563200, and anything in between keeps 0. Example: 900000 bytes gives
        // 716800.
        if (heu > 1048576)
            MEMORY_LEVEL = 1048576; 
        else if (heu > 716800)
            MEMORY_LEVEL = 716800; 
        else if (heu <= 563200)
            MEMORY_LEVEL = 563200; 


        // Reads or detects the device type before the signing check, so key codes are set even if
        // the app then exits.
        detectDevice();


        // Without the signing attribute in the descriptor, the app shows a blocking alert and
        // destroys itself. The early return skips the camera and screen-mode setup.
        String cert = midlet.getAppProperty("MIDlet-Jar-RSA-SHA1");
        if (cert == null) {
            boolean rc = showAlert("Błąd certyfikatu",
                                   "Aplikacja niepodpisana. Pobierz poprawną wersję GG." ,
                                   "OK", null);
            midlet.notifyDestroyed();
            return;
        }


        // Parses the platform's space-separated snapshot encodings into SNAPSHOT_ENCODING and
        // SNAPSHOT_SIZE for captureSnapshot.
        String encs = System.getProperty("video.snapshot.encodings");
        if (encs != null) {
            CAPTURE_SUPPORTED = true;
            String sn_encoding = "";
            int sn_width = 0;
            int sn_height = 0;
            int sepPos = 0;
            int start = 0;
            int rank = Integer.MAX_VALUE;
            // Each pass takes the text up to the next space, or to the end, as one entry.
            while (sepPos >= 0 && sepPos < encs.length()) {
                sepPos = encs.indexOf(' ', start);
                if (sepPos == -1)
                    sepPos = encs.length();
                if (sepPos != -1) {
                    String enc = encs.substring(start, sepPos);
                    start = sepPos + 1;
                    String str = "";
                    String v = "";
                    String encoding = "";
                    int startparams = 0;
                    int endparams = 0;
                    int w = 0;
                    int h = 0;
                    // Splits an entry at '&' into key=value pairs, keeping only the encoding,
                    // width and height values.
                    while (endparams >= 0 && endparams < enc.length()) {
                        endparams = enc.indexOf('&', startparams); 
                        if (endparams == -1)
                            endparams = enc.length();
                        if (sepPos != -1) {
                            str = enc.substring(startparams, endparams);
                            v = str.substring(str.indexOf('=')+1, str.length());
                            startparams = endparams+1;
                            if (str.startsWith("encoding")) {
                                encoding = v;
                            } else if (str.startsWith("width")) {
                                w = DateTextUtil.parseInt(v);
                            } else if (str.startsWith("height")) {
                                h = DateTextUtil.parseInt(v);
                            }
                        }
                    }
                    // Example: "encoding=png encoding=jpeg&width=640&height=480" first picks png
                    // because nothing is chosen yet. It then switches to jpeg because the encoding
                    // differs and contains "jpeg", keeping 640x480. A repeat of the chosen
                    // encoding replaces it only when it has a size and a smaller distance.
                    if (encoding.length() > 0) {
                        boolean sameEnc = encoding.equalsIgnoreCase(sn_encoding);
                        int dist = Math.abs(sn_width-SCREEN_WIDTH)
                                   +Math.abs(sn_height-SCREEN_HEIGHT);
                        if ((sameEnc && w > 0 && h > 0 && dist < rank)
                                || (!sameEnc && (sn_encoding.length() == 0
                                                 || encoding.indexOf("jpeg") >= 0))) {
                            sn_encoding = encoding;
                            sn_width = w;
                            sn_height = h;
                            rank = dist;
                        }
                    }
                }
            }
            // Becomes "encoding=jpeg" for the example above.
            SNAPSHOT_ENCODING = new StringBuffer("encoding=").append(sn_encoding).toString();
            // A size is kept only when both dimensions are positive; otherwise captureSnapshot
            // uses the display size.
            if (sn_width > 0 && sn_height > 0)
                SNAPSHOT_SIZE = new StringBuffer("&width=").append(sn_width).append("&height=").append(sn_height).toString();
        }


        // The "both" value enables DOUBLE_SCREEN, which makes the glyph buffer wide enough for
        // either orientation.
        String screenMode = midlet.getAppProperty("MIDlet-Screen-Mode");
        if (screenMode != null) {
            screenMode.toLowerCase();
            if (screenMode.indexOf("both") != -1)
                DOUBLE_SCREEN = true;
        }
        // QWERTY mode drops the shift binding, so handleInput never toggles upper case by key.
        String qwertyMode = midlet.getAppProperty("MIDlet-QWERTY-Mode");
        if (qwertyMode != null) {
            qwertyMode.toLowerCase();
            if (qwertyMode.indexOf("true") != -1) {
                QWERTY_MODE = true;
                SHIFT_KEY = NO_KEY;
            }
        }
    }

    public static MIDlet getMidlet() {
        return MIDLET;
    }

    public static boolean hasPointer() {
        return HAS_POINTER;
    }

    public static void hideDisplay() {
        DISPLAY.setCurrent(null);
        SUSPENDED = true;
    }


    public static void setFullScreen(boolean state) {
        INSTANCE.setFullScreenMode(state);
    }

    public static final boolean isNotShown() {
        return !INSTANCE.isShown();
    }

    public static final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ex) {}
    }

    /**
     * Builds the soft-key bar and the lock popup shown while paused. Labels come from app
     * properties, with built-in defaults when a property is missing.
     */
    private static void setupSoftKeys() {

        String okLabel = MIDLET.getAppProperty("OK");
        if (okLabel == null) okLabel = OK_LABEL;

        String hint;
        // With a pointer or QWERTY keyboard the bar carries an unlock label and the hint is
        // UNLOCK_HINT; a plain keypad shows only OK with LOCKED_MESSAGE.
        if (HAS_POINTER || QWERTY_MODE) {

            String unlockLabel = MIDLET.getAppProperty("UNLOCK");
            if (unlockLabel == null) unlockLabel = "unlock";
            if (HAS_POINTER)
                SOFT_KEYS = FormItem.createTextSoftkeyBar(unlockLabel, null, okLabel);
            else
                SOFT_KEYS = FormItem.createTextSoftkeyBar(unlockLabel, okLabel, null);
            hint = UNLOCK_HINT;
        } else {

            SOFT_KEYS = FormItem.createTextSoftkeyBar(null, okLabel, null);
            hint = LOCKED_MESSAGE;
        }


        // Created at zero size; gameLoop resizes it to the screen before each paint.
        LOADING_WINDOW = Window.createPopup(0, 0, 0, 0, 0, SOFT_KEYS);
        LOADING_WINDOW.setMessage(null, hint);
    }


    /**
     * Must be called before startThread: once RUNNING is set this returns at once, and
     * LOADING_WINDOW and the input commands would stay null.
     */
    public final void initMenus() {

        if (RUNNING)
            return;


        TIMERS.addElement(ANIMATION_CACHE);


        // Builds LOADING_WINDOW, which setPaused and gameLoop use.
        setupSoftKeys();

        String delKey = MIDLET.getAppProperty("DEL");
        if (delKey != null) DEL_LABEL = delKey;


        // Default soft keys while an item is edited: OK on one side, the delete label on the
        // other.
        EDIT_MENU = FormItem.createTextSoftkeyBar(OK_LABEL, null, DEL_LABEL);
        INPUT_OK_COMMAND = new Command(OK_LABEL, Command.OK, 1);
        INPUT_CANCEL_COMMAND = new Command(NO_LABEL, Command.CANCEL, 1);
    }


    /**
     * Starts the frame thread once; later calls return while RUNNING is true.
     */
    public final void startThread() {

        if (RUNNING)
            return;

        WORKER_THREAD = new Thread(this);
        // RUNNING is set before start so the loop in run sees it on its first check.
        RUNNING = true;
        MODAL_OPEN = false;
        WORKER_THREAD.start();
    }


    /**
     * The buffer Graphics is fetched again whenever the canvas size changes, so painting uses the
     * current size.
     */
    protected final void sizeChanged(int w, int h) {
        GRAPHICS = getGraphics();
    }


    /**
     * Cached after the first read. On one platform string the height is reduced by 60 px.
     */
    public static final int getScreenHeight() {

        if ((SCREEN_HEIGHT == -1) && (INSTANCE != null)) {
            SCREEN_HEIGHT = INSTANCE.getHeight();
            if (System.getProperty("microedition.platform").toLowerCase().indexOf("samsung-gt-s3650") != -1)
                SCREEN_HEIGHT -= 60;
        }
        return SCREEN_HEIGHT;
    }


    public static final int getScreenWidth() {

        // Cached like the height; -1 means not read yet.
        if ((SCREEN_WIDTH == -1) && (INSTANCE != null))
            SCREEN_WIDTH = INSTANCE.getWidth();
        return SCREEN_WIDTH;
    }


    public static final void vibrate(int time) {
    	DISPLAY.vibrate(1000);
    }


    /**
     * Null sound plays nothing.
     */
    public static final void playSound(AlertType sound) {
        if (sound != null)
            sound.playSound(DISPLAY);
    }


    /**
     * Blocks the calling thread until commandAction or showNotify ends the modal state. It returns
     * false at once when there is no yes label, and true only if the yes command was chosen.
     */
    public static boolean showAlert(String title,String message, String yesLabel,String noLabel) {
        if (yesLabel == null) return false; 
        // Event 19 to the root here pairs with event 18 sent when commandAction closes the alert.
        dispatchEvent(ROOT_WINDOW, 19);
        setModal(true);
        ALERT_RESULT = false;
        ALERT = new Alert(title, message, null, AlertType.CONFIRMATION);
        ALERT_YES_COMMAND = new Command(yesLabel, Command.OK, 1);
        ALERT.addCommand(ALERT_YES_COMMAND);
        if (noLabel != null) {
            ALERT_NO_COMMAND = new Command(noLabel, Command.CANCEL, 1);
            ALERT.addCommand(ALERT_NO_COMMAND);
        }
        ALERT.setTimeout(Alert.FOREVER);
        ALERT.setCommandListener(INSTANCE);
        DISPLAY.setCurrent(ALERT);


        // Polls every 50 ms and keeps the hook window ticking, since gameLoop does not run its
        // frame work while modal.
        while (Toolkit.MODAL_OPEN) {
            try {
                if (HOOK_WINDOW != null) HOOK_WINDOW.onTick();
                Thread.sleep(50);
            } catch (Exception ex) {}
        }


        // Still false if the alert closed without a command, for example when the canvas was shown
        // again.
        return ALERT_RESULT;
    }


    /**
     * Shows a native TextBox and blocks until OK, cancel or a return to the canvas. A cancel
     * returns defValue, because INPUT_TEXT stays null.
     */
    public static final String inputText(FormItem owner, String message, String defValue, int maxLen, int constraints) {
        dispatchEvent(ROOT_WINDOW, 19);
        setModal(true);
        INPUT_TEXT = null;
        // Trimmed first because TextBox rejects initial text longer than its maximum size.
        if (defValue != null && defValue.length() > maxLen)
            defValue = defValue.substring(0, maxLen);
        try {

            TEXT_BOX = new TextBox((message==null) ? "" : message,
                                   defValue, maxLen, constraints);
            TEXT_BOX.addCommand(INPUT_OK_COMMAND);
            TEXT_BOX.addCommand(INPUT_CANCEL_COMMAND);
            TEXT_BOX.setCommandListener(INSTANCE);
            DISPLAY.setCurrent(TEXT_BOX);
            // Each change in text length is reported to the root window through onItemKey with the
            // new length.
            int prevSize = TEXT_BOX.size();

            while (MODAL_OPEN) {
                try {
                    if (HOOK_WINDOW != null) HOOK_WINDOW.onTick();

                    // Length changes are forwarded only once a root window exists.
                    if (ROOT_WINDOW != null) {
                        int size = TEXT_BOX.size();
                        if (size != prevSize) {
                            prevSize = size;
                            ROOT_WINDOW.onItemKey(owner, size);
                        }
                    }
                    Thread.sleep(50);
                } catch (Exception ex) {}
            }
        } catch (Exception ex) {
            // A TextBox that refuses the default ends modal state here, as a cancel would.
            dispatchEvent(ROOT_WINDOW, 18);
            setModal(false);
        }

        // Example: with defValue "abc", cancel returns "abc", while OK with "" returns "".
        if (INPUT_TEXT == null)
            INPUT_TEXT = defValue;
        TEXT_BOX = null;
        // Drops any key buffered while the native screen was up, so it is not replayed on the
        // canvas.
        KEY_PENDING = false;

        return INPUT_TEXT;
    }


    public static final String promptText(String message, String defValue,
                                          int maxLen, int constraints) {
        return inputText(null, message, defValue, maxLen, constraints);
    }


    /**
     * Shows the camera over the canvas until the popup's window finishes. It returns null when
     * capture is unsupported or no shot was taken, and an empty array on any failure.
     */
    public static final byte[] captureSnapshot() {
        if (!CAPTURE_SUPPORTED)
            return null;
        // Clears the previous capture so a cancelled run returns null.
        VIDEO_CONTROL = null;
        PLAYER = null;
        SNAPSHOT_DATA = null;
        setModal(true);


        // OK and NO soft keys sit below the video area; the popup is painted once behind the
        // video.
        FormItem softKeys = FormItem.createTextSoftkeyBar(OK_LABEL, null, NO_LABEL);
        Window window = Window.createPopup(0, 0, getScreenWidth(), getScreenHeight() - softKeys.getRequestedHeight(), 0, softKeys);
        window.paint(GRAPHICS);
        INSTANCE.flushGraphics();

        try {

            // Tries three capture locators in turn; if the last one fails, the outer catch returns
            // an empty array.
            try {
                PLAYER = Manager.createPlayer("capture://image");
            } catch (Exception ex) {
                try {
                    PLAYER = Manager.createPlayer("capture://video");
                } catch (Exception ex2) {
                    PLAYER = Manager.createPlayer("capture://camera");
                }
            }
            // A player must be realized before getControl can return its VideoControl.
            PLAYER.realize();
            VIDEO_CONTROL = (VideoControl) PLAYER.getControl("VideoControl");
            // Video is drawn directly on this canvas.
            VIDEO_CONTROL.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, INSTANCE);
            try {

                // Example: a 240x300 area with a 320x240 source is wider than the screen, so the
                // scaled height is 240/320*240 = 180 and posY = (300-180)>>1 = 60.
                float screenWidth = getScreenWidth();
                float screenHeight = getScreenHeight()
                                     - softKeys.getRequestedHeight();
                float sourceWidth = VIDEO_CONTROL.getSourceWidth();
                float sourceHeight = VIDEO_CONTROL.getSourceHeight();
                int posX = 0;
                int posY = 0;
                if (sourceWidth > screenWidth) {
                    float diff = screenWidth / sourceWidth * sourceHeight;
                    posY = ((int) (screenHeight - diff)) >> 1;
                } else if (sourceHeight > screenHeight) {
                    float diff = screenHeight / sourceHeight * sourceWidth;
                    posX = ((int) (screenWidth - diff)) >> 1;
                }
                // Negative offsets are clamped to 0.
                VIDEO_CONTROL.setDisplayLocation((posX > 0) ? posX : 0, (posY > 0) ? posY : 0);
                VIDEO_CONTROL.setDisplaySize(SCREEN_WIDTH, SCREEN_HEIGHT - softKeys.getRequestedHeight());
            } catch (Exception ex) {

                try {
                    VIDEO_CONTROL.setDisplayFullScreen(true);
                } catch (MediaException ex2) {}
            }
            VIDEO_CONTROL.setVisible(true);


            // Cleared here so the loop below waits for the next result, not a stale one.
            window.actionPending = false;
            PLAYER.start();


            // Each pass ticks the hook window, sleeps 50 ms and feeds buffered input to the popup
            // window.
            while (!window.actionPending) {
                try {
                    if (HOOK_WINDOW != null) HOOK_WINDOW.onTick();
                    Thread.sleep(50);
                } catch (Exception ex) {};
                INSTANCE.handleInput(window);
            }
            // Only results 1 and 3 take a picture; any other result leaves SNAPSHOT_DATA null.
            if (window.pendingKey == 1
                    || window.pendingKey == 3) {

                try {
                    int snWidth = VIDEO_CONTROL.getDisplayWidth();
                    int snHeight = VIDEO_CONTROL.getDisplayHeight();
                    String param;
                    // Parameters come from the parsed encodings when available. With no encoding
                    // only the display size is sent, and with no stored size the display size
                    // follows the encoding.
                    if (SNAPSHOT_ENCODING == null)
                        param = new StringBuffer("width=").append(snWidth).append("&height=").append(snHeight).toString();
                    else if (SNAPSHOT_SIZE == null)
                        param = new StringBuffer().append(SNAPSHOT_ENCODING).append("&width=").append(snWidth).append("&height=").append(snHeight).toString();
                    else
                        param = new StringBuffer().append(SNAPSHOT_ENCODING).append(SNAPSHOT_SIZE).toString();
                    SNAPSHOT_DATA = VIDEO_CONTROL.getSnapshot(param);
                } catch (Exception ex) {
                    // If the platform rejects the parameters, the default snapshot format is used.
                    SNAPSHOT_DATA = VIDEO_CONTROL.getSnapshot(null);
                }
            }
        } catch (Exception ex) {
            // Any failure while opening or running the camera yields an empty array, unlike the
            // null of a cancel.
            SNAPSHOT_DATA = new byte[0];
        }
        // Modal state ends and the player closes on every path after a camera was tried.
        setModal(false);
        try {
            PLAYER.close();
            PLAYER = null;
        } catch (Exception ex) {}
        VIDEO_CONTROL = null;
        // The root repaints on the next frame over what the video covered.
        ROOT_WINDOW.markDirty();
        return SNAPSHOT_DATA;
    }

    /**
     * Native commands reach the UI from four screens. Canvas menu commands become soft-key
     * presses, while the other screens store their result and hand the display back to the canvas.
     */
    public final void commandAction(Command comm, Displayable display) {
        boolean spent = false;
        // Commands on the canvas itself are mapped to soft keys and marked spent, so they do not
        // end modal state.
        if (display == INSTANCE) {
            if (comm == MENU_COMMAND) {
                spent = true;
                keyPressed(LEFT_SOFT);
            } else if (comm == STATUS_COMMAND) {
                spent = true;
                keyPressed(RIGHT_SOFT);
            }
        } else if (display == TEXT_BOX) {
            // OK copies the typed text; cancel leaves null, which inputText turns into the
            // default.
            if (comm == INPUT_OK_COMMAND)
                INPUT_TEXT = TEXT_BOX.getString();
            else if (comm == INPUT_CANCEL_COMMAND)
                INPUT_TEXT = null;
        } else if (display == ALERT) {
            if (comm == ALERT_YES_COMMAND)
                ALERT_RESULT = true;
            else if (comm == ALERT_NO_COMMAND)
                ALERT_RESULT = false;
            // The alert is dropped after any command; a command other than yes or no leaves
            // ALERT_RESULT false.
            ALERT = null;
        } else if (display == LIST) {
            // The selected entry is read but not stored; any command other than select is treated
            // as cancel.
            if (comm == List.SELECT_COMMAND)
                LIST.getString(LIST.getSelectedIndex());
            else
                comm = INPUT_CANCEL_COMMAND;
            LIST = null;
        }
        // Every other screen's command returns the canvas, sends event 18 to the root and releases
        // the waiting loop.
        if (!spent) {
            DISPLAY.setCurrent(INSTANCE);
            dispatchEvent(ROOT_WINDOW, 18);
            setModal(false);
        }
    }


    /**
     * Stores a menu state for other code to read back; it is not used in this class.
     */
    public static final void setMenuState(int state) {
        MENU_STATE = state;
    }


    public static final int getMenuState() {
        return MENU_STATE;
    }


    public static final void setBackgroundColor(int color) {
        BACKGROUND_COLOR = color;
    }

    /**
     * Opening a native screen clears the key buffer and marks SUSPENDED so showNotify puts the
     * canvas back. Closing resets the clock and last activity, so time spent on the native screen
     * does not trigger the inactivity pause.
     */
    public static void setModal(boolean state) {
        if (state) {
            MODAL_OPEN = true;
            KEY_PENDING = false;
            SUSPENDED = true;
        } else {
            KEY_PENDING = false;
            LAST_ACTIVITY = NOW_MILLIS = System.currentTimeMillis();
            REDRAW_NEEDED = true;
            MODAL_OPEN = false;
            SUSPENDED = false;
        }
    }


    /**
     * Whether a native screen from setModal(true) is up.
     */
    public static boolean hasModal() {
        return MODAL_OPEN;
    }

    /**
     * The buffer Graphics is fetched again on hide as on show.
     */
    protected final void hideNotify() {
        GRAPHICS = getGraphics();
    }

    /**
     * When the canvas returns after a native screen, it is made current again and the hook gets
     * onResume. Every show ends modal state, which also releases a waiting showAlert or inputText.
     */
    protected final void showNotify() {
        GRAPHICS = getGraphics();
        if (DISPLAY != null && SUSPENDED) {
            DISPLAY.setCurrent(INSTANCE);
            if (HOOK_WINDOW != null) HOOK_WINDOW.onResume();
            SUSPENDED = false;
        }
        setModal(false);
    }

    /**
     * Does nothing until a root window exists or when no widget is given.
     */
    private static void dispatchEvent(Widget comp, int type) {
        if (ROOT_WINDOW != null && comp != null) {
            ROOT_WINDOW.dispatchKey(comp, type); 
        }
    }


    /**
     * Injects a key for the next frame. Unlike keyPressed it ignores the pause lock and does not
     * count as activity.
     */
    public static final void queueKey(int keyCode) {
        KEY_PENDING = true;
        PENDING_KEY = keyCode;
    }


    public static final int getPendingKey() {
        return PENDING_KEY;
    }


    public static final int getPointerX() {
        return POINTER_X;
    }


    public static final int getPointerY() {
        return POINTER_Y;
    }


    /**
     * Milliseconds since the last input, measured against the frame clock.
     */
    public static final long getIdleMillis() {
        return NOW_MILLIS - LAST_ACTIVITY;
    }


    /**
     * Accepts space and codes 48 to 126. Example: '!' (33) returns false, while '0' (48) and '~'
     * (126) return true.
     */
    public static final boolean isPrintableKey(int keyCode) {
        return ((keyCode >= 58 && keyCode <= 126) || keyCode == 32 || (keyCode >= 48 && keyCode <= 57));
    }


    /**
     * Changing the lock counts as activity, so the idle timer restarts.
     */
    public static final void setKeyLock(boolean state) {
        KEY_LOCK = state;
        LAST_ACTIVITY = NOW_MILLIS;
    }


    /**
     * Pausing shows the lock popup on the next frame and notifies the hook; resuming repaints
     * everything. Both directions restart the idle timer.
     */
    public static final void setPaused(boolean state) {
        PAUSED = state;
        if (state) {
            PAUSE_REDRAW_PENDING = true;
            // Needs LOADING_WINDOW, so initMenus must have run before.
            LOADING_WINDOW.markDirty();
            if (HOOK_WINDOW != null) HOOK_WINDOW.onPauseChanged(true);
        } else {
            REDRAW_NEEDED = true;
            if (HOOK_WINDOW != null) HOOK_WINDOW.onPauseChanged(false);
        }
        LAST_ACTIVITY = NOW_MILLIS;
    }


    public static final boolean isPaused() {
        return PAUSED;
    }


    /**
     * Acts only on the lock popup built with three children. Child 2's current text is passed back
     * to setMessage together with the new item.
     */
    public static final void updateLoadingLabel(FormItem comp) {
        if (LOADING_WINDOW != null && LOADING_WINDOW.children.size() == 3) {
            LOADING_WINDOW.setMessage(comp, ((FormItem)LOADING_WINDOW.children.elementAt(2)).getText());
        }
    }


    public static final void setEditMenu(FormItem menu) {
        EDIT_MENU = menu;
    }


    public static final void setPendingWindow(Window window) {
        PENDING_WINDOW = window;
    }


    public static final Window getRootWindow() {
        return ROOT_WINDOW;
    }


    /**
     * Returns the most recently pushed window, or the root when the stack is empty.
     */
    public static final Window getTopWindow() {
        Window top = null;
        if (!WINDOW_STACK.isEmpty()) {
            top = (Window) WINDOW_STACK.lastElement();
        }
        if (top == null)
            top = ROOT_WINDOW;
        return top;
    }


    /**
     * The monitor the UI thread holds while it handles input and paints: gameLoop and runModal
     * hold ROOT_WINDOW's. Other threads changing widgets take it so no frame sees half a change.
     * Before the first root window exists, the canvas itself is returned.
     */
    public static final Object getLock() {
        Window root = ROOT_WINDOW;
        if (root == null)
            return INSTANCE;
        return root;
    }


    /**
     * Runs a nested frame loop on the caller's thread until finishWindow marks the window done. It
     * holds the root window's monitor throughout, as getLock describes.
     */
    private static final synchronized void runModal(Window window) {
        synchronized (ROOT_WINDOW) {
            if (ROOT_WINDOW != null) {
                // The root is told its focus went to the modal window, and the whole screen is
                // repainted under it.
                ROOT_WINDOW.dispatchKey(window, 19);
                REDRAW_NEEDED = true;
            }


            // Input buffered before the window opened is dropped, so it does not act on the new
            // window.
            KEY_PENDING = false;
            PENDING_POINTER_ACTION = -100;


            window.markDirty();
            // The window is pushed on the stack, so it is painted above the root and becomes the
            // top window.
            WINDOW_STACK.addElement(window);
            window.actionPending = false;


            // Exceptions from a frame are swallowed so one bad frame does not end the modal loop.
            while (!window.actionPending) {
                try {
                    // This root flag is set again before every frame and removed after the loop
                    // ends.
                    if (ROOT_WINDOW != null) ROOT_WINDOW.addFlags(18014398509481984L);
                    INSTANCE.gameLoop(window);
                } catch (Exception ex) {}
            }


            // After the window is removed, the buffers are cleared so the closing key does not
            // reach the root. The root is then repainted and sent event 18.
            WINDOW_STACK.removeElement(window);

            KEY_PENDING = false;
            PENDING_POINTER_ACTION = -100;
            if (ROOT_WINDOW != null) {
                ROOT_WINDOW.removeFlags(18014398509481984L);
                ROOT_WINDOW.markDirty();
                ROOT_WINDOW.dispatchKey(ROOT_WINDOW, 18); 
            }
        }
        // Makes the next frame repaint the root and all stacked windows.
        REDRAW_NEEDED = true;
    }


    /**
     * Blocks until the window finishes and returns the result passed to finishWindow; a null
     * window returns -100.
     */
    public static final int showWindow(Window window) {
        if (window == null)
            return -100;
        // On device type 7 the confirmation window gets native yes and no commands.
        if (DEVICE_TYPE == 7) {
            if (window == MainScreen.confirmWindow) {
                if (DEVICE_TYPE == 7) {
                    setStatusCommand(new Command(AppConstants.noMenuText, Command.CANCEL, 1));
                    setMenuCommand(new Command(AppConstants.yesMenuText, Command.OK, 1));
                }
            }
        }
        // pending is true only while the window runs modally.
        window.pending = true;
        runModal(window);
        window.pending = false;
        return window.pendingKey;
    }


    /**
     * Called from the window's own action handling; the modal loop ends after the current frame.
     */
    public static final void finishWindow(Window window, int result) {
        window.actionPending = true;
        window.pendingKey = result;
    }


    /**
     * Child 0 must be the FormItem menu. choice names the item to focus on entry and holds the
     * chosen item, or null, on exit.
     */
    public static final FormItem runMenuWindow(Window window) {

        // Returns null at once for a null window.
        if (window == null)
            return null;
        // Positions the window relative to its anchor before showing it.
        window.alignToAnchor();

        // Child 0 is cast to FormItem, so a window whose first child is not a FormItem fails here.
        FormItem menu = (FormItem) window.children.elementAt(0);


        // With no preset choice the first item gets focus; otherwise the named item does.
        if (window.choice == null)
            menu.focusFirst(window);
        else
            menu.focusChild(window, window.choice);
        // Cleared so only a selection made while open is returned.
        window.choice = null;


        window.pending = true;
        runModal(window);
        window.pending = false;


        // The choice is read and then reset, so the window can be reused.
        FormItem res = window.choice;
        window.choice = null;
        return res;
    }


    /**
     * Anchors a menu window to comp and sets its position bits before running it like
     * runMenuWindow.
     */
    public static final FormItem runWindowWithResult(Window window, FormItem comp, int pos) {


        // The anchor is the widget the menu is aligned to.
        window.anchor = comp;
        // 458752 is 0x70000, the same mask applied to pos below, so the old position bits are
        // replaced rather than merged.
        window.removeFlags(458752L);
        window.flags |= (long) (pos & 0x70000);


        return runMenuWindow(window);
    }


    /**
     * Only windows with this flag are stacked, and a window already on the stack is not added
     * twice.
     */
    public static final void pushWindow(Window window) {

        if (window == null)
            return;
        if (!window.hasFlags(549755813888L))
            return;

        if (WINDOW_STACK.contains(window))
            return;

        WINDOW_STACK.addElement(window);
    }


    /**
     * Only a stacked window with the flag is removed; removal repaints all windows on the next
     * frame.
     */
    public static final void popWindow(Window window) {

        if (window == null)
            return;
        if (!window.hasFlags(549755813888L))
            return;

        if (!WINDOW_STACK.contains(window))
            return;

        WINDOW_STACK.removeElement(window);
        REDRAW_NEEDED = true;
    }


    /**
     * The hook window is the one that receives the tick, resume, pause and exit callbacks.
     */
    public static final void setHookWindow(Window window) {
        HOOK_WINDOW = window;
    }


    /**
     * Paints a full progress screen at once, outside the frame loop, and shows it with
     * flushGraphics.
     */
    public static void drawProgressScreen(int value, int delta,
                                          String message, String hint, Image icon) {
        GRAPHICS.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GRAPHICS.setColor(0xffffff);
        GRAPHICS.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Example on 240x320: the bar is 180x21 at x 30 and y 240, centred on x 120.
        int fullWidth = getScreenWidth() * 3 / 4;
        int fullHeight = getScreenHeight() / 15;
        int center = getScreenWidth() >> 1;
        int startX = center - (fullWidth >> 1);
        int startY = getScreenHeight() * 3 / 4;


        if (icon != null) {
            try {
                GRAPHICS.drawImage(icon, center - (icon.getWidth() >> 1),
                                   (startY-3 * Font.getDefaultFont().getHeight()) / 2
                                   - icon.getHeight() / 2, 0);
            } catch (Exception ex) {}
        }
        // value is counted in steps of 20; larger values are clamped to 20, which is 100%.
        if (value > 20) value = 20;
        GRAPHICS.setColor(0);
        StringBuffer title = new StringBuffer(getAppTitle(true));
        GRAPHICS.drawString(title.toString(), getScreenWidth() >> 1,
                            startY - 3 * Font.getDefaultFont().getHeight(),
                            Graphics.HCENTER | Graphics.BOTTOM);
        int pos = 0;
        // Example: value 10 gives "message 50%".
        String str = new StringBuffer().append(message).append(" ").append(Integer.toString((value*100)/20)).append('%').toString();
        // Fill width is a fraction of 256: value 10 gives 128, half of the bar.
        int width = (value << 8) / 20;
        if (message != null) GRAPHICS.drawString(str, getScreenWidth() >> 1,
                                                     startY - Font.getDefaultFont().getHeight(),
                                                     Graphics.HCENTER | Graphics.BOTTOM);
        if (hint != null)  GRAPHICS.drawString(hint, getScreenWidth() >> 1,
                                               startY + fullHeight + (Font.getDefaultFont().getHeight() << 1),
                                               Graphics.HCENTER | Graphics.BOTTOM);
        // Black outline one pixel outside the bar.
        GRAPHICS.drawRect(startX    - 1, startY - 1, fullWidth    + 1, fullHeight    + 1);
        GRAPHICS.setColor(0xfeaa03);
        // Example: 180 * 128 >> 8 = 90 px filled.
        GRAPHICS.fillRect(startX, startY, (fullWidth * width) >> 8, fullHeight);
        INSTANCE.flushGraphics();
    }


    /**
     * Resizes and repaints the root, then each stacked window above it in order. The result is
     * flushed to the screen only when show is true.
     */
    public static void repaintAll(boolean show) {

        if (ROOT_WINDOW != null) {
            ROOT_WINDOW.resize(SCREEN_WIDTH, SCREEN_HEIGHT);
            ROOT_WINDOW.markDirty();
            ROOT_WINDOW.paint(GRAPHICS);
        }


        for (int w = 0; w < WINDOW_STACK.size(); w++) {
            Window window = (Window) WINDOW_STACK.elementAt(w);
            if (window != null) {
                window.resize(SCREEN_WIDTH, SCREEN_HEIGHT);
                window.markDirty();
                window.paint(GRAPHICS);
            }
        }
        if (show)
            INSTANCE.flushGraphics();
    }


    /**
     * Pointer actions run before keys. While no item is edited, '*' and '#' act as the soft keys;
     * while one is, the shift key toggles UPPER_CASE and is consumed.
     */
    private void handleInput(Window currentWindow) {
        // Cleared before this frame's input is applied to the window.
        currentWindow.finished = false;
        // Pointer actions go before keys, and only positive codes count, so -100 means nothing is
        // pending.
        if (HAS_POINTER && PENDING_POINTER_ACTION > 0) {
            currentWindow.handlePointer(currentWindow, PENDING_POINTER_ACTION,
                                        POINTER_X, POINTER_Y, lastPointerX, lastPointerY);
            PENDING_POINTER_ACTION = -100;
        }

        if (KEY_PENDING) {
            // Reading the key clears the buffer, so each key is handled once.
            KEY_PENDING = false;
            // the raw key code is passed on unchanged for fire and left/right keys
            int gameAction = PENDING_KEY;
            // Without an edited item '*' and '#' become the soft keys. PENDING_KEY keeps the
            // mapped value, so getPendingKey returns it afterwards.
            if (EDITED_ITEM == null) {

                if (PENDING_KEY == '*')
                    PENDING_KEY = LEFT_SOFT;
                else if (PENDING_KEY == '#')
                    PENDING_KEY = RIGHT_SOFT;
            } else {

                // In edit mode shift only toggles case and the window gets no action.
                if (PENDING_KEY == SHIFT_KEY) {
                    UPPER_CASE = !UPPER_CASE;

                    return;
                } else if (PENDING_KEY == SPACE_KEY)
                    PENDING_KEY = ' ';
            }

            // Mapping order: soft keys, centre soft or enter to fire, printable ASCII unchanged,
            // code 8 to backspace. All other codes go through getGameAction, except the fire and
            // arrow codes. Example: 'a' (97) reaches handleAction as 97.
            if (PENDING_KEY == LEFT_SOFT)
                gameAction = LEFT_SOFT;
            else if (PENDING_KEY == RIGHT_SOFT)
                gameAction = RIGHT_SOFT;
            else if (PENDING_KEY == CENTER_SOFT || PENDING_KEY == ENTER_KEY)
                gameAction = FIRE_KEY;
            else if (PENDING_KEY >= 32 && PENDING_KEY <= 126) {
                gameAction = PENDING_KEY;
            } else if (PENDING_KEY == 8)
                gameAction = BACKSPACE_KEY;
            else if (PENDING_KEY == BACKSPACE_KEY)
                gameAction = PENDING_KEY;
            else if (PENDING_KEY != FIRE_KEY &&
                     PENDING_KEY != LEFT_KEY && PENDING_KEY != RIGHT_KEY)
                gameAction = getGameAction(PENDING_KEY);
            currentWindow.handleAction(gameAction);
        }
    }


    /**
     * One frame. Order: hook window tick, early return while a native screen is modal (timers do
     * not tick then), clock update, timers, inactivity pause, resize, redraw, paused screen or normal
     * frame, then pacing and memory check.
     */
    private void gameLoop(Window currentWindow) {

        // Frame timestamps are recorded before the modal check, so they advance even while a
        // native screen is up.
        PREV_FRAME_TIME = LAST_FRAME_TIME;
        LAST_FRAME_TIME = System.currentTimeMillis();
        try {
            Window hook = HOOK_WINDOW;
            if (hook != null) hook.onTick();
        } catch (Exception ex) {}
        // While a native screen is modal, only the hook tick runs. Timers, input and painting
        // wait.
        if (MODAL_OPEN) return;


        // Example: clock readings of 1000 and then 1050 give FRAME_DELTA 50.
        PREV_NOW = NOW_MILLIS;
        NOW_MILLIS = System.currentTimeMillis();
        FRAME_DELTA = (int) (NOW_MILLIS - PREV_NOW);

        for (int t=0; t<TIMERS.size(); t++) {
            Throttle timer = (Throttle) TIMERS.elementAt(t);
            if (timer != null) timer.tick(NOW_MILLIS);
        }


        try {
            // Past the session timeout with no input, the UI locks unless KEY_LOCK holds it open.
            if (!PAUSED && !KEY_LOCK) {
                if (NOW_MILLIS - LAST_ACTIVITY > Session.timeoutMillis(TIMEOUT_INDEX))
                    setPaused(true);
            }
            // Holds the window's monitor for the input, focus and paint work so other threads see
            // whole frames.
            synchronized (currentWindow) {
                boolean resized = false;
                // Re-reads the size every 100 ms until two reads agree, so a rotation in progress
                // is not painted half-way.
                while (getWidth() != SCREEN_WIDTH || getHeight() != SCREEN_HEIGHT) {
                    SCREEN_WIDTH = getWidth();
                    SCREEN_HEIGHT = getHeight();
                    resized = true;
                    INSTANCE.sleepMs(100);
                }
                // After a resize, a normal screen is fully repainted; a screen waiting for the
                // lock popup is cleared to black.
                if (resized == true) {

                    if (!PAUSE_REDRAW_PENDING)
                        REDRAW_NEEDED = true;
                    else {
                        GRAPHICS.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        GRAPHICS.setColor(0);
                        GRAPHICS.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        INSTANCE.flushGraphics();
                    }
                }
                if (REDRAW_NEEDED) {
                    REDRAW_NEEDED = false;
                    repaintAll(false);
                }
                // For 5 s after the last input the lock popup is shown; after that the screen is
                // blacked out once.
                if (PAUSED) {
                    // PAUSE_REDRAW_PENDING makes the root repaint first so the popup appears over
                    // the current screen.
                    if (NOW_MILLIS - LAST_ACTIVITY < 5000) {
                        if (PAUSE_REDRAW_PENDING && ROOT_WINDOW != null) {
                            ROOT_WINDOW.addFlags(18014398509481984L);
                            repaintAll(false);
                        }
                        LOADING_WINDOW.resize(SCREEN_WIDTH, SCREEN_HEIGHT);
                        LOADING_WINDOW.markDirty();
                        LOADING_WINDOW.paint(GRAPHICS);
                        INSTANCE.flushGraphics();
                        PAUSE_REDRAW_PENDING = false;
                    } else if (!PAUSE_REDRAW_PENDING) {
                        GRAPHICS.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        GRAPHICS.setColor(0);
                        GRAPHICS.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        INSTANCE.flushGraphics();
                        PAUSE_REDRAW_PENDING = true;
                    }
                } else {

                    // A normal frame: input, focus tracking, paint of the window and stack, flush,
                    // then the window's event dispatch.
                    if (currentWindow != null) {

                        // Resized every frame so the layout follows the current screen size.
                        currentWindow.resize(SCREEN_WIDTH, SCREEN_HEIGHT);
                        handleInput(currentWindow);
                        // collect the chain of focused widgets and send focus changes
                        Widget next = (Widget)currentWindow;
                        // Walks down focused children from the window; unused depths are left
                        // null.
                        for (int d=0; d<PREV_COMPONENTS.length; d++) {
                            NEXT_COMPONENTS[d] = next;
                            if (next != null) next = next.getFocusedChild();
                        }

                        // Slot 0 always holds a window, since it is set from currentWindow.
                        Window prev = (Window)PREV_COMPONENTS[0];
                        Window down = (Window)NEXT_COMPONENTS[0];
                        for (int n=0; n<NEXT_COMPONENTS.length; n++) {
                            // Stops at the first depth where both the old and new chains have
                            // ended.
                            if (NEXT_COMPONENTS[n] == null && PREV_COMPONENTS[n] == null) break;
                            Widget curr = NEXT_COMPONENTS[n];
                            Widget last = PREV_COMPONENTS[n];
                            // Where the chains differ, the old widget gets event 19 through the
                            // old window, the new one gets 18, and its parent gets 21.
                            if (curr != last) {

                                if (prev != null && last != null)
                                    prev.dispatchKey(last, 19); 

                                if (down != null && curr != null) {
                                    down.dispatchKey(curr, 18); 
                                    if (n > 0 && NEXT_COMPONENTS[n-1] != null)
                                        down.dispatchKey(NEXT_COMPONENTS[n-1],
                                                         21); 
                                }
                            }
                            // The new chain becomes the old one for the next frame.
                            PREV_COMPONENTS[n] = NEXT_COMPONENTS[n];
                        }
                        int frameDelta = FRAME_DELTA;

                        // onShow is called every frame, just before paint.
                        currentWindow.onShow();
                        currentWindow.paint(GRAPHICS);


                        // Only stacked windows with this flag are drawn over the current window.
                        if (!WINDOW_STACK.isEmpty()) {
                            for (int w = 0; w < WINDOW_STACK.size(); w++) {
                                Window win = (Window)WINDOW_STACK.elementAt(w);
                                if (win != null && win.hasFlags(549755813888L)) {
                                    win.markDirty();
                                    win.paint(GRAPHICS);
                                }
                            }
                        }
                        INSTANCE.flushGraphics();


                        // The window's queued events run after the frame is on screen.
                        currentWindow.dispatchEvent();
                    }
                }
            }
        } catch (Exception ex) {



        }


        // Aims at one frame per 50 ms, measured from the previous frame's clock reading. Example:
        // 30 ms elapsed sleeps 20 ms; 60 ms elapsed only yields.
        long time = System.currentTimeMillis() - PREV_NOW;
        try {

            if (time < 50)
                Thread.sleep(50 - time);
            else
                Thread.yield();
        } catch (InterruptedException ex) {}
        // Every 100th frame, free heap under 50 KiB triggers garbage collection and empties the
        // session image cache.
        if ((++FRAME_COUNTER) % 100 == 0 && Runtime.getRuntime().freeMemory() < 50*1024) {
            System.gc();

            Session.getInstance().imageCache.clear();
        }
    }
    /**
     * Removes both native commands from the canvas.
     */
    public static void removeMenuCommands() {
        INSTANCE.removeCommand(MENU_COMMAND);
        INSTANCE.removeCommand(STATUS_COMMAND);
    }


    /**
     * Acts only on device type 7. A non-null command replaces the current menu command; null just
     * removes it.
     */
    public static void setMenuCommand(Command comm) {
        if (DEVICE_TYPE == 7) {
            if (comm != null) {
                INSTANCE.removeCommand(MENU_COMMAND);
                MENU_COMMAND = comm;
                INSTANCE.addCommand(comm);
                INSTANCE.setCommandListener(INSTANCE);
            } else {
                INSTANCE.removeCommand(MENU_COMMAND);
            }
        }
    }


    public static void setStatusCommand(Command comm) {
        if (DEVICE_TYPE == 7) { 
            if (comm != null) {
                INSTANCE.removeCommand(STATUS_COMMAND);
                STATUS_COMMAND = comm;
                INSTANCE.addCommand(comm);
                INSTANCE.setCommandListener(INSTANCE);
            } else {
                INSTANCE.removeCommand(STATUS_COMMAND);
            }
        }
    }


    /**
     * On device type 7 the native commands read status and main menu.
     */
    public static void useBackCommands() {
        if (DEVICE_TYPE == 7) {
            setStatusCommand(new Command(AppConstants.statusMenuText, Command.CANCEL, 1));
            setMenuCommand(new Command(AppConstants.mainMenuText, Command.OK, 1));
        }
    }


    /**
     * On device type 7 the native commands read back and OK.
     */
    public static void useOkCommands() {
        if (DEVICE_TYPE == 7) {
            setStatusCommand(new Command(AppConstants.backMenuText, Command.CANCEL, 1));
            setMenuCommand(new Command(AppConstants.okMenuText, Command.OK, 1));
        }
    }


    /**
     * Return to the main screen after a panel closes: its native commands come back on device
     * type 7, and every window is repainted on the next frame.
     */
    public static void back() {
        useBackCommands();
        REDRAW_NEEDED = true;
    }


    /**
     * Body of the frame thread. Between frames it applies exit requests and swaps in the pending
     * root window; then it runs one frame on the root.
     */
    public final void run() {
        try {
            GRAPHICS = getGraphics();
            FRAME_COUNTER = 0;


            // All clocks start equal, so the first idle check measures from thread start.
            LAST_FRAME_TIME = System.currentTimeMillis();
            NOW_MILLIS = LAST_FRAME_TIME;
            LAST_ACTIVITY = NOW_MILLIS;


            // Loops until RUNNING is cleared.
            while (RUNNING) {

                // The hook gets onExit before the MIDlet is destroyed.
                if (EXIT_REQUESTED) {
                    Window hook = HOOK_WINDOW;
                    if (hook != null) hook.onExit();
                    MIDLET.notifyDestroyed();
                }


                // The old root receives its pending events, then event 19 for itself and event 18
                // for the new window. The new root then gets event 18.
                if (PENDING_WINDOW != null && PENDING_WINDOW != ROOT_WINDOW) {
                    if (ROOT_WINDOW != null) {
                        ROOT_WINDOW.dispatchEvent();    
                        ROOT_WINDOW.dispatchKey(ROOT_WINDOW, 19); 
                        ROOT_WINDOW.dispatchKey(PENDING_WINDOW, 18); 
                    }
                    ROOT_WINDOW = PENDING_WINDOW;
                    ROOT_WINDOW.dispatchKey(ROOT_WINDOW, 18); 
                    PENDING_WINDOW = null;
                    ROOT_WINDOW.markDirty();
                    if (ROOT_WINDOW != null) {
                        ROOT_WINDOW.resize(SCREEN_WIDTH, SCREEN_HEIGHT);
                        // A first paint with null Graphics, followed by markDirty, so the next
                        // frame repaints fully.
                        ROOT_WINDOW.paint((Graphics) null);
                        ROOT_WINDOW.markDirty();
                    }
                    // A key pressed during the switch is not sent to the new root.
                    KEY_PENDING = false;
                }


                // gameLoop catches most exceptions itself, so one failing frame does not stop the
                // loop.
                gameLoop(ROOT_WINDOW);
            }
        } catch (Exception ex) {

            // An exception escaping the loop shows a blocking error alert, then ends the app.
            showAlert("Błąd", "Błąd WinMgr.run (1): " + ex.toString(), "Zamknij", null);
            EXIT_REQUESTED = true;
            MIDLET.notifyDestroyed();
        } catch (Error err) {

            showAlert("Błąd", "Błąd WinMgr.run: (2)" + err.toString(), "Zamknij", null);
            EXIT_REQUESTED = true;
            MIDLET.notifyDestroyed();
        }
    }


    /**
     * Takes effect at the top of the next pass of the loop in run.
     */
    public static void requestExit() {
        EXIT_REQUESTED = true;
    }

    /**
     * The first pointer event on a device that did not report pointer support rebuilds the soft
     * keys for pointer use.
     */
    private void enablePointer() {
        if (HAS_POINTER) return;
        HAS_POINTER = true;
        setupSoftKeys();
    }

    /**
     * Records the press for the next frame. While paused it only drives the unlock sequence.
     */
    protected final void pointerPressed(int x, int y) {
        enablePointer();
        POINTER_X = x;
        POINTER_Y = y;


        // While paused no pointer action is queued; only taps on the soft-key bar count.
        if (PAUSED) {
            PENDING_POINTER_ACTION = -100;
            if (SOFT_KEYS.containsFocusablePoint(POINTER_X, POINTER_Y)) {

                // Example on a 240 px screen: a tap at x 30 moves to step 1, and a tap at x 200
                // within 2 s of it unlocks.
                if (PAUSE_STATE == 1 && POINTER_X > SCREEN_WIDTH >> 1
                        && NOW_MILLIS - LAST_ACTIVITY < 2000) {
                    PAUSE_STATE = 0;
                    setPaused(false);
                } else if (PAUSE_STATE == 0 && POINTER_X < SCREEN_WIDTH >> 1) {
                    PAUSE_STATE = 1;
                }
            }
        } else {

            // A press within 700 ms of and within 10 px of the last one becomes 16, otherwise 15.
            // Example: presses at (100,100) and (105,98) 300 ms apart give 16.
            if (NOW_MILLIS - lastPointerTime < 700
                    && Math.abs(lastPointerX-POINTER_X) < 10
                    && Math.abs(lastPointerY-POINTER_Y) < 10)
                PENDING_POINTER_ACTION = 16; 
            else
                PENDING_POINTER_ACTION = 15; 
        }
        // The press point is remembered for the repeat test above and for the drag threshold.
        lastPointerX = POINTER_X;
        lastPointerY = POINTER_Y;
        lastPointerTime = NOW_MILLIS;
        LAST_ACTIVITY = NOW_MILLIS;
    }

    /**
     * Sets 14 only if nothing is pending or a drag is pending, so an unhandled press is not
     * overwritten by its release.
     */
    protected final void pointerReleased(int x, int y) {
        enablePointer();


        // Once handleInput consumes a drag, PENDING_POINTER_ACTION returns to -100, which also
        // allows the release to be recorded.
        if (PENDING_POINTER_ACTION == -100 || PENDING_POINTER_ACTION == 17)
            PENDING_POINTER_ACTION = 14; 
        LAST_ACTIVITY = NOW_MILLIS;
    }

    /**
     * A drag counts only once it moves more than 3 px in either axis from the last press point;
     * then the position is updated.
     */
    protected final void pointerDragged(int x, int y) {
        enablePointer();
        if ((PENDING_POINTER_ACTION == -100 || PENDING_POINTER_ACTION == 17)
                && (Math.abs(lastPointerX-x) > 3 || Math.abs(lastPointerY-y) > 3)) {
            POINTER_X = x;
            POINTER_Y = y;
            PENDING_POINTER_ACTION = 17; 
            LAST_ACTIVITY = NOW_MILLIS;
        }
    }

    /**
     * Buffers the key for the next frame. While paused the key is dropped and only drives the
     * unlock sequence.
     */
    protected final void keyPressed(int keyCode) {


        KEY_PENDING = true;
        PENDING_KEY = keyCode;


        // The unlock needs shift or left soft first, then a key whose game action is fire within 2
        // s of the previous key.
        if (PAUSED) {
            KEY_PENDING = false;
            if (PAUSE_STATE == 1
                    && getGameAction(keyCode) == GAME_FIRE_KEY
                    && NOW_MILLIS - LAST_ACTIVITY < 2000) {
                PAUSE_STATE = 0;
                setPaused(false);
            } else if (PAUSE_STATE == 0
                       && (keyCode == GAME_SHIFT_KEY
                           || keyCode == GAME_LEFT_KEY)) {
                PAUSE_STATE = 1;
            }
        }
        // Every key press, even while paused, restarts the idle timer.
        LAST_ACTIVITY = NOW_MILLIS;
        long time = NOW_MILLIS;
    }


    /**
     * Repeats are buffered like presses, except on device type 8.
     */
    protected final void keyRepeated(int keyCode) {
        if (DEVICE_TYPE == 8)
            return; 
        KEY_PENDING = true;
        PENDING_KEY = keyCode;
        LAST_ACTIVITY = NOW_MILLIS;
    }


    /**
     * An index outside FONTS leaves the current font selected.
     */
    private static void selectFont(int idx) {
        if (idx >= 0 && idx < FONTS.size()) {
            CURRENT_FONT = ((BitmapFont) FONTS.elementAt(idx));
        }
    }


    /**
     * Needs the regular font in slot 0; it fails when no font has been loaded.
     */
    public static final int getDefaultFontHeight() {
        BitmapFont def = ((BitmapFont)FONTS.elementAt(0));
        return def.height;
    }


    /**
     * Cuts glyphs of equal height from a strip image, left to right and row by row. It stores them
     * as on/off masks sorted by character code and registers the font.
     */
    public static final boolean loadFont(String type, Image image, short[] codes,
                                         byte[] width, int glyphHeight) {

        // Returns false without changing anything if any input is missing or the height is zero.
        if (image == null || glyphHeight == 0
                || width == null || codes == null)
            return false;


        // In a Glyph, id is the character code and width the width in pixels.
        BitmapFont font = new BitmapFont();
        // One glyph per width entry; codes are paired by index, and glyph building stops when
        // codes run out.
        font.glyphs = new Glyph[width.length];
        font.height = glyphHeight; 


        // All pixels are read once so each glyph can be cut by index arithmetic.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int ix = 0;
        int iy = 0;
        Glyph g = null;
        int iw = image.getWidth();
        // The top-left pixel sets the background colour that counts as empty.
        int bg_color = rgb[0];
        // Example: with a 100 px strip and widths 40, 40, 30, the first two glyphs sit at x 0 and
        // 40. The third would end at 110, so it starts a new row at x 0, one glyph height lower.
        for (int i = 0, k = 0; i < width.length; i++, k++) {
            if (k >= codes.length) break;
            int pos = 0;
            // offset points at the glyph's row in the strip and advances by the image width for
            // each pixel row.
            int offset = iy * iw;
            byte[] data = new byte[width[i] * glyphHeight];
            for (int index = 0; index < data.length; index++) {
                if (pos == width[i]) {
                    pos = 0;
                    offset += iw;
                }
                // Transparent or background pixels become 0 and all others 0xFF (-1 as a byte), so
                // ANDing with an ARGB colour gives either fully transparent or the colour.
                if ((rgb[ix+pos+offset] >>> 24 == 0 || rgb[ix+pos+offset] == bg_color))
                    data[index] = (byte) 0;
                else
                    data[index] = (byte) 0xFF;
                pos++;
            }

            g = new Glyph();
            g.id = codes[k];
            g.data = data;
            g.width = width[i];


            font.glyphs[i] = g;


            // After each glyph the next one moves right, wrapping to the next row when it would
            // overflow the strip.
            ix += width[i];
            if ((i+1 < width.length) && (ix + width[i+1] > iw)) {
                ix = 0;
                iy += glyphHeight;
            }
        }


        // shell sort of the glyphs by character code
        int inc = font.glyphs.length/9;
        // Gap sequence 1, 4, 13, 40 and so on, grown while it is at most a ninth of the count.
        // Example: 100 glyphs gives inc 11, so the passes use gaps 13, 4 and 1.
        int h = 1;
        while (h <= inc)
            h = (3*h) + 1;
        while (h > 0) {
            for (int outer = h; outer < font.glyphs.length; outer++) {
                Glyph val = font.glyphs[outer];
                int inner = outer;
                while (inner >= h
                        && (val.id <= font.glyphs[inner-h].id)) {
                    font.glyphs[inner] = font.glyphs[inner-h];
                    inner -= h;
                }
                font.glyphs[inner] = val;
            }
            h = h / 3;
        }


        // Named types replace nothing; they are inserted at their slot, shifting later fonts.
        // Vector rejects an index past its size, so "bold" needs a font already loaded and "small"
        // needs two.
        if (type.equalsIgnoreCase("regular"))
            FONTS.insertElementAt(font, 0);
        else if (type.equalsIgnoreCase("bold"))
            FONTS.insertElementAt(font, 1);
        else if (type.equalsIgnoreCase("small"))
            FONTS.insertElementAt(font, 2);
        else
            FONTS.addElement(font);
        // The new font becomes current until the next selectFont.
        CURRENT_FONT = font;
        return true;
    }


    /**
     * Must run after the fonts are loaded and before any text is drawn, since the draw methods
     * write into GLYPH_BUFFER.
     */
    public static final void initFontBuffers() {
        int maxHeight = 0;

        for (int i = 0; i < FONTS.size(); i++) {
            BitmapFont font = (BitmapFont)FONTS.elementAt(i);
            if (font.height > maxHeight)
                maxHeight = font.height;
        }

        // With DOUBLE_SCREEN the row is the longer screen side, so rotation does not outgrow the
        // buffer. Example: 240x320 gives 320 px rows.
        if (DOUBLE_SCREEN)
            ROW_WIDTH = Math.max(getScreenWidth(), getScreenHeight());
        else
            ROW_WIDTH = getScreenWidth();
        // Sized for one row of text in the tallest font.
        GLYPH_BUFFER = new int[ROW_WIDTH * maxHeight];
    }


    /**
     * In DOUBLE_SCREEN mode lines are capped at the current screen width, not the longer buffer
     * row.
     */
    private static int getMaxLineWidth() {
        if (DOUBLE_SCREEN)
            return Math.min(getScreenWidth(), ROW_WIDTH);
        else
            return ROW_WIDTH;
    }


    // binary search for the glyph with the given character code
    private static int findGlyphIndex(int cc) {

        // Relies on loadFont's sort by code; a font with no glyphs finds nothing.
        Glyph[] currentFont = CURRENT_FONT.glyphs;
        if (currentFont.length > 0) {

            int low = 0;
            int high = currentFont.length;
            // Codes outside the first-to-last range are rejected before searching.
            if (cc >= currentFont[0].id && cc <= currentFont[high-1].id) {

                while (low < high) {
                    int mid = (low + high) >> 1;
                    if (cc == currentFont[mid].id)
                        return mid;
                    else if (cc < currentFont[mid].id)
                        high = mid-1;
                    else
                        low = mid+1;
                }

                // The search can leave the match at index high after the loop ends, so it is
                // checked once more.
                if (currentFont[high].id == cc)
                    return high;
            }
        }
        return -1;
    }


    /**
     * Line breaks and tabs draw as spaces. A missing character falls back to the U+FFFD
     * replacement glyph and then to -1, which callers turn into glyph 0.
     */
    private static int charToGlyph(char ch) {
        int index;

        if (ch == '\n' || ch == '\r' || ch == '\t')
            ch = ' ';
        if ((index = findGlyphIndex(ch)) == -1)
            index = findGlyphIndex(0xfffd); 
        return index;
    }


    /**
     * Width of the whole string in pixels, with no limit; null measures 0.
     */
    public static final int measureString(String str, int fontCode) {

        if (str == null)
            return 0;
        return Toolkit.measureStringLimited(str, 0, str.length(), fontCode, Integer.MAX_VALUE);
    }


    /**
     * Adds glyph widths until the next glyph would pass maxWidth, then stops before it. Example:
     * widths 5, 5, 5 with maxWidth 12 give 10.
     */
    public static final int measureStringLimited(String str, int start, int len, int fontCode, int maxWidth) {

        if (str == null || CURRENT_FONT == null)
            return 0;

        int index;
        int totalWidth = 0;
        // Selecting the font is a side effect: CURRENT_FONT stays on fontCode afterwards.
        selectFont(fontCode);


        // A range running past the string end is cut at the end.
        int end = start + len;
        if (end > str.length())
            end = str.length();

        for (int i = start; i < end; i++) {
            if ((index = charToGlyph(str.charAt(i))) == -1)
                index = 0;
            if (index >= 0 && index < CURRENT_FONT.glyphs.length
                    && (totalWidth += CURRENT_FONT.glyphs[index].width) > maxWidth) {
                totalWidth -= CURRENT_FONT.glyphs[index].width;
                break; 
            }
        }
        return totalWidth;
    }


    /**
     * Same sum as measureStringLimited with no width limit, but the font is selected before the
     * null check.
     */
    public static final int measureSubstring(String str, int fontCode, int begin, int len) {

        int index;
        int totalWidth = 0;
        if (str == null)
            return 0;

        selectFont(fontCode);
        if (CURRENT_FONT == null)
            return 0;

        int end = begin + len;
        if (end > str.length())
            end = str.length();

        for (int i = begin; i < end; i++) {
            if ((index = charToGlyph(str.charAt(i))) == -1)
                index = 0;
            if (index >= 0 && index < CURRENT_FONT.glyphs.length)
                totalWidth += CURRENT_FONT.glyphs[index].width;
        }
        return totalWidth;
    }


    /**
     * The font is checked before selection, so this returns 0 until a font has been loaded.
     */
    public static final int measureChar(char ch, int fontCode) {

        if (CURRENT_FONT == null)
            return 0;
        int index = 0;
        int totalWidth = 0;
        selectFont(fontCode);

        if ((index = charToGlyph(ch)) == -1)
            index = 0;
        if (index >= 0 && index < CURRENT_FONT.glyphs.length)
            totalWidth += CURRENT_FONT.glyphs[index].width;
        return totalWidth;
    }


    /**
     * Height of the font at fontCode, or of the current font if the code is out of range.
     */
    public static final int getFontHeight(int fontCode) {

        if (CURRENT_FONT == null)
            return 0;
        selectFont(fontCode);
        return CURRENT_FONT.height;
    }


    /**
     * Draws the whole string in opaque black, limited to the maximum line width.
     */
    public static final int drawString(Graphics graphics, String str,
                                       int fontCode, int posX, int posY) {

        if (str == null) return 0;
        return drawStringClipped(graphics, str, 0, str.length(),
                                 fontCode, 0, posX, posY, -1);
    }


    /**
     * Draws the whole string in textColor, cut with dots beyond maxWidth.
     */
    public static final int drawStringWrapped(Graphics graphics, String str,
            int fontCode, int textColor, int posX, int posY, int maxWidth) {
        if (str == null) return 0;
        return drawStringClipped(graphics, str, 0, str.length(),
                                 fontCode, textColor, posX, posY, maxWidth);
    }


    /**
     * Renders glyphs of str[start, start+len) into GLYPH_BUFFER, one row of totalWidth pixels per
     * glyph line, and draws them with one drawRGB. It returns the pixel width drawn, dots
     * included.
     */
    public static final int drawStringClipped(Graphics graphics, String str, int start, int len,
            int fontCode, int textColor, int posX, int posY, int maxWidth) {
        if (str == null || CURRENT_FONT == null || graphics == null || start < 0 || len < 0)
            return 0;
        // Text starting right of or below the screen is skipped.
        if (posX > SCREEN_WIDTH || posY > SCREEN_HEIGHT)
            return 0;


        int color = 0;
        int index = 0;


        int end = start + len;
        if (end > str.length())
            end = str.length();
        int drawn = 0;


        selectFont(fontCode);
        // Forces full alpha so glyph masks produce opaque pixels.
        color = 0xff000000 | textColor;


        // -1 or anything wider than a line is limited to the line width.
        int mlw = Toolkit.getMaxLineWidth();
        if (maxWidth == -1 || maxWidth > mlw)
            maxWidth = mlw;


        // width is the room for the text, totalWidth the row width including the ellipsis
        int width = Toolkit.measureStringLimited(str, start, len, fontCode, Integer.MAX_VALUE);
        int totalWidth = width;
        // Example: 60 px of text, maxWidth 50 and 2 px dots give dotsWidth 6, so the text is cut
        // to at most 44 px and totalWidth is width plus 6.
        if (totalWidth > maxWidth) {
            int dotsWidth = 3 * Toolkit.measureChar('.', fontCode);
            width = Toolkit.measureStringLimited(str, start, len, fontCode, maxWidth-dotsWidth);
            totalWidth = width + dotsWidth;
        }

        // Glyphs are copied until the next one would pass the text width.
        for (int i = start; i < end; i++) {
            if ((index = charToGlyph(str.charAt(i))) == -1)
                index = 0;
            if (index >= 0 && index < CURRENT_FONT.glyphs.length) {

                byte c_width = CURRENT_FONT.glyphs[index].width;
                if (drawn + c_width > width)
                    break;


                int pos = 0;
                int offset = 0;
                Glyph glyph = CURRENT_FONT.glyphs[index];
                // The buffer row stride is totalWidth, matching the scan length in drawRGB.
                for (int distance = 0; distance < glyph.data.length; distance++) {
                    if (pos == glyph.width) {
                        pos = 0;
                        offset += totalWidth;
                    }
                    GLYPH_BUFFER[drawn+pos+offset] = glyph.data[distance] & color;
                    pos++;
                }
                drawn += c_width;

            }
        }


        // Three dots are added when the text stopped short of the row width.
        if (drawn < totalWidth) {
            index = charToGlyph('.');
            byte c_width = CURRENT_FONT.glyphs[index].width;
            Glyph dot = CURRENT_FONT.glyphs[index];


            int pos = 0;
            int offset = 0;
            for (int distance = 0; distance < dot.data.length; distance++) {
                if (pos == dot.width) {
                    pos = 0;
                    offset += totalWidth;
                }
                // The same dot pixel is written at three horizontal offsets, one glyph width
                // apart.
                int val = dot.data[distance] & color;
                GLYPH_BUFFER[drawn+pos+offset] = val;
                GLYPH_BUFFER[drawn+c_width+pos+offset] = val;
                GLYPH_BUFFER[drawn+2*c_width+pos+offset] = val;
                pos++;
            }
            drawn += c_width*3;
        }
        // processAlpha true makes the zero pixels from the mask transparent.
        graphics.drawRGB(GLYPH_BUFFER, 0, totalWidth, posX, posY, totalWidth,
                         CURRENT_FONT.height, true);
        return drawn;
    }


    /**
     * Draws the part of str visible in a window maxWidth wide when the text is shifted by scroll.
     * It returns the width drawn, or the whole advance if nothing was visible.
     */
    public static final int drawStringScrolled(Graphics graphics, String str,
       int fontCode, int textColor, int scroll, int posX, int posY, int maxWidth) {
        if (str == null || CURRENT_FONT == null || graphics == null)
            return 0;
        if (posX > SCREEN_WIDTH || posY > SCREEN_HEIGHT)
            return 0;


        // x starts at scroll - posX and grows by each glyph width. Glyphs ending at or before 0
        // are skipped.
        int x = scroll - posX;
        int len = str.length();
        int drawStart = -1;
        int drawEnd = -1;
        int width = 0;


        selectFont(fontCode);
        int color = 0xff000000 | textColor;


        int mlw = Toolkit.getMaxLineWidth();
        if (maxWidth == -1 || maxWidth > mlw)
            maxWidth = mlw;
        // A positive start offset takes room from the visible width.
        if (x > 0)
            maxWidth -= x;


        // First pass: find the first visible glyph and the first glyph that no longer fits.
        for (int charIndex = 0; charIndex < len; charIndex++) {
            int glyph;
            if ((glyph = charToGlyph(str.charAt(charIndex))) == -1)
                glyph = 0;
            if (glyph >= 0 && glyph < CURRENT_FONT.glyphs.length) {

                byte c_width = CURRENT_FONT.glyphs[glyph].width;
                // Example: scroll 0, posX 10 and 6 px glyphs. The first glyph moves x from -10 to
                // -4 and is skipped; the second crosses 0, so drawing starts there with posX 6.
                if (x + c_width > 0) {
                    if (drawStart < 0) {
                        drawStart = charIndex;
                        posX += x;
                        x = 0;
                    }
                    // The glyph that would pass maxWidth ends the visible range, and width keeps
                    // the room used so far.
                    if (x + c_width > maxWidth) {
                        drawEnd = charIndex;
                        width = x;
                        break;
                    }
                }
                x += c_width;
            }
        }
        // Nothing visible: no drawing, and the total advance is returned.
        if (drawStart == -1)
            return x;


        // The whole remainder fits, so the range runs to the string end.
        if (drawEnd == -1) {
            drawEnd = len;
            width = x;
        }


        // Second pass: copy the visible glyphs into the buffer with a row stride of width.
        x = 0;
        for (int charIndex = drawStart; charIndex < drawEnd; charIndex++) {
            int glyph;
            if ((glyph = charToGlyph(str.charAt(charIndex))) == -1)
                glyph = 0;
            if (glyph >= 0 && glyph < CURRENT_FONT.glyphs.length) {

                byte c_width = CURRENT_FONT.glyphs[glyph].width;


                int pos = 0;
                int offset = 0;
                Glyph g = CURRENT_FONT.glyphs[glyph];
                for (int distance = 0; distance < g.data.length; distance++) {
                    if (pos == g.width) {
                        pos = 0;
                        offset += width;
                    }
                    GLYPH_BUFFER[x+pos+offset] = g.data[distance] & color;
                    pos++;
                }
                x += c_width;
            }
        }


        graphics.drawRGB(GLYPH_BUFFER, 0, width, posX, posY, width,
                         CURRENT_FONT.height, true);
        return x;
    }


    /**
     * Draws one glyph in its own width and returns that width. Glyph 0 is measured but not drawn.
     */
    public static final int drawChar(Graphics graphics, char ch, int fontCode, int color, int posX, int posY) {
        int glyph;
        if (CURRENT_FONT == null)
            return 0;

        if (posX > SCREEN_WIDTH || posY > SCREEN_HEIGHT)
            return 0;
        selectFont(fontCode);
        color = 0xff000000 | color;

        if ((glyph = charToGlyph(ch)) == -1)
            glyph = 0;
        if (glyph >= 0 && glyph < CURRENT_FONT.glyphs.length) {
            Glyph g = CURRENT_FONT.glyphs[glyph];


            // Index 0 is the fallback for unknown characters, so it advances without painting.
            if (glyph != 0) {
                int pos = 0;
                int offset = 0;
                for (int distance = 0; distance < g.data.length; distance++) {
                    if (pos == g.width) {
                        pos = 0;
                        // The stride is the glyph width, matching the drawRGB scan length.
                        offset += g.width;
                    }
                    GLYPH_BUFFER[pos+offset] = g.data[distance] & color;
                    pos++;
                }
                graphics.drawRGB(GLYPH_BUFFER, 0, g.width, posX, posY, g.width,
                                 CURRENT_FONT.height, true);
            }
            return g.width;
        }
        return 0;
    }


    /**
     * Asks the user first, with %1 in the warning text replaced by the number, then hands a tel:
     * URL to the platform. It returns false if the number is empty, declined or rejected.
     */
    public static final boolean callNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() <= 0)
            return false;
        if (!MainScreen.confirm(DateTextUtil.replaceAll(
                                        AppConstants.warnCallingText, "%1", phoneNumber)))
            return false;
        // Example: "123" becomes "tel:123".
        String urlNumber = new StringBuffer("tel:").append(phoneNumber).toString();
        try {
            MIDLET.platformRequest(urlNumber);
            return true;
        } catch (ConnectionNotFoundException ex) {}
        return false;
    }


    /**
     * Confirms first, then sends one text message over the Wireless Messaging API. The connection
     * is closed in every case.
     */
    public static final boolean sendSms(String phoneNumber, String msg) {
        if (!MainScreen.confirm(DateTextUtil.replaceAll(
                                        AppConstants.warnSmsSendText,"%1",phoneNumber)))
            return false;
        try {
            // With an empty number or text nothing is sent, but the method still returns true.
            if (phoneNumber != null && phoneNumber.length() > 0
                    && msg != null && msg.length() > 0) {
                String address = new StringBuffer("sms://").append(phoneNumber).toString();
                MessageConnection sender = (MessageConnection) Connector.open(address);
                try {
                    TextMessage textMessage = (TextMessage) sender.newMessage(MessageConnection.TEXT_MESSAGE);
                    textMessage.setPayloadText(msg);
                    textMessage.setAddress(address);
                    sender.send(textMessage);
                } finally {
                    sender.close();
                }
            }

            // Reached when sending finished or was skipped; any exception returns false.
            return true;
        } catch (Exception ex) {}
        return false;
    }


    /**
     * Dispatches by prefix, ignoring case. It returns true when the link type is recognised, even
     * if the user then declines.
     */
    public static final boolean openLink(String url) {
        boolean sent = false;
        if (url == null || url.length() == 0)
            return sent; 
        String lowercase = url.toLowerCase();
        if (lowercase.startsWith("http://")
                || lowercase.startsWith("https://")
                || lowercase.startsWith("www.")) {
            LinkOpener.open(MIDLET, url);
            sent = true;
        } else if (lowercase.startsWith("sms:")) {
            // Example: "sms:123@hello" sends "hello" to 123, and "sms:123" passes empty text, so
            // nothing is sent.
            int pos = url.indexOf(':');
            int at = url.indexOf('@');
            // A link without '@' is all number and carries no text.
            if (at < 0)
                at = url.length();
            sendSms(url.substring(pos + 1, at), (at < url.length()) ? url.substring(at + 1, url.length()) : "");
            sent = true;
        } else if (lowercase.startsWith("tel:")) {
            // The number follows the first ':' with one trailing space removed. Example: "tel:123
            // " dials "123".
            String number = url.substring(url.indexOf(':') + 1, url.length());
            if (number.endsWith(" "))
                number = number.substring(0, number.length() - 1);
            callNumber(number);
            sent = true;
        }
        return sent;
    }


    /**
     * Restarts the session's connection: the socket is closed, and the session's own reconnect
     * logs in again with the status it had. Nothing happens before the session is connected.
     */
    public static final void resetNetwork() {
        Session session = Session.getInstance();
        if (session == null || session.connection == null || session.connection.transport == null)
            return;
        // Closing the transport is the whole action here.
        session.connection.transport.close();
    }


    /**
     * MIDP has no network state; only platforms with the Nokia property
     * "com.nokia.mid.networkavailability" can report "unavailable". Anything else counts as
     * available.
     */
    public static final boolean isNetworkAvailable() {
        String state = System.getProperty("com.nokia.mid.networkavailability");
        return state == null || !state.equalsIgnoreCase("unavailable");
    }



    /**
     * Returns a new mutable image of the given size filled with repeated copies of src, or null on
     * bad input or any failure.
     */
    public static final Image tileImage(Image src, int width, int height) {

        if (src == null || width <= 0 || height <= 0)
            return null;


        Image result = null;
        try {
            result = Image.createImage(width, height);


            Graphics g = result.getGraphics();


            int srcW = src.getWidth();
            int srcH = src.getHeight();
            // Example: a 16x16 tile over 40x20 draws at x 0, 16, 32 and y 0, 16; the image bounds
            // clip the overhang.
            for (int x = 0; x < width; x += srcW) {
                for (int y = 0; y < height; y += srcH) {

                    g.drawImage(src, x, y, 0);
                }
            }
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }


    /**
     * Tiles image over the rectangle, cutting the last column and row to fit. It does nothing for
     * empty sizes or a null image.
     */
    public static final void tileImageRegion(Graphics graphics, Image image,
                int posX, int posY, int width, int height) {
        if (image == null || graphics == null || width <= 0 || height <= 0
                || image.getWidth() <= 0 || image.getHeight() <= 0)
            return;
        for (int x = 0; x < width; x += image.getWidth()) {
            for (int y = 0; y < height; y += image.getHeight()) {
                // Example: a 40 px width with a 16 px image draws 16, 16 and then 8 px of the last
                // tile.
                graphics.drawRegion(image,0 ,0,
                              x + image.getWidth() > width ? width-x : image.getWidth(),
                              y + image.getHeight() > height ? height-y : image.getHeight(),
                              0, posX+x, posY+y, 0);
            }
        }
    }


    /**
     * Sets the clip to the frame's rectangle, then draws the border. The clip stays set
     * afterwards.
     */
    public static final void drawFrame(Graphics g, int x, int y, int width, int height, int frame) {
        if (g == null) return;
        g.setClip(x, y, width, height);
        drawFrameBorder(g, x, y, width, height, frame);
    }


    /**
     * ICONS from index frame hold nine pieces: +0 top-left, +1 top, +2 top-right, +3 right, +4
     * bottom-right, +5 bottom, +6 bottom-left, +7 left and +8 the fill.
     */
    private static void drawFrameBorder(Graphics g, int x,int y,
                                        int width, int height, int frame) {
        if (g == null) return;


        // The top and bottom edges span between corners, using twice the top-right corner's width.
        int xL = x + ICONS[frame].getWidth();
        int xW = width - (ICONS[frame+2].getWidth() << 1);
        tileImageRegion(g, ICONS[frame+1], xL, y, xW, ICONS[frame+1].getHeight());
        int yT = y + height - ICONS[frame+5].getHeight();
        tileImageRegion(g, ICONS[frame+5], xL, yT, xW, ICONS[frame+5].getHeight());
        // The left and right edges span between corners, using twice the top-left corner's height.
        int yL = y + ICONS[frame].getHeight();
        int yH = height - (ICONS[frame].getHeight() << 1);
        tileImageRegion(g, ICONS[frame+7], x, yL, ICONS[frame+7].getWidth(), yH);
        int xR = x + width - ICONS[frame+3].getWidth();
        tileImageRegion(g, ICONS[frame+3], xR, yL, ICONS[frame+3].getWidth(), yH);


        // Example: width 100 with 8 px corners gives xW 84 and rpos 92, so the right corners end
        // at x + 100.
        int rpos = xW + ICONS[frame+2].getWidth();
        int bpos = yH + ICONS[frame+2].getHeight();


        g.drawImage(ICONS[frame],   x,         y,         0);
        g.drawImage(ICONS[frame+2], x + rpos,  y,         0);
        g.drawImage(ICONS[frame+4], x + rpos,  y + bpos,  0);
        g.drawImage(ICONS[frame+6], x,         y + bpos,  0);
    }


    /**
     * Fills a rectangle from a background image, from a 1x1 image as a solid colour, or with
     * BACKGROUND_COLOR when no image is given.
     */
    public static final void fillArea(Graphics g, Image bg, int x, int y, int width, int height) {
        if (bg != null) {

            // A 1x1 image stands for its single colour, so one fillRect replaces tiling.
            if (bg.getWidth() <= 1 && bg.getHeight() <= 1) {
                // Preset to white, so a failed read fills white; setColor ignores the alpha byte.
                PIXEL_BUFFER[0] = 0xffffffff;

                try {
                    bg.getRGB(PIXEL_BUFFER, 0, 1, 0, 0, 1, 1);
                } catch (Exception ex) {}
                g.setColor(PIXEL_BUFFER[0]);
                g.fillRect(x, y, width, height);
            } else
                tileImageRegion(g, bg, x, y, width, height);
        } else {
            g.setColor(BACKGROUND_COLOR);
            g.fillRect(x, y, width, height);
        }
    }


    /**
     * Draws image centred in the box x, y, width, height. Example: a 10x10 image in the box
     * 0, 0, 10, 30 is drawn at 0, 10.
     */
    public static final void drawImageCentered(Graphics g, Image image, int x, int y, int width, int height) {
        if (image == null)
            return;
        g.drawImage(image, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }


    /**
     * Draws the nine-piece border and fills the inside with piece +8. Example: a 100x50 panel with
     * 8 px edges gets an 84x34 fill at offset 8, 8.
     */
    public static final void drawFramedPanel(Graphics graphics, int posX, int posY,
            int width, int height, int frame) {
        int indentX = ICONS[frame+7].getWidth();
        int indentY = ICONS[frame+1].getHeight();
        drawFrameBorder(graphics, posX, posY, width, height, frame);
        fillArea(graphics, ICONS[frame+8], posX+indentX, posY+indentY,
                 width-(indentX<<1), height-(indentY<<1));
    }


    /**
     * Replaces each occurrence of tofind. A null repl deletes them, and null input gives null.
     * Example: ("a%1b%1", "%1", "X") gives "aXbX".
     */
    public static final String replaceAll(String src, String tofind, String repl) {
        if (src == null || tofind == null)
            return null; 
        int index = src.indexOf(tofind);
        if (index == -1) return src; 

        int start = 0;
        String result = "";
        int tofindLen = tofind.length();
        while (index != -1) {
            // Stops when the next match would run past the end of the string.
            if (start + tofindLen > src.length())
                break;
            result = new StringBuffer().append(result).append(src.substring(start, index)).toString();
            if (repl != null) result = new StringBuffer().append(result).append(repl).toString();
            start = index + tofindLen;
            index = src.indexOf(tofind, start);
        }
        // The text after the last match is appended unchanged.
        String res = new StringBuffer().append(result).append(src.substring(start)).toString();

        return res;
    }


    public static final void setIcons(Image[] icons) {
        ICONS = icons;
    }


    public static final void setBorder(int border) {
        BORDER = border;
    }


    /**
     * The skin border: margin and padding of widgets.
     */
    public static final int getMargin() {
        return BORDER;
    }


    /**
     * Width of ICONS entry 22, the scrollbar piece.
     */
    public static final int scrollbarWidth() {
        return ICONS[22].getWidth();
    }


    /**
     * One of 0, 563200, 716800 or 1048576, as chosen in the constructor.
     */
    public static final int getMemoryLevel() {
        return MEMORY_LEVEL;
    }


    /**
     * Heap in use now, in bytes.
     */
    public static final long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }


    /**
     * Sets DEVICE_TYPE from the stored config or, failing that, from platform strings and vendor
     * classes. It then assigns the key codes for that type and, for most types, full-screen mode.
     */
    private static boolean detectDevice() {
        int type = 0;

        // Reset first, so a failed config read falls through to detection.
        DEVICE_TYPE = 0;

        // Read on every start, since a device type stored in "mGUIconfig" skips the tests below.
        String platform = System.getProperty("microedition.platform");
        isNokia = (platform != null && platform.toLowerCase().indexOf("nokia") != -1)
                  || classExists("com.nokia.mid.ui.DeviceControl");

        // Record 1 holds the device type and record 5 the timeout index; open returning 0 is
        // required before reading.
        try {
            RecordStoreWrapper store = new RecordStoreWrapper("mGUIconfig");
            int status;
            if ((status = store.open(4)) == 0) {
                String dtype = store.getString(1);
                type = Integer.parseInt(dtype);
                TIMEOUT_INDEX = DateTextUtil.parseIntOr(store.getString(5), 2);
            }
            store.close();
        } catch (Exception ex) {}
        // A stored non-zero type skips the detection below.
        if (type != 0)
            DEVICE_TYPE = type;
        else {

            String model;
            // Platform string with the device model appended, lower-cased, searched for vendor
            // markers.
            String vendor = System.getProperty("microedition.platform").toLowerCase();
            if ((model = System.getProperty("device.model")) != null)
                vendor = new StringBuffer().append(vendor).append(" ").append(model.toLowerCase()).toString();


            // Earlier branches win, so a device matching several markers gets the first type.
            if (vendor == null)
                type = 0;
            else if (vendor.indexOf("sonyericsson") != -1
                     || classExists("com.sonyericsson.IMEI") || classExists("com.sonyericsson.imei")) {
                VENDOR = "sonyericsson";
                type = 2;
                if (vendor.indexOf("p9") != -1) type = 6;
            } else if (classExists("com.motorola.phonebook.PhoneBookRecord")
                       || classExists("com.motorola.multimedia.Vibrator")
                       || classExists("com.motorola.graphics.j3d.Light")
                       || classExists("com.motorola.lwt.ComponentScreen")
                       || classExists("com.motorola.game.GameScreen")
                       || classExists("com.motorola.funlight.FunLight")
                       || classExists("com.motorola.multimedia.Lighting")) {
                VENDOR = "motorola";
                type = 1;
            } else if (classExists("com.siemens.mp.lcdui.Image")
                       || classExists("com.siemens.mp.imei")
                       || classExists("com.siemens.mp.io.File")
                       || vendor.indexOf("siemens") != -1) {
                VENDOR = "siemens";
                type = 3;
            } else if (classExists("com.samsung.util.Vibration")) {
                VENDOR = "samsung";
                type = 2;
            } else if (classExists("mmpp.media.MediaPlayer")
                       || classExists("mmpp.phone.Phone")
                       || classExists("mmpp.lang.MathFP")
                       || classExists("mmpp.media.BackLight")) {
                VENDOR = "lg";
                type = 9;
            } else if (vendor.startsWith("j2me") || vendor.indexOf("sagem") != -1) {

                // For this platform family the user is asked directly; yes gives type 4 and no
                // gives type 2.
                String okLabel = MIDLET.getAppProperty("YES");
                if (okLabel == null) okLabel = "yes";
                String cancelLabel = MIDLET.getAppProperty("NO");
                if (cancelLabel == null) cancelLabel = NO_LABEL;
                String question = MIDLET.getAppProperty("IS_SAGEM");
                if (question == null) question = "Is this Sagem?";
                if (showAlert(null, question, okLabel, cancelLabel))
                    type = 4;
                else
                    type = 2;
            } else if (vendor.startsWith("nokia9300")
                       || vendor.startsWith("nokia9500")
                       || vendor.startsWith("nokiae90")) {
                type = 5;
                DOUBLE_MENU = true;
            } else if (vendor.startsWith("rim")) {
                type = 7;
            } else if (vendor.startsWith("sun")) {
                type = 8;
            } else if (vendor.indexOf("lg") != -1 || classExists("mmpp.phone.Phone")) {
                type = 9;
            }

            // One type 9 model also gets DOUBLE_SCREEN.
            if (type == 9 && vendor.indexOf("ks360") != -1)
                DOUBLE_SCREEN = true;

            DEVICE_TYPE = type;
            // A detected type is saved, so later starts read it instead of detecting again.
            if (DEVICE_TYPE != 0)
                saveConfig();
        }


        // Soft and arrow key codes per device type. The last branch also covers types 0, 2, 8 and
        // 9.
        if (DEVICE_TYPE == 1) {
            LEFT_KEY = -2;
            RIGHT_KEY = -5;
            LEFT_SOFT = -21;
            RIGHT_SOFT = -22;
            CENTER_SOFT = -23;
        } else if (DEVICE_TYPE == 3) {
            LEFT_KEY = -61;
            RIGHT_KEY = -62;
            LEFT_SOFT = -1;
            RIGHT_SOFT = -4;
        } else if (DEVICE_TYPE == 4) {
            LEFT_KEY = -3;
            RIGHT_KEY = -4;
            LEFT_SOFT = -7;
            RIGHT_SOFT = -6;
        } else if (DEVICE_TYPE == 5) {
            LEFT_KEY = -3;
            RIGHT_KEY = -4;
            LEFT_SOFT = -6;
            RIGHT_SOFT = -7;
            DOUBLE_MENU = true;
        } else if (DEVICE_TYPE == 6) {
            LEFT_KEY = -3;
            RIGHT_KEY = -4;
            LEFT_SOFT = -6;
            RIGHT_SOFT = -7;
        } else if (DEVICE_TYPE == 7) {
            LEFT_KEY = 2;
            RIGHT_KEY = 5;
            FIRE_KEY = -8;
            GAME_SHIFT_KEY = 42;
        } else {
            // 2 and 5 are Canvas.LEFT and Canvas.RIGHT, the same values used as raw codes in
            // handleInput.
            LEFT_KEY = 2;
            RIGHT_KEY = 5;
            LEFT_SOFT = -6;
            RIGHT_SOFT = -7;
        }



        // Types 3 and 6 keep their current screen mode.
        if (DEVICE_TYPE != 6 &&
                DEVICE_TYPE != 3) {
            try {
                INSTANCE.setFullScreenMode(true);
            } catch (Exception ex) {}
        }


        return true;
    }


    /**
     * Writes five records in order: device type, two zeros, "false" and the timeout index.
     * detectDevice reads records 1 and 5 back.
     */
    public static boolean saveConfig() {
        try {
            RecordStoreWrapper store = new RecordStoreWrapper("mGUIconfig");
            int status;
            if ((status = store.open(7)) == 0) {
                store.addString(String.valueOf(DEVICE_TYPE)); 
                store.addString(String.valueOf(0));           
                store.addString(String.valueOf(0));           
                store.addString(String.valueOf(false));       
                store.addString(String.valueOf(TIMEOUT_INDEX)); 
            }
            store.close();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }


    /**
     * True when the class can be loaded, the usual probe for vendor APIs.
     */
    private static boolean classExists(String className) {
        boolean result = false;
        try {
            Class.forName(className);
            result = true;
        } catch (ClassNotFoundException ex) {}
        return result;
    }


    /**
     * Builds the app title from descriptor properties. With nameOnly it is the name, a space, the
     * version, a dot and AppConstants.revision; otherwise the description is used and "/j2me" is
     * appended.
     */
    public static final String getAppTitle(boolean nameOnly) {
        String result = "";
        if (nameOnly)
            result = MIDLET.getAppProperty("MIDlet-Name") + " ";
        else
            result = MIDLET.getAppProperty("MIDlet-Description");
        if (result == null) return null;
        result = result + MIDLET.getAppProperty("MIDlet-Version");
        result = result + "." + AppConstants.revision;
        if (!nameOnly) result = result + "/j2me";
        return result;
    }


    public static final String getVendor() {
        return VENDOR;
    }


    // Decodes a GIF into full-size RGB frames; the frame delay is passed to the timer.
    public static Vector decodeGif(byte[] data, Throttle timer) {

        // Too short for a GIF header and screen descriptor, so null is returned.
        if (data == null || data.length < 13)
            return null;


        // LZW tables for up to 4096 codes, shared by all frames of this image.
        short[] prefix = new short[4096]; 
        byte[] suffix  = new byte[4096]; 
        byte[] stack   = new byte[4096+1]; 

        // Logical screen size from the header, little-endian at bytes 6 and 8.
        int width  = DateTextUtil.readUnsignedPair(data, 6);
        int height = DateTextUtil.readUnsignedPair(data, 8);
        // Rejects sizes whose pixel count would overflow an int.
        if (width <= 0 || height <= 0 || width > Integer.MAX_VALUE / height)
            return null;

        // The global table has 2^(n+1) entries for the low 3 bits n of byte 10. Example: n 7 gives
        // 256 entries, a mask of 255, and data starting at 13 + 768 = 781.
        int Global_Table_Bit_Mask = (1 << 1 + (data[10] & 0x07)) - 1;
        // Byte offset of the background colour in the global table.
        int bgcolor_offset = 3 * DateTextUtil.unsignedByte(data[11]);
        int count = 13 + (Global_Table_Bit_Mask + 1) * 3;


        Vector frames = new Vector(3);
        int pixels = width * height;
        int[] frame_data;
        try {
            // One buffer for the whole image. Later frames draw over earlier ones, and pixels they
            // do not set keep their old colour.
            frame_data = new int[pixels];
        } catch (OutOfMemoryError err) {
            return null;
        }
        int transparent_color_offset = -1;


        int bgcolor = 0;
        // Background RGB read from the global table, if it lies within the data.
        if (13 + bgcolor_offset + 2 < data.length)
            bgcolor = (data[13+bgcolor_offset+2] & 0xFF)
                      + ((data[13+bgcolor_offset+1] & 0xFF) << 8)
                      + ((data[13+bgcolor_offset] & 0xFF) << 16);


        for (int d=0; d<pixels; d++)
            frame_data[d] = bgcolor;


        boolean done = false;
        // Reads block by block until the trailer or the end of the data.
        while (!done && count < data.length) {

            switch (DateTextUtil.unsignedByte(data[count++])) {

                case 33:
                    // Label 249 is the graphic control extension; other extension labels are only
                    // stepped past by one byte.
                    if (count < data.length && DateTextUtil.unsignedByte(data[count++]) == 249) {
                        // Needs 5 more bytes: block size, packed flags, a 2-byte delay and the
                        // transparent index.
                        if (count + 5 > data.length) {
                            done = true;
                            break;
                        }
                        count++;
                        byte disposal = data[count++];
                        // GIF delays count hundredths of a second. Example: 10 gives a 100 ms
                        // timer interval.
                        int delay = DateTextUtil.readUnsignedPair(data, count) * 10;

                        if (timer != null) timer.setInterval(delay);

                        count += 2;

                        // Bit 0 of the packed flags marks a transparent colour; pixels with that
                        // index are not written.
                        if ((disposal & 1) != 0)
                            transparent_color_offset = DateTextUtil.unsignedByte(data[count++]) * 3;
                    }
                    break;

                // Image descriptor: frame position, size, flags, then the LZW data.
                case 44: {
                    if (count + 9 > data.length) {
                        done = true;
                        break;
                    }

                    int left = DateTextUtil.readUnsignedPair(data, count);
                    count += 2;
                    int top = DateTextUtil.readUnsignedPair(data, count);
                    count += 2;
                    int frame_width = DateTextUtil.readUnsignedPair(data, count);
                    count += 2;
                    DateTextUtil.readUnsignedPair(data, count);
                    count += 2;


                    // Palette offset 13 is the global table; a local table moves it to the bytes
                    // that follow.
                    int palette = 13;
                    byte flags = data[count++];
                    int local_table = flags & 0x80;
                    // 2 << n entries, the same 2^(n+1) rule as the global table.
                    int local_table_size = 2 << (flags & 7);
                    if (local_table != 0) {
                        palette = count;
                        count += local_table_size * 3;
                    }


                    if (count >= data.length) {
                        done = true;
                        break;
                    }
                    // Minimum code sizes outside 0 to 11 end decoding.
                    byte min_code_size = data[count++];
                    if (min_code_size < 0 || min_code_size > 11) {
                        done = true;
                        break;
                    }
                    // Example: min code size 2 gives clear code 4, end code 5, first free code 6
                    // and 3-bit codes.
                    int clear_code = 1 << min_code_size;
                    int end_code = clear_code + 1;
                    int next_code = clear_code + 2;
                    int old_code = -1;
                    int code_size = min_code_size + 1;
                    int code_mask = (1 << code_size) - 1;
                    // Single-pixel codes map to themselves.
                    for (int d = 0; d < clear_code; d++) {
                        prefix[d] = 0;
                        suffix[d] = (byte) d;
                    }


                    int block_index = 0;
                    int stack_pointer = 0;
                    int first_char = 0;
                    int block_remaining = 0;
                    int bits = 0;
                    int bit_buffer = 0;
                    int x = left;
                    int y = top;
                    int block_start = count;
                    int pixel = 0;
                    // LZW decoding; the stack holds the pixels of the current code
                    while (pixel < pixels) {
                        // When the stack is empty, the next code is read and expanded before a
                        // pixel can be written.
                        if (stack_pointer == 0) {
                            // Codes are read least significant bit first from a buffer refilled
                            // one byte at a time.
                            if (bits < code_size) {
                                if (block_remaining == 0) {
                                    if (count >= data.length)
                                        break;
                                    // Data comes in size-prefixed sub-blocks; a zero size or a
                                    // truncated block ends the frame.
                                    int block_size = DateTextUtil.unsignedByte(data[count++]);
                                    if (block_size == 0 || count + block_size > data.length)
                                        break;
                                    block_start = count;
                                    count += block_size;
                                    block_remaining = block_size;
                                    block_index = 0;
                                }
                                bit_buffer += (data[block_start + block_index] & 0xff) << bits;
                                bits += 8;
                                block_index++;
                                block_remaining--;
                                continue;
                            }
                            // Takes the low code_size bits as the next code.
                            int code = bit_buffer & code_mask;
                            bit_buffer >>= code_size;
                            bits -= code_size;
                            // A code beyond the table or the end code ends the frame.
                            if (code > next_code || code == end_code)
                                break;
                            // A clear code resets the code size and the table.
                            if (code == clear_code) {
                                code_size = min_code_size + 1;
                                code_mask = (1 << code_size) - 1;
                                next_code = clear_code + 2;
                                old_code = -1;
                                continue;
                            }
                            // The first code after a clear is output directly and seeds the next
                            // table entry.
                            if (old_code == -1) {
                                stack[stack_pointer++] = suffix[code];
                                old_code = code;
                                first_char = code;
                                continue;
                            }
                            int in_code = code;
                            // A code not yet in the table stands for the previous string plus its
                            // own first pixel.
                            if (code == next_code) {
                                stack[stack_pointer++] = (byte) first_char;
                                code = old_code;
                            }
                            // Follows prefix links back to a single pixel, pushing suffixes, so
                            // the stack pops pixels in order.
                            for (; code > clear_code; code = prefix[code])
                                stack[stack_pointer++] = suffix[code];
                            first_char = suffix[code] & 0xff;
                            // A full table ends the frame.
                            if (next_code >= 4096)
                                break;
                            stack[stack_pointer++] = (byte) first_char;
                            prefix[next_code] = (short) old_code;
                            suffix[next_code] = (byte) first_char;
                            next_code++;
                            // The code size grows when next_code crosses a power of two. Example:
                            // 3-bit codes with mask 7 become 4-bit codes with mask 15 when
                            // next_code reaches 8.
                            if ((next_code & code_mask) == 0 && next_code < 4096) {
                                code_size++;
                                code_mask += next_code;
                            }
                            old_code = in_code;
                        }
                        // Pixels fill the frame rectangle row by row inside the full-size image;
                        // positions outside it are skipped.
                        int pos = x + y * width;
                        stack_pointer--;
                        int color_offset = DateTextUtil.unsignedByte(stack[stack_pointer]) * 3;
                        // The palette colour is written only for non-transparent indexes whose
                        // entry lies within the data.
                        if (color_offset != transparent_color_offset
                                && pos >= 0 && pos < pixels
                                && palette + color_offset + 2 < data.length) {
                            frame_data[pos] = (data[palette + color_offset + 2] & 0xFF)
                                              + ((data[palette + color_offset + 1] & 0xFF) << 8)
                                              + ((data[palette + color_offset] & 0xFF) << 16);
                        }
                        x++;
                        // Wraps to the frame's left edge at the end of each frame row.
                        if (x == frame_width + left) {
                            x = left;
                            y++;
                        }
                        pixel++;
                    }


                    Image frame;
                    // Each frame becomes an image of the full logical screen size.
                    if ((frame = Image.createRGBImage(frame_data, width, height, false)) != null)
                        frames.addElement(frame);
                    break;
                }

                // The trailer ends decoding.
                case 59:

                    done = true;
                    break;

                // Any other byte is skipped one at a time.
                default:
                    break;
            } 
        } 

        // A single frame gets a very long interval, so the timer hardly fires for a still image.
        if (frames.size() == 1 && timer != null) timer.setInterval(1000000);
        return frames;
    }


    /**
     * Sets the index passed to Session.timeoutMillis; saveConfig stores it.
     */
    public static void setTimeoutIndex(int index) {
        TIMEOUT_INDEX = index;
    }


    public static int getTimeoutIndex() {
        return TIMEOUT_INDEX;
    }
    /**
     * Per-digit key strings loaded by loadKeyMap, indexed by digit.
     */
    static String[] KEY_MAP = null;

    /**
     * Overrides key bindings and display flags from a JSON map; keys missing from the map keep
     * their current values.
     */
    public static final void loadKeyMap(JsonObject data) {
        // Device type 7 ignores key maps.
        if (DEVICE_TYPE == 7) return;
        if (data == null) return;
        // Eleven slots; digits 0 to 9 fill the first ten.
        KEY_MAP = new String[2+9];
        boolean spaceFound = false;
        for (int d=0; d<=9; d++) {
            KEY_MAP[d] = data.optString(String.valueOf(d), null);
            if (KEY_MAP[d] != null) {
                // A space on a digit key means no separate space binding is read.
                if (KEY_MAP[d].indexOf(' ') != -1) spaceFound = true;
            }
        }
        String str = data.optString("shift", null);
        // Shift and space bindings take the first character of their strings as key codes.
        if (str != null && str.length() != 0) SHIFT_KEY = str.charAt(0);
        if (!spaceFound) {
            str = data.optString("space", null);
            if (str != null && str.length() != 0) SPACE_KEY = str.charAt(0);
        }

        // Soft, arrow, fire and backspace codes are parsed as numbers.
        str = data.optString("left_soft", null);
        if (str != null && str.length() != 0) LEFT_SOFT = DateTextUtil.parseInt(str);
        str = data.optString("right_soft", null);
        if (str != null && str.length() != 0) RIGHT_SOFT = DateTextUtil.parseInt(str);
        str = data.optString("center_soft", null);
        if (str != null && str.length() != 0) CENTER_SOFT = DateTextUtil.parseInt(str);

        str = data.optString("left", null);
        if (str != null && str.length() != 0) LEFT_KEY = DateTextUtil.parseInt(str);
        str = data.optString("up", null);
        if (str != null && str.length() != 0) UP_KEY = DateTextUtil.parseInt(str);
        str = data.optString("right", null);
        if (str != null && str.length() != 0) RIGHT_KEY = DateTextUtil.parseInt(str);
        str = data.optString("down", null);
        if (str != null && str.length() != 0) DOWN_KEY = DateTextUtil.parseInt(str);
        str = data.optString("fire", null);
        if (str != null && str.length() != 0) FIRE_KEY = DateTextUtil.parseInt(str);


        str = data.optString("backspace", null);
        if (str != null && str.length() != 0) BACKSPACE_KEY = DateTextUtil.parseInt(str);
        try {
            // Each boolean flag is optional; a missing key keeps the current value.
            DOUBLE_SCREEN = data.getBoolean("double_screen");
        } catch (JsonException ex) {}
        try {
            // When the keyboard flag is present, shift is unbound whatever its value.
            QWERTY_MODE = data.getBoolean("qwerty_keyboard");
            SHIFT_KEY = NO_KEY;
        } catch (JsonException ex) {}
        try {
            DOUBLE_MENU = data.getBoolean("double_menu");
        } catch (JsonException ex) {}
        try {
            // A missing special_img key resets the flag to true.
            SPECIAL_IMG = data.getBoolean("special_img");
        } catch (JsonException ex) {SPECIAL_IMG = true;
        }

        // The unlock sequence follows the new left soft and fire codes.
        GAME_LEFT_KEY = LEFT_SOFT;
        GAME_FIRE_KEY = FIRE_KEY;
    }
}
