package unnamed;

/**
 * Told when the input pad closes: the text, whether it was confirmed, and the password field.
 */
public interface AppListener {
	/**
	 * The message box frame itself is passed, so one listener can tell pads apart.
	 */
	public void onClose(Frame msgbox, String name, boolean ok, String password);
}
