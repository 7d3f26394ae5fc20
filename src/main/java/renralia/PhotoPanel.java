package renralia;

import javax.microedition.lcdui.Image;

/**
 * Takes a photo with the toolkit's camera capture (offered only where capture is supported) and
 * shows it, with its size, before it is sent into the chat as a picture.
 */
public final class PhotoPanel extends Window {

    private Session session;
    private MainScreen mainScreen;

    private Chat chat = null;
    private byte[] photo = null;

    private FormItem header;
    private FormItem commands;
    private FormItem preview;
    private FormItem sizeLabel;

    public PhotoPanel(Session session) {
        this.session = session;
        mainScreen = MainScreen.getInstance();

        commands = FormItem.createTextSoftkeyBar(AppConstants.sendImageMenuText, null, AppConstants.cancelMenuText);
        header = FormItem.createRow(AppConstants.topMenuBackground.getHeight(), 0L);
        header.setImage(AppConstants.topMenuBackground);
        FormItem title = FormItem.createLabel(AppConstants.cameraTitleText, -1, 536870912L, 1);
        title.setColor(AppConstants.skinColors[0]);
        header.children.addElement(FormItem.createPanel(AppConstants.statusIcons[3].getWidth(), 1, 0L));
        header.children.addElement(title);

        sizeLabel = FormItem.createLabel(null, -1, 131072L, 0);
        // sized here as well as in onShow, so that the first paint fills the background
        preview = FormItem.createGrid(getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight()), 141767475200L);
        preview.setImage(AppConstants.listBackground);

        children.addElement(header);
        children.addElement(preview);
        selectChild(this, preview);
        setMenu(commands);
    }

    /**
     * Takes a photo for the chat and shows it; nothing happens when the capture is cancelled, and
     * a failed capture is reported.
     */
    public final void takePhoto(Chat c) {
        // Only a non-null capture reaches show. The window becomes pending only after the preview
        // has been built.
        byte[] data = Toolkit.captureSnapshot();
        if (data == null)
            return;
        if (show(c, data) == false)
            MainScreen.showMessage(AppConstants.photoErrorText);
        else
            Toolkit.setPendingWindow(this);
    }

    /**
     * Builds the preview of the picture data; false when it is not a picture.
     */
    final boolean show(Chat c, byte[] data) {
        Image image;
        try {
            // Decoding the bytes checks that they form a picture. If decoding throws, chat and
            // photo keep their previous values.
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return false;
        }
        chat = c;
        photo = data;
        // The size rounds up to whole kilobytes: 1 byte shows 1, 1024 shows 1, and 1025 shows 2.
        sizeLabel.setCaption(AppConstants.photoSizeText + " " + ((data.length + 1023) / 1024) + AppConstants.kiloBytesText, -1);
        // This is the room left for the picture after the header, the soft keys and the size line
        // under it.
        int room = getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight() + sizeLabel.getRequestedHeight());
        // The old preview is dropped so that a repeated show does not stack pictures.
        preview.children.removeAllElements();
        preview.children.addElement(FormItem.createImage(scale(image, getRequestedWidth(), room), -1, -1, 131072L));
        preview.children.addElement(sizeLabel);
        markDirty();
        return true;
    }

    // Shrinks the picture to fit, keeping its proportions (nearest pixel).
    private static Image scale(Image src, int maxWidth, int maxHeight) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A picture that already fits is returned unscaled. So is any picture when there is no
        // room at all.
        if ((w <= maxWidth && h <= maxHeight) || maxWidth <= 0 || maxHeight <= 0)
            return src;
        int dw = maxWidth;
        // Fits to the width first, then to the height if still too tall. For example, 640x480 into
        // 240x160 gives 240x180, then 213x160.
        int dh = h * maxWidth / w;
        if (dh > maxHeight) {
            dh = maxHeight;
            dw = w * maxHeight / h;
        }
        // Integer division can give 0 for a very thin picture. That picture is shown unscaled.
        if (dw < 1 || dh < 1)
            return src;
        int[] row = new int[w];
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            // Each output row copies the nearest source row (y*h/dh). One source row buffer of w
            // pixels is reused for every row.
            src.getRGB(row, 0, w, 0, y * h / dh, w, 1);
            for (int x = 0; x < dw; x++)
                out[y * dw + x] = row[x * w / dw];
        }
        // With false the alpha channel is ignored, so the scaled picture is opaque.
        return Image.createRGBImage(out, dw, dh, false);
    }

    protected final void onShow() {
        preview.setRequestedHeight(getRequestedHeight() - (header.getRequestedHeight() + commands.getRequestedHeight()));
    }

    protected final void onKeyPressed(Widget sender, int key) {
        if (sender == commands) {
            if (key == 1) {
                // Session checks the contact's picture size limit and tells when it is too big
                session.handleImageData(chat.getUin(), photo);
                close();
            } else if (key == 2) {
                close();
            }
        }
    }

    /**
     * Drops the photo bytes and the preview so they are not held after closing. The main screen
     * becomes the window to return to.
     */
    private void close() {
        chat = null;
        photo = null;
        preview.children.removeAllElements();
        Toolkit.setPendingWindow(mainScreen);
        Toolkit.back();
    }
}
