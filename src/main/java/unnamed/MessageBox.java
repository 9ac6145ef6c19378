/*
 * Manages a single shared modal dialog built once from static style settings, with the Frames of
 * its title, text and three buttons. show fills in the texts, makes either OK or Yes and No
 * visible, selects the first visible one and attaches the dialog scene to the canvas, taking over
 * its button listener. onButtonClicked detaches the dialog, restores the earlier listener and
 * reports the pressed button.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.ButtonListener;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Widget;

/**
 * A modal dialog: a scene laid over the canvas with a title, a text and one button (OK) or two
 * (Yes, No). While it shows, it is the canvas's button listener; the listener it was shown for
 * hears onMessage when it opens and onMessageCode(code, 1 for OK or Yes, 0 for No) when it closes.
 */
public final class MessageBox implements ButtonListener {
	private static int textColor = 0xffffff, bkgColor = 0x808080;
	private static String base = "", frameImage, buttonImage, buttonBrightImage, fontName, titleFontName;
	/**
	 * Changing the style drops the shared instance, so the next call builds a new one with the new
	 * images and colours.
	 */
	private static MessageBox box;

	/**
	 * The texture cache of this instance only, dropped along with it by setStyle and reset.
	 */
	private ResourceCache images = new ResourceCache();
	private ItemList screen;
	private Frame frame, title, message;
	private Frame[] buttons = new Frame[3];
	private SceneCanvas canvas;
	private ButtonListener previousListener;
	private String code;
	private CommandListener listener;

	public static void setStyle(int textColor, int bkgColor, String base, String frameImage, String buttonImage,
			String buttonBrightImage, String font, String titleFont) {
		MessageBox.textColor = textColor;
		MessageBox.bkgColor = bkgColor;
		MessageBox.base = base;
		MessageBox.frameImage = frameImage;
		MessageBox.buttonImage = buttonImage;
		MessageBox.buttonBrightImage = buttonBrightImage;
		fontName = font;
		titleFontName = titleFont;
		box = null;
	}

	public static void reset() {
		box = null;
	}

	private static MessageBox box() {
		if (box == null) {
			box = new MessageBox();
		}
		return box;
	}

	private MessageBox() {
		int width = Desktop.width - Desktop.scale(20);
		int height = Desktop.scale(140);
		screen = new ItemList((Desktop.width - width) >> 1, (Desktop.height - height) >> 1, width, height, -1, null,
				0xffff00, 0, 0, 1);
		frame = new Frame(0, 0, width, height);
		frame.setImages(images.loadEntry(base, frameImage, false), null, null);
		frame.color = bkgColor;
		frame.borderColor = textColor;
		title = new Frame(Desktop.scale(8), Desktop.scale(6), width - Desktop.scale(16), Desktop.scale(20));
		message = new Frame(Desktop.scale(8), Desktop.scale(30), width - Desktop.scale(16), height - Desktop.scale(70));
		message.textFormatted = true;
		// Button 0 is centred, for the single-button case; buttons 1 and 2 are centred at a
		// quarter and three quarters of the width.
		int buttonWidth = Desktop.scale(70), buttonTop = height - Desktop.scale(34);
		buttons[0] = new Frame((width - buttonWidth) >> 1, buttonTop, buttonWidth, Desktop.scale(26));
		buttons[1] = new Frame(width / 4 - (buttonWidth >> 1), buttonTop, buttonWidth, Desktop.scale(26));
		buttons[2] = new Frame(width * 3 / 4 - (buttonWidth >> 1), buttonTop, buttonWidth, Desktop.scale(26));
		String[] labels = { "OK", "Yes", "No" };
		for (int i = 0; i < 3; i++) {
			Frame button = buttons[i];
			button.guiType = 1;
			button.setImages(images.loadEntry(base, buttonImage, false),
					images.loadEntry(base, buttonBrightImage, false), null);
			button.color = bkgColor;
			button.colorBright = 0xffd040;
			button.borderColor = button.borderColorBright = textColor;
			button.textColorBright = 0;
			button.textFormatted = true;
			button.textAlignment = 1;
			button.textOffsetY = Desktop.scale(5);
			button.setText(labels[i]);
		}
		// Only the title and message take the style colour; the button text colour stays at its
		// Frame default.
		title.textColor = message.textColor = textColor;
	}

	private void build() {
		screen.add("msgFrame", frame);
		screen.add("msgTitle", title);
		screen.add("msgText", message);
		screen.add("btnMsgOK", buttons[0]);
		screen.add("btnMsgYes", buttons[1]);
		screen.add("btnMsgNo", buttons[2]);
	}

	public static ItemList getCurrentScreen() {
		return box().screen;
	}

	public static Frame getMessageWidget() {
		return box().message;
	}

	public static Frame getTitleWidget() {
		return box().title;
	}

	public static Frame getButton(int index) {
		return box().buttons[index];
	}

	/**
	 * Shows the dialog over the canvas with one button (OK) or two (Yes, No).
	 */
	public static void show(SceneCanvas canvas, String text, String title, String code, int buttonCount,
			CommandListener listener) {
		MessageBox b = box();
		// The sprites are added to the scene on the first show only, so a later show reuses them.
		if (b.screen.items.size == 0) {
			b.build();
		}
		// Fonts are looked up on each show, from the canvas passed in.
		b.title.font = canvas.getBitmapFont(titleFontName);
		b.message.font = canvas.getBitmapFont(fontName);
		b.title.setText(title);
		b.message.setText(text);
		b.buttons[0].visible = buttonCount == 1;
		b.buttons[1].visible = b.buttons[2].visible = buttonCount != 1;
		for (int i = 0; i < 3; i++) {
			b.buttons[i].state = 0;
		}
		b.screen.selected = b.buttons[buttonCount == 1 ? 0 : 1];
		// The default choice is drawn highlighted at once; OK for one button, Yes for two.
		b.screen.selected.state = 1;
		b.code = code;
		b.listener = listener;
		// onMessage runs before the dialog is attached to the canvas.
		if (listener != null) {
			listener.onMessage(code);
		}
		// A show while the dialog is already attached only changes its texts, buttons and
		// listener, and keeps the listener saved on the first attach.
		if (b.canvas == null) {
			b.canvas = canvas;
			b.previousListener = canvas.buttonListener;
			canvas.buttonListener = b;
			canvas.addScene("sceneMessageBox", b.screen);
		}
		SceneCanvas.refresh();
	}

	/**
	 * A release on one of the dialog's buttons closes it and answers the listener.
	 */
	public void onButtonClicked(Widget widget, int action, int x, int y) {
		Frame pressed = canvas.getFocusedSprite();
		// Ignores any action other than 0, taps outside the dialog, and its sprites with guiType 0
		// such as the frame, title and text.
		if (action != 0 || pressed == null || pressed.parent != screen || pressed.guiType == 0) {
			return;
		}
		canvas.scenes.remove(canvas.scenes.indexOf(screen));
		canvas.buttonListener = previousListener;
		// canvas is cleared before the listener runs, so a show called from onMessageCode attaches
		// the dialog again.
		canvas = null;
		SceneCanvas.refresh();
		if (listener != null) {
			// Only No answers 0; OK and Yes both answer 1.
			listener.onMessageCode(code, pressed == buttons[2] ? 0 : 1);
		}
	}
}
