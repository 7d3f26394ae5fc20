/*
 * Shows a message as a centred modal dialog with a three-label soft-key bar, and closes it when
 * action 3 arrives. The constructor picks the width from how many lines the text would fill, then
 * fits the height and clamps it. It places the window in the middle of the area above the soft-key
 * bar. A spacer panel placed above the text grid takes half of any spare height, so short messages
 * sit vertically centred.
 */
package renralia;

public final class MessageForm
extends Window {
    private FormItem commands;
    private FormItem spacer;
    private FormItem messageBox;

    public MessageForm(String message, String leftLabel, String middleLabel, String rightLabel) {
        super(0, 0, 0, 0, 0x4000L);
        this.setImage(Toolkit.ICONS[17]);
        this.commands = FormItem.createTextSoftkeyBar(leftLabel, middleLabel, rightLabel);
        this.spacer = FormItem.createPanel(1, 0, 0L);
        this.messageBox = FormItem.createGrid(0, 0x102020000L);
        this.children.addElement(this.spacer);
        this.children.addElement(this.messageBox);
        int margin = Toolkit.getMargin();
        int lineHeight = Toolkit.getFontHeight(0);
        int screenWidth = Toolkit.getScreenWidth();
        int availableHeight = Toolkit.getScreenHeight() - this.commands.getRequestedHeight();
        // use the full screen width when the text would fill more than half of the available lines
        if (Toolkit.measureString(message, 0) / (screenWidth - (margin << 1)) > (availableHeight - (margin << 1)) / lineHeight >> 1) {
            this.setRequestedWidth(screenWidth);
        } else {
            // Narrow case: three quarters of the screen. For example, a 240-pixel screen gives 720
            // >> 2 = 180 pixels.
            this.setRequestedWidth(screenWidth * 3 >> 2);
        }
        this.messageBox.children.removeAllElements();
        // A margin-high panel goes first inside the grid, so the text starts one margin below the
        // grid's top.
        this.messageBox.children.addElement(FormItem.createPanel(1, margin, 0L));
        // The text wraps to the window width less one margin per side, so it depends on the width
        // chosen just above.
        int textHeight = this.messageBox.appendText(message, this.width - (margin << 1), 0x20020000L, 1, null, false);
        this.messageBox.setRequestedHeight(textHeight + margin);
        int dialogHeight = this.messageBox.getRequestedHeight() + (margin << 1);
        // Clamp rule: the height is at least a quarter of the available height. Anything over half
        // jumps straight to the full height. With 300 available, 60 becomes 75 and 160 becomes
        // 300, while 120 stays 120.
        if (dialogHeight < availableHeight >> 2) {
            dialogHeight = availableHeight >> 2;
        }
        if (dialogHeight > availableHeight >> 1) {
            dialogHeight = availableHeight;
        }
        this.setX((screenWidth >> 1) - (this.width >> 1));
        this.setY((availableHeight >> 1) - (dialogHeight >> 1));
        this.setRequestedHeight(dialogHeight);
        if (this.messageBox.getRequestedHeight() < this.getRequestedHeight()) {
            // Subtraction binds tighter than >>, so the spacer gets half the gap. A 200 window
            // with 120 of text gives a 40 spacer.
            this.spacer.setRequestedHeight(this.getRequestedHeight() - this.messageBox.getRequestedHeight() >> 1);
        }
        this.selectChild(this, this.messageBox);
        this.setMenu(this.commands);
    }

    protected final void onKeyPressed(Widget widget, int action) {
        // Only action 3 closes the dialog and passes the action to finishWindow.
        if (action == 3) {
            Toolkit.finishWindow(this, action);
            return;
        }
    }
}
