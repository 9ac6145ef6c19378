package unnamed;

/**
 * Draws the focus of a scene's selected sprite; true when it drew it.
 */
public interface Skin {
	public boolean drawFocus(ItemList scene, Frame focused, float time);
}
