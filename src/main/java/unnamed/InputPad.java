package unnamed;

import com.dorrenix.minifc.miniawt.ButtonListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Widget;

/**
 * A modal text entry dialog: a scene laid over the canvas with a title, the text and OK and
 * Cancel buttons. While it shows it is the window that gets the input, since typed keys reach
 * only that one: printable key codes add a character, CLEAR or backspace takes the last away,
 * the direction keys and FIRE work the buttons. Closing answers app.onClose with the edit box
 * sprite it was opened for (null for none) and the text.
 */
public final class InputPad extends SceneCanvas implements ButtonListener {
	/**
	 * Told of every close when set; it may be null.
	 */
	public static AppListener app;

	private static int color = 0x282828;
	private static String base = "", padImage, buttonImage, bigButtonImage;
	/**
	 * One shared dialog, built on the first showInput. setup drops it so the next show builds it
	 * in the new style.
	 */
	private static InputPad pad;

	private ItemList screen;
	private Frame title, field, okButton, cancelButton;
	private SceneCanvas canvas;
	private Frame sprite;
	private int maxLength;
	private boolean allowEmpty;

	public static void setup(String base, int color, String padImage, String buttonImage, String bigButtonImage) {
		InputPad.base = base;
		InputPad.color = color;
		InputPad.padImage = padImage;
		InputPad.buttonImage = buttonImage;
		InputPad.bigButtonImage = bigButtonImage;
		pad = null;
	}

	private InputPad() {
		// The dialog is 20 scaled pixels narrower than the desktop and centred on it.
		int width = Desktop.width - Desktop.scale(20);
		int height = Desktop.scale(110);
		screen = new ItemList((Desktop.width - width) >> 1, (Desktop.height - height) >> 1, width, height, -1, null,
				0xffff00, 0, 0, 1);
		Frame frame = new Frame(0, 0, width, height);
		frame.setImages(textures.loadEntry(base, padImage, false), null, null);
		frame.color = color;
		frame.borderColor = 0xffffff;
		title = new Frame(Desktop.scale(8), Desktop.scale(6), width - Desktop.scale(16), Desktop.scale(20));
		field = new Frame(Desktop.scale(8), Desktop.scale(30), width - Desktop.scale(16), Desktop.scale(26));
		field.setImages(textures.loadEntry(base, bigButtonImage, false), null, null);
		field.borderColor = 0xffffff;
		field.textOffsetX = field.textOffsetY = Desktop.scale(5);
		frame.hitTest = title.hitTest = field.hitTest = 0;
		okButton = button("OK", width / 4, height);
		cancelButton = button("Cancel", width * 3 / 4, height);
		screen.add("inputFrame", frame);
		screen.add("inputTitle", title);
		screen.add("inputText", field);
		screen.add("btnInputOK", okButton);
		screen.add("btnInputCancel", cancelButton);
		scenes.add(screen);
		visible = true;
	}

	private Frame button(String label, int centerX, int height) {
		int buttonWidth = Desktop.scale(70);
		Frame button = new Frame(centerX - (buttonWidth >> 1), height - Desktop.scale(34), buttonWidth,
				Desktop.scale(26));
		button.guiType = 1;
		button.setImages(textures.loadEntry(base, buttonImage, false), null, null);
		button.color = color;
		button.colorBright = 0xffd040;
		button.borderColor = button.borderColorBright = 0xffffff;
		button.textColorBright = 0;
		button.textFormatted = true;
		button.textAlignment = 1;
		button.textOffsetY = Desktop.scale(5);
		button.setText(label);
		return button;
	}

	/**
	 * Shows the dialog over the canvas with the text to edit; OK on an empty text closes it as a
	 * cancel unless allowEmpty.
	 */
	public static void showInput(SceneCanvas canvas, String code, Frame sprite, String text, String title,
			int maxLength, boolean allowEmpty) {
		if (pad == null) {
			pad = new InputPad();
		}
		InputPad p = pad;
		p.title.setText(title);
		p.field.setText(text);
		p.sprite = sprite;
		p.maxLength = maxLength;
		p.allowEmpty = allowEmpty;
		p.okButton.state = p.cancelButton.state = 0;
		p.screen.selected = p.okButton;
		// The scene is added only when the dialog is not already open. A second showInput while it
		// is open just replaces the text and settings.
		if (p.canvas == null) {
			p.canvas = canvas;
			canvas.addScene("sceneInputPad", p.screen);
			currentCanvas = p;
		}
		refresh();
	}

	public void handleKey(int eventType, int keyCode) {
		// Control codes other than backspace (8 or -8) go to the normal key handling. Everything
		// else acts only on event type 1.
		if (keyCode < 32 && keyCode != 8 && keyCode != -8) {
			super.handleKey(eventType, keyCode);
		} else if (eventType == 1) {
			TextBuffer text = field.getText();
			if (keyCode >= 32 && text.length() < maxLength) {
				text.append((char) keyCode);
			} else if (keyCode < 32 && text.length() > 0) {
				// Drops the last character.
				text.set(text.toString().substring(0, text.length() - 1));
			}
			refresh();
		}
	}

	/**
	 * A release on OK or Cancel closes the dialog; OK sets the edit box's text (and keeps it in
	 * the page's document when the box is persistent).
	 */
	public void onButtonClicked(Widget widget, int action, int x, int y) {
		Frame pressed = getFocusedSprite();
		// Only action 0 on OK or Cancel closes the dialog.
		if (action != 0 || pressed != okButton && pressed != cancelButton) {
			return;
		}
		String text = field.getText().toString();
		// OK on an empty text counts as a cancel unless allowEmpty, and then the sprite's text
		// stays as it was.
		boolean ok = pressed == okButton && (allowEmpty || text.length() != 0);
		if (ok && sprite != null) {
			sprite.setText(text);
			if (sprite.persistent) {
				// Stored with quotes around it as the text attribute of the element named like the
				// sprite.
				canvas.getDocument().setAttribute(sprite.name.toString(), "text", '"' + text + '"');
			}
		}
		// The scene goes and the canvas becomes current again before app hears of it. Clearing
		// canvas makes the next showInput add the scene anew.
		canvas.scenes.remove(canvas.scenes.indexOf(screen));
		currentCanvas = canvas;
		canvas = null;
		refresh();
		if (app != null) {
			// The typed text is passed even on a cancel, with ok false.
			app.onClose(sprite, text, ok, null);
		}
	}
}
