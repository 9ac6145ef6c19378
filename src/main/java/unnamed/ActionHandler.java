package unnamed;

/**
 * Told when a scene's selection moves from one sprite to another.
 */
public interface ActionHandler {
	/**
	 * The previous selection comes first, the new one second.
	 */
	public void selectionChanged(Frame last, Frame now);
}
