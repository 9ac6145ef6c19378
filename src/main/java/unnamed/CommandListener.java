package unnamed;

/**
 * Told when a message box opens, and of the button that answered it.
 */
public interface CommandListener {
	public void onMessage(String messageCode);

	public void onMessageCode(String messageCode, int button);
}
