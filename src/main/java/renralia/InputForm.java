/*
 * Builds a dialog window whose grid container holds a spacer, a text area, a second spacer and a
 * text input field. showText fills the text area, sizes the window and centres it on screen, then
 * clears the input and starts editing it; setInputText and getText set and read that field. onShow
 * copies the window's requested height into the container, so the sizing in showText has to run
 * first. Key 1 closes the window, and taps inside the input field are turned into the fire key.
 */
package renralia;

public final class InputForm extends Window {

	private FormItem container, textArea, inputField;

	public InputForm() {
		super(0, 0, 0, 0, 16384L);
		setImage(Toolkit.ICONS[17]);
		container = FormItem.createGrid(-1, 537001984L);
		textArea = FormItem.createGrid(0, 4328652800L);
		inputField = FormItem.createTextField(null, 100, 2, 100, 68719607809L, 0);
		container.children.addElement(FormItem.createPanel(1, Toolkit.getDefaultFontHeight() << 2, 0));
		container.children.addElement(textArea);
		container.children.addElement(FormItem.createPanel(1, Toolkit.getDefaultFontHeight(), 0));
		container.children.addElement(inputField);
		children.addElement(container);
		selectChild(this, container);
		setMenu(Toolkit.EDIT_MENU);
	}

	public final void showText(String text) {
		// Width is three quarters of the screen and the margin one eighth of that, e.g. a
		// 240-pixel screen gives 180 and a margin of 22.
		setRequestedWidth((Toolkit.getScreenWidth() * 3) >> 2);
		byte margin = (byte) (requestedWidth >> 3);
		// Old lines are removed so repeated calls do not stack text.
		textArea.children.removeAllElements();
		textArea.setRequestedHeight(textArea.appendText(text, (width - margin), 131072L, 1,
				null, false));
		container.updateHeight();
		int h;
		// Height is the content plus two font lines, kept at least a quarter of the screen and at
		// most the screen less two heights of icon 28; e.g. a 320-pixel screen gives a minimum of
		// 80.
		if ((h = container.getRequestedHeight() + (Toolkit.getFontHeight(0) << 1)) < (Toolkit
				.getScreenHeight() >> 2)) {
			h = (Toolkit.getScreenHeight() >> 2);
		}
		if (h > (Toolkit.getScreenHeight() - (Toolkit.ICONS[28].getHeight() << 1))) {
			h = (Toolkit.getScreenHeight() - (Toolkit.ICONS[28].getHeight() << 1));
		}
		// The window is centred using the final width and the clamped height.
		setX((Toolkit.getScreenWidth() >> 1) - (width >> 1));
		setY((Toolkit.getScreenHeight() >> 1) - (h >> 1));
		setRequestedHeight(h);
		// The input starts empty on every showText call, with focus moved to it.
		inputField.setText("");
		inputField.startEditing();
		container.selectChild(this, inputField);
	}

	public final void setInputText(String value, int mode) {
		inputField.setInputMode(mode);
		inputField.setText(value);
		inputField.startEditing();
	}

	public final String getText() {
		String text;
		// A null field text is returned as an empty string.
		if ((text = inputField.getText()) == null) {
			return "";
		}
		return text;
	}

	protected final void onShow() {
		container.setRequestedHeight(getRequestedHeight());
	}

	protected final void onKeyPressed(Widget sender, int key) {
		switch (key) {
		case 1:
			Toolkit.finishWindow(this, key);
			return;
		default:
			return;
		}
	}

	public final boolean handlePointer(Window owner, int id, int x, int y, int key, int state) {
		// Taps inside the field are consumed; they queue the fire key only when the field has flag
		// 1 or the pointer id is 16.
		if (inputField.containsFocusablePoint(x, y)) {
			if (inputField.hasFlags(1L) || id == 16) {
				Toolkit.queueKey(Toolkit.FIRE_KEY);
			}
			return true;
		}
		return super.handlePointer(owner, id, x, y, key, state);
	}
}
