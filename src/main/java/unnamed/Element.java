package unnamed;

/**
 * Something a scene or a list finds by name: a scene or a sprite.
 */
public abstract class Element {
	/**
	 * Set when the element is made, so FrameList.find can compare names without a null check.
	 */
	public TextBuffer name = TextBuffer.obtain();
}
